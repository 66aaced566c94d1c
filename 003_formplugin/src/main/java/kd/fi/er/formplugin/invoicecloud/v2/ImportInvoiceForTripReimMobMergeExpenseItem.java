/*
 * Mobile form plugin that imports invoice-cloud invoices onto trip itinerary rows and merges them
 * by expense item. It gives the superclass trip-specific services for entry creation, item mapping
 * and incremental merging, all built from the same InvoiceContext. It listens to two buttons: one
 * checks the required trip fields before switching the edit mode, the other starts mobile import.
 * When the mobile invoice page closes, the returned JSON is parsed and its invoices are applied to
 * the parent view's model. Attachments are then saved. Edits to tax amount and item in/out amount
 * trigger recalculation of dependent amounts.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripEntryEntityServiceImplForMob;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingTripItemForMobImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端行程明细合并导入发票插件，处理发票云移动端关闭后的回调。
 */
public class ImportInvoiceForTripReimMobMergeExpenseItem extends AbstractImportInvoiceForReimMobByItemEntry {

    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimMobMergeExpenseItem.class);
    /**
     * Fields that must hold a value before the merge-by-item button may proceed; they are checked
     * in this order and only the first empty one is reported.
     */
    private static final String[] requiredProps = {"from", "to", "startdate",
            "enddate", "vehicles", "tripexpenseitem"};

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Marks the rows handled here as trip items for the item-mapping service.
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public String getTaxRegNum() {
        // Returns null because this form supplies no tax registration number of its own.
        return null;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The mobile creation service is bound to this form's model and receives the currently
        // selected item before it is returned.
        CreateTripItemEntryServiceImpl service = new CreateTripEntryEntityServiceImplForMob(invoiceContext, this.getModel());
        service.setCurSelectedItem(this.getSelectedItem());
        return service;

    }

    @Override
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingTripItemForMobImpl(invoiceContext, this.getSelectedItem());
    }

    @Override
    protected int getCurrentIndex() {
        // The current row of "entryentity" is the row the import works against.
        return this.getModel().getEntryCurrentRowIndex("entryentity");
    }


    @Override
    protected String getCloseCallBackKey() {
        return null;
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are dispatched in click(); "invoice_add" is also checked first in
        // beforeClick().
        String[] buttonKeys = new String[]{"importinvoicemergebyitem", "invoice_add"};
        addClickListeners(buttonKeys);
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
                // Stops at the first missing required field, which has already shown a tip. Only
                // when every field is filled is "editentry" set to "4".
                if (!requiredProps(this.getModel(), requiredProps)) {
                    return;
                }
                this.getModel().setValue("editentry", "4");
            }
        }
    }


    /**
     * Walks props in order and returns false at the first value that is null, after showing a tip
     * naming that field. Returns true when all values are non-null or props is empty. Only null
     * counts as missing, so an empty string passes.
     */
    private boolean requiredProps(IDataModel model, String[] props) {

        for (String propName : props) {

            IDataEntityProperty property = model.getProperty(propName);
            Object propValue = model.getValue(propName);

            if (propValue == null) {
                String displayNameStr = null;
                try {
                    // 属性的显示名称通过反射读取
                    LocaleString displayName = (LocaleString) property.getClass().getMethod("getDisplayName").invoke(property);
                    displayNameStr = displayName.getLocaleValue();
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    log.error(e);
                }
                getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "ImportInvoiceForTripReimMobMergeExpenseItem_0", "fi-er-formplugin", new Object[0]), displayNameStr));
                return false;

            }
        }

        return true;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the mobile import action is handled here; any other action goes straight to the
        // attachment-deletion handling at the end.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", "【发票云】发票云移动端返回", "【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());

                // Re-serialises the JSONObject and binds it to SimpleXhInvoiceVO so the invoice
                // list and the attachment data can be read as typed fields.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),
                        SimpleXhInvoiceVO.class);

                // When invoices are present and handleXhInvoice reports failure, the delete-page
                // rule runs and the method returns. This skips saving attachments and the final
                // handleDeleteAttachment call.
                if (!(simpleXhInvoiceVO.getInvoiceData() == null || simpleXhInvoiceVO.getInvoiceData().isEmpty())) {
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getView().getParentView().getModel())) {
                        this.invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                InvoicePluginUtils.mobTest(this, returnData);
            }
            // Reached after a successful import, after simulator data, or when non-JSON data was
            // ignored.
            this.invoiceDeletePageRule(isDeleting());
        }
        // Runs for every close event except the early return on a failed invoice import.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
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
    public void beforeClick(BeforeClickEvent evt) {
        // Casts the source without checking it, so a source that is not a Control would throw
        // ClassCastException.
        Control cot = (Control) evt.getSource();
        String key = cot.getKey();
        if (StringUtils.equals("invoice_add", key)) {
            this.checkInvoiceImport(evt, key);
        }
    }

    @Override
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int index) {
        // The parent row index comes from the "index" custom parameter and falls back to -1 when
        // that parameter is absent. For example, a form opened with index 2 merges into parent row
        // 2.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Integer parentIndex = (Integer) customParams.get("index");
        if (parentIndex == null) {
            parentIndex = -1;
        }
        return new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(invoiceContext, index, parentIndex);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first ChangeData entry is used, so each change is treated as a single-row edit
        // with its row and parent row indexes.
        switch (name) {
            case "taxamount":
                AmountChangeUtil.updateInOutAmount(getModel(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        ChangeField.TAX_AMOUNT);
                break;
            case "iteminoutamount":
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex());
                break;
        }
    }

    @Override
    protected String getClickKey() {
        // Tells the superclass that "invoice_add" is the button key that starts an import.
        return "invoice_add";
    }
}
