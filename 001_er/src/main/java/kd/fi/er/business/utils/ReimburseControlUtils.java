/*
 * Reads reimbursement control settings for a company from company parameters, and the check date
 * from the standard configuration.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.Month;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

public class ReimburseControlUtils {
    /** 发票必录（公司参数 invoiceismust） */
    public static Boolean invoiceIsMust(Long companyId) {
        return SystemParamterUtil.isOn(companyId, "invoiceismust");
    }

    /** 费用参数设置公司：单据的公司 */
    public static DynamicObject getParameterSettingCompany(DynamicObject bill) {
        return bill.getDynamicObject("company");
    }

    /** 额度控制公司字段：费用承担公司 */
    public static String getPersonReimCtlCompanyField() {
        return "costcompany";
    }

    /**
     * True when the company parameter allowpreviousyear is switched on.
     */
    public static boolean isAllowPreviousYear(Long companyId) {
        return SystemParamterUtil.isOn(companyId, "allowpreviousyear");
    }

    /** 允许报销上年额度的截止月份，未设置时为12月 */
    public static Month deadlineMonthOfAllowPreviousYes(Long companyId) {
        String value = ErCommonUtils.getEMParameter(companyId, "deadlinemonthofpreviousyear");
        // A set value must be a month number from 1 to 12; for example "3" gives MARCH. A
        // non-numeric or out-of-range value throws.
        return StringUtils.isBlank(value) ? Month.DECEMBER : Month.of(Integer.parseInt(value.trim()));
    }

    /** 额度校验的当前日期：er_stdconfig 中 reimctl.currentdate 设置时取其值（yyyy-MM-dd），否则取系统日期 */
    public static LocalDate currentLocalDate() {
        String value = ErStdConfig.get("reimctl.currentdate");
        // A set value must parse as an ISO local date, otherwise the parse throws. Setting it
        // fixes the check date independently of the system clock.
        return StringUtils.isBlank(value) ? LocalDate.now() : LocalDate.parse(value.trim());
    }
}
