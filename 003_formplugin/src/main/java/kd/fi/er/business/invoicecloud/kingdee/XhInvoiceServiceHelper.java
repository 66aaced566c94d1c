/*
 * Looks up the tax number for the company in the param, joins the serial numbers and delegates to
 * APIHelper, passing the extension proxy along.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.List;

import kd.fi.er.business.invoicecloud.InvoicePluginProxy;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * XH 发票明细查询，税号取费用承担公司的配置
 */
public class XhInvoiceServiceHelper {

    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param, InvoicePluginProxy<AfterSelectInvoice> proxy) {
        String taxNo = KingdeeInvoiceCloudConfig.getTaxRegNum(param.companyId);
        // ["A1", "B2"] becomes "A1,B2", which QueryBySerialNoAction splits again before sending.
        return APIHelper.queryInvoiceDetailBySerialNo(new QueryInvoiceDetailBO(taxNo, String.join(",", param.serialNos)), proxy);
    }
}
