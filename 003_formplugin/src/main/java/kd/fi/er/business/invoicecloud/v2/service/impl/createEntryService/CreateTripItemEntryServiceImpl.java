/*
 * Reuses the expense-row logic on the entryentity rows and their orientryamount field.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 每组发票写入当前行程的一行费用明细（entryentity，金额 orientryamount）；新增行沿用选中明细的币别
 */
public class CreateTripItemEntryServiceImpl extends CreateExpenseItemEntryServiceImpl {
    private DynamicObject curSelectedItem;

    public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel model, boolean isOrgOffset) {
        super(invoiceContext, model, isOrgOffset);
        entryKey = "entryentity";
        amountField = "orientryamount";
    }

    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    @Override
    protected void initNewRow(int row) {
        // Without a selected item, a new row keeps the currency the model gives it. A row found by
        // id is never passed here.
        if (curSelectedItem != null) {
            model.setValue("entrycurrency", curSelectedItem.get("entrycurrency"), row);
        }
    }
}
