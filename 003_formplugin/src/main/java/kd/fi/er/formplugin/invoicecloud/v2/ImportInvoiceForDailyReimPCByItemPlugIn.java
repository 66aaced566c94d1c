/*
 * Imports invoices into one selected expense-detail row of a daily reimbursement bill on PC. A
 * toolbar click whose key equals either close-callback key hands that key and the
 * expenseentryentity entry to the inherited import routine. The validateBeforeImport override
 * stops the import with a tip when no row is selected. The other overrides supply the bill's
 * company field and build the daily before-import service and the expense-item entry service over
 * the same form model; the entry service also takes the org offset flag.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销单PC端按费用明细导入发票
 */
public class ImportInvoiceForDailyReimPCByItemPlugIn extends AbstractImportInvoiceForReimPCByItemEntry {

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Base handling runs first, and the by-item import below runs in addition to it.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(key, getCloseCallBackKey()) || StringUtils.equals(key, getAnotherCloseCallBackKey())) {
            importInvoiceByExpenseOrTripItem("expenseentryentity", key);
        }
    }

    @Override
    protected boolean validateBeforeImport() {
        if (getSelectedItem() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "ImportInvoiceForDailyReimPCByItemPlugIn_0", "fi-er-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    protected String getClickKey() {
        return getCloseCallBackKey();
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext, getModel(), isOrgOffset());
    }
}
