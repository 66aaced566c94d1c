// Plain stand-in for the host platform: a data set read fully from a query.
package kd.bos.algo;

public interface DataSet extends AutoCloseable, Iterable<Row> {
    @Override
    void close();
}
