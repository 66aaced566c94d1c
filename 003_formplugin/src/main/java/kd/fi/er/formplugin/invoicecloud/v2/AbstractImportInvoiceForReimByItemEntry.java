package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

import org.apache.commons.lang3.StringUtils;

/**
 * 按费用明细导入发票插件基类：导入环节与整单导入相同，映射、合并与生成明细围绕选中的费用明细行
 */
public abstract class AbstractImportInvoiceForReimByItemEntry extends AbstractImportInvoicePlugin {

    /**
     * 费用明细分录表格中第一个选中行，未选中时为 null；新增行先分配 id
     */
    protected DynamicObject getSelectedItem() {
        EntryGrid grid = getView().getControl("expenseentryentity");
        int[] rows = grid == null ? new int[0] : grid.getSelectRows();
        if (rows.length == 0) {
            return null;
        }
        DynamicObject item = getModel().getEntryEntity("expenseentryentity").get(rows[0]);
        InvoiceProcessUtil.getOrSetRowId(item);
        return item;
    }

    protected Long getOrSetSelectedExpenseEntryId() {
        DynamicObject item = getSelectedItem();
        return item == null ? null : (Long) item.getPkValue();
    }

    protected boolean checkCacheClickKey(String key) {
        return key != null && StringUtils.equals(key, getView().getPageCache().get("clickKey"));
    }

    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), getModel().getDataEntity(true));
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {
        CopyInvoiceVOToInvoiceEntryBOServiceImpl copyService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        copyService.setInvoiceCurrencyId(getInvoiceCurrency());
        addProcessServices(
                getBeforeImportInvoiceServiceImpl(invoiceContext),
                getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                copyService,
                new OffsetAmountInvoiceServiceImpl(invoiceContext),
                getMappingItemImpl(invoiceContext),
                getMergeInvoiceService(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                getCreateExpenseOrTripItemService(invoiceContext));
    }
}
