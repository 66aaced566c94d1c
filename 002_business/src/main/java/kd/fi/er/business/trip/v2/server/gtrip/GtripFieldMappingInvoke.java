/*
 * Pushes users, organizations and bills to Supplier.GAODE through TripCommonUtil. Each user or org
 * sync loads the rows matched by the QFilter stored under params key qall, wraps them in a JSON
 * body tagged with the field-mapping number, and posts it to a supplier path; the bill syncs
 * instead push one bill by the id in params. syncUser hands the response back as a one-element
 * list holding a success flag and the response data, while syncOrg and the bill pushes pass the
 * response to TripCommonUtil.check.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 高德字段映射方案：人员、组织同步。
 */
public class GtripFieldMappingInvoke {

    /** 同步 qall 选中的人员，结果首项 data 为服务商返回的结果列表。 */
    public static Object syncUser(String fieldMappingNumber, Map<String, Object> params) {
        // params must hold a QFilter under qall; a value of another type fails the cast with
        // ClassCastException.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name",
                new QFilter[]{(QFilter) params.get("qall")});
        JSONObject body = new JSONObject();
        body.put("mapping", fieldMappingNumber);
        body.put("users", TripCommonUtil.toJson(users));
        JSONObject response = TripCommonUtil.post(Supplier.GAODE.name(), "user/push", body);
        Map<String, Object> result = new HashMap<>();
        result.put("success", TripCommonUtil.isOk(response));
        // A response without a data array yields an empty list, so callers can read data without a
        // null check.
        JSONArray data = response.getJSONArray("data");
        result.put("data", data == null ? new ArrayList<>() : new ArrayList<>(data));
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(result);
        return list;
    }

    /** 同步 qall 选中的组织结构（组织视图）中的组织。 */
    public static void syncOrg(String fieldMappingNumber, Map<String, Object> params) {
        DynamicObject[] structures = BusinessDataServiceHelper.load("bos_org_structure", "id,org,parent",
                new QFilter[]{(QFilter) params.get("qall")});
        JSONArray orgs = new JSONArray();
        for (DynamicObject structure : structures) {
            JSONObject org = TripCommonUtil.toJson(structure.getDynamicObject("org"));
            DynamicObject parent = structure.getDynamicObject("parent");
            // The parent is sent by its number, not its id; a structure row without a parent puts
            // a null parent into that org's JSON.
            org.put("parent", parent == null ? null : parent.getString("number"));
            orgs.add(org);
        }
        JSONObject body = new JSONObject();
        body.put("mapping", fieldMappingNumber);
        body.put("orgs", orgs);
        TripCommonUtil.check(TripCommonUtil.post(Supplier.GAODE.name(), "org/push", body));
    }

    /** 推送出差申请单（params：id、billno、status）到高德。 */
    public static void syncReqBill(Object scheme, String status, Map<String, Object> params) {
        // params id must be a String holding a decimal long; a Long value fails the cast, and
        // non-numeric text makes Long.valueOf throw NumberFormatException.
        TripCommonUtil.check(TripCommonUtil.pushBill(Supplier.GAODE.name(), "er_tripreqbill", Long.valueOf((String) params.get("id")), null, status));
    }

    /** 推送用车申请单（params：id、billno、status）到高德。 */
    public static void syncDailyVehicleBill(Object scheme, String status, Map<String, Object> params) {
        // Same id rule as syncReqBill; only the pushed entity number differs.
        TripCommonUtil.check(TripCommonUtil.pushBill(Supplier.GAODE.name(), "er_dailyvehiclebill", Long.valueOf((String) params.get("id")), null, status));
    }
}
