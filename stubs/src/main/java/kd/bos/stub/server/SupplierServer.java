// Plain stand-in for the host platform: the travel suppliers' HTTP interfaces (one server, path /<supplier>/<action>).
package kd.bos.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * State per supplier (from the data file): clientKey, companyId, signKey, statements[{bill_id, bill_period,
 * settlemain, records[{orderno, operationtype, productType, amount}]}]; pushes are kept under users, orgs,
 * bills, budgets. Every request but "token" needs a token issued to that supplier; DIDI requests need a valid sign.
 * A bill push naming a mapping needs it listed in the supplier's mappings.
 */
public class SupplierServer {
    private static HttpServer server;
    private static JSONObject state = new JSONObject();
    private static final Map<String, String> TOKENS = new HashMap<>(); // a request without a token finds none
    private static String note;

    public static synchronized String start() {
        if (server == null) {
            String data = System.getProperty("supplier.server.data", "scenarios/data/supplier-server.json");
            load(data);
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", SupplierServer::handle);
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("supplier.server.url", url);
        return url;
    }

    /** Loads the state from a data file (searched upwards from the working directory); pushed data is dropped. */
    public static synchronized void load(String path) {
        File file = new File(path).getAbsoluteFile();
        for (File dir = file.getParentFile(); !file.exists() && dir.getParentFile() != null; dir = dir.getParentFile()) {
            file = new File(dir.getParentFile(), path);
        }
        try {
            state = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("supplier data " + path, e);
        }
        TOKENS.clear();
    }

    /** The live state of one supplier. */
    public static synchronized JSONObject state(String supplier) {
        return state.getJSONObject(supplier);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        String supplier = path[0].toUpperCase();
        JSONObject response;
        String codeKey = "DIDI".equals(supplier) ? "errno" : "errcode";
        try {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (SupplierServer.class) {
                note = "";
                response = answer(supplier, path.length > 1 ? path[1] : "", request);
            }
            response.put(codeKey, 0);
        } catch (RuntimeException e) {
            response = new JSONObject();
            response.put(codeKey, e instanceof Fault ? ((Fault) e).code : 500);
            response.put("errmsg", e.getMessage());
        }
        System.out.println("supplier " + supplier + " /" + (path.length > 1 ? path[1] : "") + " -> " + response.get(codeKey)
                + (response.containsKey("errmsg") ? " " + response.getString("errmsg") : note));
        byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String supplier, String action, JSONObject req) {
        JSONObject sup = state.getJSONObject(supplier);
        if (sup == null || req == null) {
            throw new Fault(400, "未知服务商或请求");
        }
        if ("DIDI".equals(supplier) && !sign(req, sup.getString("signKey")).equals(req.getString("sign"))) {
            throw new Fault(403, "签名错误");
        }
        JSONObject resp = new JSONObject();
        if ("token".equals(action)) {
            if (!sup.getString("clientKey").equals(req.getString("client_id"))
                    || !sup.getString("companyId").equals(req.getString("company_id"))) {
                throw new Fault(401, "客户端未授权");
            }
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, supplier);
            resp.put("access_token", token);
            resp.put("expires_in", 7200);
            return resp;
        }
        if (!supplier.equals(TOKENS.get(req.getString("access_token")))) {
            throw new Fault(401, "令牌无效");
        }
        switch (action) {
            case "user/push":
            case "org/push":
                String kind = action.startsWith("user") ? "users" : "orgs";
                JSONArray items = req.getJSONArray(kind);
                for (int i = 0; i < items.size(); i++) {
                    map(sup, kind).put(items.getJSONObject(i).getString("number"), items.getJSONObject(i));
                }
                note = " stored " + map(sup, kind).keySet();
                JSONObject result = new JSONObject();
                result.put("result", "true");
                result.put("count", items.size());
                resp.put("data", new JSONArray().fluentAdd(result));
                return resp;
            case "bill/push":
                if (req.get("mapping") != null
                        && (sup.get("mappings") == null || !sup.getJSONArray("mappings").contains(req.getString("mapping")))) {
                    throw new Fault(404, "未配置映射方案：" + req.getString("mapping"));
                }
                JSONObject bill = req.getJSONObject("bill");
                req.remove("access_token");
                req.remove("sign");
                map(sup, "bills").put(bill.getString("billno"), req);
                note = " stored " + bill.getString("billno") + " " + req.getString("mapping") + " status " + req.getString("status");
                resp.put("accepted", bill.get("applier") == null || map(sup, "users").containsKey(bill.getString("applier")));
                return resp;
            case "budget/push":
                if (!map(sup, "bills").containsKey(req.getString("billno"))) {
                    throw new Fault(404, "申请单不存在：" + req.getString("billno"));
                }
                req.remove("access_token");
                map(sup, "budgets").put(req.getString("billno"), req);
                note = " budget of " + req.getString("billno") + " " + req.get("amount");
                return resp;
            case "bill/confirm":
                JSONObject data = req.containsKey("data") ? req.getJSONObject("data") : req;
                JSONObject stmt = statement(sup, req.containsKey("data") ? data.getString("billNo") : req.getString("bill_id"));
                JSONArray records = stmt.getJSONArray("records");
                if (data.containsKey("totalConsumeNum") && (data.getIntValue("totalConsumeNum") != records.size()
                        || data.getBigDecimal("consumeMoney").compareTo(total(records)) != 0)) {
                    throw new Fault(400, "账单笔数或金额不一致");
                }
                stmt.put("confirmed", true);
                note = " marked " + stmt.getString("bill_id") + " confirmed";
                stmt.put("confirmedBy", data.containsKey("corpConfirmName") ? data.getString("corpConfirmName") : req.getString("client_id"));
                return resp;
            case "statement/list":
                JSONArray list = new JSONArray();
                for (Object o : sup.getJSONArray("statements")) {
                    JSONObject s = (JSONObject) o;
                    String start = s.getString("bill_period").split("-")[0];
                    if (start.compareTo(req.getString("begin")) >= 0 && start.compareTo(req.getString("end")) <= 0
                            && (req.get("settlemain") == null || req.getString("settlemain").equals(s.getString("settlemain")))
                            && !select(s.getJSONArray("records"), req).isEmpty()) {
                        JSONObject item = new JSONObject();
                        item.put("bill_id", s.get("bill_id"));
                        item.put("bill_period", s.get("bill_period"));
                        item.put("amount", total(s.getJSONArray("records")));
                        list.add(item);
                    }
                }
                note = " " + list.size() + " statements";
                resp.put("data", new JSONObject().fluentPut("records", list));
                return resp;
            case "statement/detail":
                JSONObject s = statement(sup, req.getString("bill_id"));
                note = " " + s.getString("bill_id");
                resp.put("data", new JSONObject().fluentPut("bill_id", s.get("bill_id")).fluentPut("bill_period",
                        s.get("bill_period")).fluentPut("records", select(s.getJSONArray("records"), req)));
                return resp;
            default:
                throw new Fault(404, "未知接口：" + action);
        }
    }

    private static JSONObject map(JSONObject sup, String key) {
        if (!sup.containsKey(key)) {
            sup.put(key, new JSONObject());
        }
        return sup.getJSONObject(key);
    }

    private static JSONObject statement(JSONObject sup, String billId) {
        for (Object o : sup.getJSONArray("statements")) {
            if (((JSONObject) o).getString("bill_id").equals(billId)) {
                return (JSONObject) o;
            }
        }
        throw new Fault(404, "账单不存在：" + billId);
    }

    // records of the requested operationtype / productType (each only when given)
    private static JSONArray select(JSONArray records, JSONObject req) {
        JSONArray out = new JSONArray();
        for (Object o : records) {
            JSONObject r = (JSONObject) o;
            if ((req.get("operationtype") == null || req.getString("operationtype").equals(r.getString("operationtype")))
                    && (req.get("productType") == null || req.getString("productType").equals(r.getString("productType")))) {
                out.add(r);
            }
        }
        return out;
    }

    private static BigDecimal total(JSONArray records) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object o : records) {
            sum = sum.add(((JSONObject) o).getBigDecimal("amount"));
        }
        return sum;
    }

    // MD5 over the sorted k=v pairs (sign left out) and sign_key
    private static String sign(JSONObject req, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(req).entrySet()) {
            if (!"sign".equals(e.getKey()) && e.getValue() != null) {
                Object v = e.getValue();
                text.append(e.getKey()).append('=').append(v instanceof String ? v
                        : JSON.toJSONString(v, SerializerFeature.MapSortField)).append('&');
            }
        }
        text.append("sign_key=").append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Fault extends RuntimeException {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
