// Plain stand-in for the host platform: the cached model of a page; the stand-in keeps no model cache.
package kd.bos.entity.cache;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class RedisModelCache {
    public RedisModelCache(IRefrencedataProvider provider, BillEntityType type, String pageId) {
    }

    public void release() {
        // nothing is cached per page
    }
}
