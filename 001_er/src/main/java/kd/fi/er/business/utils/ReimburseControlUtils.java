package kd.fi.er.business.utils;

public class ReimburseControlUtils {
    /** 发票必录（公司参数 invoiceismust） */
    public static Boolean invoiceIsMust(Long companyId) {
        return SystemParamterUtil.isOn(companyId, "invoiceismust");
    }

    /** 费用参数设置公司：单据的公司 */
    public static kd.bos.dataentity.entity.DynamicObject getParameterSettingCompany(kd.bos.dataentity.entity.DynamicObject bill) {
        return bill.getDynamicObject("company");
    }

    /** 额度控制公司字段：费用承担公司 */
    public static String getPersonReimCtlCompanyField() {
        return "costcompany";
    }

    public static boolean isAllowPreviousYear(Long companyId) {
        return SystemParamterUtil.isOn(companyId, "allowpreviousyear");
    }

    /** 允许报销上年额度的截止月份，未设置时为12月 */
    public static java.time.Month deadlineMonthOfAllowPreviousYes(Long companyId) {
        String value = ErCommonUtils.getEMParameter(companyId, "deadlinemonthofpreviousyear");
        return org.apache.commons.lang3.StringUtils.isBlank(value) ? java.time.Month.DECEMBER : java.time.Month.of(Integer.parseInt(value.trim()));
    }

    /** 额度校验的当前日期：er_stdconfig 中 reimctl.currentdate 设置时取其值（yyyy-MM-dd），否则取系统日期 */
    public static java.time.LocalDate currentLocalDate() {
        String value = ErStdConfig.get("reimctl.currentdate");
        return org.apache.commons.lang3.StringUtils.isBlank(value) ? java.time.LocalDate.now() : java.time.LocalDate.parse(value.trim());
    }
}
