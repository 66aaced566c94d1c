/*
 * Specializes the import base plugin so that each import is tied to one detail row. That row is an
 * expense row, or a trip item row when getBillType is TripItem. On PC it is the first selected
 * grid row; on mobile it is the current row. The mobile path first checks the row and the cloud
 * configuration. It then opens the cloud page and caches the button key and page id. When the
 * matching custom event arrives, it hands the result to the invoice service and clears both cache
 * entries. processInvoiceVO registers the import steps in the order executeProcess runs them.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * 按费用明细导入发票插件基类：导入环节与整单导入相同，映射、合并与生成明细围绕选中的费用明细行
 */
public abstract class AbstractImportInvoiceForReimByItemEntry extends AbstractImportInvoicePlugin {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimByItemEntry.class);

    /**
     * Action id given to the close callback of the mobile invoice cloud page.
     */
    public static final String MOB_ACTION_ID = "IMPORT_INVOICE_IN_MOB";
    private static final String INVOICE_PAGE_ID = "invoicecloudpageid";

    private String itemEntryKey() {
        // Trip items are kept in entryentity and other bill types in expenseentryentity. This key
        // decides both which grid is read and which entry the row comes from.
        return getBillType() == MappingItemWithOrgInvoiceServiceImp.BillType.TripItem ? "entryentity" : "expenseentryentity";
    }

    /**
     * 明细分录表格中第一个选中行（移动端为当前行），未选中时为 null；新增行先分配 id
     */
    protected DynamicObject getSelectedItem() {
        EntryGrid grid = getView().getControl(itemEntryKey());
        // Only the first selected row is used. If the grid control is missing, no row counts as
        // selected.
        int[] rows = getView() instanceof IMobileView ? new int[]{getCurrentIndex()} : grid == null ? new int[0] : grid.getSelectRows();
        DynamicObject item = rows.length == 0 ? null : getModel().getEntryRowEntity(itemEntryKey(), rows[0]);
        if (item == null) {
            return null;
        }
        // Because the id is assigned here, getOrSetSelectedExpenseEntryId can read a pk even for a
        // newly added row.
        InvoiceProcessUtil.getOrSetRowId(item);
        return item;
    }

    protected int getCurrentIndex() {
        return getModel().getEntryCurrentRowIndex(itemEntryKey());
    }

    /**
     * Returns null, so the last import step is skipped unless a subclass overrides this method.
     */
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        return null;
    }

    /**
     * 移动端发票云页面返回时触发的客户端事件名；PC 端无
     */
    public String getCustomeEventName() {
        return null;
    }

    /**
     * 移动端导入前检查：须有当前明细行，且已配置发票云
     */
    protected void checkInvoiceImport(BeforeClickEvent evt, String key) {
        String tip = null;
        // A negative index means there is no current row. The row check runs first, so at most one
        // tip is shown.
        if (getCurrentIndex() < 0) {
            tip = ResManager.loadKDString("请先选择要导入发票的明细行。", "AbstractImportInvoiceForReimByItemEntry_0", "fi-er-formplugin");
        } else if (StringUtils.isBlank(KingdeeInvoiceCloudConfig.getServerUrl())) {
            tip = ResManager.loadKDString("未配置发票云，不能导入发票。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin");
        }
        if (tip != null) {
            getView().showTipNotification(tip);
            // Cancelling the click keeps the invoice page from opening.
            evt.setCancel(true);
        }
    }

    /**
     * 打开移动端发票云页面：按钮标识记入页面缓存 clickKey，页面 id 记入缓存直到回调处理完
     */
    protected void importInvoiceMob(String key) {
        getView().getPageCache().put("clickKey", key);
        // The close callback uses MOB_ACTION_ID, and the event name is passed to the page as its
        // customEventName parameter.
        FormShowParameter parameter = showInvoiceCloudPage(getView(), MOB_ACTION_ID, "customEventName", getCustomeEventName());
        // isDeleting tests this entry, so the cleanup in customEvent runs only if the entry is
        // stored here.
        getView().getPageCache().put(INVOICE_PAGE_ID, parameter.getPageId());
    }

    /**
     * XH 发票导入本表单，结果归属 targetModel 的单据；导入未完成（如发票均已在单据上）时为 false
     */
    protected boolean handleXhInvoice(AbstractImportInvoicePlugin plugin, SimpleXhInvoiceVO vo, IDataModel targetModel) {
        // Only the invoice list is imported; attachData is not read.
        return plugin.executeProcess(vo.getInvoiceData(), targetModel);
    }

    /**
     * 发票云页面是否仍待释放
     */
    protected boolean isDeleting() {
        return getView().getPageCache().get(INVOICE_PAGE_ID) != null;
    }

    /**
     * 回调处理完后释放发票云页面：页面 id 与按钮标识移出页面缓存
     */
    protected void invoiceDeletePageRule(boolean deleting) {
        if (deleting) {
            log.info("【发票云】释放移动端页面：" + getView().getPageCache().get(INVOICE_PAGE_ID));
            getView().getPageCache().remove(INVOICE_PAGE_ID);
            getView().getPageCache().remove("clickKey");
        }
    }

    /**
     * 移动端外部发票云页面以客户端事件返回，事件参数为所选发票的消息
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Events with another name are ignored without cleanup. When no event name is configured,
        // as on PC, every event is ignored.
        if (getCustomeEventName() == null || !getCustomeEventName().equals(e.getEventName())) {
            return;
        }
        try {
            invoiceFormPluginService().afterImportInvoiceMob(this, new InvoiceEvent<>(e));
        } catch (Exception ex) {
            log.error(ex);
            getView().showErrorNotification(ex.getMessage());
        }
        invoiceDeletePageRule(isDeleting());
    }

    protected Long getOrSetSelectedExpenseEntryId() {
        DynamicObject item = getSelectedItem();
        // The cast expects the row pk to be a Long.
        return item == null ? null : (Long) item.getPkValue();
    }

    protected boolean checkCacheClickKey(String key) {
        // A null key never matches, even when nothing is cached.
        return key != null && StringUtils.equals(key, getView().getPageCache().get("clickKey"));
    }

    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // The mapping step gets the full data entity and the same bill type that picks the detail
        // entry key.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), getModel().getDataEntity(true));
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {
        // The copy step is given the form's entity id and the bill currency before it is
        // registered.
        CopyInvoiceVOToInvoiceEntryBOServiceImpl copyService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        copyService.setInvoiceCurrencyId(getInvoiceCurrency());
        // Order matters. The before-import hook, duplicate removal and pre-handling run before the
        // copy into entry objects. Offsets are computed before mapping to detail rows, followed by
        // merging, invoice-entry creation, detail creation and the incremental step. Null steps,
        // such as the default before-import and incremental services, are skipped by
        // executeProcess.
        addProcessServices(
                getBeforeImportInvoiceServiceImpl(invoiceContext),
                getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                copyService,
                new OffsetAmountInvoiceServiceImpl(invoiceContext),
                getMappingItemImpl(invoiceContext),
                getMergeInvoiceService(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                getCreateExpenseOrTripItemService(invoiceContext),
                getIncrementalService(invoiceContext, getCurrentIndex()));
    }
}
