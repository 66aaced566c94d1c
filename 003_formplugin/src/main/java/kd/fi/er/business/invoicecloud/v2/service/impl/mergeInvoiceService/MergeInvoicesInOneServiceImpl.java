/*
 * Puts every invoice into a single group appended to the context. The group's item is the first
 * non-null item in invoice order.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 全部发票合为一行费用明细：给定费用明细行 id 时并入该行，否则新增一行
 */
public class MergeInvoicesInOneServiceImpl implements MergeInvoiceService {
    private final InvoiceContext ctx;
    private final Long expenseEntryId;
    private boolean importNonDeductionTaxAmount;

    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityId, IDataModel model) {
        // This form passes no row id, so the group later gets a new row.
        this(invoiceContext, (Long) null, model);
    }

    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, Long expenseEntryId, IDataModel model) {
        this.ctx = invoiceContext;
        this.expenseEntryId = expenseEntryId;
    }

    @Override
    public void setImportNonDeductionTaxAmount(boolean importNonDeductionTaxAmount) {
        this.importNonDeductionTaxAmount = importNonDeductionTaxAmount;
    }

    @Override
    public void process() {
        InvoiceContext.Group group = new InvoiceContext.Group();
        group.rowId = expenseEntryId;
        for (InvoiceVO vo : ctx.invoices) {
            if (group.expenseItemId == null) {
                group.expenseItemId = vo.expenseItemId;
            }
            group.add(vo, importNonDeductionTaxAmount);
        }
        // The group is added even when there are no invoices, and then holds zero amounts.
        ctx.groups.add(group);
    }
}
