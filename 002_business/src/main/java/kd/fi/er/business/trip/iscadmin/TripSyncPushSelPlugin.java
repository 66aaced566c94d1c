/*
 * Form plugin for a dialog that manually pushes selected users, organizations or bills to an
 * external travel supplier. afterCreateNewData copies the caller's number and opcode into the
 * model. registerListener sets up the confirm button and the F7 pickers. click then reads those
 * two fields to choose a path: Supplier.GAODE uses field-mapping sync and
 * TripCommonUtil/CommonServiceHelper pushes, and every other supplier goes through an ITripService
 * resolved from the number. Each path stops at the first failed item with a tip; when it finishes
 * it shows a message that points to the integration log for the final outcome.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 推数据插件
 */
public class TripSyncPushSelPlugin extends AbstractFormPlugin {

    /**
     * Records sync failures. Service exceptions are logged at info level with only the message;
     * the broader catch blocks log at error level with the stack trace.
     */
    private static final Log logger = LogFactory.getLog(TripSyncPushSelPlugin.class);


    /**
     * Key of the confirm button. click only acts when the source control has this key.
     */
    private static final String BTN_OK = "btnok";

    /**
     * The org picker hook is attached only when the model's number field already holds the
     * Supplier.DIDI value at the moment this method runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听确定按钮
        this.addClickListeners(BTN_OK);
        //监听用户字段
        BasedataEdit basedataEdit = this.getControl("users");
        // Only a ListShowParameter is changed: the show-used and show-approved flags are turned
        // off. Any other show parameter passes through untouched.
        basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener(){

            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // 设置用户选择过滤条件
                if(beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){

                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowUsed(false);
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowApproved(false);
                }
            }
        });
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        //监听组织字段
        BasedataEdit orgEdit = this.getControl("orgs");
        String number = dataEntity.getString("number");
        // The null check lets forms without an orgs control skip the hook.
        if (null != orgEdit && Supplier.DIDI.getValue().equals(number)) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // The config value is read each time the picker opens, with a default of 1.
                    // Only the value 3 adds the orgFuncId custom parameter to the picker.
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                    if(3 == paramValue) {
                        evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                    }

                }
            });
        }
    }

    /**
     * Missing keys leave the number and opcode fields unset. Clearing the changed flag afterwards
     * keeps these prefilled values from counting as user edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // 接收页面携带参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams && !customParams.isEmpty()) {
            if (null != customParams.get("number")) {
                model.setValue("number",customParams.get("number"));
            }
            if (null != customParams.get("opcode")) {
                model.setValue("opcode",customParams.get("opcode"));
            }
            model.setDataChanged(false);
        }
    }

    /**
     * A click whose key is not btnok falls through both branches and does nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();
        String number = dataEntity.getString("number");
        // Non-GAODE path. The supplier number maps to a standard interface name, and that name
        // selects the ITripService implementation used by every push below.
        if (key.equals(BTN_OK) && !Supplier.GAODE.getValue().equals(number)){ //非高德三方 - 数据推送
            //获取三方标准接口名称
            String service = TripCommonUtil.getStandtripname().get(number);
            //获取实现类
            ITripService tripService = TripServiceFactory.getTripService(service);
            // The opcode blocks are separate ifs. An opcode that matches none of them still
            // reaches the success message at the end of this branch.
            String opcode= dataEntity.getString("opcode");
            //人员，组织
            if (opcode.equals("user") ||opcode.equals("org")) {
                List<Long> ids=new ArrayList<>();
                // The collection field is named after the opcode plus "s": opcode "user" reads
                // "users" and "org" reads "orgs", the same controls hooked in registerListener.
                DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(opcode+"s");
                if (null==dynamicObjects || dynamicObjects.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。","TripSyncPushSelPlugin_0",
                            "fi-er-business", new Object[0]));
                    return;
                }
                // Each row's fbasedataid is the selected base data record. Its primary key is
                // parsed as a long through its string form, so a key of 1001 becomes 1001L.
                ids=dynamicObjects.stream().map(v->Long.parseLong(v.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList());
                // This one map serves both the user and the org block. Only one block runs per
                // click, so their keys never mix.
                Map<String, Object> params= new HashMap<>(1);
                try {
                    if (opcode.equals("user")){
                        // The user sync receives a "didi" entry set to "1" along with the id list;
                        // the org call below does not receive it.
                        params.put("didi","1");
                        params.put("userList", ids);
                        tripService.synUserToTrip(params);
                    }

                }catch (KDBizException e) {
                    // Only KDBizException is caught, so any other exception leaves click. The tip
                    // embeds the full params JSON.
                    logger.info("商旅集成，人员同步异常 ：{} {}",JSON.toJSONString(params),e.getMessage());
                    view.showTipNotification(String.format(ResManager.loadKDString("人员:%s同步异常。","TripSyncPushSelPlugin_2",
                            "fi-er-business", new Object[0]),JSON.toJSONString(params)));
                    return;
                }
                try {
                    if (opcode.equals("org")){
                        Set<Long> parentIdSet = new HashSet<>();
                        // The superiors of each selected org are fetched under the "01" code and
                        // added, so parents are pushed with the selection. Only the superiors go
                        // through the set, so a selected org that is also returned as a superior
                        // appears twice in ids.
                        Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("01", ids);
                        for (List<Long> value : allSuperiorOrgs.values()) {
                            parentIdSet.addAll(value);
                        }
                        ids.addAll(new ArrayList<>(parentIdSet));
                        // Sorts ascending by id: [7, 5, 1] becomes [1, 5, 7].
                        Collections.sort(ids,(ps1, ps2)->Long.compare(ps1,ps2));
                        params.put("orgList", ids);
                        tripService.synOrgToTrip(params);
                    }
                }catch (KDBizException e) {
                    logger.info("商旅集成，组织同步异常 ：{} {}",JSON.toJSONString(params),e.getMessage());
                    view.showTipNotification(String.format(ResManager.loadKDString("组织:%s同步异常。","TripSyncPushSelPlugin_3",
                            "fi-er-business", new Object[0]),JSON.toJSONString(params)));
                    return;
                }



            }
            //出差申请单，用车申请单，用餐申请单
            if (opcode.equals("req") ||opcode.equals("dailyvehicle") ||opcode.equals("mealapply")) {
                // For bill opcodes the field is a comma-separated string of bill numbers, not a
                // collection.
                String billnos=dataEntity.getString(opcode+"s");
                if (null==billnos || billnos.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。","TripSyncPushSelPlugin_0",
                            "fi-er-business", new Object[0]));
                    return;
                }
                // Parts are not trimmed, so a space after a comma becomes part of the bill number
                // used in the query.
                String[] billArr=billnos.split(",");
                // Ten bills are accepted; eleven are rejected before any push starts.
                if(billArr.length>10) {
                    view.showTipNotification(ResManager.loadKDString("一次同步数据不允许超过10条。",
                            "TripSyncPushSelPlugin_1", "fi-er-business", new Object[0]));
                    return;
                }
                // Bills are pushed in input order. The first missing bill or failure returns, so
                // earlier bills stay pushed and later ones are never tried.
                for (String billno : billArr) {
                    QFilter qFilter= new QFilter("billno","=",billno);
                    String formid="";
                    if (opcode.equals("req")) {
                        formid="er_tripreqbill";
                    }
                    if (opcode.equals("dailyvehicle")) {
                        formid="er_dailyvehiclebill";
                    }
                    if (opcode.equals("mealapply")) {
                        formid="er_mealapplication_bill";
                    }
                    // Only id and billstatus are fetched. Status drives syncstatus for trip
                    // requests, and id is the key for every service call.
                    DynamicObject bill = QueryServiceHelper.queryOne(formid, "id,billstatus", new QFilter[]{qFilter});
                    if (null==bill) {
                        view.showTipNotification(String.format(ResManager.loadKDString("添加同步单据编号:%s不存在。",
                                "TripSyncPushSelPlugin_4", "fi-er-business", new Object[0]),billno));
                        return;
                    }
                    try {
                        if (opcode.equals("req")) {
                            // 事前费用审批通过、校验中同步携程小于通过，其他大于通过
                            String billstatus = bill.getString("billstatus");
                            // Status B or E gives "1"; any other status, for example "C", gives
                            // "2".
                            String syncstatus = "1";
                            if(!"B".equals(billstatus) && !"E".equals(billstatus)) {
                                syncstatus = "2";
                            }
                            // Compares against the enum constant's name, not its getValue string
                            // as the other checks do.
                            if (number.equals(Supplier.XIECHENG.name())) {
                                // 已配置行程申请单同步插件时走标准接口，否则先直连推送
                                boolean isReqPushSuccess = Boolean.FALSE;
                                // With a tripReqBillInvoke plugin configured, only the standard
                                // service is used, and a return code of "200" counts as success.
                                if(TripCommonUtil.existsTripServicePlugin(number, "tripReqBillInvoke")){
                                    String code = tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
                                    isReqPushSuccess =  "200".equals(code);
                                }else{
                                    // The direct push sends status "0" when syncstatus is "2", and
                                    // "1" otherwise.
                                    Map<String, Object> params= new HashMap<>(2);
                                    params.put("billno", billno);
                                    params.put("istool", true);
                                    if("2".equals(syncstatus)){
                                        params.put("status", "0");
                                    }else{
                                        params.put("status", syncstatus);
                                    }

                                    // Uses the C_REQ mapping code. A result that is not a List
                                    // leaves isReqPushSuccess false with no fallback, so no budget
                                    // push follows.
                                    Object list = TripCommonUtil.invoke(number, formid, null, TripMappingNumber.C_REQ.getCode(), params);
                                    if(null != list && list instanceof List){
                                        List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
                                        // Only the first entry of the returned list is examined.
                                        Map<String, Object> result = ls.get(0);

                                        // If the success flag is true, checkCTripReqResult decides
                                        // the outcome. Otherwise the standard service is tried and
                                        // judged by its "200" code.
                                        if(null != result && (Boolean)result.getOrDefault("success", Boolean.FALSE)){
                                            isReqPushSuccess = TripCommonUtil.checkCTripReqResult(result);
                                        }else{
                                            //直连失败，走标准接口
                                            String code = tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
                                            isReqPushSuccess =  "200".equals(code);
                                        }
                                    }
                                }
                                // The budget push runs only after this confirmed success, and it
                                // reuses the same syncstatus.
                                if(isReqPushSuccess){
                                    //申请单推送成功，预算推送到携程系统
                                    TripCommonUtil.tripBudgetPush(bill.getLong("id"), billno, number, syncstatus);
                                }

                            }else {
                                // For other suppliers the returned code is ignored.
                                tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
                            }
                        }
                        if (opcode.equals("dailyvehicle")) {
                            // Vehicle and meal pushes always pass "1", whatever the bill status.
                            tripService.synDilyVehicleToTrip(bill.getLong("id"), "1");
                        }
                        if (opcode.equals("mealapply")) {
                            tripService.synMealApplicationBillToTrip(bill.getLong("id"), "1");
                        }
                    }catch (KDBizException e) {
                        // Only KDBizException is caught. The tip adds the exception text after the
                        // bill number.
                        logger.info("商旅集成，出差申请单同步异常 ：{} {}",billno,e.getMessage());
                        view.showTipNotification(String.format(ResManager.loadKDString("申请单:%1$s同步异常。%2$s","TripSyncPushSelPlugin_5",
                                "fi-er-business", new Object[0]),billno,ThrowableHelper.toString(e)));
                        return;
                    }

                }

            }
            //日常申请单
            if(opcode.equals("dailyapply")){
                // Daily applications use the same comma parsing, empty check and limit of ten as
                // the bill block above.
                String billnos=dataEntity.getString(opcode+"s");
                if (null==billnos || billnos.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。","TripSyncPushSelPlugin_0",
                            "fi-er-business", new Object[0]));
                    return;
                }
                String[] billArr=billnos.split(",");
                if(billArr.length>10) {
                    view.showTipNotification(ResManager.loadKDString("一次同步数据不允许超过10条。",
                            "TripSyncPushSelPlugin_1", "fi-er-business", new Object[0]));
                    return;
                }
                for (String billno : billArr) {

                    Map<String, Object> params = new HashMap<>();
                    QFilter qFilter= new QFilter("billno","=",billno);
                    // reimbursetype decides which mapping is invoked, and billno is resent exactly
                    // as stored.
                    DynamicObject bill = QueryServiceHelper.queryOne("er_dailyapplybill", "id,reimbursetype,billno", new QFilter[]{qFilter});
                    if (null==bill) {
                        view.showTipNotification(String.format(ResManager.loadKDString("添加同步单据编号:%s不存在。",
                                "TripSyncPushSelPlugin_4", "fi-er-business", new Object[0]),billno));
                        return;
                    }
                    String reimbursetype = bill.getString("reimbursetype");
                    params.put("billno", bill.getString("billno"));
                    params.put("istool", true);
                    try{

                        // Only "meetting" and "entertainment" trigger a push, always to
                        // Supplier.CHAILVYIHAO whatever the dialog's number. Other types are
                        // skipped silently but still lead to the success message.
                        if("meetting".equals(reimbursetype)){
                            TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", null, "T_MettingApply", params);

                        }else if("entertainment".equals(reimbursetype)){
                            TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", null, "T_EntertainApply", params);
                        }
                    }catch (Exception e) {
                        // Any exception is caught here, not only KDBizException.
                        logger.error(String.format("商旅集成，出差申请单%s同步异常 ：",billno), e);
                        view.showTipNotification(String.format(ResManager.loadKDString("申请单:%1$s同步异常。%2$s","TripSyncPushSelPlugin_5",
                                "fi-er-business", new Object[0]),billno,ThrowableHelper.toString(e)));
                        return;
                    }

                }

            }
            // Shown after all opcode blocks, including when no block matched. It sends the user to
            // the integration log for the final result.
            view.showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。", "TripSyncPushSelPlugin_6",
                    "fi-er-business", new Object[0]));
        } else if(key.equals(BTN_OK) && Supplier.GAODE.getValue().equals(number)) {
            // GAODE path. Unlike the other branch, each block shows its own success message, so an
            // unmatched opcode shows nothing.
            String opcode= dataEntity.getString("opcode");
            if (opcode.equals("user") ||opcode.equals("org")) {
                List<Long> ids=new ArrayList<>();
                DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(opcode+"s");
                if (null==dynamicObjects || dynamicObjects.isEmpty() || dynamicObjects.size() == 0) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。","TripSyncPushSelPlugin_0", "fi-er-business", new Object[0]));
                    return;
                }
                ids=dynamicObjects.stream().map(v->Long.parseLong(v.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList());
                Map<String, Object> params= new HashMap<>(1);
                // istool is set to true for both syncs, as in the direct invoke calls of the other
                // branch.
                params.put("istool", true);
                // Default mapping number for users; the org block overwrites it.
                String fieldMappingNumber = "G_SyncUser_BatchUpsert";
                try {
                    if(opcode.equals("org")){
                        // Orgs are filtered by org.id in the selected ids and by view.id 1. No
                        // superior orgs are added here, unlike the non-GAODE path.
                        QFilter qall = new QFilter("org.id", "in", ids);
                        qall.and(new QFilter("view.id", "=", 1));
                        params.put("qall", qall);
                        fieldMappingNumber = "G_SyncOrg_New";
                        GtripFieldMappingInvoke.syncOrg(fieldMappingNumber, params);
                    }else{
                        // Users are filtered by primary id only.
                        QFilter qall = new QFilter("id", "in", ids);
                        params.put("qall", qall);
                        GtripFieldMappingInvoke.syncUser(fieldMappingNumber, params);
                    }

                }catch (Exception e) {
                    // Params and the exception appear only in the log; the tip is a generic
                    // failure text.
                    logger.error(String.format("商旅集成，同步异常 ：{%1$s} --- {%2$s}",JSON.toJSONString(params), e.getMessage()), e);
                    view.showTipNotification(ResManager.loadKDString("同步失败，请检查商旅集成日志。","TripSyncPushSelPlugin_7",
                            "fi-er-business", new Object[0]));
                    return;
                }
                view.showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。", "TripSyncPushSelPlugin_6",
                        "fi-er-business", new Object[0]));
            }
            //出差申请单，用车申请单
            if (opcode.equals("req") ||opcode.equals("dailyvehicle")) {
                // Only trip requests and vehicle bills are handled for this supplier. Meal and
                // daily applications do nothing here and show no message.
                String billnos=dataEntity.getString(opcode+"s");
                if (null==billnos || billnos.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。","TripSyncPushSelPlugin_0",
                            "fi-er-business", new Object[0]));
                    return;
                }
                String[] billArr=billnos.split(",");
                if(billArr.length>10) {
                    view.showTipNotification(ResManager.loadKDString("一次同步数据不允许超过10条。",
                            "TripSyncPushSelPlugin_1", "fi-er-business", new Object[0]));
                    return;
                }
                for (String billno : billArr) {
                    QFilter qFilter= new QFilter("billno","=",billno);
                    String formid="";
                    if (opcode.equals("req")) {
                        formid="er_tripreqbill";
                    }
                    if (opcode.equals("dailyvehicle")) {
                        formid="er_dailyvehiclebill";
                    }
                    // applier is fetched for the vehicle push; the trip request push uses only the
                    // bill number and id.
                    DynamicObject bill = QueryServiceHelper.queryOne(formid, "id, applier", new QFilter[]{qFilter});
                    if (null==bill) {
                        view.showTipNotification(String.format(ResManager.loadKDString("添加同步单据编号:%s不存在。",
                                "TripSyncPushSelPlugin_4", "fi-er-business", new Object[0]),billno));
                        return;
                    }
                    // The long id is converted to a string for both push helpers.
                    String billId = String.valueOf(bill.getLong("id"));
                    try{
                        if (opcode.equals("req")) {
                            // Status "1" is always sent, with no billstatus check in this path.
                            TripCommonUtil.reqPush(billno, billId, Supplier.GAODE.getValue(), "1");
                        }else{
                            CommonServiceHelper.dailyVehicleBillPush(bill.getLong("applier"), billno, billId, Supplier.GAODE.getValue(), "1");
                        }

                    }catch (Exception e) {
                        logger.error(String.format("商旅集成，出差申请单%s同步异常 ：",billno), e);
                        view.showTipNotification(String.format(ResManager.loadKDString("申请单:%s同步异常。",
                                "TripSyncPushSelPlugin_8", "fi-er-business", new Object[0]),billno));
                        return;
                    }

                }
                // Reached only when every bill in the list was found and pushed without an
                // exception.
                view.showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。", "TripSyncPushSelPlugin_6",
                        "fi-er-business", new Object[0]));
            }
        }

    }
}
