// Plain stand-in for the host platform: the shared cache, an in-memory map with time-outs.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    String get(String key);

    void put(String key, String value, int timeoutSeconds);

    void remove(String key);
}
