/*
 * Reads trip-integration parameters from er_stdconfig through ErStdConfig, as switches or as
 * integers with a fallback.
 */
package kd.fi.er.business.trip.util;

import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成参数，存于 er_stdconfig（key/value）。
 */
public class TripSyncConfigUtil {

    public static boolean getBoolean(String key) {
        return ErStdConfig.getBoolean(key);
    }

    public static int getIntValue(String key, int defaultValue) {
        String value = ErStdConfig.get(key);
        // isNumeric accepts only digits, so a null, blank, signed or decimal value gives
        // defaultValue; a digit string beyond int range makes parseInt throw.
        return StringUtils.isNumeric(value) ? Integer.parseInt(value) : defaultValue;
    }
}
