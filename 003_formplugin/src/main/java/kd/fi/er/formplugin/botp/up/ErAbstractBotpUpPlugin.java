/*
 * Lets an expense bill pull data from source bills through BOTP draw conversions.
 * beforeDoOperation cancels the subclass's new-row operation and opens the modal selection form
 * "er_tripreimbure_botp", passing filter values the subclass supplies. When that form closes,
 * closedCallBack receives the selected rows grouped by source entity and draws each group with a
 * subclass rule id. If every draw succeeds, it merges the results and pushes them into the model.
 * The shared amount recalculation runs after a successful pull and after the subclass's delete-row
 * operation, and several protected hooks let subclasses adjust each step.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 此类是上拉源单，生成单据插件。
 *
 */
public abstract class ErAbstractBotpUpPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Action id of the selection form's close callback; closedCallBack acts only on this id, so
     * both places must use this constant.
     */
    private static final String CLOSE_CALL_BACK = "selecebillback";
    private static final Log logger = LogFactory.getLog(ErAbstractBotpUpPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof NewEntry) {
            NewEntry newEntry = (NewEntry) source;
            String operateKey = newEntry.getOperateKey();
            // Only the operation key chosen by the subclass opens the selection form; a null from
            // getOperateKey would throw here.
            if (this.getOperateKey().equalsIgnoreCase(operateKey)) {
                //查询 项目下单参数
               String applyprojectbillRelated =  ErStdConfig.getApplyprojectbillRelated();
               // Defaults to open. Only a public reimbursement bill running "newaccentry", with
               // the config value "2" and detail type "biztype_project", lets checkProjectNo block
               // the form.
               boolean isOpen = true;
                //对公报销单
                if ("newaccentry".equals(operateKey) && ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())){
                    if("2".equals(applyprojectbillRelated)){
                        String detailtype = (String)this.getModel().getValue("detailtype");
                        if("biztype_project".equals(detailtype)){
                            isOpen = PublicBillUtil.checkProjectNo(this.getView());
                        }
                    }
                }
                // The operation is cancelled even when the form is not shown, so rows never come
                // from a plain new row, only from the draw in closedCallBack.
                args.setCancel(true);
                if (isOpen) {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("er_tripreimbure_botp");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK));
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCustomParam("filterbill", getFilterBill());
                    formShowParameter.setCustomParam("writeofftype", this.getWriteType());
                    formShowParameter.setCustomParam("company", this.getCompany());
                    formShowParameter.setCustomParam("applier", this.getApplier());
                    formShowParameter.setCustomParam("filterentity", this.getFilterEntity());
                    formShowParameter.setCustomParam("relatedbiz",this.getHandleRelatedBiz());
                    formShowParameter.setCustomParam("costcompany", this.getCostCompany());
                    // Currency is passed only when the bill's model defines a currency field; its
                    // primary key is sent, not the object.
                    if (getModel().getProperty("currency") != null) {
                        formShowParameter.setCustomParam("currency", ErCommonUtils.getPk(this.getModel().getValue("currency")));
                    }
                    // 所属部门
                    formShowParameter.setCustomParam("org", this.getDept());
                    getView().showForm(formShowParameter);
                }
            }
        } else if (source instanceof DeleteEntry) {
            handleDeleteEvt(args, source);
        }
    }
    
    /**
     * Maps the detail type to a related-business value for the selection form. For example,
     * "biztype_contract" gives "relatedtype_contract" and "biztype_project" gives
     * "relatedtype_project". Any other value, and every bill that is not a public reimbursement
     * bill, keeps "relatedtype_other".
     */
    private String getHandleRelatedBiz() {
        MainEntityType entityType = getModel().getDataEntityType();
        String entityId = entityType.getName();
        String relatedBiz = "relatedtype_other";
        if(ErEntityTypeUtils.isPublicReimburseBill(entityId)){
            if("biztype_contract".equalsIgnoreCase(this.getDetailType())){
                relatedBiz = "relatedtype_contract";
            }else if("biztype_project".equalsIgnoreCase(this.getDetailType())){
                relatedBiz = "relatedtype_project";
            }else if("biztype_other".equalsIgnoreCase(this.getDetailType())){
                relatedBiz = "relatedtype_other";
            }
        }
        return relatedBiz;
    }

    /**
     * Hook run before a delete-row operation; it does nothing here, and subclasses can use it to
     * act on or cancel the deletion.
     */
    protected void handleDeleteEvt(BeforeDoOperationEventArgs args, Object source) {
        // 子类实现
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();

        if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) source;
            String operateKey = deleteEntry.getOperateKey();
            // After the subclass's delete-row operation, amounts are recalculated so totals no
            // longer include the removed rows.
            if (this.getDelelteOperateKey().equalsIgnoreCase(operateKey)) {
                recalculateAmount();
            }
        }
    }

    protected abstract String getDelelteOperateKey();

    /**
     * 获得申请人
     */
    protected abstract Object getApplier();

    protected abstract Long getCostCompany();

    protected abstract Long getCompany();

    protected abstract boolean getWriteType();

    protected abstract String getOperateKey();

    protected abstract Long getDept();

    protected abstract Map<Long, List<Long>> getFilterBill();

    /**
     * Default source entities offered in the selection form; subclasses may override this list.
     */
    protected List<String> getFilterEntity() {
        String[] entityArray = {"er_tripreqbill", "er_dailyloanbill"};
        return Arrays.asList(entityArray);
    }
    
    protected abstract String getDetailType();
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(CLOSE_CALL_BACK)) {

            //  以单据实体标识为KEY，单据的选择数据为VALUE
            Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>) closedCallBackEvent.getReturnData();
            // One failed draw sets this false and stops the merge of all groups, including those
            // that succeeded; each failure still shows its own tip.
            boolean success = true;
            if (returnData != null) {
                IDataModel dataModel = this.getModel();
                IBillView billView = (IBillView)this.getView();
                List<DynamicObject> resultList = new ArrayList<>();
                for (Map.Entry<String, ListSelectedRowCollection> bill : returnData.entrySet()) {
                    ListSelectedRowCollection rows = bill.getValue();
                    String entityName = bill.getKey();
                    // Builds one draw request per source entity, from that entity to the current
                    // bill, using the rule id the subclass returns for that entity.
                    DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityName,
                            dataModel.getDataEntityType().getName(), this.getView(), rows, this.getRuleId(entityName));
                    ConvertOperationResult result = ConvertServiceHelper.draw(args);
                    if (result.isSuccess()) {
                        BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) this.getModel().getDataEntityType());
                    } else {
                        success = false;
                        String message = result.getMessage();
                        // A blank conversion message is replaced with a generic rule-mismatch
                        // text. A more specific text is used when the source is "er_dailyloanbill"
                        // and the target is "er_tripreimbursebill" or "er_dailyreimbursebill".
                        if (StringUtils.isBlank(message)) {
                            message = ResManager.loadKDString("规则不匹配，不允许上拉！", "ErAbstractBotpUpPlugin_1", "fi-er-formplugin");
                            //如果是日常费用的预付款单，提示不同
                            if (result.getSourceEntityNumber().equalsIgnoreCase("er_dailyloanbill")) {
                                if (result.getTargetEntityNumber().equalsIgnoreCase("er_tripreimbursebill")) {
                                    message = ResManager.loadKDString("差旅报销单不允许上拉预付的借款单用于冲销。", "ErAbstractBotpUpPlugin_2", "fi-er-formplugin");
                                } else if (result.getTargetEntityNumber().equalsIgnoreCase("er_dailyreimbursebill")) {
                                    message = ResManager.loadKDString("费用报销单不允许上拉预付的借款单用于冲销。", "ErAbstractBotpUpPlugin_3", "fi-er-formplugin");
                                }
                            }
                        }
                        this.getView().showTipNotification(message);
                        // Logs the raw conversion message, which may be blank even though the user
                        // saw a substitute.
                        logger.info(result.getMessage());
                    }
                }
                if (success) {
                    DynamicObject pushDyn = this.mergeResult(resultList);
                    // The accountentry collection is taken before the push. If the pushed data
                    // leaves that entry with zero rows, the rows held in this collection are added
                    // back.
                    DynamicObjectCollection accountEntry = this.getModel().getEntryEntity("accountentry");
                    ((IBillModel) billView.getModel()).push(pushDyn);
                    if (getModel().getEntryRowCount("accountentry") == 0) {
                        DynamicObjectCollection entry = this.getModel().getEntryEntity("accountentry");
                        entry.addAll(accountEntry);
                    }
                    // Write-off rows are sorted before recalculation, so the recalculation runs on
                    // the final row order.
                    WriteOffMoneyUtils.sortWriteOffEntry(this.getView());                   
                    this.recalculateAmount();

                    //清除缓存
                    IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                        @Override
                        public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataEntity) {
                            BusinessDataReader.loadRefence(dataEntitys, dataEntity);
                        }
                    };
                    // After the push, the Redis cache entry for this page's model is released.
                    RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType) billView.getModel().getDataEntityType(), billView.getPageId());
                    modelCache.release();

                    // Public reimbursement bills also refresh their write-off summary from the
                    // updated model.
                    if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                        PublicBillUtil.refreshWriteOffInfo(dataModel);
                    }
                }
                // Runs whether or not the draws succeeded. When the bill has a "writeoffapply"
                // field, it is redrawn and its container is expanded if the form has one.
                if (getModel().getProperty("writeoffapply") != null) {
                    getView().updateView("writeoffapply");
                    AdvContainer advContainer = this.getView().getControl("advconapoffapply");
                    if (advContainer != null) {
                        advContainer.setCollapse(false);
                    }
                }
                // Hook called after every handled pull, successful or not, so subclasses can
                // refresh their entry grids.
                updateEntriesView();
            }
        }        
    }

    protected void updateEntriesView() {
        //刷新entry区域
    }

    /**
     * Subclasses combine the successfully drawn bill objects into the single object pushed into
     * the model; the list may hold results from several source entities.
     */
    protected abstract DynamicObject mergeResult(List<DynamicObject> resultList);

    /**
     * 重新计算金额
     */
    protected abstract void recalculateAmount();

    /**
     * 根据单据entityName获取规则id
     * @param entityName
     * @return
     */
    protected abstract String getRuleId(String entityName);

    /**
     * Finds which source entity the given id belongs to. It asks the BOTP tracker for the current
     * bill's source bills and returns the first entity whose id set contains openBillId. For
     * example, with {"er_tripreqbill": {101, 102}} and openBillId "102", it returns
     * "er_tripreqbill". It returns null when there is no match, and a non-numeric id throws
     * NumberFormatException.
     */
    protected String getOpenBillType(String openBillId) {
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        String billtype = null;
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(CommonServiceHelper.getEntityfromSSC(this.getView().getEntityId()), new Long[]{pkValue});
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceBills.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (next.getValue().contains(Long.valueOf(openBillId))) {
                billtype = next.getKey();
                break;
            }
        }
        return billtype;
    }

    /**
     * Opens the linked bill with this primary key and form id in the current view through
     * ShowPageUtils.
     */
    protected void openLinkedForm(Object pkValue, String formId) {
        ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());
    }
}
