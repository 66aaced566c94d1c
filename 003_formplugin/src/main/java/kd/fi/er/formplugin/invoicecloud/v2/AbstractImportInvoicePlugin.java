/*
 * Base bill plugin that imports invoices from an invoice cloud into the form. A click opens the
 * cloud page with the tax number and a close callback tagged by an action id. closedCallBack uses
 * that id to route select, edit and attachment results to an XH or outside-cloud service chosen
 * from configuration. executeProcess builds a context, lets the subclass's processInvoiceVO
 * register steps, runs them, and then refreshes data and view. editInvoice runs a shorter pipeline
 * that replaces one existing invoice entry.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoicePluginProxy;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoiceFormPluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.OutSideInvoicePluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.XHInvoicePluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云导入发票插件基类。
 * <p>选择页面以 getCloseCallBackKey()/getAnotherCloseCallBackKey() 为回调标识，修改发票页面与影像页面分别以
 * 前者加后缀 _edit、_attach 为标识（修改发票的按钮标识同为 _edit）；回调按发票云配置交给外部发票云或 XH 的处理。
 * <p>executeProcess 建立上下文，由 processInvoiceVO 登记处理环节，依次执行（跳过 null），最后更新数据与视图。
 */
public abstract class AbstractImportInvoicePlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(AbstractImportInvoicePlugin.class);
    public static final String INVOICE_CLOUD_PAGE = "er_invoicecloud_page";
    public static final String EDIT_SUFFIX = "_edit";
    public static final String ATTACH_SUFFIX = "_attach";
    /**
     * Step list for this instance, filled by addProcessServices during processInvoiceVO.
     * executeProcess clears it before and after each run, so steps never carry over from one
     * import to the next.
     */
    private final List<IInvoiceService> processServices = new ArrayList<>();
    /**
     * Proxy for the AfterSelectInvoice extension point, reachable only through its getter.
     */
    private final InvoicePluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = new InvoicePluginProxy<>(AfterSelectInvoice.class);

    protected abstract String getCloseCallBackKey();

    /**
     * Optional second action id, handled the same way as the main select callback; null turns it
     * off.
     */
    protected String getAnotherCloseCallBackKey() {
        return null;
    }

    protected abstract String getClickKey();

    public abstract void showInvoiceList(List<String> serialNos);

    public abstract void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException;

    public abstract MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext);

    public abstract IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext);

    protected abstract DynamicObject getCompany(DynamicObject dataEntity);

    /**
     * Null by default, so executeProcess skips the before-import step unless a subclass supplies
     * one.
     */
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return null;
    }

    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
    }

    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // Only marks the model as changed. The context is not used here, but overrides receive it.
        getModel().setDataChanged(true);
    }

    protected void loadAfterProcessUpdateView() {
        getExtView().updateView();
    }

    public String getTaxRegNum() {
        DynamicObject costCompany = getCostCompanyDO();
        // Without a cost company the tax number is an empty string rather than null.
        return costCompany == null ? "" : KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompany.getPkValue());
    }

    protected boolean isUseExpenseDate() {
        return true;
    }

    /**
     * View refreshed after processing; overridable, and this form's own view by default.
     */
    protected IFormView getExtView() {
        return getView();
    }

    protected Long getInvoiceCurrency() {
        return ErCommonUtils.getPk(getModel().getValue("currency"));
    }

    /**
     * 公司参数 nonoffsetimporttax：导入不可抵扣税额
     */
    protected boolean isNonOffsetImportTaxAmout() {
        return isCompanyParamOn("nonoffsetimporttax");
    }

    /**
     * 公司参数 orgoffset：组织抵扣进项税，导入时带出税额
     */
    protected boolean isOrgOffset() {
        return isCompanyParamOn("orgoffset");
    }

    private boolean isCompanyParamOn(String key) {
        return SystemParamterUtil.isOn(getCompanyId(), key);
    }

    /**
     * 公司取 getCompany，为空时取单据的公司
     */
    private Long getCompanyId() {
        DynamicObject company = getCompany(getModel().getDataEntity(true));
        // Example: when getCompany returns null, the company field of the bill model is used. On a
        // form that has no company field, that is the parent form's company.
        return ErCommonUtils.getPk(company != null ? company : getBillModel().getValue("company"));
    }

    /**
     * 单据模型：本表单没有公司（移动端行程表单）时为父表单的单据
     */
    private IDataModel getBillModel() {
        IFormView parent = getView().getParentView();
        // Falls back to this form's own model when it has a company property or has no parent
        // view.
        return getModel().getProperty("company") == null && parent != null ? parent.getModel() : getModel();
    }

    public DynamicObject getCostCompanyDO() {
        return (DynamicObject) getModel().getValue("costcompany");
    }

    public InvoicePluginProxy<AfterSelectInvoice> getAfterSelectInvoicePluginProxy() {
        return afterSelectInvoicePluginProxy;
    }

    protected void addProcessServices(IInvoiceService... services) {
        processServices.addAll(Arrays.asList(services));
    }

    public boolean executeProcess(List<InvoiceVO> invoiceVOs) {
        // This overload targets the bill model, which is the parent bill when this form lacks a
        // company field.
        return executeProcess(invoiceVOs, getBillModel());
    }

    /**
     * 导入到本表单；targetModel 为导入结果最终归属的单据模型，返回是否导入完成
     */
    public boolean executeProcess(List<InvoiceVO> invoiceVOs, IDataModel targetModel) {
        InvoiceContext context = new InvoiceContext(invoiceVOs);
        // The context fields are set before processInvoiceVO, so the steps built there receive a
        // context that is already filled.
        context.companyId = getCompanyId();
        context.useExpenseDate = isUseExpenseDate();
        context.model = getModel();
        context.targetModel = targetModel;
        processServices.clear();
        try {
            processInvoiceVO(context);
            for (IInvoiceService service : processServices) {
                // Null entries stand for optional steps and are skipped; the remaining steps run
                // in the order they were registered.
                if (service != null) {
                    service.process();
                }
            }
            loadAfterProcessUpdateData(context);
            loadAfterProcessUpdateView();
            return true;
        } catch (InvoiceCloudException e) {
            log.info("导入发票未完成：" + e.getMessage());
            getView().showErrorNotification(e.getMessage());
            return false;
        } finally {
            processServices.clear();
        }
    }

    protected void showSelectedInvoicePage(IFormView view, String key) {
        // An empty string means no serial numbers are preselected.
        showSelectedInvoicePage("", view, key);
    }

    /**
     * 打开发票云选择页面，已选流水号带入页面；按钮标识记入页面缓存 clickKey
     */
    protected void showSelectedInvoicePage(String serialNos, IFormView view, String key) {
        // The cached key records which button opened the page, which checkCacheClickKey compares
        // against later.
        view.getPageCache().put("clickKey", key);
        showInvoiceCloudPage(view, key, "serialNos", serialNos);
    }

    FormShowParameter showInvoiceCloudPage(IFormView view, String actionId, String param, String value) {
        // Mobile views need a MobileFormShowParameter; both kinds open the same cloud form
        // modally.
        FormShowParameter parameter = view instanceof IMobileView ? new MobileFormShowParameter() : new FormShowParameter();
        parameter.setFormId(INVOICE_CLOUD_PAGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(param, value);
        parameter.setCustomParam("taxNo", getTaxRegNum());
        // closedCallBack later matches this action id against the callback keys.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        view.showForm(parameter);
        // The parameter is returned so callers can read its page id.
        return parameter;
    }

    /**
     * 修改发票：取选中的发票分录，修改前流水号记入页面缓存 oldSerialNo 后打开发票云修改页面
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The edit button and the edit page's callback share this key; for example, a callback key
        // imp gives imp_edit.
        String editKey = getCloseCallBackKey() + EDIT_SUFFIX;
        // The null check matters because a null key concatenates to the string null_edit; with a
        // null key, edit handling is off.
        if (getCloseCallBackKey() == null || !StringUtils.equals(evt.getItemKey(), editKey)) {
            return;
        }
        // The default action of the item is cancelled, and this handler opens the page instead.
        evt.setCancel(true);
        EntryGrid grid = getView().getControl("invoiceentry");
        int[] rows = grid == null ? new int[0] : grid.getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要修改的发票。", "AbstractImportInvoicePlugin_6", "fi-er-formplugin"));
            return;
        }
        // Only the first selected invoice row is edited.
        String serialNo = getModel().getEntryEntity("invoiceentry").get(rows[0]).getString("serialno");
        // The serial number from before the edit is kept in the page cache; editInvoice finds the
        // entry to replace by such an old serial number.
        getView().getPageCache().put("oldSerialNo", serialNo);
        showInvoiceCloudPage(getView(), editKey, "serialNo", serialNo);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = getCloseCallBackKey();
        String actionId = e.getActionId();
        // Without a callback key or an action id, nothing is routed.
        if (key == null || actionId == null) {
            return;
        }
        InvoiceFormPluginService service = invoiceFormPluginService();
        InvoiceEvent<ClosedCallBackEvent> event = new InvoiceEvent<>(e);
        // Both select keys share one handler. A null second key never equals the action id, which
        // is not null here.
        if (actionId.equals(key) || actionId.equals(getAnotherCloseCallBackKey())) {
            service.afterImportInvoicePC(this, event);
        } else if (actionId.equals(key + EDIT_SUFFIX)) {
            service.afterEditInvoicePC(this, event);
        } else if (actionId.equals(key + ATTACH_SUFFIX)) {
            service.afterDeleteAttachmentPC(this, event);
        }
    }

    static InvoiceFormPluginService invoiceFormPluginService() {
        // A new service instance is created on each call, chosen by whether the XH invoice cloud
        // is configured.
        return KingdeeInvoiceCloudConfig.isXh() ? new XHInvoicePluginService() : new OutSideInvoicePluginService();
    }

    /**
     * 以新发票替换流水号为 oldSerialNo 的发票分录（分录 id 与费用明细关联不变），关联费用明细的发票号随之替换
     */
    public void editInvoice(String oldSerialNo, InvoiceVO newInvoice) {
        InvoiceContext context = new InvoiceContext(Collections.singletonList(newInvoice));
        CopyInvoiceVOToInvoiceEntryBOServiceImpl copyService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context, getView().getEntityId());
        copyService.setInvoiceCurrencyId(getInvoiceCurrency());
        // Only the pre-handling, copy and offset steps run. There is no duplicate removal,
        // mapping, merging or detail creation, so the existing row and its links to expense rows
        // are reused.
        for (IInvoiceService service : Arrays.asList(getPreHandleInvoiceServiceImpl(context), copyService, new OffsetAmountInvoiceServiceImpl(context))) {
            service.process();
        }
        DynamicObject bill = getModel().getDataEntity(true);
        List<DynamicObject> invoices = bill.getDynamicObjectCollection("invoiceentry");
        for (int row = 0; row < invoices.size(); row++) {
            DynamicObject invoice = invoices.get(row);
            // Only the first entry whose serial number matches is replaced. If none matches, the
            // new invoice is processed but nothing is written and the view is not refreshed.
            if (StringUtils.equals(invoice.getString("serialno"), oldSerialNo)) {
                String oldInvoiceNo = invoice.getString("invoiceno");
                // The new entry object is looked up in the context by the new serial number and
                // written into the existing row.
                CreateInvoiceEntryServiceImpl.fill(getModel(), row, context.invoiceEntries.get(newInvoice.serialNo));
                List<DynamicObject> expenses = bill.getDynamicObjectCollection("expenseentryentity");
                for (int i = 0; i < expenses.size(); i++) {
                    // Expense rows linked to this entry get the old invoice number replaced within
                    // their invoiceno_entry text; for example, 001,002 with 002 replaced by 005
                    // becomes 001,005.
                    if (InvoiceUtils.mapInvoiceSet(bill, (Long) expenses.get(i).getPkValue()).contains(invoice.getPkValue())) {
                        getModel().setValue("invoiceno_entry", StringUtils.replace(expenses.get(i).getString("invoiceno_entry"), oldInvoiceNo, newInvoice.invoiceNo), i);
                    }
                }
                loadAfterProcessUpdateData(context);
                loadAfterProcessUpdateView();
                return;
            }
        }
    }
}
