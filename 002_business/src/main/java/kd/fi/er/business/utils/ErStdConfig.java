/*
 * Looks up global settings by key in er_stdconfig and exposes named switches as thin wrappers over
 * get and getBoolean; each call issues its own loadSingle lookup.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Global switches, read from the er_stdconfig key/value rows. */
public class ErStdConfig {
    public static String get(String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("er_stdconfig", "key,value",
                new QFilter[] {new QFilter("key", "=", key)});
        // A missing key gives null, which getBoolean reads as off.
        return row == null ? null : row.getString("value");
    }

    public static boolean getBoolean(String key) {
        String value = get(key);
        // Only true in any case or exactly 1 turns a switch on; yes, 0, blank text and values with
        // surrounding spaces all read as off.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static boolean isDev() {
        return getBoolean("dev");
    }

    public static boolean getShowImportInvoiceDataSimulatorPC() {
        return getBoolean("showImportInvoiceDataSimulatorPC");
    }

    public static boolean getShowImportInvoiceDataSimulatorMOB() {
        return getBoolean("showImportInvoiceDataSimulatorMOB");
    }

    public static boolean getInvoiceMustWithExpense() {
        return getBoolean("invoiceMustWithExpense");
    }

    public static boolean quotaZeroIsCtrl() {
        return getBoolean("quotaZeroIsCtrl");
    }

    /**
     * Returns the raw text, null when the key is absent.
     */
    public static String getApplyprojectbillRelated() {
        return get("applyprojectbill.related");
    }
}
