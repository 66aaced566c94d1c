// Plain stand-in for the host platform: a row of a data set.
package kd.bos.algo;

public interface Row {

    Long getLong(String column);
}
