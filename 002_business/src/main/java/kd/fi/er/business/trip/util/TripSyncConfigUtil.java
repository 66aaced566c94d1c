package kd.fi.er.business.trip.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成参数，存于 er_stdconfig（key/value）。
 */
public class TripSyncConfigUtil {

    private static String getValue(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }

    public static boolean getBoolean(String key) {
        String value = getValue(key);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static int getIntValue(String key, int defaultValue) {
        String value = getValue(key);
        return StringUtils.isNumeric(value) ? Integer.parseInt(value) : defaultValue;
    }
}
