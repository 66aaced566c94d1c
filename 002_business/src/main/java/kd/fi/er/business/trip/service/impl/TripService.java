package kd.fi.er.business.trip.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 服务商标准接口，各服务商共用，经服务商配置（er_biz_info）访问服务商。
 */
public class TripService implements ITripService {
    private static final Log logger = LogFactory.getLog(TripService.class);
    private final Supplier supplier;

    public TripService(Supplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public String synUserToTrip(Map<String, Object> params) {
        JSONObject body = new JSONObject();
        body.put("users", toJson("bos_user", (List<Long>) params.get("userList")));
        return TripCommonUtil.code(TripCommonUtil.post(supplier.name(), "user/push", body));
    }

    @Override
    public void synOrgToTrip(Map<String, Object> params) {
        JSONObject body = new JSONObject();
        body.put("orgs", toJson("bos_org", (List<Long>) params.get("orgList")));
        TripCommonUtil.check(TripCommonUtil.post(supplier.name(), "org/push", body));
    }

    // 按 ids 的顺序（含重复）转 JSON
    private static JSONArray toJson(String entity, List<Long> ids) {
        Map<Object, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id,number,name", new QFilter[]{new QFilter("id", "in", ids)})) {
            rows.put(row.getPkValue(), row);
        }
        JSONArray array = new JSONArray();
        for (Long id : ids) {
            if (rows.containsKey(id)) {
                array.add(TripCommonUtil.toJson(rows.get(id)));
            }
        }
        return array;
    }

    @Override
    public String synReqbillToTrip(Object billId, String syncStatus) {
        return TripCommonUtil.code(TripCommonUtil.pushBill(supplier.name(), "er_tripreqbill", billId, null, syncStatus));
    }

    @Override
    public void synDilyVehicleToTrip(Long billId, String status) {
        TripCommonUtil.check(TripCommonUtil.pushBill(supplier.name(), "er_dailyvehiclebill", billId, null, status));
    }

    @Override
    public void synMealApplicationBillToTrip(Long billId, String status) {
        TripCommonUtil.check(TripCommonUtil.pushBill(supplier.name(), "er_mealapplication_bill", billId, null, status));
    }

    /** 拉取期间内的结算账单到 er_checkingbill；滴滴此处只取用车预订账单。 */
    @Override
    public void synSettlementsFromTrip(Map<String, Object> params) {
        Map<String, Object> query = new HashMap<>(params);
        query.remove("bill_id");
        query.remove("happenddate");
        if (Supplier.DIDI == supplier) {
            query.put("operationtype", TripType.CAR.getOperationtype());
        }
        List<String> billnums = TripCommonUtil.fetchChecking(supplier.name(), "er_checkingbill", query);
        logger.info("商旅集成,{}结算账单拉取:{}", supplier.name(), billnums);
    }
}
