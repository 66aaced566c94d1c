// Plain stand-in for the host platform: the management centre's database-instance list over HTTP.
package kd.bos.stub.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dc.utils.AccountUtils;

/** POST /kapi/app/mc/GetDbInstanceListService {dataCenterId}: the configured instances (number, name) of that data centre. */
public class McServer {
    private static HttpServer server;

    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/kapi/app/mc/GetDbInstanceListService", McServer::handle);
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("mc.server.url", url);
        return url;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject response = new JSONObject();
        try {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String dataCenterId = request == null ? null : request.getString("dataCenterId");
            JSONArray instances = dataCenterId == null ? new JSONArray() : AccountUtils.instances(dataCenterId);
            if (instances.isEmpty()) {
                response.fluentPut("errorcode", 404).fluentPut("message", "unknown data center " + dataCenterId);
            } else {
                JSONArray data = new JSONArray();
                for (int i = 0; i < instances.size(); i++) {
                    JSONObject in = instances.getJSONObject(i);
                    data.add(new JSONObject().fluentPut("number", in.getString("number")).fluentPut("name", in.getString("name")));
                }
                response.fluentPut("errorcode", 100).fluentPut("data", data);
            }
        } catch (RuntimeException e) {
            response.fluentPut("errorcode", 500).fluentPut("message", e.getMessage());
        }
        byte[] body = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
