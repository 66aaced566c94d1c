// Plain stand-in for the host platform: temporary files kept in memory by url.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    InputStream getInputStream(String url);

    String saveAsUrl(String fileName, InputStream in, int timeout);
}
