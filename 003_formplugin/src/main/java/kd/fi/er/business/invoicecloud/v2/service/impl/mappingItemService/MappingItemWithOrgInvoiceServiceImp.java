/*
 * Fills in an expense item for each invoice from the company's parameter named after the invoice
 * type, such as invoiceitem_1 for type 1.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 按公司参数 invoiceitem_<发票类型> 把发票映射到费用项目；未配置的发票不映射
 */
public class MappingItemWithOrgInvoiceServiceImp implements IInvoiceService {
    private final InvoiceContext ctx;

    public enum BillType {
        ExpenseItem,
        TripItem
    }

    public MappingItemWithOrgInvoiceServiceImp(InvoiceContext invoiceContext, BillType billType, DynamicObject bill) {
        this.ctx = invoiceContext;
    }

    @Override
    public void process() {
        Long companyId = ctx.companyId;
        // Without a company no parameter can be read, so every invoice keeps its item.
        if (companyId == null) {
            return;
        }
        for (InvoiceVO vo : ctx.invoices) {
            String itemId = ErCommonUtils.getEMParameter(companyId, "invoiceitem_" + vo.invoiceType);
            if (vo.expenseItemId == null && itemId != null) {
                // An item already set is kept. A non-numeric parameter value makes Long.valueOf
                // throw.
                vo.expenseItemId = Long.valueOf(itemId);
            }
        }
    }
}
