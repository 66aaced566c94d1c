/*
 * Implements ITripService for any supplier by holding one Supplier and delegating all transport
 * and storage to TripCommonUtil. Outbound methods build a JSON body and post it under the
 * supplier's enum name. Inbound methods parse pushed JSON and land it through landRecords or
 * landStatement into the entity that TripType selects. Supplier-specific handling is done by
 * comparing the held constant (DIDI, MEITUAN, ZHONGXING) inside these shared methods. The supplier
 * is the only state, so factory-created instances do not affect each other.
 */
package kd.fi.er.business.trip.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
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
    /**
     * Its name() is the key for the er_biz_info lookup and the value written into the server field
     * of landed rows.
     */
    private final Supplier supplier;

    public TripService(Supplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public String synUserToTrip(Map<String, Object> params) {
        JSONObject body = new JSONObject();
        // userList is cast unchecked to List<Long>; the users go out in list order, built from
        // rows loaded with id, number and name.
        body.put("users", toJson("bos_user", (List<Long>) params.get("userList")));
        try {
            return TripCommonUtil.code(TripCommonUtil.post(supplier.name(), "user/push", body));
        } catch (KDBizException e) {
            // 取令牌失败时返回服务商的错误码，调用方接着同步其他服务商
            JSONObject login = TripCommonUtil.login(supplier.name());
            // If login succeeds, the failure came from the push itself, so the original exception
            // is rethrown rather than hidden behind an error code.
            if (TripCommonUtil.isOk(login)) {
                throw e;
            }
            return TripCommonUtil.code(login);
        }
    }

    @Override
    public void synOrgToTrip(Map<String, Object> params) {
        JSONObject body = new JSONObject();
        // Unlike the user sync, a non-zero errno or errcode here throws KDBizException carrying
        // the supplier's errmsg.
        body.put("orgs", toJson("bos_org", (List<Long>) params.get("orgList")));
        TripCommonUtil.check(TripCommonUtil.post(supplier.name(), "org/push", body));
    }

    // 按 ids 的顺序（含重复）转 JSON
    private static JSONArray toJson(String entity, List<Long> ids) {
        // Rows are keyed by primary key so the output follows the order of ids; ids with no loaded
        // row are dropped, and for ids [5, 9, 5] where only 5 exists the array holds two entries
        // for 5.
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
        // Returns "200" or the supplier's error code; a missing bill or a token or connection
        // failure still throws before any code exists.
        return TripCommonUtil.code(TripCommonUtil.pushBill(supplier.name(), "er_tripreqbill", billId, null, syncStatus));
    }

    @Override
    public void synDilyVehicleToTrip(Long billId, String status) {
        // Failures throw with the supplier's errmsg instead of returning a code as
        // synReqbillToTrip does.
        TripCommonUtil.check(TripCommonUtil.pushBill(supplier.name(), "er_dailyvehiclebill", billId, null, status));
    }

    @Override
    public void synMealApplicationBillToTrip(Long billId, String status) {
        TripCommonUtil.check(TripCommonUtil.pushBill(supplier.name(), "er_mealapplication_bill", billId, null, status));
    }

    /** 拉取期间内的结算账单到 er_checkingbill；滴滴此处只取用车预订账单。 */
    @Override
    public void synSettlementsFromTrip(Map<String, Object> params) {
        // 服务商推送的账单（jsondata，中兴为参数本身）：携程按业务类型存入对应账单实体
        JSONObject given = params.get("jsondata") != null ? JSON.parseObject((String) params.get("jsondata"))
                : params.get("records") != null ? new JSONObject(params) : null;
        if (given != null) {
            Object type = params.get("businessType");
            // Without businessType the rows go to er_checkingbill; businessType HOTEL sends them
            // to er_hotelcheckingbill, and an unknown name throws from valueOf.
            String formId = type == null ? "er_checkingbill" : TripType.getTripType(type.toString()).getChecking();
            logger.info("商旅集成,{}账单推送:{}", supplier.name(), TripCommonUtil.landStatement(supplier.name(), formId, given));
            return;
        }
        // bill_id and happenddate are removed, so the pull lists every statement in the period and
        // dates each bill from its own bill_period; the copy leaves the caller's map unchanged.
        Map<String, Object> query = new HashMap<>(params);
        query.remove("bill_id");
        query.remove("happenddate");
        if (Supplier.DIDI == supplier) {
            // Forces operationtype "3", which query() forwards, so DIDI returns only vehicle
            // bills.
            query.put("operationtype", TripType.CAR.getOperationtype());
        }
        List<String> billnums = TripCommonUtil.fetchChecking(supplier.name(), "er_checkingbill", query);
        logger.info("商旅集成,{}结算账单拉取:{}", supplier.name(), billnums);
    }

    /** 订单 JSON（businessType、data）存入业务类型的订单实体；滴滴默认为用车。 */
    @Override
    public void synOrderFromTrip(Map<String, Object> params) {
        // The payload key depends on the supplier: data for ZHONGXING, structrue_param for
        // MEITUAN, jsondata for the others.
        String text = (String) params.get(Supplier.ZHONGXING == supplier ? "data" : Supplier.MEITUAN == supplier ? "structrue_param" : "jsondata");
        JSONObject orders = JSON.parseObject(text);
        if (orders == null) {
            throw new KDBizException(ResManager.loadKDString("订单数据为空。", "TripService_0", "fi-er-business"));
        }
        String type = orders.getString("businessType");
        if (type == null && Supplier.DIDI == supplier) {
            type = TripType.CAR.name();
        }
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("订单数据缺少业务类型 businessType。", "TripService_1", "fi-er-business"));
        }
        // records() accepts an array, an object whose data is an array or an object, or a single
        // bare record.
        JSONArray records = TripCommonUtil.records(orders);
        if (Supplier.MEITUAN == supplier && params.get("detail_param") != null) {
            // 美团订单明细按订单号并入订单
            for (Object detail : TripCommonUtil.records(params.get("detail_param"))) {
                // Each detail is merged into every order with the same orderno, and detail fields
                // overwrite order fields; a detail with no matching order is ignored.
                for (Object order : records) {
                    if (((JSONObject) order).getString("orderno").equals(((JSONObject) detail).getString("orderno"))) {
                        ((JSONObject) order).putAll((JSONObject) detail);
                    }
                }
            }
        }
        // Rows are matched or created by server plus orderno in the order entity of the type;
        // TRAIN, for example, lands in er_trainorderbill.
        logger.info("商旅集成,{}订单同步{}:{}", supplier.name(), params.get("method"),
                TripCommonUtil.landRecords(supplier.name(), TripType.getTripType(type).getOrder(), records, "orderno", false));
    }

    /** 订单变更只更新已有订单。 */
    @Override
    public void getOrderUpdateFromTripSettel(Map<String, Object> params) {
        // businessType is required here, because a null name makes valueOf throw.
        String formId = TripType.getTripType((String) params.get("businessType")).getOrder();
        // mustExist true makes an unknown orderno abort the whole batch before anything is saved.
        TripCommonUtil.landRecords(supplier.name(), formId, TripCommonUtil.records(params.get("jsondata")), "orderno", true);
    }

    /** 影像（orderno、images[name、url]）存入 er_triporderimage，订单须已同步。 */
    @Override
    public void synImageFromTrip(Map<String, Object> params) {
        JSONArray images = new JSONArray();
        // jsondata must already be a JSONArray of JSONObject items; each image is copied, so
        // adding orderno and orderform leaves the input unchanged.
        for (Object item : (JSONArray) params.get("jsondata")) {
            JSONObject order = (JSONObject) item;
            // Resolved once per order; an order found in no order entity fails the whole call
            // before any image is saved.
            String formId = orderForm(order.getString("orderno"));
            for (Object image : order.getJSONArray("images")) {
                images.add(new JSONObject(new HashMap<>((JSONObject) image)).fluentPut("orderno", order.getString("orderno"))
                        .fluentPut("orderform", formId));
            }
        }
        // Images are keyed by url, so pushing the same url again updates that image row.
        TripCommonUtil.landRecords(supplier.name(), "er_triporderimage", images, "url", false);
    }

    private String orderForm(String orderno) {
        // Entities are checked in TripType declaration order, so er_planeorderbill is queried
        // first; INTERPLANE and INTERHOTEL repeat the queries of PLANE and HOTEL.
        for (TripType type : TripType.values()) {
            if (BusinessDataServiceHelper.load(type.getOrder(), "id", new QFilter[]{new QFilter("server", "=", supplier.name()),
                    new QFilter("orderno", "=", orderno)}).length > 0) {
                return type.getOrder();
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("订单%s不存在。", "TripService_2", "fi-er-business"), orderno));
    }

    /** 发票明细存入 er_tripinvoice（按发票号码）。 */
    @Override
    public void getInvoiceDetail(Map<String, List<Object>> params) {
        JSONArray invoices = new JSONArray(params.get("jsondata"));
        // Invoices are matched or created by server plus invoiceno, and the stored invoice numbers
        // are logged.
        logger.info("商旅集成,{}发票明细:{}", supplier.name(), TripCommonUtil.landRecords(supplier.name(), "er_tripinvoice", invoices, "invoiceno", false));
    }
}
