/*
 * Decides whether the logged-in user must be shown a reminder form to authorize travel suppliers,
 * opens that form, and afterwards pushes the user and their latest trip and vehicle request bills
 * to each granted supplier. Supplier records from er_biz_info that are enabled and flagged for
 * user sync are narrowed by trial-function permissions in judgeTrial. They are then compared with
 * the user's granted rows in er_trip_usergrant, and any supplier still ungranted makes
 * checkServerAuth open the modal reminder. syncData walks the granted rows and syncs each
 * supplier's user first, sending bills only after that supplier reports success and a fixed pause
 * has passed.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;

public class TripUserGrantUtils {
    /**
     * Fields loaded for grant rows; grantservers holds a supplier number that is compared with the
     * number field of er_biz_info records, and grantuserno holds the user number, not the user id.
     */
    private static final String SELECT_PROPS = "grantuserno,grantusername,grantservers,grant,grantcontent,granttime,grantip,grantmodel,billstatus,grantuser";
    private static final Log logger = LogFactory.getLog(TripUserGrantUtils.class);
    /**
     * Maps each trial-function key used in er_trialorg to a supplier enum name. It is filled once
     * by the static block and only read afterwards: judgeTrial queries by the keys and matches the
     * values against supplier numbers.
     */
    private static final Map<String,String> trialMap= Maps.newHashMapWithExpectedSize(8);

    static {
        trialMap.put("corp_usergrant", Supplier.XIECHENG.name());
        trialMap.put("didi_usergrant",Supplier.DIDI.name());
        trialMap.put("travelnoone_usergrant",Supplier.CHAILVYIHAO.name());
        trialMap.put("meituan_usergrant",Supplier.MEITUAN.name());
        trialMap.put("gaode_usergrant",Supplier.GAODE.name());
    }

    /**
     * 查询是否已授权
     */
    public static DynamicObjectCollection queryUserGrantInfos(List<String> userNos) {
        // Only rows whose grant flag equals "1" count as granted, so revoked or pending grant rows
        // are ignored.
        QFilter[] qFilters = {
                new QFilter("grantuserno", QCP.in, userNos),
                new QFilter("grant", QCP.equals,"1")
        };
        return queryUserGrantInfosCach(qFilters);
    }

    /**
     * Reads through the cache keyed by primary key and copies the values into a fresh collection.
     * No match gives an empty collection, never null, so callers can test it with isEmpty; element
     * order follows the map's iteration.
     */
    private static DynamicObjectCollection queryUserGrantInfosCach(QFilter[] qFilters) {
        Map<Object, DynamicObject> userGrantInfosCachMap = BusinessDataServiceHelper.loadFromCache("er_trip_usergrant",SELECT_PROPS,qFilters);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (userGrantInfosCachMap.isEmpty()) {
            return dynamicObjects;
        }
        Set<Map.Entry<Object, DynamicObject>> entries = userGrantInfosCachMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            dynamicObjects.add(entry.getValue());
        }
        return dynamicObjects;
    }

    /**
     * 查询是否已授权
     */
    public static DynamicObjectCollection queryUserGrantInfosByServer(List<String> serverNumbers) {
        // Same lookup as queryUserGrantInfos but keyed by supplier number, so it returns every
        // user's granted row for those suppliers.
        QFilter[] qFilters = {
                new QFilter("grantservers", QCP.in, serverNumbers),
                new QFilter("grant", QCP.equals,"1")
        };
        return queryUserGrantInfosCach(qFilters);
    }

    /**
     * 判断是否需要弹出授权提醒页面
     */
    public static boolean judgeIsOpenPage(DynamicObjectCollection enables){
        // Only suppliers the current user may use under trial rules are considered, so a supplier
        // blocked by trial permission never triggers the reminder.
        List<DynamicObject> newEnables = judgeTrial(enables);
        if(CollectionUtils.isEmpty(newEnables)){
            return Boolean.FALSE;
        }
        // 判断是否已经开通 控制页面
        long auth = newEnables.stream().filter(dynamicObject -> dynamicObject.getBoolean("authorizresyncuser")).count();
        if(auth==0){
            return false;
        }
        //判断是当前用户 哪些未授权
        DynamicObjectCollection dynamicObjects = queryUserGrantInfos(Collections.singletonList(getCurrentUserNo()));
        // A user with no granted rows at all still has every remaining supplier to authorize, so
        // the page must open.
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return Boolean.TRUE;
        }
        if(CollectionUtils.isEmpty(enables)){
            return Boolean.FALSE;
        }
        // 已经授权的服务商
        Set<String> grantServers = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("grantservers")).collect(Collectors.toSet());
        //未授权的服务商
        Set<String> servers = newEnables.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
        // Set difference of usable suppliers minus granted ones. Example: usable {XIECHENG, DIDI}
        // and granted {XIECHENG} leaves {DIDI}, so the method returns true; usable {XIECHENG} with
        // the same grants leaves nothing and returns false.
        servers.removeAll(grantServers);
        if(CollectionUtils.isEmpty(servers)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Builds the list of supplier names the current user may use and keeps only the records in
     * enables whose number is in it. Three cases allow a supplier: its er_trialorg record is
     * disabled, TrialOrgServiceHelper grants the user permission, or the function has no
     * er_trialorg record. Example: corp_usergrant enabled and permitted gives XIECHENG,
     * didi_usergrant disabled gives DIDI, gaode_usergrant with no record gives GAODE, and
     * meituan_usergrant enabled but not permitted is left out.
     */
    public static List<DynamicObject> judgeTrial(DynamicObjectCollection enables){
        // A mutable copy, so the removals below do not touch trialMap.
        List<String> trialList = new ArrayList(trialMap.keySet());
        QFilter functionFilter = new QFilter("function", QCP.in, trialList);
        List<String> serverNameList = Lists.newArrayListWithCapacity(3);
        QFilter[] qFilters = new QFilter[]{functionFilter};
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg", "id,function, trialstyle, entryentity.trialorg,enable", qFilters);
        Set<Map.Entry<Object, DynamicObject>> functionMap = dynamicObjectMap.entrySet();

        // Collects the functions that have an er_trialorg record; step 147 subtracts these to find
        // the functions that have none.
        Set<String> function = functionMap.stream().map(en -> en.getValue().getString("function")).collect(Collectors.toSet());
        for (Map.Entry<Object, DynamicObject> entry : functionMap) {
            DynamicObject value = entry.getValue();
            // A disabled trial record means the function is not restricted, so its supplier is
            // allowed directly and it is left out of the permission check.
            if(!value.getBoolean("enable")){
                trialList.remove(value.getString("function"));
                serverNameList.add(trialMap.get(value.getString("function")));
            }
        }
        // Asks for permissions on the functions whose records are enabled and on those with no
        // record; the result is keyed by function, which trialMap turns back into a supplier name.
        Map<String, Boolean> permissionMap = TrialOrgServiceHelper.functionPermissionToUseNew(Long.valueOf(RequestContext.get().getCurrUserId()), trialList, false);
        Set<Map.Entry<String, Boolean>> entries = permissionMap.entrySet();
        for (Map.Entry<String, Boolean> entry : entries) {
            String key = entry.getKey();
            Boolean permit = entry.getValue();
            if(!permit){
                continue;
            }
            String serverName = trialMap.get(key);
            serverNameList.add(serverName);
        }
        // What remains are functions with no er_trialorg record, and their suppliers are always
        // allowed. A name added here may already have come from the permission loop, which does no
        // harm because serverNameList is only used with contains.
        trialList.removeAll(new ArrayList<>(function));
        for (String s : trialList) {
            serverNameList.add(trialMap.get(s));
        }
        List<DynamicObject> newEnables  = enables.stream().filter(dynamicObject -> {
            return serverNameList.contains(dynamicObject.getString("number"));
        }).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(newEnables)){
            return new ArrayList();
        }
        return newEnables;
    }

    /**
     * 获取未授权的服务商
     */
    public static DynamicObjectCollection getNotGrantServers(String serverNumber) {
        // Unlike judgeIsOpenPage, this applies no trial filtering: it returns every enabled,
        // sync-flagged supplier (or only serverNumber when given) minus those the current user has
        // already granted, removing them in place from the loaded collection.
        DynamicObjectCollection servers = getServers(serverNumber);
        String number = getCurrentUserNo();
        DynamicObjectCollection tmpGrantServers = queryUserGrantInfos(Collections.singletonList(number));
        if (CollectionUtils.isEmpty(tmpGrantServers)) {
            return servers;
        }
        Set<String> grantServerNumbers = tmpGrantServers.stream().map(dynamicObject -> dynamicObject.getString("grantservers")).collect(Collectors.toSet());
        servers.removeIf(next -> grantServerNumbers.contains(next.getString("number")));
        return servers;
    }

    public static String getCurrentUserNo(){
        RequestContext context = RequestContext.get();
        long currUserId = context.getCurrUserId();
        // Grant rows are keyed by user number, so the number is read from bos_user through the
        // cache using the request's current user id.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", new QFilter[]{new QFilter("id", QCP.equals, currUserId)});
        return user.getString("number");
    }

    /**
     * Returns whether the reminder form was opened, so the caller can tell when to stop its own
     * flow.
     */
    private static boolean openPage(IFormView view,DynamicObjectCollection enables,boolean isPc,String server) {
        // 需要弹出时打开授权提醒页面
        boolean openPage = judgeIsOpenPage(enables);
        if(openPage) {
            openRemindPage(view, isPc,server);
        }

        return openPage;
    }

    /**
     * Opens the reminder form modally and passes the supplier number as the custom parameter
     * "server", which the form can read back with getViewParamServer. An empty or null server is
     * passed on unchanged; the mobile form is also centered.
     */
    public static void openRemindPage(IFormView view,boolean isPc,String server) {
        Map<String, Object> para = getFormIdParam(isPc);
        if (isPc) {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server",server);
            view.showForm(showParameter);
        } else {
            MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server",server);
            Map<String,String> m = new HashMap<>(1);
            m.put("position", "center");
            showParameter.getOpenStyle().setCustParam(m);
            view.showForm(showParameter);
        }
    }

    /**
     * Opens the same reminder form with extra parameters: continue set to "false", the
     * external-platform login flag, and applyBillId copied from the calling view's show parameter.
     * When callBack is true, closing the form calls plugin back with the action id "temp_jump".
     */
    public static void openRemindPage(boolean callBack,IFormView view,boolean isPc,String server,IFormPlugin plugin,String loginExternalPlat) {
        Map<String, Object> para = getFormIdParam(isPc);
        if (isPc) {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server",server);
            showParameter.setCustomParam("continue","false");
            showParameter.setCustomParam("loginExternalPlatforms",loginExternalPlat);
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if(customParams.containsKey("applyBillId")) {
                showParameter.setCustomParam("applyBillId",customParams.get("applyBillId"));
            }else {
                showParameter.setCustomParam("applyBillId",formShowParameter.getCustomParam("applyBillId"));
            }
            if(callBack) {
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            view.showForm(showParameter);
        } else {
            MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server",server);
            showParameter.setCustomParam("continue","false");
            showParameter.setCustomParam("loginExternalPlatforms",loginExternalPlat);
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if(customParams.containsKey("applyBillId")) {
                showParameter.setCustomParam("applyBillId",customParams.get("applyBillId"));
            }else {
                showParameter.setCustomParam("applyBillId",formShowParameter.getCustomParam("applyBillId"));
            }
            if(callBack) {
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            Map<String,String> m = new HashMap<>(1);
            m.put("position", "center");
            showParameter.getOpenStyle().setCustParam(m);
            view.showForm(showParameter);
        }
    }

    /**
     * Picks the PC form or the mobile form; both openRemindPage variants depend on it for the
     * formId.
     */
    private static Map<String, Object> getFormIdParam(boolean isPc) {
        Map<String, Object> para = new HashMap<>();
        if (isPc) {
            para.put("formId", "er_serverauth_remind_pc");
        } else {
            para.put("formId", "er_serverauth_remind");
        }
        return para;
    }

    /**
     * Loads enabled suppliers with authorizresyncuser set. An empty or null serverNumber means all
     * of them, otherwise only the one with that number; for example "DIDI" returns at most the
     * DIDI record, or an empty collection when it is disabled.
     */
    public static DynamicObjectCollection getServers(String serverNumber) {
        QFilter[] qFilters = null ;
        if(StringUtils.isEmpty(serverNumber)) {
            qFilters = new QFilter[]{
                    new QFilter("authorizresyncuser",QCP.equals,"1"),
                    new QFilter("enable",QCP.equals,"1")
            };
        }else {
            qFilters = new QFilter[]{
                    new QFilter("authorizresyncuser",QCP.equals,"1"),
                    new QFilter("enable",QCP.equals,"1"),
                    new QFilter("number", QCP.equals,serverNumber)
            };
        }
        Map<Object, DynamicObject> enableServersMap = BusinessDataServiceHelper.loadFromCache("er_biz_info", "number,authorizresyncuser,authroziedcontent,authroziedcontent_tag", qFilters);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if (enableServersMap.isEmpty()) {
            return dynamicObjects;
        }
        Set<Map.Entry<Object, DynamicObject>> entries = enableServersMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            dynamicObjects.add(entry.getValue());
        }
        return dynamicObjects;
    }

    /**
     * Returns true only when the reminder form was actually opened; a null view, no usable
     * supplier, or nothing left to authorize all give false.
     */
    public static  boolean checkServerAuth(IFormView view,String serverNumber,boolean isPc) {
        if(view==null) {
            return false;
        }
        // 查询是否有可以用的 服务商
        DynamicObjectCollection enables = getServers(serverNumber);
        if(CollectionUtils.isEmpty(enables)) {
            return false;
        }
        // 如果有,打开提示是否授权的页面
        return openPage(view, enables, isPc, serverNumber);

    }

    /**
     * needDatas are grant rows, and each one's grantservers value selects the supplier path.
     * Request and vehicle bills are loaded once up front and sorted newest first by bizdate,
     * because only the first element of each is ever pushed.
     */
    public static void syncData(List<DynamicObject> needDatas,Object loginExternalPlats,Object billId) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] reqBills;
        // With a billId only that request bill is loaded; without one, the current user's request
        // bills in status "E" are used.
        if (billId!=null) {
            reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,bizdate,billno", new QFilter[]{new QFilter("id", QCP.equals, billId)}, "bizdate desc");
        }else {
            reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,bizdate,billno", new QFilter[]{new QFilter("applier", QCP.equals, currUserId), new QFilter("billstatus", QCP.equals, "E")}, "bizdate desc");
        }
        QFilter qFilter = null;
        // The syncvehiclebilltotrip parameter sets which vehicle bill statuses are sent: null or
        // "0" gives "E" only, "1" gives "E", "B" and "C", and any other value falls back to "E".
        Object paramValue = ErCommonUtils.getEMParameter(RequestContext.get().getOrgId(),"syncvehiclebilltotrip");
        if (Objects.isNull(paramValue) || "0".equals(paramValue.toString())) {
            qFilter = new QFilter("billstatus", QCP.equals, "E");
        }else if ("1".equals(paramValue.toString())) {
            List<String> billStatusList = Lists.newArrayListWithCapacity(3);
            billStatusList.add("E");
            billStatusList.add("B");
            billStatusList.add("C");
            qFilter = new QFilter("billstatus", QCP.in, billStatusList);
        }else {
            qFilter = new QFilter("billstatus", QCP.equals, "E");
        }
        DynamicObject[] vehicleBills = BusinessDataServiceHelper.load("er_dailyvehiclebill", "id,bizdate,billno", new QFilter[]{new QFilter("applier", QCP.equals, currUserId), qFilter}, "bizdate desc");

        // Maps supplier enum names to the service names that TripServiceFactory resolves.
        Map<String, String> standtripname = TripCommonUtil.getStandtripname();
        // Records a successful XIECHENG user sync so that its bill and budget push can be deferred
        // until after the loop.
        String cTripResultCode = "";
        for (DynamicObject dynamicObject : needDatas) {
            String server = dynamicObject.getString("grantservers");
            Map<String, Object> params = new HashMap<>(1);
            // GAODE goes through the field-mapping route; every other supplier syncs through an
            // ITripService.
            if (!Supplier.GAODE.name().equals(server)) {
                String tripServiceName = standtripname.get(server);
                ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                // 当前用户的id
                List<Long> list = new ArrayList<>(1);
                list.add(currUserId);
                params.put("userList", list);
                if (Supplier.DIDI.name().equals(server)) {
                    // DIDI is synced only when loginExternalPlats is null or "false". The continue
                    // below keeps DIDI from ever reaching the general path, so it is not synced
                    // twice.
                    if(loginExternalPlats==null||"false".equals(loginExternalPlats.toString())) {
                        String resultCode = iTripService.synUserToTrip(params);
                        if (org.apache.commons.lang3.StringUtils.equals("200", resultCode)) {
                            try {
                                logger.info("滴滴线程开始休眠");
                                // The bill sync runs only after a 7 second pause that follows a
                                // successful user sync. An interrupt keeps the thread's flag and
                                // ends the sync.
                                Thread.sleep(7000);
                                logger.info("滴滴线程休眠结束");
                            } catch (InterruptedException e) {
                                logger.error("滴滴 线程休眠异常:", e);
                                Thread.currentThread().interrupt();
                                return;
                            }
                            syncApplyBill(reqBills, vehicleBills, iTripService);
                        }
                    }
                    continue;
                }
                // 同步用户, 成功后同步申请单
                String resultCode = iTripService.synUserToTrip(params);
                if (org.apache.commons.lang3.StringUtils.equals("200", resultCode)) {
                    // XIECHENG bills are not pushed here; only the success code is kept for the
                    // deferred step after the loop.
                    if (Supplier.XIECHENG.name().equals(server)) {
                        // 携程同步成功
                        cTripResultCode = resultCode;
                        continue;
                    }
                    syncApplyBill(reqBills, vehicleBills, iTripService);
                }
            } else {
                // The user to push is passed as a filter under "qall" to the mapping
                // G_SyncUser_BatchUpsert.
                QFilter qall = new QFilter("id", QCP.equals, currUserId);
                params.put("qall", qall);
                String fieldMappingNumber = "G_SyncUser_BatchUpsert";
                Object list = GtripFieldMappingInvoke.syncUser(fieldMappingNumber, params);
                // Success is read from a nested result: a list whose first map has "data" as an
                // ArrayList whose first item is a JSONObject with "result". Any other shape skips
                // the bills with no log.
                if (list instanceof List) {
                    List<Map<String, Object>> ls = (List) list;
                    if (ls.size() > 0) {
                        // 获取返回结果
                        Map<String, Object> result = ls.get(0);
                        if (null != result && result.containsKey("data") && result.get("data") instanceof ArrayList) {
                            ArrayList returnData = (ArrayList) result.get("data");
                            if (returnData.size() > 0 && returnData.get(0) instanceof JSONObject) {
                                JSONObject returnJson = (JSONObject) returnData.get(0);
                                String returnResult = returnJson.getString("result");
                                // Boolean.parseBoolean accepts only "true", ignoring case, so a
                                // value such as "1" counts as failure.
                                if (StringUtils.isNotEmpty(returnResult) && Boolean.parseBoolean(returnResult)) {
                                    try {
                                        logger.info("高德同步 线程开始休眠");
                                        // Pauses 70 seconds before pushing bills. An interrupt
                                        // restores the thread's flag and returns from syncData,
                                        // which skips the remaining suppliers and the deferred
                                        // XIECHENG step.
                                        Thread.sleep(70000);
                                        logger.info("高德同步 线程休眠结束");
                                    } catch (InterruptedException e) {
                                        logger.error("高德同步 线程休眠异常:", e);
                                        Thread.currentThread().interrupt();
                                        return;
                                    }
                                    // 根据申请单id同步出差申请单
                                    if (reqBills != null && reqBills.length > 0) {
                                        // Only the newest request bill is sent, with its id as a
                                        // string and status "1".
                                        HashMap<String, Object> reqParams = Maps.newHashMapWithExpectedSize(4);
                                        DynamicObject reqBill = reqBills[0];
                                        reqParams.put("id", String.valueOf(reqBill.getLong("id")));
                                        reqParams.put("billno", reqBill.getString("billno"));
                                        reqParams.put("status", "1");
                                        GtripFieldMappingInvoke.syncReqBill(null,"1",reqParams);
                                    }
                                    // 根据申请单id同步用车申请单
                                    if (vehicleBills != null && vehicleBills.length > 0) {
                                        // Same for the newest vehicle bill, under the same rule.
                                        DynamicObject vehicleBill = vehicleBills[0];
                                        HashMap<String, Object> vehicleParams = Maps.newHashMapWithExpectedSize(4);
                                        vehicleParams.put("id", String.valueOf(vehicleBill.getLong("id")));
                                        vehicleParams.put("billno", vehicleBill.getString("billno"));
                                        vehicleParams.put("status", "1");
                                        GtripFieldMappingInvoke.syncDailyVehicleBill(null,"1",vehicleParams);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 携程同步成功 需要满足携程启用
        boolean exist = needDatas.stream().anyMatch(dynamicObject -> dynamicObject.getString("grantservers").equals(Supplier.XIECHENG.name()));
        logger.info("当前携程是否启用:{}",exist);
        logger.info("当前返回码:{}",cTripResultCode);
        // Deferred XIECHENG step: it runs once after all suppliers have been processed, pauses 70
        // seconds, then pushes the newest bills and the budget through the XIECHENG service.
        if (StringUtils.isNotEmpty(cTripResultCode) && org.apache.commons.lang3.StringUtils.equals("200", cTripResultCode)) {
            if(exist) {
                try {
                    logger.info("线程开始休眠");
                    Thread.sleep(70000);
                    logger.info("线程休眠结束");
                } catch (InterruptedException e) {
                    logger.error("线程休眠异常:", e);
                    Thread.currentThread().interrupt();
                    return;
                }
                syncApplyBill(reqBills,vehicleBills,TripServiceFactory.getTripService(standtripname.get(Supplier.XIECHENG.name())));
                // 同步携程预算
                syncCTripBudget(reqBills);
            }
        }
    }

    /**
     * Pushes only the first (newest) request bill and vehicle bill to the given service. Each push
     * has its own try block, so a failure is logged without stopping the other push or the
     * caller's loop.
     */
    private static void syncApplyBill(DynamicObject[] reqBills,DynamicObject[] vehicleBills,ITripService iTripService) {
        try {
            if(reqBills != null && reqBills.length != 0) {
                DynamicObject reqBill = reqBills[0];
                iTripService.synReqbillToTrip(ErCommonUtils.getPk(reqBill), "1");
            }
        } catch (Exception e) {
            logger.error("同步出差申请单失败:", e);
        }
        try {
            if (vehicleBills != null && vehicleBills.length != 0) {
                DynamicObject vehicleBill = vehicleBills[0];
                iTripService.synDilyVehicleToTrip(ErCommonUtils.getPk(vehicleBill), "1");
            }
        } catch (Exception e) {
            logger.error("同步用车申请单失败:", e);
        }
    }


    /**
     * 获取页面参数中的服务商
     */
    public static String getViewParamServer(FormShowParameter formShowParameter) {
        // Returns the "server" custom parameter as text, or an empty string when it is missing or
        // empty, so callers never receive null.
        Object server = formShowParameter.getCustomParam("server");
        String serverStr = "";
        if (server != null && StringUtils.isNotEmpty(server.toString())) {
            serverStr = server.toString();
        }
        return serverStr;
    }

    /**
     * Pushes the budget of the newest request bill to XIECHENG. Any failure is only logged, so
     * syncData finishes normally.
     */
    private static void syncCTripBudget(DynamicObject[] reqBills){
        try {
            if(reqBills !=null && reqBills.length !=0) {
                DynamicObject reqBill = reqBills[0];
                TripCommonUtil.tripBudgetPush(ErCommonUtils.getPk(reqBill), reqBill.getString("billno"), Supplier.XIECHENG.name(), "1");
            }
        } catch (Exception e) {
            logger.error("同步携程预算失败:", e);
        }
    }
}
