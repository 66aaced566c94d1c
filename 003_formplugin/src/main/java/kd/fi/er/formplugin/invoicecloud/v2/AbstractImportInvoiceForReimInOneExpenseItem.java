/*
 * Wires the "get invoices from the invoice cloud" action for a reimbursement form where all chosen
 * invoices go into one expense item. A click on the "selectinvoiceallinone" item opens the invoice
 * selection page, or, in a dev setup without the PC simulator, imports test data at once.
 * processInvoiceVO then builds a chain of invoice services, from pre-import checks through merging
 * to creating invoice and expense rows, and hands them to addProcessServices. Once the chain has
 * run, loadAfterProcessUpdateData and loadAfterProcessUpdateView refresh amount linkage, offsets
 * and the validation summary.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>加载发票后的最后一步更新数据和视图提供了子类扩展方法{@link AbstractImportInvoiceForReimInOneExpenseItem#loadAfterProcessUpdateData(InvoiceContext)}
 * {@link AbstractImportInvoiceForReimInOneExpenseItem#loadAfterProcessUpdateView()}
 * <p>“从发票云中获取发票信息”操作 的关键入口方法{@link #itemClick(ItemClickEvent)}
 */
public abstract class AbstractImportInvoiceForReimInOneExpenseItem extends AbstractImportInvoicePlugin {

    private final static Log log = LogFactory.getLog(AbstractImportInvoiceForReimInOneExpenseItem.class);

    @Override
    protected String getCloseCallBackKey() {
        // The same key is returned by getClickKey, so one string both names the toolbar item and
        // marks the close callback that brings selected invoices back.
        return "selectinvoiceallinone";
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The dev branch below matches this key case-sensitively, while the normal branch ignores
        // case.
        String itemKey = evt.getItemKey();

        //电子(开发)
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()
                && itemKey.equals(getCloseCallBackKey())) {
            /**
             * 该代码段为模拟获取电子发票数据, 如果要进行电子流程获取发票信息进行内部联调, 请移除该段代码.
             */
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            // Only in dev mode with the PC simulator switched off is this canned query run,
            // standing in for the user's selection.
            String apiReturnJson = action.execute();

            //解析json数据
            try {
                // Parsed invoices go straight into executeProcess, skipping the selection page;
                // any parse or processing exception is logged and shown as an error notification.
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }
            // Returning here keeps the selection page below from opening as well after the
            // simulated import.
            return;
        }

        //点击校验发票信息后处理
        if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            // Opens the invoice selection page on the extended view; the chosen invoices come back
            // later through the close callback tied to this key.
            showSelectedInvoicePage(getExtView(), itemKey);
        }
    }


    /**
     * Builds the import steps and passes them to addProcessServices in this order: business check,
     * duplicate removal, pre-handling, VO-to-entry copy, offset, mapping to expense items,
     * merging, invoice entry creation and expense item creation. Most steps come from overridable
     * getters, so a subclass such as a travel form swaps in its own services while keeping the
     * sequence. The copy step is given the invoice currency, and the mapping step is given the
     * current data entity of the model.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {

        IDataModel model = getModel();

        //【导入前业务校验】
        IInvoiceService beforeImportServiceImpl = getBeforeImportInvoiceServiceImpl(invoiceContext);
        //【删除重复发票】
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        //【预处理发票-补齐数据】
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        //【将接口返回的数据放入VO】
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService
                = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());

        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService)
                .setInvoiceCurrencyId(getInvoiceCurrency());

        //【补差】
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        //【映射费用明细】
        IInvoiceService mappingExpenseOrTripItemInvoiceService
                = new MappingItemWithOrgInvoiceServiceImp(invoiceContext,
                MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity(true));
        //【合并发票VO】
        IInvoiceService mergeInvoiceServiceImpl = getMergeInvoiceService(invoiceContext);


        //【发票VO放入单据】
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        //【拆分费用明细1/N】
        IInvoiceService createExpenseOrTripItemService = this.getCreateExpenseOrTripItemService(invoiceContext);


        //区分日常费用报销、差旅费用报销只需要修改的service实现不同
        addProcessServices(
                beforeImportServiceImpl,
                removeDuplicateInvoiceService,
                addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                mappingExpenseOrTripItemInvoiceService,
                mergeInvoiceServiceImpl,
                createInvoiceEntryServiceImpl,
                createExpenseOrTripItemService
        );
    }


    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Pre-import checks use the daily reimbursement rules and read the bill through the
        // current model.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getModel());
    }

    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    @Override
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // All invoices are merged into one entry, keyed by the form's entity id; the non-deduction
        // tax setting is copied onto the service before it is returned.
        MergeInvoiceService mergeInvoiceServiceImpl
                = new MergeInvoicesInOneServiceImpl(invoiceContext, this.getView().getEntityId(), getModel());
        mergeInvoiceServiceImpl.setImportNonDeductionTaxAmount(this.isNonOffsetImportTaxAmout());
        return mergeInvoiceServiceImpl;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {

        // The expense item service is given the org offset flag, so the created rows follow the
        // company's offset setting.
        IInvoiceService createExpenseOrTripItemService = new CreateExpenseItemEntryServiceImpl(invoiceContext,
                getModel(), isOrgOffset());
        return createExpenseOrTripItemService;
    }

    @Override
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // The company is read from the bill's "company" field.
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // The parent update runs first; amount linkage is refreshed next and the offset
        // recalculated last, on the model that linkage has just updated.
        super.loadAfterProcessUpdateData(context);
        InvoiceProcessUtil.refreshLinkage(this.getExtView());
        InvoiceOffsetUtils.refreshSingle(this.getExtView().getModel());
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        //汇总加上发票校验信息
        InvoiceProcessUtil.updateInvoiceValidateSummary(this.getExtView());
    }


    @Override
    protected String getClickKey() {
        return "selectinvoiceallinone";
    }
}
