/*
 * Exposes supplier API URLs through a map whose lookups compute the URL on each get from the
 * supplier's configured address and a fixed path.
 */
package kd.fi.er.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class ExternalConstants {
    private static final Map<String, String> DIDI_PATHS = Collections.singletonMap("billConfirmKey", "bill/confirm");

    /** 滴滴接口地址：键取服务商配置（er_biz_info）的接口地址加接口路径。 */
    public static final Map<String, String> DIDIURLMAP = new HashMap<String, String>() {
        @Override
        public String get(Object key) {
            // Only get is overridden and the map itself holds no entries. As a result, size,
            // containsKey and iteration all see it as empty, and an unknown key returns null.
            String path = DIDI_PATHS.get(key);
            return path == null ? null : TripCommonUtil.getApiUrl(Supplier.DIDI.name(), path);
        }
    };
}
