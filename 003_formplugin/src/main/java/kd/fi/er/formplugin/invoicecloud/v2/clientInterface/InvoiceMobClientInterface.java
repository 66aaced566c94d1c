package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

/**
 * 移动端导入发票插件
 */
public interface InvoiceMobClientInterface {

    String getCustomeEventName();

    MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

    IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index);

    String getTaxRegNum();

    void showInvoiceList(List<String> serialNos);
}
