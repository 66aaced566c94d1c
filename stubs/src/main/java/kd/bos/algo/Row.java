// Plain stand-in for the host platform: a row of a data set.
package kd.bos.algo;

public interface Row {
    Object get(String column);

    Long getLong(String column);

    String getString(String column);
}
