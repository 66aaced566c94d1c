package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/** Company parameters of the expense module, read through ErCommonUtils.getEMParameter. */
public class SystemParamterUtil {
    private static boolean isOn(Long companyId, String key) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, key);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    private static List<String> list(Long companyId, String key) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, key);
        return value == null || StringUtils.isBlank(value.toString()) ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(value.toString().split(",")));
    }

    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return isOn(companyId, "mapinvoicecloudimage");
    }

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
        DynamicObject[] settings = userId == null ? null : CommonServiceHelper.getTripPersonalSetting(userId);
        if (settings != null && settings.length > 0 && StringUtils.isNotBlank(settings[0].getString("scopeofmultireimburser"))) {
            return Integer.parseInt(settings[0].getString("scopeofmultireimburser"));
        }
        Object companyId = CommonServiceHelper.getCompanyIdByUserId(userId);
        return getScopeOfMultiReimburserNew(ErCommonUtils.getPk(companyId));
    }

    public static int getScopeOfMultiReimburserNew(Long companyId) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
        return value == null || StringUtils.isBlank(value.toString()) ? 0 : Integer.parseInt(value.toString());
    }
}
