package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

/**
 * PC 端导入发票插件
 */
public interface InvoicePcClientInterface {
}
