package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

/**
 * 移动端导入发票插件
 */
public interface InvoiceMobClientInterface {
}
