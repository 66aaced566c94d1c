/*
 * Turns each merged group into an expense row. It finds the row whose key equals the group's
 * rowId, or creates one, links every invoice of the group to that row through invoiceandexpense
 * rows, and then adds the group's amounts onto the row. It reads the groups filled by a merge step
 * and the invoice entry ids filled when the invoice rows were created, so both must be ready
 * first. Subclasses change the entry and amount field and hook into new rows.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 每组发票写入一行费用明细（指定行或新增行），并记录发票与费用明细的关联
 */
public class CreateExpenseItemEntryServiceImpl implements IInvoiceService {
    protected final InvoiceContext ctx;
    protected final IDataModel model;
    protected String entryKey = "expenseentryentity";
    protected String amountField = "expenseamount";
    private final boolean isOrgOffset;

    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model, boolean isOrgOffset) {
        this.ctx = invoiceContext;
        this.model = model;
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        for (InvoiceContext.Group group : ctx.groups) {
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            // A null rowId, or a key not found among the current rows, gives -1 and therefore a
            // new row.
            int row = group.rowId == null ? -1 : rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).indexOf(group.rowId);
            if (row < 0) {
                row = model.createNewEntryRow(entryKey);
                initNewRow(row);
            }
            // Fetched again so that a row created just above is included.
            DynamicObject expense = model.getEntryEntity(entryKey).get(row);
            Long expenseId = InvoiceProcessUtil.getOrSetRowId(expense);
            // 先建关联，金额联动时行上已能取到关联发票
            for (InvoiceVO vo : group.invoices) {
                int relation = model.createNewEntryRow("invoiceandexpense");
                model.setValue("invoiceid", ctx.invoiceEntryIds.get(vo.serialNo), relation);
                model.setValue("expenseid", expenseId, relation);
            }
            // An item already on the row is never overwritten.
            if (group.expenseItemId != null && expense.get("expenseitem") == null) {
                model.setValue("expenseitem", group.expenseItemId, row);
            }
            // Amounts accumulate: a row holding 100 that receives a group of 50 ends at 150.
            model.setValue(amountField, expense.getBigDecimal(amountField).add(group.amount), row);
            // 组织不抵扣时不带出税额
            if (isOrgOffset) {
                model.setValue("taxamount", expense.getBigDecimal("taxamount").add(group.taxAmount), row);
            }
            model.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), row);
            String invoiceNos = group.invoices.stream().map(vo -> vo.invoiceNo).collect(Collectors.joining(","));
            String oldInvoiceNos = expense.getString("invoiceno_entry");
            // Example: old numbers "B1" and a group with A1 and A2 give "B1,A1,A2".
            model.setValue("invoiceno_entry", StringUtils.isBlank(oldInvoiceNos) ? invoiceNos : oldInvoiceNos + "," + invoiceNos, row);
            if (ctx.useExpenseDate) {
                int expenseRow = row;
                // The earliest non-null invoice date becomes the occurrence date. With no dates
                // the field is left as it is.
                group.invoices.stream().map(vo -> vo.invoiceDate).filter(Objects::nonNull).min(Comparator.naturalOrder())
                        .ifPresent(date -> model.setValue("happendate", date, expenseRow));
            }
        }
    }

    /**
     * Called only for rows created here, never for a row found by rowId.
     */
    protected void initNewRow(int row) {
    }
}
