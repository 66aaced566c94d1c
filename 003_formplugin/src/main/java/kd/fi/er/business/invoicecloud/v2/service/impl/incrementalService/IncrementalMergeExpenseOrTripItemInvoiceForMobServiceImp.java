/*
 * Copies one expense row of the current form, together with this import's invoices, into the
 * target bill under the chosen trip. The row is matched by primary key, so repeated runs update
 * the same target row instead of adding another. Each invoice entry id recorded by this import
 * gets a target invoice row with the same id, plus a relation row to the expense.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;

/**
 * 移动端行程表单导入后，把本次新增的发票及第 index 行明细增量并入父单据第 parentIndex 行行程（-1 为当前行程）的同 id 明细；
 * 导入即在单据上时无事可做
 */
public class IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp implements IncrementalServiceI {
    private static final String[] ITEM_FIELDS = {"expenseitem", "orientryamount", "taxamount", "offsetamount", "iteminoutamount", "itemfrom", "invoiceno_entry"};
    private final InvoiceContext ctx;
    private final int index;
    private final int parentIndex;

    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext invoiceContext, int index, int parentIndex) {
        this.ctx = invoiceContext;
        this.index = index;
        this.parentIndex = parentIndex;
    }

    @Override
    public void process() {
        IDataModel target = ctx.targetModel;
        DynamicObject item = ctx.model == null ? null : ctx.model.getEntryRowEntity("entryentity", index);
        // Nothing is done when there is no target, when the target is the form itself, or when no
        // row exists at index.
        if (target == null || target == ctx.model || item == null) {
            return;
        }
        int trip = parentIndex < 0 ? target.getEntryCurrentRowIndex("tripentry") : parentIndex;
        target.setEntryCurrentRowIndex("tripentry", trip);
        int row = target.getEntryEntity("entryentity").stream().map(DynamicObject::getPkValue).toList().indexOf(item.getPkValue());
        if (row < 0) {
            row = target.createNewEntryRow("entryentity");
            // The new row takes the source key, so a later run finds it by the lookup above.
            target.getEntryEntity("entryentity").get(row).set("id", item.getPkValue());
        }
        for (String field : ITEM_FIELDS) {
            // Field values are copied as they are, with trip as the parent row index.
            target.setValue(field, item.get(field), row, trip);
        }
        for (Map.Entry<String, Long> invoice : ctx.invoiceEntryIds.entrySet()) {
            int invoiceRow = target.createNewEntryRow("invoiceentry");
            target.getEntryEntity("invoiceentry").get(invoiceRow).set("id", invoice.getValue());
            CreateInvoiceEntryServiceImpl.fill(target, invoiceRow, ctx.invoiceEntries.get(invoice.getKey()));
            int relation = target.createNewEntryRow("invoiceandexpense");
            target.setValue("invoiceid", invoice.getValue(), relation);
            target.setValue("expenseid", item.getPkValue(), relation);
        }
    }
}
