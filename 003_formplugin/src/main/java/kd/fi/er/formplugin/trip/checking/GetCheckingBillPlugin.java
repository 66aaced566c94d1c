/*
 * Runs the dialog that pulls one month's supplier statement bills and reports a result map to the
 * parent form. beforeClick on btnok rejects a disabled server and takes a distributed-cache lock
 * keyed by server, month and optional settlement org. click then does the fetch, and its finally
 * block removes that same key, so the two run as a pair. click branches on the server:
 * CHAILVYIHAO, and DIDI for product type "0" or "6", end in an ITripService looked up by name;
 * DIDI first walks a statement list and pulls each bill per trip type; GAODE invokes the vehicle
 * statement form directly. Results go back as isSuccess plus an optional detail message.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Works from the model fields server, perioddate, producttype, org and settlemain. No instance
 * state is kept between events; the cache lock is the only state shared across requests.
 */
public class GetCheckingBillPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GetCheckingBillPlugin.class);
    /**
     * Joins the parts of the lock key. For example, server S, month text M and settlement org pk
     * 1001 give "S$M$1001", and with no org just "S$M".
     */
    private static final String SPLIT_STR = "$";

    @Override
    public void initialize() {
        super.initialize();
        // Both listener kinds are registered for btnok so that its beforeClick and click handlers
        // below are called.
        this.addClickListeners("btnok");
        this.addItemClickListeners("btnok");
    }

    @Override
    public void registerListener(EventObject e) {
        // Null when the form has no org field, in which case no picker listener is added.
        OrgEdit orgEdit = this.getControl("org");
        // The org picker is narrowed only for the DiDi server, read when the picker opens.
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // The config value defaults to 1. Only the value 3, together with the DIDI
                    // server chosen at the moment the picker opens, changes the picker.
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                    if (3 == paramValue && Supplier.DIDI.getValue().equals(getModel().getValue("server"))) {
                        // This custom parameter is set even when the filter list turns out to be
                        // empty and the method returns below.
                        evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                        List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                        List<QFilter> nqFilters = new ArrayList<>();
                        if (null == qFilters || qFilters.isEmpty()) return;
                        // A filter is kept for each of its properties that is not
                        // fisadministrative. A filter whose only property is fisadministrative is
                        // therefore dropped, and the rebuilt list replaces the picker's filters.
                        for (QFilter qFilter : qFilters) {
                            String[] properties = qFilter.getProperties();
                            for (String property : properties) {
                                if (!property.equals("fisadministrative")) {// 去掉行政组织的过滤条件
                                    nqFilters.add(qFilter);
                                }
                            }
                        }
                        ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setQFilters(nqFilters);
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // settlemain is taken in this order: a value already in the model, then the caller's
        // settlemain custom parameter, then the current request's org id.
        IDataModel model = this.getModel();
        if (model.getValue("settlemain")==null){
            Map<String,Object> mapCustomParam = this.getView().getFormShowParameter().getCustomParams();
            if (mapCustomParam != null && mapCustomParam.size()>0 && mapCustomParam.get("settlemain") != null){
                model.setValue("settlemain", mapCustomParam.get("settlemain"));
            }
        }
        if (model.getValue("settlemain")==null) {
            model.setValue("settlemain", RequestContext.get().getOrgId());
        }
        // A blank app id falls back to "em", and that value scopes the permission check.
        String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em"
                : this.getView().getFormShowParameter().getAppId();
        BasedataEdit control = this.getControl("settlemain");
        // The permission-based org filter for er_checkingbill is appended to the list the
        // settlemain field already holds.
        List<QFilter> qFilters = control.getQFilters();
        if (qFilters == null) qFilters = new ArrayList<>();
        ErPermissionServiceHelper.setOrgFilterByPerm(qFilters, "id", appNum, "er_checkingbill", null);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key match ignores case, unlike beforeClick, which compares "btnok" exactly.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            // These are the generic parameters used by CHAILVYIHAO and GAODE. The DIDI branch
            // replaces the whole map.
            Map<String, Object> params = new HashMap<String, Object>();
            IDataModel model = this.getModel();
            Map<String,Object> returnMap = new HashMap<String,Object>();
            String server = (String) model.getValue("server");
            Date perioddate = (Date) model.getValue("perioddate");
            String producttype = (String) model.getValue("producttype");
            try {
                params.put("server", server);
                params.put("perioddate", perioddate);
                params.put("productType", producttype);
                // The org pk is passed only when an org is chosen. Otherwise the key is absent.
                if (null != model.getDataEntity(true).getDynamicObject("org"))
                    params.put("org", model.getDataEntity(true).getDynamicObject("org").getPkValue());
                DynamicObject settlemain = (DynamicObject) model.getValue("settlemain");
                if (settlemain != null)
                    params.put("settlemain", settlemain.getString("number"));

                String orderformId = "";
                // 分服务商获取不同对账单
                String serviceName = "";
                if (Supplier.CHAILVYIHAO.getValue().equals(server)) {
                    if ("0".equals(producttype)) {
                        // 全部类型时不传productType
                        params.put("productType", null);
                    }
                    // When ttrip_issyncorg_num is false, CHAILVYIHAO receives the settlement org
                    // pk instead of its number.
                    boolean syncorgNum = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
                    if (settlemain != null && !syncorgNum) {
                        params.put("settlemain", String.valueOf(settlemain.getPkValue()));
                    }
                    serviceName = "TTripService";
                } else if (Supplier.DIDI.getValue().equals(server)) {
                    serviceName = "DiDiTripService";

                    // A fresh map drops server, org, settlemain and productType. The DIDI calls
                    // see only the month bounds plus the keys added in the loop.
                    params = new HashMap<>();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(perioddate);
                    // 将Calendar 定位到该月的第一天
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // The month bounds are Date objects here, unlike the yyyyMMdd strings built
                    // for GAODE.
                    params.put("beginDate", cal.getTime());
                    // 将Calendar 定位到该月最后一天
                    int days = cal.getActualMaximum(Calendar.DATE);
                    cal.set(Calendar.DAY_OF_MONTH, days);
                    params.put("endDate", cal.getTime());

                    JSONArray jsonArray = null;
                    String errormsg = "";
                    // Each TripType names its own checking form through getChecking. That form id
                    // receives the per-bill calls for the type.
                    for (TripType value : TripType.values()) {
                        orderformId = value.getChecking();
                        if (checkTripType(producttype, value, orderformId)) continue;
                        // checkTripType already skips "6", so for "6" the loop handles no type and
                        // control goes straight to the service call after the loop.
                        if ("6".equals(producttype)) {
                            continue;
                        }
                        // For a single product type the operation type also filters the
                        // statement-list request. For "0" that request carries no operationtype.
                        if (!"0".equals(producttype)) {
                            params.put("operationtype", value.getOperationtype());
                        }

                        // The statement list is fetched once, by the first type that passes the
                        // filters, and then reused for every later type.
                        if (null == jsonArray) {
                            try {
                                Object list = TripCommonUtil.invoke(server, "er_checkingbill", null, null, params);
                                if (null == list || !(list instanceof List)) {
                                    logger.info("商旅集成,方案返回数据异常1:{}", list);
                                    errormsg = ResManager.loadKDString("商旅集成,方案返回数据异常,请联系管理员。", "GetCheckingBillPlugin_3",
                                            "fi-er-formplugin");
                                    // continue leaves jsonArray null, so the next eligible type
                                    // retries the fetch. If every retry fails, errormsg survives
                                    // the loop and is thrown below.
                                    continue;
                                }
                                List<Map<String, Object>> resultList = (List<Map<String, Object>>) list;
                                // Only the first element of the returned list is checked for
                                // success and data.
                                Map<String, Object> result = resultList.get(0);
                                if (null == result || !(boolean) result.getOrDefault("success", false)) {
                                    logger.info("商旅集成,方案返回数据异常2:{}", list);
                                    errormsg = ResManager.loadKDString("商旅集成,方案返回数据异常,请联系管理员。", "GetCheckingBillPlugin_3",
                                            "fi-er-formplugin");
                                    continue;
                                }
                                Object success = result.get("success");
                                Object dataValue = result.get("data");
                                if (null == success || !(success instanceof Boolean) || null == dataValue) {
                                    logger.info("商旅集成,方案返回数据异常3:{}", list);
                                    errormsg = ResManager.loadKDString("商旅集成,方案返回数据异常,请联系管理员。", "GetCheckingBillPlugin_3",
                                            "fi-er-formplugin");
                                    continue;
                                }
                                // Serializing and reparsing turns whatever object sits in data
                                // into a fastjson array.
                                jsonArray = JSON.parseArray(JSON.toJSONString(dataValue));
                                errormsg = "";
                            } catch (Exception e) {
                                returnMap.put("isSuccess", false);
                                returnMap.put("detail", e.getMessage());
                                this.getView().returnDataToParent(returnMap);
                                this.getView().close();
                                return;
                            }

                            if (null != errormsg && !errormsg.trim().isEmpty()) {
                                returnMap.put("isSuccess", false);
                                returnMap.put("detail", errormsg);
                                this.getView().returnDataToParent(returnMap);
                                this.getView().close();
                                return;
                            }
                        }

                        // Deduplication is per type, so one bill_id is requested at most once for
                        // each type but may be requested again for another type.
                        Set<String> ids = new HashSet<>(8);
                        params.put("operationtype", value.getOperationtype());
                        // Each element is expected to hold data.records. An element without them
                        // is only logged.
                        Iterator iterator = jsonArray.iterator();
                        while (iterator.hasNext()) {
                            JSONObject jsonData = (JSONObject) iterator.next();
                            JSONObject data = jsonData.getJSONObject("data");
                            if (null != data && null != data.getJSONArray("records")) {
                                JSONArray orderArray = data.getJSONArray("records");
                                Iterator recordIterator = orderArray.iterator();
                                while (recordIterator.hasNext()) {
                                    JSONObject record = (JSONObject) recordIterator.next();
                                    // Records missing bill_id or bill_period are skipped before
                                    // being added to ids.
                                    if (null == record.get("bill_id") || null == record.get("bill_period"))
                                        continue;
                                    String bill_id = String.valueOf(record.get("bill_id"));
                                    if (ids.contains(bill_id)) {
                                        continue;
                                    }
                                    String bill_period = String.valueOf(record.get("bill_period"));
                                    ids.add(bill_id);
                                    params.put("bill_id", bill_id);
                                    // Only the text before the first "-" is parsed. For a period
                                    // "A-B", happenddate comes from "A".
                                    String[] periods = bill_period.split("-");
                                    Date date = TripCommonUtil.convertToDate(periods[0]);
                                    params.put("happenddate", date);
                                    try {
                                        // Each bill is pulled through the type's form id. params
                                        // carries the month bounds, operationtype, bill_id and
                                        // happenddate, which later records overwrite.
                                        TripCommonUtil.invoke(server, orderformId, null, null, params);
                                    } catch (Exception e) {
                                        returnMap.put("isSuccess", false);
                                        returnMap.put("detail", e.getMessage());
                                        this.getView().returnDataToParent(returnMap);
                                        this.getView().close();
                                        return;
                                    }
                                }
                            } else {
                                logger.info("records 未空");
                            }
                        }
                        // For a single product type, success is returned as soon as the first
                        // eligible type finishes. For "0" the loop goes on through the remaining
                        // types.
                        returnMap.put("isSuccess", true);
                        if (!"0".equals(producttype)) {
                            this.getView().returnDataToParent(returnMap);
                            this.getView().close();
                            return;
                        }
                    }
                    // A statement list that stayed unusable ends in a failure result (outer catch).
                    if (StringUtils.isNotBlank(errormsg)) {
                        throw new KDBizException(errormsg);
                    }
                    // For "0" and "6", control falls through to the DiDiTripService call. params
                    // then still holds the last bill_id, happenddate and operationtype set in the
                    // loop, plus perioddate.
                    if ("0".equals(producttype) || "6".equals(producttype)) {
                        params.put("perioddate", perioddate);
                    } else {
                        // This is reached only when no type passed the filters for a single
                        // product type, for example "8". The parent then gets returnMap with no
                        // entries.
                        this.getView().returnDataToParent(returnMap);
                        this.getView().close();
                        return;
                    }

                }
                // This is a separate if, not an else-if of the chain above. CHAILVYIHAO and the
                // DIDI fall-through cases therefore land in the else branch.
                if (Supplier.GAODE.getValue().equals(server)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(perioddate);
                    // 将Calendar 定位到该月的第一天
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // GAODE receives the month bounds as yyyyMMdd strings, added to the generic
                    // parameters built above.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
                    params.put("beginDate", dayFormat.format(cal.getTime()));
                    // 将Calendar 定位到该月最后一天
                    int days = cal.getActualMaximum(Calendar.DATE);
                    cal.set(Calendar.DAY_OF_MONTH, days);
                    params.put("endDate", dayFormat.format(cal.getTime()));

                    try {
                        // On success or failure the result is returned here, and the view is
                        // closed at the end of click.
                        TripCommonUtil.invoke(Supplier.GAODE.getValue(), "er_vehiclecheckingbill", null, null, params);
                        returnMap.put("isSuccess", true);
                        this.getView().returnDataToParent(returnMap);
                    } catch (Exception e) {
                        returnMap.put("isSuccess", false);
                        returnMap.put("detail", e.getMessage());
                        this.getView().returnDataToParent(returnMap);
                    }
                } else {
                    // Servers other than CHAILVYIHAO, DIDI and GAODE leave serviceName empty. The
                    // exception is turned into a failure result by the outer catch.
                    if (StringUtils.isNotEmpty(serviceName)) {
                        ITripService tripService = TripServiceFactory.getTripService(serviceName);
                        if (tripService != null) {
                            // The service call runs synchronously, and success is reported only
                            // after it returns without throwing.
                            tripService.synSettlementsFromTrip(params);
                            returnMap.put("isSuccess", true);
                            this.getView().returnDataToParent(returnMap);
                        } else {
                            throw new KDBizException(
                                    ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin"));
                        }
                    } else {
                        throw new KDBizException(
                                ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin"));
                    }

                }
            } catch (Exception e) {
                // Every exception thrown in the try, including the KDBizException cases, becomes
                // isSuccess false with the exception message as detail.
                logger.info("获取月结账单失败:" + e.getMessage(), e);
                returnMap.put("isSuccess", false);
                returnMap.put("detail", e.getMessage());
                this.getView().returnDataToParent(returnMap);
            }finally {
                // Runs on every exit from the try, including the early returns, so the lock taken
                // in beforeClick is released whatever the outcome.
                DistributeSessionlessCache distributeSessionlessCache = CacheFactory
                        .getCommonCacheFactory().getDistributeSessionlessCache();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                String dateStr = format.format(perioddate);
                // The key is rebuilt from the current model values. It matches the key taken in
                // beforeClick as long as server, perioddate and settlemain are unchanged.
                Long settlemain = ErCommonUtils.getPk(model.getValue("settlemain"));
                String redisKey = "";
                if (settlemain == null) {
                    redisKey = server + SPLIT_STR + dateStr;
                    distributeSessionlessCache.remove(redisKey);
                } else {
                    // With a settlement org, beforeClick locks the per-org key for every product type,
                    // so that is the key released here.
                    redisKey = server + SPLIT_STR + dateStr + SPLIT_STR + settlemain;
                    distributeSessionlessCache.remove(redisKey);
                }
            }
            // Closes the view for the paths that did not already close it and return.
            this.getView().close();
        }
    }

    // 返回true表示跳过该类型
    private boolean checkTripType(String producttype, TripType value, String orderformId) {
        // "6" and "8" skip every type, and "0" skips only the vehicle form. "1" and "2" keep only
        // the plane form, "3" and "4" only the hotel form, and "5" only the train form.
        if ("6".equals(producttype) || "8".equals(producttype) || ("0".equals(producttype) && orderformId.equals("er_vehiclecheckingbill"))) {
            return true;
        }
        if ("2".equals(producttype)||"1".equals(producttype)) {
            if (!orderformId.equals("er_planecheckingbill")) {
                return true;
            }
        }
        if ("3".equals(producttype)||"4".equals(producttype)) {
            if (!orderformId.equals("er_hotelcheckingbill")) {
                return true;
            }
        }
        if ("5".equals(producttype)) {
            if (!orderformId.equals("er_traincheckingbill")) {
                return true;
            }
        }
        // Within the kept form, some operation types are also excluded. For example, producttype
        // "3" with a hotel TripType whose operationtype is "5" is skipped, while a hotel TripType
        // with operationtype "1" is processed.
        if ("2".equals(producttype) && "2".equals(value.getOperationtype()))
            return true;
        if ("1".equals(producttype) && "4".equals(value.getOperationtype()))
            return true;
        if ("3".equals(producttype) && "5".equals(value.getOperationtype()))
            return true;
        if ("4".equals(producttype) && "1".equals(value.getOperationtype()))
            return true;
        return false;
    }

    /**
     * Follows the same form rules as checkTripType but applies no operation-type exclusions. Here
     * "2" returns true for every type.
     */
    private boolean checkType(String producttype, TripType value) {
        String orderformId = value.getChecking();
        if ("6".equals(producttype) || "8".equals(producttype)) {
            return true;
        }
        if (("0".equals(producttype) && orderformId.equals("er_vehiclecheckingbill"))) {
            return true;
        } else if ("2".equals(producttype)||"1".equals(producttype)) {
            // Because "2" matches this condition, product type "2" skips every type, plane ones
            // included.
            if ("2".equals(producttype) || !orderformId.equals("er_planecheckingbill")) {
                return true;
            }
        } else if ("3".equals(producttype)||"4".equals(producttype)) {
            if (!orderformId.equals("er_hotelcheckingbill")) {
                return true;
            }
        } else if ("5".equals(producttype)) {
            if (!orderformId.equals("er_traincheckingbill")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The cast assumes every beforeClick source on this form is a Button. Only btnok continues
        // past the key check.
        Button button = (Button) evt.getSource();
        String key = button.getKey();

        if (!StringUtils.equals("btnok", key)) {
            return;
        }

        IDataModel model = this.getModel();

        String server = (String) model.getValue("server");
        // A disabled server cancels the click, so click never runs and no lock is taken.
        Boolean isEnble = TripCommonUtil.isEnbleServer(server);
        if (!isEnble) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("服务商已被禁用。", "GetCheckingBillPlugin_2", "fi-er-formplugin")));
            evt.setCancel(true);
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        // The class monitor serializes the get-then-put on the cache among threads of this
        // process.
        synchronized (GetCheckingBillPlugin.class) {
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory
                    .getCommonCacheFactory().getDistributeSessionlessCache();
            // 缓存锁键：服务商$账期[$费用承担公司]
            Date periodDate = (Date) model.getValue("perioddate");
            String dateStr = format.format(periodDate);
            Long settleMain = ErCommonUtils.getPk(model.getValue("settlemain"));
            String redisKey = "";
            if (settleMain == null) {
                redisKey = server + SPLIT_STR + dateStr;
                // The stored value is the user name of whoever holds the lock, shown in the tip to
                // the blocked user.
                String redisValue = distributeSessionlessCache.get(redisKey);
                if (StringUtils.isNotEmpty(redisValue)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "用户[%s]正在获取相同账期所有费用承担公司月结账单,请稍后获取。", "GetCheckingBillPlugin_4", "fi-er-formplugin"), redisValue));
                    evt.setCancel(true);
                } else {
                    // The entry is stored with an expiry of 30 * 60, that is 1800. It is held
                    // until click's finally removes it or the expiry passes.
                    distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName(), 30 * 60);
                }
            } else {
                redisKey = server + SPLIT_STR + dateStr + SPLIT_STR + settleMain;
                String redisValue = distributeSessionlessCache.get(redisKey);
                if (org.apache.commons.lang.StringUtils.isEmpty(redisValue)) {
                    // With a settlement org, product type "0" takes the same per-org key as a single
                    // type, so it and any single type of the same org and month block each other.
                    distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName(), 30 * 60);
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "用户[%s]正在获取相同账期相同费用承担公司月结账单,请稍后获取。", "GetCheckingBillPlugin_1", "fi-er-formplugin"), redisValue));
                    evt.setCancel(true);
                }
            }
            // Logs the key on every path, whether it was just taken or found already held.
            logger.info("月结账单缓存锁：{}", redisKey);
        }
    }
}
