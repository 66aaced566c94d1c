/*
 * Reads and writes per-organization expense parameters kept as org/key/value rows of er_emparam,
 * with reads that climb to superior organizations, plus helpers that turn an object into a primary
 * key and a Date into a LocalDate. getEMParameter and saveEMParameter both go through
 * loadEMParameter, so both match a row by org and key.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ErCommonUtils {
    private static final String EM_PARAM = "er_emparam";

    public static Long getPk(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof DynamicObject) {
            // The cast assumes a Long primary key; an object with another pk type fails with
            // ClassCastException.
            return (Long) ((DynamicObject) obj).getPkValue();
        }
        // Any Number is narrowed with longValue, so a Double 3.9 gives 3; anything else goes
        // through toString and Long.valueOf, which throws on non-numeric text.
        return obj instanceof Number ? ((Number) obj).longValue() : Long.valueOf(obj.toString());
    }

    /** The app parameter of the org, else of its nearest superior that sets it; null when none does. */
    public static String getEMParameter(Long orgId, String key) {
        if (orgId == null) {
            return null;
        }
        DynamicObject row = loadEMParameter(orgId, key);
        if (row == null) {
            // Superiors are tried in the order getAllSuperiorOrgs returns them for view 01, and
            // the first with a row wins; a row whose value is blank still counts as found.
            for (Long superior : OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId)) {
                row = loadEMParameter(superior, key);
                if (row != null) {
                    break;
                }
            }
        }
        return row == null ? null : row.getString("value");
    }

    private static DynamicObject loadEMParameter(long orgId, String key) {
        return BusinessDataServiceHelper.loadSingle(EM_PARAM, "id,org,key,value",
                new QFilter[] {new QFilter("org", "=", orgId).and("key", "=", key)});
    }

    public static void saveEMParameter(long orgId, String key, Object value) {
        DynamicObject row = loadEMParameter(orgId, key);
        if (row == null) {
            row = new DynamicObject(MetadataServiceHelper.getDataEntityType(EM_PARAM));
            row.set("org", orgId);
            row.set("key", key);
        }
        // The value is stored as its String.valueOf text, so null becomes the text null and
        // Boolean true becomes true, which SystemParamterUtil.isOn reads as on.
        row.set("value", String.valueOf(value));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    public static LocalDate getLocalDateFromDate(Date date) {
        // Uses the JVM default time zone, so one instant can give different dates on servers set
        // to different zones.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
