/*
 * Shared plumbing behind TripService and the supplier helpers. Each supplier's configuration is
 * the er_biz_info row whose number equals the enum name. login and post build on the private send,
 * which signs DIDI bodies and posts JSON to apiurl plus a path. Bills are pushed by pushBill.
 * Statements are pulled by fetchChecking or landed by landStatement, both through saveChecking.
 * Other pushed records are upserted by landRecords on server plus a key field, and invoke routes
 * an integration scheme call to one of these paths by form id.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成公共方法：服务商配置（er_biz_info）、接口调用、单据推送与月结账单拉取。
 */
public class TripCommonUtil {
    private static final Log logger = LogFactory.getLog(TripCommonUtil.class);
    private static final String BIZ_INFO = "er_biz_info";
    private static final String CHECKING = "er_checkingbill";
    /**
     * Configuration fields: appkey is sent as client_id, orationid as company_id, and
     * reservedfield1 is the DIDI signing key.
     */
    private static final String[] INFO_FIELDS = {"number", "enable", "apiurl", "appkey", "orationid", "reservedfield1"};
    // 差旅壹号接口地址键 -> 接口路径
    private static final Map<String, String> TRAVELNO1_URLS = Collections.singletonMap("confirmcheckingbillurlkey", "bill/confirm");

    /**
     * Returns a new mutable map from each Supplier name to its service name.
     */
    public static Map<String, String> getStandtripname() {
        Map<String, String> names = new HashMap<>();
        for (Supplier supplier : Supplier.values()) {
            names.put(supplier.name(), supplier.getServiceName());
        }
        return names;
    }

    public static Map<String, String> getTripServiceInfo(String supplierName) {
        Map<String, String> info = new HashMap<>();
        DynamicObject row = QueryServiceHelper.queryOne(BIZ_INFO, String.join(",", INFO_FIELDS),
                new QFilter[]{new QFilter("number", "=", supplierName)});
        // With no matching row the map stays empty, so later lookups yield null instead of failing
        // here.
        if (row != null) {
            for (String field : INFO_FIELDS) {
                info.put(field, row.getString(field));
            }
        }
        return info;
    }

    public static Boolean isEnbleServer(String server) {
        // Only the exact string "1" counts as enabled; a missing configuration gives false.
        return "1".equals(getTripServiceInfo(server).get("enable"));
    }

    public static String getTravelNoOneApiUrl(String urlKey) {
        return getApiUrl(Supplier.CHAILVYIHAO.name(), TRAVELNO1_URLS.get(urlKey));
    }

    public static String getApiUrl(String server, String path) {
        return getApiUrl(server, getTripServiceInfo(server), path);
    }

    private static String getApiUrl(String server, Map<String, String> info, String path) {
        String apiUrl = info.get("apiurl");
        // A blank apiurl, including one from a missing configuration row, stops the call before
        // any HTTP request.
        if (StringUtils.isBlank(apiUrl)) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务商%s未配置接口地址。", "TripCommonUtil_0",
                    "fi-er-business"), server));
        }
        // An apiurl and the path token give apiurl/token; a trailing slash already in apiurl is
        // kept, which doubles the slash.
        return apiUrl + "/" + path;
    }

    /** 取服务商令牌（滴滴走缓存）。 */
    public static JSONObject login(String server) {
        Map<String, String> info = getTripServiceInfo(server);
        JSONObject body = new JSONObject();
        body.put("client_id", info.get("appkey"));
        body.put("company_id", info.get("orationid"));
        // The token request carries client_id and company_id but no access_token; login itself
        // bypasses the DIDI cache, and for DIDI send also adds client_id, timestamp and sign.
        return send(server, info, "token", body);
    }

    /** 带令牌调用服务商接口，返回服务商应答。 */
    public static JSONObject post(String server, String path, JSONObject body) {
        // DIDI reuses the cached token; every other supplier logs in again on each post, so one
        // post makes two HTTP calls.
        String token = Supplier.DIDI.name().equals(server) ? DiDiServiceUtil.getCacheToken(new Date())
                : login(server).getString("access_token");
        if (token == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取服务商%s令牌失败，请检查服务商配置信息。",
                    "TripCommonUtil_1", "fi-er-business"), server));
        }
        // The body is copied so that access_token and the DIDI signing fields stay off the
        // caller's object; the HashMap copy is shallow, so nested values are still shared.
        JSONObject request = new JSONObject(new HashMap<>(body));
        request.put("access_token", token);
        return send(server, getTripServiceInfo(server), path, request);
    }

    private static JSONObject send(String server, Map<String, String> info, String path, JSONObject body) {
        // Signing must follow the client_id and timestamp puts because genSign covers every field
        // except sign; the timestamp is in seconds.
        if (Supplier.DIDI.name().equals(server)) {
            body.put("client_id", info.get("appkey"));
            body.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
            body.put("sign", DiDiServiceUtil.genSign(body, info.get("reservedfield1")));
        }
        String response = HttpServiceHelper.PostData(getApiUrl(server, info, path), body.toJSONString());
        // An empty or blank response is reported as a connection failure for this supplier.
        if (StringUtils.isBlank(response)) {
            throw new KDBizException(String.format(ResManager.loadKDString("连接服务商%s失败，请检查服务商配置信息。",
                    "TripCommonUtil_2", "fi-er-business"), server));
        }
        return JSON.parseObject(response);
    }

    public static boolean isOk(JSONObject response) {
        // Success means errno "0" when errno is present, otherwise errcode "0"; a response with
        // neither key counts as failure.
        return "0".equals(response.containsKey("errno") ? response.getString("errno") : response.getString("errcode"));
    }

    /** 结果码："200" 为成功，否则为服务商错误码。 */
    public static String code(JSONObject response) {
        // A response {errno: 0} gives "200" and {errcode: 40001} gives "40001"; a failure with
        // neither key gives null.
        return isOk(response) ? "200" : response.getString(response.containsKey("errno") ? "errno" : "errcode");
    }

    public static JSONObject check(JSONObject response) {
        if (!isOk(response)) {
            // The exception message is the supplier's errmsg, which may be null.
            throw new KDBizException(response.getString("errmsg"));
        }
        return response;
    }

    /** 执行服务商 + 单据的集成方案，结果为首项含 success、data 的列表。 */
    public static Object invoke(String server, String formId, Object scheme, String mappingNumber, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        Object testData = params.get("test_data");
        // test_data as a JSON object skips the supplier entirely and lands that sample straight
        // into formId.
        if (testData instanceof JSONObject) {
            result.put("success", true);
            result.put("data", isChecking(formId) ? landStatement(server, formId, (JSONObject) testData)
                    : landRecords(server, formId, records(testData), "orderno", false));
        } else if (isChecking(formId)) {
            // The generic checking bill without bill_id only lists statements and returns the raw
            // response; typed checking entities, or a given bill_id, fetch the details and store
            // them.
            if (CHECKING.equals(formId) && params.get("bill_id") == null) {
                JSONObject response = post(server, "statement/list", query(params));
                result.put("success", isOk(response));
                result.put("message", response.getString("errmsg"));
                result.put("data", Collections.singletonList(response));
            } else {
                result.put("success", true);
                result.put("data", fetchChecking(server, formId, params));
            }
        } else {
            String billno = (String) params.get("billno");
            // Other forms are found by billno and pushed with the scheme's mappingNumber; a
            // missing bill throws.
            DynamicObject bill = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{new QFilter("billno", "=", billno)});
            if (bill == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s不存在。", "TripCommonUtil_3",
                        "fi-er-business"), billno));
            }
            Object status = params.get("status");
            // A status of any type is sent as its string form, or null when absent.
            JSONObject response = pushBill(server, formId, bill.getLong("id"), mappingNumber, status == null ? null : status.toString());
            result.put("success", isOk(response));
            result.put("message", response.getString("errmsg"));
            result.put("data", response);
        }
        logger.info("商旅集成,集成方案:{} {} 结果:{}", server, formId, result);
        // The result map is returned as the only element of a list.
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(result);
        return list;
    }

    private static boolean isChecking(String formId) {
        // True for er_checkingbill and for every TripType checking entity such as
        // er_traincheckingbill; order entities give false.
        if (CHECKING.equals(formId)) {
            return true;
        }
        for (TripType type : TripType.values()) {
            if (type.getChecking().equals(formId)) {
                return true;
            }
        }
        return false;
    }

    /** 推送单据到服务商，返回服务商应答。 */
    public static JSONObject pushBill(String server, String formId, Object billId, String mappingNumber, String status) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(formId, "id", new QFilter[]{new QFilter("id", "=", billId)});
        // A missing bill fails before any supplier call is made.
        if (bill == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s不存在。", "TripCommonUtil_3",
                    "fi-er-business"), billId));
        }
        JSONObject body = new JSONObject();
        body.put("type", formId);
        body.put("mapping", mappingNumber);
        body.put("status", status);
        // type is the form id, mapping and status may be null, and bill is the header converted by
        // toJson.
        body.put("bill", toJson(bill));
        return post(server, "bill/push", body);
    }

    public static boolean existsTripServicePlugin(String server, String function) {
        // True when the supplier's er_biz_info row has a pluginentry line with this function.
        return BusinessDataServiceHelper.load(BIZ_INFO, "id", new QFilter[]{new QFilter("number", "=", server),
                new QFilter("pluginentry.function", "=", function)}).length > 0;
    }

    /** 携程直连推送结果：服务商是否受理了申请单。 */
    public static boolean checkCTripReqResult(Map<String, Object> result) {
        Object data = result.get("data");
        // Gives true only when data is a JSONObject whose accepted is true; a missing data gives
        // false.
        return data instanceof JSONObject && ((JSONObject) data).getBooleanValue("accepted");
    }

    public static void tripBudgetPush(Long billId, String billno, String server, String status) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "id,tripentry.applyamount",
                new QFilter[]{new QFilter("id", "=", billId)});
        BigDecimal amount = BigDecimal.ZERO;
        // A missing bill pushes amount 0; otherwise applyamount is summed over the tripentry rows,
        // so 300 and 450.50 push 750.50.
        for (DynamicObject trip : bill == null ? new DynamicObjectCollection() : bill.getDynamicObjectCollection("tripentry")) {
            amount = amount.add(trip.getBigDecimal("applyamount"));
        }
        JSONObject body = new JSONObject();
        body.put("billno", billno);
        body.put("status", status);
        body.put("amount", amount);
        check(post(server, "budget/push", body));
    }

    public static void reqPush(String billno, String billId, String server, String status) {
        // billId must be a decimal long string, or Long.valueOf throws NumberFormatException
        // before any call.
        check(pushBill(server, "er_tripreqbill", Long.valueOf(billId), null, status));
    }

    public static Date convertToDate(String s) {
        try {
            // Expects yyyyMMdd; parse ignores trailing text after a valid prefix, and a null
            // argument throws NullPointerException rather than the business exception.
            return new SimpleDateFormat("yyyyMMdd").parse(s);
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期%s格式错误。", "TripCommonUtil_4",
                    "fi-er-business"), s));
        }
    }

    /** 拉取账单明细存入账单实体 formId：有 bill_id 只取该账单，否则取期间内全部账单。 */
    public static List<String> fetchChecking(String server, String formId, Map<String, Object> params) {
        // One query object, holding begin, end and filters, serves the list call and every detail
        // call, with bill_id overwritten for each bill.
        JSONObject query = query(params);
        List<String> billIds = new ArrayList<>();
        if (params.get("bill_id") != null) {
            billIds.add(String.valueOf(params.get("bill_id")));
        } else {
            // Without bill_id, data.records of the statement/list response supplies the bill ids
            // to fetch.
            JSONArray records = check(post(server, "statement/list", query)).getJSONObject("data").getJSONArray("records");
            for (int i = 0; i < records.size(); i++) {
                billIds.add(records.getJSONObject(i).getString("bill_id"));
            }
        }
        List<String> saved = new ArrayList<>();
        for (String billId : billIds) {
            query.put("bill_id", billId);
            JSONObject data = check(post(server, "statement/detail", query)).getJSONObject("data");
            Object happen = params.get("happenddate");
            // A happenddate given as a Date wins; otherwise the text of bill_period before the
            // first hyphen, parsed as yyyyMMdd, dates the bill, so a period A-B is dated A.
            Date date = happen instanceof Date ? (Date) happen : convertToDate(data.getString("bill_period").split("-")[0]);
            // Each bill is saved separately, so a failure on a later bill leaves the earlier ones
            // saved.
            saved.addAll(saveChecking(formId, server, billId, data.getJSONArray("records"), date));
        }
        return saved;
    }

    // 按服务商订单号更新或新增账单行，同一账单的各行编号为 账单号、账单号-1、账单号-2…
    private static List<String> saveChecking(String formId, String server, String billId, JSONArray records, Date date) {
        List<DynamicObject> rows = new ArrayList<>();
        List<String> billnums = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Rows are matched by server plus orderno alone, so a record that reappears in another
            // bill moves its row to the new billnum.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(formId, "id", new QFilter[]{
                    new QFilter("server", "=", server), new QFilter("orderno", "=", record.getString("orderno"))});
            if (row == null) {
                row = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
                // New rows start with billstatusname "1"; existing rows keep their status.
                row.set("billstatusname", "1");
            }
            // Bill B with three records gets billnums B, B-1 and B-2.
            String billnum = i == 0 ? billId : billId + "-" + i;
            row.set("billnum", billnum);
            row.set("server", server);
            row.set("orderno", record.getString("orderno"));
            row.set("operationtype", record.getString("operationtype"));
            row.set("settlementamount", record.getBigDecimal("amount"));
            row.set("happendate", date);
            rows.add(row);
            billnums.add(billnum);
        }
        // All rows of one bill are saved in a single call, after every record has been prepared.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return billnums;
    }

    private static JSONObject query(Map<String, Object> params) {
        JSONObject query = new JSONObject();
        Object begin = params.get("beginDate");
        Object end = params.get("endDate");
        Object period = params.get("perioddate");
        // Only when beginDate is absent and perioddate is a Date does the whole calendar month of
        // perioddate become the range, replacing any endDate.
        if (begin == null && period instanceof Date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) period);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            begin = cal.getTime();
            // getActualMaximum gives 28 to 31 depending on the month; the time of day is dropped
            // later by day().
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
            end = cal.getTime();
        }
        // Date values are formatted as yyyyMMdd, strings pass through unchanged, and null stays
        // null.
        query.put("begin", day(begin));
        query.put("end", day(end));
        for (String key : new String[]{"productType", "operationtype", "settlemain"}) {
            // 产品类型 0 为全部类型，不作过滤
            if (params.get(key) != null && !("productType".equals(key) && "0".equals(params.get(key)))) {
                query.put(key, String.valueOf(params.get(key)));
            }
        }
        return query;
    }

    private static String day(Object date) {
        return date instanceof Date ? new SimpleDateFormat("yyyyMMdd").format((Date) date) : (String) date;
    }

    /** 单据表头字段转 JSON：基础资料取编码，分录不转。 */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject();
        // Each property of the entity type is visited in turn, so the JSON keys are the property
        // names.
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("number");
            } else if (value instanceof Date) {
                // Header dates use yyyy-MM-dd, unlike the yyyyMMdd used for statement queries and
                // periods.
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else if (value instanceof DynamicObjectCollection) {
                continue;
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    public static JSONArray toJson(DynamicObject[] objs) {
        JSONArray array = new JSONArray();
        // Each element is converted in order by the single-object toJson.
        for (DynamicObject obj : objs) {
            array.add(toJson(obj));
        }
        return array;
    }

    /** 服务商推送的 JSON（数组、含 data 的对象或单条记录）转记录数组。 */
    public static JSONArray records(Object json) {
        // Strings are parsed first; null, a scalar, or text that parses to a non-JSON value such
        // as a number is rejected.
        Object parsed = json instanceof String ? JSON.parse((String) json) : json;
        if (!(parsed instanceof JSON)) {
            throw new KDBizException(ResManager.loadKDString("推送数据为空或不是 JSON。", "TripCommonUtil_5", "fi-er-business"));
        }
        if (parsed instanceof JSONArray) {
            return (JSONArray) parsed;
        }
        Object data = ((JSONObject) parsed).get("data");
        // A data array is returned as is and a data object becomes a one-element array; otherwise
        // the whole object is one record, so {orderno: 1} gives [{orderno: 1}].
        return data instanceof JSONArray ? (JSONArray) data : new JSONArray().fluentAdd(data instanceof JSONObject ? data : parsed);
    }

    /** 推送的账单（bill_id、bill_period、records，可包在 data 中）存入账单实体 formId。 */
    public static List<String> landStatement(String server, String formId, JSONObject statement) {
        // The statement is accepted either wrapped in data or bare.
        JSONObject data = statement.get("data") instanceof JSONObject ? statement.getJSONObject("data") : statement;
        if (StringUtils.isBlank(data.getString("bill_id")) || data.getJSONArray("records") == null) {
            throw new KDBizException(ResManager.loadKDString("账单数据缺少 bill_id 或 records。", "TripCommonUtil_6", "fi-er-business"));
        }
        // The bill is dated by the text of bill_period before the first hyphen, parsed as
        // yyyyMMdd.
        return saveChecking(formId, server, data.getString("bill_id"), data.getJSONArray("records"),
                convertToDate(data.getString("bill_period").split("-")[0]));
    }

    /**
     * 推送的记录存入 formId：按服务商 + key 字段更新或新增，实体有的字段按字段类型取值；mustExist 时未知记录报错。
     */
    public static List<String> landRecords(String server, String formId, JSONArray records, String key, boolean mustExist) {
        // The metadata is read once and serves both for creating new rows and for filtering which
        // fields are copied.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<DynamicObject> rows = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            String value = record.getString(key);
            // A blank key aborts the whole batch, because saving happens only after the loop.
            if (StringUtils.isBlank(value)) {
                throw new KDBizException(String.format(ResManager.loadKDString("推送数据缺少%s。", "TripCommonUtil_7", "fi-er-business"), key));
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(formId, "id", new QFilter[]{
                    new QFilter("server", "=", server), new QFilter(key, "=", value)});
            // With mustExist, the message names the entity's display name and the unknown key
            // value.
            if (row == null && mustExist) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s不存在：%2$s。", "TripCommonUtil_8", "fi-er-business"),
                        type.getDisplayName().getLocaleValue(), value));
            }
            row = row == null ? new DynamicObject(type) : row;
            for (Map.Entry<String, Object> field : record.entrySet()) {
                // Only top-level values named like an entity property are copied; id is skipped so
                // the primary key is kept, and nested JSON objects and arrays are dropped.
                if (!"id".equals(field.getKey()) && type.getProperty(field.getKey()) != null && !(field.getValue() instanceof JSON)) {
                    row.set(field.getKey(), field.getValue());
                }
            }
            // server is set after the copy, so a pushed server field cannot change the match key.
            row.set("server", server);
            rows.add(row);
            keys.add(value);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Returns the key values in record order after one save of all rows.
        return keys;
    }
}
