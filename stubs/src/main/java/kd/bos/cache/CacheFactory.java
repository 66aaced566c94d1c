// Plain stand-in for the host platform: process-wide caches.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();
    private final Map<String, Object[]> shared = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public void clear() {
        shared.clear();
        files.clear();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return new DistributeSessionlessCache() {
            public String get(String key) {
                Object[] v = shared.get(key);
                if (v == null || (long) v[1] < System.currentTimeMillis()) {
                    shared.remove(key);
                    return null;
                }
                return (String) v[0];
            }

            public void put(String key, String value, int timeoutSeconds) {
                shared.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
            }

            public void remove(String key) {
                shared.remove(key);
            }
        };
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache() {
            public InputStream getInputStream(String url) {
                byte[] b = files.get(url);
                return b == null ? null : new ByteArrayInputStream(b);
            }

            // The timeout is ignored here, so a saved file stays until clear(); the host's temp
            // file cache drops it once the timeout runs out.
            public String saveAsUrl(String fileName, InputStream in, int timeout) {
                String url = "tempfile/" + UUID.randomUUID() + "/" + fileName;
                try {
                    files.put(url, in.readAllBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return url;
            }
        };
    }
}
