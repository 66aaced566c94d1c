/*
 * Imports invoices into the current trip item row of a travel reimbursement bill on mobile,
 * supplying the trip-specific services that the abstract import flow in the base class calls. The
 * create-entry and merge services are each tied to the row returned by getSelectedItem. A click on
 * invoice_add is first checked in beforeClick and then starts the mobile import. When the invoice
 * screen closes, closedCallBack parses its JSON reply into a typed object and passes it to
 * handleXhInvoice. After loaded data is applied, offsets, reimbursement amounts and payable
 * amounts are recomputed in that order.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobByItemEntry;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单移动端按行程明细导入发票云发票
 *
 */
public class ImportInvoiceForTripReimGridMobMergePlugIn extends AbstractImportInvoiceForReimMobByItemEntry {

    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimGridMobMergePlugIn.class);


    public ImportInvoiceForTripReimGridMobMergePlugIn() {
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public String getTaxRegNum() {
        // No tax registration number is supplied for trip items.
        return null;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        //明细根据发票推单
        CreateTripItemEntryServiceImpl service = new CreateTripItemEntryServiceImpl(invoiceContext, getModel(), isOrgOffset());
        service.setCurSelectedItem(getSelectedItem());
        return service;
    }

    @Override
    protected String getCloseCallBackKey() {
        return null;
    }

    @Override
    public void showInvoiceList(List<String> list) {

    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }


    @Override
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // The merge service carries the flag for importing non-deductible tax amounts, and it is
        // tied to the same selected row as the create-entry service.
        MergeInvoiceServiceImpl service = new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), getModel());
        service.setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmout());
        service.setCurSelectedItem(getSelectedItem());
        return service;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are the two button keys that click and beforeClick compare against.
        this.addClickListeners(new String[]{"importinvoicemergebyitem", "invoice_add"});
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
        // Offsets are recomputed before the reimbursement amount. The payable amount is refreshed
        // last, using the bill's current loanchecktype value.
        InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(getModel());
        AmountChangeUtil.recalcReimburseAmountField(getView(), getModel(), true);
        AmountChangeUtil.refreshPayAmount(getView(), getModel(), (String) this.getModel().getValue("loanchecktype"));
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        InvoiceUtils.updateInvoiceLabel(getView());
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "invoice_add")) {
                importInvoiceMob("invoice_add");
            } else if (StringUtils.equals(key, "importinvoicemergebyitem")) {
                // The merge-by-item button only sets editentry to 4 and does not start an import
                // itself.
                getModel().setValue("editentry", "4");
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the mobile invoice import's return is processed here. Any other close event goes
        // straight to the attachment deletion handling at the end.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                        "", "【发票云】发票云移动端返回", "【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                // The JSON is serialized and parsed again to get a typed object. If the invoice
                // list is null or empty, handleXhInvoice is skipped but the page rule below still
                // runs.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    //处理发票云信息
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, getView().getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                InvoicePluginUtils.mobTest(this, returnData);
            }
            invoiceDeletePageRule(isDeleting());
        }
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control cot = (Control) evt.getSource();
        String key = cot.getKey();
        if (StringUtils.equals(key, "invoice_add")) {
            // Only invoice_add is checked before its click, and the event and key are handed to
            // checkInvoiceImport.
            checkInvoiceImport(evt, key);
        }
    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        // A new incremental service is built on each call from the context and the row index the
        // caller passes in.
        return new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(invoiceContext, index, -1);
    }

    @Override
    protected int getCurrentIndex() {
        // This is the current row of entryentity, the trip item grid, not the current trip row.
        return this.getModel().getEntryCurrentRowIndex("entryentity");
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return null;
    }

    @Override
    protected String getClickKey() {
        return "invoice_add";
    }

    @Override
    protected DynamicObject getSelectedItem() {
        // Trip items are nested under trip rows, so the entryentity row is read from inside the
        // current tripentry row.
        int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        int tripItemRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject curSelectedItem = this.getModel().getEntryRowEntity("entryentity", tripItemRowIndex, tripRowIndex);
        // A primary key of 0 means the row has no id yet. An id is generated from the form's
        // entity id and written to the row, so later calls get the same non-zero id.
        if (((Long) curSelectedItem.getPkValue()) == 0) {
            Long entryId = ORM.create().genLongId(getView().getEntityId());
            curSelectedItem.set("id", entryId);
        }
        return curSelectedItem;
    }
}
