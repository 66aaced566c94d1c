package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

import java.util.List;

/**
 * PC 端导入发票插件
 */
public interface InvoicePcClientInterface {

    void showInvoiceList(List<String> serialNos);

    String getTaxRegNum();
}
