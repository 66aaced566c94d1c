/*
 * Removes one entry from the distributed sessionless cache, whose key is region and key joined by
 * a colon.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import kd.bos.cache.CacheFactory;

public class ErCacheUtils {

    /** 清除共享缓存中某区域下的值 */
    public static void remove(String region, String key) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove(region + ":" + key);
    }
}
