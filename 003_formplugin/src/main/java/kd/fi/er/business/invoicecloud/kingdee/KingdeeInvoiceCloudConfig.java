/*
 * Reads the invoice cloud settings: address and connection type from er_stdconfig, and a company's
 * tax number from its parameters.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import org.apache.commons.lang3.StringUtils;

import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 发票云配置：地址与对接方式取自 er_stdconfig，公司税号取自公司参数
 */
public class KingdeeInvoiceCloudConfig {

    public static String getTaxRegNum(Long companyId) {
        // A missing tax number becomes "", so callers can compare it as a string without a null
        // check.
        return StringUtils.defaultString(ErCommonUtils.getEMParameter(companyId, "taxregnum"));
    }

    public static String getServerUrl() {
        return ErStdConfig.get("invoicecloud.url");
    }

    /**
     * 对接方式为 xh 时走 XH 回调，否则走外部发票云回调
     */
    public static boolean isXh() {
        // The match is exact and case sensitive; a missing type gives false.
        return "xh".equals(ErStdConfig.get("invoicecloud.type"));
    }
}
