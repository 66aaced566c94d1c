/*
 * Keeps an expense bill's currency in line with the base currency of its company and cost-bearing
 * company. refreshCurrency looks up that base currency and, when it differs from the bill's
 * currency, calls clearFormData and then updateCurrency, in that order. clearFormData empties the
 * trip or expense detail rows, then every invoice, payee, write-off, sharing, contract and project
 * entry the bill type defines. For new-style trip reimbursements it then rebuilds one default trip
 * row through initEntryForNewTripReim.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;

public class DailyBillServiceHelper {
    private static final Log log = LogFactory.getLog(DailyBillServiceHelper.class);
    /**
     * 本位币变化，刷新单据币种
     */
    public static void refreshCurrency(IFormView view, ChangeData[] valueSet) {
        IDataModel model = view.getModel();
        // Only forms that define a formid field are checked here, and vehicle-use bills return
        // before any currency work.
        if(model.getProperty("formid")!=null) {
            String billtype = (String) model.getValue("formid");
            if(ErEntityTypeUtils.isDailyVehicleBill(billtype)) { //用车单据跳过
                return;
            }
        }
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
        // With no company selected the method returns silently, so the bill keeps its currency and
        // entries until a company is set.
        if (company != null && company.getPkValue() != null) {
            if( costCompany == null) {
                throw new KDBizException(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErExpenseBaseEdit_2", "fi-er-formplugin", new Object[0]));
            }
            Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
            // A base currency id of 0 is rejected the same way as a missing one.
            if (baseCurrencyId == null || baseCurrencyId.compareTo(0L) == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请联系管理员设置本位币", "DailyBillServiceHelper_0", "fi-er-formplugin", new Object[0]));
            }

            // Example: the bill holds currency 1 and the base currency resolves to 2, so entries
            // are cleared and currency becomes 2. If both are 2, nothing changes. Clearing runs
            // before the new currency is written.
            if (oldCurrency == null || !oldCurrency.equals(baseCurrencyId)) {

                // 清空分录数据
                clearFormData(view, model);
                // 刷新币种数据
                updateCurrency(model, baseCurrencyId);
            }
        }
    }

    /**
     * Writes the base currency to the header and then re-sets iscurrency, but only on forms that
     * define that field.
     */
    private static void updateCurrency(IDataModel model, Long baseCurrencyId) {
        model.setValue("currency", baseCurrencyId);
        if (model.getProperty("iscurrency") != null) {
            Boolean iscurrency = (Boolean) model.getValue("iscurrency");
            // Setting the negated value and then the original leaves iscurrency as it was while
            // still passing it through setValue twice.
            model.setValue("iscurrency", !iscurrency);
            model.setValue("iscurrency", iscurrency);
        }

    }

    /**
     * Trip request and trip reimbursement bills lose their trip rows. Every other bill loses its
     * expense detail rows. After that, each optional entry is deleted only if the bill's entity
     * type defines it, so one method serves all bill types.
     */
    private static void clearFormData(IFormView view, IDataModel model) {
        String entityId = view.getEntityId();
        if(ErEntityTypeUtils.isTripReqBill(entityId)||ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            int tripCount = model.getEntryRowCount("tripentry");
            // Lists every row index, e.g. 3 rows give [0, 1, 2], so all trip rows are deleted in
            // one call after being passed to InvoiceUtils.outLog.
            int[] tripIndexs = IntStream.range(0, tripCount).toArray();
            InvoiceUtils.outLog(model, "tripentry" , tripIndexs);
            model.deleteEntryRows("tripentry", tripIndexs);
            if(model.getProperty("entryentity")!=null) {
                view.updateView("entryentity");
            }
            if(ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                //删除关联申请
                model.deleteEntryData("writeoffapply");
                model.deleteEntryData("writeofftriprelate");
            }
            // New-style trip reimbursements get a fresh default trip row in place of the full view
            // refresh used by other trip bills.
            if(isNewTripReim(model)) {
                //初始化分录
                initEntryForNewTripReim(model);
            }
            else {
                view.updateView();
            }
        } else {
            DynamicObjectCollection expenseentryentity = model.getEntryEntity("expenseentryentity");
            if (expenseentryentity != null ) {
                // Each row is first set to the header currency, a rate of 1.0 and a zero amount,
                // and then the whole entry is removed.
                for (int i = 0; i < expenseentryentity.size(); i++) {
                    model.setValue("entrycurrency", model.getValue("currency"), i);
                    model.setValue("exchangerate", "1.0", i);
                    model.setValue("expenseamount", BigDecimal.ZERO, i);
                }
                model.deleteEntryData("expenseentryentity");
                log.info("本位币发生变化,清空费用明细分录");
                view.updateView("expenseentryentity");
            }
        }
        
        if (model.getDataEntityType().getProperty("invoiceentry") != null) {
            model.deleteEntryData("invoiceentry");
            log.info("本位币发生变化,清空发票信息分录");
        }

        if (model.getDataEntityType().getProperty("invoiceitementry") != null) {
            model.deleteEntryData("invoiceitementry");
            log.info("本位币发生变化,清空发票明细分录");
        }

        if (model.getDataEntityType().getProperty("invoiceandexpense") != null) {
            model.deleteEntryData("invoiceandexpense");
            log.info("本位币发生变化,清空发票与费用明细分录");
        }

        if (model.getDataEntityType().getProperty("accountentry") != null) {
            model.deleteEntryData("accountentry");
            log.info("本位币发生变化,清空收款分录");
            // On mobile views the now-empty payee block is hidden along with its add button.
            if (view instanceof IMobileView) {
                view.setVisible(false, new String[] { "accountflexhead", "accountentry", "btn_account_add" });
            }
        }

        if (model.getDataEntityType().getProperty("withholdingentry") != null) {
            model.deleteEntryData("withholdingentry");
            log.info("本位币发生变化,清空冲预提分录");
        }
        if (model.getDataEntityType().getProperty("expenseentryentity_rule") != null) {
            model.deleteEntryData("expenseentryentity_rule");
            log.info("本位币发生变化,清空分摊分录");
        }
        if (model.getDataEntityType().getProperty("writeoffapply") != null) {
            model.deleteEntryData("writeoffapply");
            log.info("本位币发生变化,清空关联申请分录");
        }
        if (model.getDataEntityType().getProperty("contractentry") != null) {
            model.deleteEntryData("contractentry");
            log.info("本位币发生变化,清空关联合同分录");
        }
        if (model.getDataEntityType().getProperty("writeoffmoney") != null) {
            model.deleteEntryData("writeoffmoney");
            log.info("本位币发生变化,清空冲借款/冲预付分录");
        }

        if(model.getDataEntityType().getProperty("projectentryentity")!=null) {
            model.deleteEntryData("projectentryentity");
            log.info("本位币发生变化,清空合同台账关联立项分录");
        }
    }

    /**
     * 判断是否是新报销单
     */
    public static boolean isNewTripReim(IDataModel model) {
        // Checks that the billkind field exists before reading it, so forms without it are treated
        // as not new-style.
        return model.getProperty("billkind")!=null && "1".equals(model.getValue("billkind"));
    }

    /**
     * 判断是否是新报销单
     */
    public static boolean isNewTripReim(DynamicObject dataEntity) {

        // Unlike the model version, reads billkind without checking that the property exists.
        return "1".equals(dataEntity.get("billkind"));
    }

    /**
     * Runs only when the trip entry is empty. It creates one row and fills applier defaults for
     * the current user if none are set. It then fills the row's trip currency with the base
     * currency and adds the default expense row under the new trip row.
     */
    public static void initEntryForNewTripReim(IDataModel model) {
        int entryCurrentRowIndex = model.getEntryRowCount("tripentry");
        if(entryCurrentRowIndex == 0) { //行程分录为空时初始化
            int rowIndex = model.createNewEntryRow("tripentry");
            if(model.getValue("applier") == null){
                Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
                CoreBaseBillServiceHelper.initObjByMap(model,billMap);
            }
            // entryCurrentRowIndex is 0 here, the position of the row just created in the empty
            // entry.
            if(model.getValue("tripcurrency", entryCurrentRowIndex) == null){
                Long baseCurrencyId =BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"), model.getValue("costcompany"));
                model.setValue("tripcurrency",baseCurrencyId,entryCurrentRowIndex);
            }
            CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(model,rowIndex);
        }
    }


}
