// Plain stand-in for the host platform: logs write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        String name = c.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO " + name + " " + msg);
            }

            public void info(String format, Object... args) {
                String s = format;
                for (Object a : args) {
                    s = s.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
                info(s);
            }

            public void error(String msg, Throwable t) {
                System.err.println("ERROR " + name + " " + msg + " " + t);
            }

            public void error(Throwable t) {
                error("", t);
            }
        };
    }
}
