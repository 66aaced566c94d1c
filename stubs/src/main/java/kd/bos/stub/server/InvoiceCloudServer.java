// Plain stand-in for the host platform: the invoice cloud (invoice details by serial number, attachments per bill).
package kd.bos.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * State from the file named by system property invoice.server.data (default scenarios/data/invoicecloud.json):
 * {"invoices": [{"serialNo": ..}], "attachments": {"billNo": [..]}}. POST /invoice/detail {"serialNos": [..]}
 * answers the invoices asked (an unknown serial number is an error); POST /invoice/attachments {"billNo": ..}
 * answers the bill's attachments. Replies are {"errcode": "0", "data": ..} or {"errcode": "1", "description": ..}.
 */
public class InvoiceCloudServer {
    private static String url;
    private static final Map<String, JSONObject> invoices = new HashMap<>();
    private static JSONObject attachments = new JSONObject();

    public static synchronized String start() throws IOException {
        if (url == null) {
            JSONObject data = JSON.parseObject(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
            for (Object invoice : data.getJSONArray("invoices")) {
                invoices.put(((JSONObject) invoice).getString("serialNo"), (JSONObject) invoice);
            }
            if (data.getJSONObject("attachments") != null) {
                attachments = data.getJSONObject("attachments");
            }
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/invoice/detail", ex -> reply(ex, InvoiceCloudServer::detail));
            server.createContext("/invoice/attachments", ex -> reply(ex, InvoiceCloudServer::attachments));
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("invoice.server.url", url);
        return url;
    }

    private static Path dataFile() {
        Path path = Paths.get(System.getProperty("invoice.server.data", "scenarios/data/invoicecloud.json"));
        return Files.exists(path) || path.isAbsolute() ? path : Paths.get("..").resolve(path);
    }

    private static JSONObject detail(JSONObject request) {
        JSONArray serialNos = request.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            return error("no serial number");
        }
        JSONArray found = new JSONArray();
        for (Object serialNo : serialNos) {
            JSONObject invoice = invoices.get(String.valueOf(serialNo));
            if (invoice == null) {
                return error("unknown serial number " + serialNo);
            }
            found.add(invoice);
        }
        return ok(found);
    }

    private static JSONObject attachments(JSONObject request) {
        String billNo = request.getString("billNo");
        if (billNo == null || billNo.isEmpty()) {
            return error("no bill number");
        }
        JSONArray list = attachments.getJSONArray(billNo);
        return ok(list == null ? new JSONArray() : list);
    }

    private static JSONObject ok(Object data) {
        JSONObject r = new JSONObject();
        r.put("errcode", "0");
        r.put("data", data);
        return r;
    }

    private static JSONObject error(String description) {
        JSONObject r = new JSONObject();
        r.put("errcode", "1");
        r.put("description", description);
        return r;
    }

    private static void reply(HttpExchange ex, Function<JSONObject, JSONObject> handler) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        byte[] out = handler.apply(request).toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
