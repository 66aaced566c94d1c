/*
 * Carries a tax number and comma-separated serial numbers from XhInvoiceServiceHelper to
 * APIHelper.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 按流水号查询发票明细的参数，流水号以逗号分隔
 */
public class QueryInvoiceDetailBO {
    public final String taxNo;
    public final String serialNos;

    /**
     * The tax number comes first here, while QueryBySerialNoAction takes the serial numbers first.
     */
    public QueryInvoiceDetailBO(String taxNo, String serialNos) {
        this.taxNo = taxNo;
        this.serialNos = serialNos;
    }
}
