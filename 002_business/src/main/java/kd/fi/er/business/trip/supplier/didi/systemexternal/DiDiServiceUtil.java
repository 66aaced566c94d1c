/*
 * Supports DIDI calls made by TripCommonUtil: post obtains its token through getCacheToken, and
 * send signs every DIDI body with genSign after adding client_id and timestamp. The token is
 * shared across nodes through one distributed cache entry that holds the token together with its
 * absolute expiry time.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 滴滴接口：令牌缓存与签名。
 */
public class DiDiServiceUtil {
    private static final String TOKEN_KEY = "er_trip_didi_token";

    /** 缓存中未过期的令牌，否则重新获取；取不到返回 null。 */
    public static String getCacheToken(Date now) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String cached = (String) cache.get(TOKEN_KEY);
        // The entry has the form token|expiryMillis and is reused only while the expiry is later
        // than now; a token stored at 1,000,000 ms with expires_in 7200 stays valid until
        // 8,200,000 ms.
        if (cached != null && Long.parseLong(cached.substring(cached.indexOf('|') + 1)) > now.getTime()) {
            return cached.substring(0, cached.indexOf('|'));
        }
        JSONObject response = TripCommonUtil.login(Supplier.DIDI.name());
        String token = response.getString("access_token");
        if (token == null) {
            return null;
        }
        int expires = response.getIntValue("expires_in");
        // expires_in seconds become the cache timeout, and multiplied by 1000L, so int cannot
        // overflow, the stored expiry; a missing expires_in reads as 0.
        cache.put(TOKEN_KEY, token + "|" + (now.getTime() + expires * 1000L), expires);
        return token;
    }

    /** 签名：除 sign 外的参数按键排序拼成 k=v&…&sign_key=密钥，取 MD5 小写十六进制。 */
    public static String genSign(JSONObject params, String signKey) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(params).entrySet()) {
            // sign itself and null values are left out; non-string values are serialized with
            // sorted map keys, so nested objects sign the same whatever their insertion order.
            if (!"sign".equals(e.getKey()) && e.getValue() != null) {
                Object v = e.getValue();
                text.append(e.getKey()).append('=').append(v instanceof String ? v
                        : JSON.toJSONString(v, SerializerFeature.MapSortField)).append('&');
            }
        }
        text.append("sign_key=").append(signKey);
        return CommonServiceHelper.getMD5(text.toString());
    }
}
