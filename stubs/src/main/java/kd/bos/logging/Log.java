// Plain stand-in for the host platform: a log.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
