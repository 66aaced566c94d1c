/*
 * Extension point that receives the raw invoice-cloud JSON after invoices are selected.
 */
package kd.sdk.fi.er.extpoint.invoicecloud;

/**
 * 扩展点：选择发票后，在处理发票前缓存发票云返回的原始 json
 */
public interface AfterSelectInvoice {

    void cacheJsonFromInvoiceCloud(String json);
}
