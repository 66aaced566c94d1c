/*
 * Converts per-company expense parameters into typed values: switches that are on for true in any
 * case or exactly 1, comma-separated lists, and the multi-reimburser scope, which a user's
 * personal trip setting can override. A company without its own value inherits from the nearest
 * superior that has one, and a null company id finds nothing, so switches read off, lists come
 * back empty and the scope is 0.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/** Company parameters of the expense module, read through ErCommonUtils.getEMParameter. */
public class SystemParamterUtil {
    /** A switch parameter of the company: "true" or "1" is on. */
    public static boolean isOn(Long companyId, String key) {
        String value = ErCommonUtils.getEMParameter(companyId, key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private static List<String> list(Long companyId, String key) {
        String value = ErCommonUtils.getEMParameter(companyId, key);
        // Pieces are not trimmed, so "a, b" gives a and " b"; the list is a fresh mutable
        // ArrayList each call.
        return StringUtils.isBlank(value) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return isOn(companyId, "mapinvoicecloudimage");
    }

    /**
     * Boxed return type, but isOn yields a primitive, so the result is never null.
     */
    public static Boolean isAmountOverInvoice(Long companyId) {
        return isOn(companyId, "amountoverinvoice");
    }

    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        return isOn(companyId, "reimbursecontrol");
    }

    public static List<String> getEmpCltBillList(Long companyId) {
        return list(companyId, "empcltbilllist");
    }

    public static List<String> getDeptCltBillList(Long companyId) {
        return list(companyId, "deptcltbilllist");
    }

    public static boolean isShowParentbillExpenseitem(Long companyId) {
        return isOn(companyId, "showparentbillexpenseitem");
    }

    /** Scope of several reimbursers: the user's personal setting, else the parameter of the user's company. */
    public static int getScopeOfMultiReimburserByUserNew(Long userId) {
        // A null userId skips the personal setting, and only the first setting row is consulted.
        DynamicObject[] settings = userId == null ? null : CommonServiceHelper.getTripPersonalSetting(userId);
        if (settings != null && settings.length > 0 && StringUtils.isNotBlank(settings[0].getString("scopeofmultireimburser"))) {
            // Non-numeric text in the personal setting makes parseInt throw instead of using the
            // company value.
            return Integer.parseInt(settings[0].getString("scopeofmultireimburser"));
        }
        // getPk accepts the company as a DynamicObject, a Number or numeric text; a null company
        // leads to scope 0.
        Object companyId = CommonServiceHelper.getCompanyIdByUserId(userId);
        return getScopeOfMultiReimburserNew(ErCommonUtils.getPk(companyId));
    }

    public static int getScopeOfMultiReimburserNew(Long companyId) {
        String value = ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
        // Blank or missing gives 0, while non-numeric text makes parseInt throw
        // NumberFormatException.
        return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
    }
}
