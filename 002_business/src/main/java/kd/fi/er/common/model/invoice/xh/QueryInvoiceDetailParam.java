/*
 * Holds, in final public fields, the cost company id and the serial numbers to query, as built by
 * InvoiceUtils.buildQueryInvoiceDetailParam.
 */
package kd.fi.er.common.model.invoice.xh;

import java.util.List;

/**
 * XH 发票明细查询参数
 */
public class QueryInvoiceDetailParam {
    public final Long companyId;
    public final List<String> serialNos;

    public QueryInvoiceDetailParam(Long companyId, List<String> serialNos) {
        this.companyId = companyId;
        this.serialNos = serialNos;
    }
}
