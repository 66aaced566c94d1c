// Plain stand-in for the host platform: the cached model of a page; the stand-in keeps no model cache.
package kd.bos.entity.cache;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class RedisModelCache {
    private final String pageId;

    public RedisModelCache(IRefrencedataProvider provider, BillEntityType type, String pageId) {
        this.pageId = pageId;
    }

    public void release() {
        // nothing cached for pageId
    }
}
