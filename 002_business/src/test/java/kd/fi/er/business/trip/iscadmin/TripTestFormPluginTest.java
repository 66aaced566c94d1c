package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.bos.stub.server.SupplierServer;

class TripTestFormPluginTest {
    private View view;
    private JSONObject payloads;

    @BeforeEach
    void seed() throws IOException {
        Host.reset();
        SupplierServer.start();
        SupplierServer.load("scenarios/data/supplier-server.json");
        Host.seedFile("../scenarios/data/trip-suppliers.json");
        Host.seedFile("../scenarios/data/trippush.json");
        payloads = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../scenarios/data/trip-test-payloads.json")), StandardCharsets.UTF_8));
        view = Host.open("er_tripintegrationtest");
    }

    private void run(String server, String function, String type, String param) {
        view.setValue("server", server);
        view.setValue("function", function);
        view.setValue("type", type);
        view.setValue("param_tag", param);
        view.invokeOperation("btnok");
    }

    private String payload(String key) {
        return payloads.getString(key);
    }

    private static List<String> stored(String entity, String field) {
        return Store.rows(entity).stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    private static DynamicObject row(String entity, String orderno) {
        return Store.rows(entity).stream().filter(r -> orderno.equals(r.getString("orderno"))).findFirst().get();
    }

    @Test
    void requestBillReachesTheSupplier() {
        run("XIECHENG", "tripReqBillInvoke", null, "R001");
        assertTrue(SupplierServer.state("XIECHENG").getJSONObject("bills").containsKey("R001"));
    }

    @Test
    void requestAndVehicleBillInputs() {
        run("DIDI", "dailyVehicleBillInvoke", null, "V001");
        assertTrue(SupplierServer.state("DIDI").getJSONObject("bills").containsKey("V001"));
        assertThrows(RuntimeException.class, () -> run("DIDI", "dailyVehicleBillInvoke", null, "V999"), "用车申请单不存在!");
        assertThrows(RuntimeException.class, () -> run("DIDI", "tripReqBillInvoke", null, "R999"), "出差申请单不存在!");

        run("DIDI", "tripReqBillInvoke", null, "constant_er_tripreqbill");
        assertTrue(Host.records().contains("er_tripintegrationtest tip: 构造常量类,请以[constants_]为开始字符!"));
        run("DIDI", "tripReqBillInvoke", null, "constants_er_tripreqbill");
        String url = Host.records().get(Host.records().size() - 1).replace("er_tripintegrationtest openUrl: ", "");
        String text = new String(readTemp(url), StandardCharsets.UTF_8);
        assertTrue(text.contains("public static final String BILLNO = \"billno\";//单据编号") && text.contains("EntryProp-tripentry-Start"), text);

        run("DIDI", "tripReqBillInvoke", null, "hello_db");
        View tool = view.child();
        assertEquals("er_private_ksql_navicat", tool.getEntityId());
        assertTrue(tool.isClosed() && Host.records().contains("er_private_ksql_navicat error: param is error!"));
    }

    private static byte[] readTemp(String url) {
        try {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void ordersImagesAndOrderUpdatesOfEachSupplier() {
        run("GAODE", "orderInvoke", "PLANE", payload("GAODE_PLANE_order"));
        run("DIDI", "orderInvoke", "HOTEL", payload("DIDI_HOTEL_order"));
        run("DIDI", "orderInvoke", "CAR", payload("DIDI_CAR_order"));
        run("XIECHENG", "orderInvoke", null, payload("XIECHENG_PLANE_order"));
        run("CHAILVYIHAO", "orderInvoke", null, payload("CHAILVYIHAO_TRAIN_order"));
        run("ZHONGXING", "orderInvoke", null, payload("ZHONGXING_HOTEL_order"));
        view.setValue("structrue_param_tag", payload("MEITUAN_structure"));
        view.setValue("detail_param_tag", payload("MEITUAN_detail"));
        run("MEITUAN", "orderInvoke", null, null);
        assertEquals(List.of("C-1", "G-1"), stored("er_planeorderbill", "orderno"));
        assertEquals(List.of("D-1", "M-1", "Z-1"), stored("er_hotelorderbill", "orderno"));
        assertEquals(List.of("D-2"), stored("er_vehicleorderbill", "orderno"));
        assertEquals(List.of("T-1"), stored("er_trainorderbill", "orderno"));
        DynamicObject meituan = row("er_hotelorderbill", "M-1");
        assertEquals("U011 388", meituan.getString("traveler") + " " + meituan.getBigDecimal("amount").stripTrailingZeros().toPlainString());

        run("CHAILVYIHAO", "imageInvoke", null, payload("image"));
        run("XIECHENG", "imageInvoke", null, payload("image"));
        assertEquals(List.of("er_trainorderbill"), stored("er_triporderimage", "orderform"));

        run("XIECHENG", "orderUpdateInvoke", "PLANE", payload("update"));
        DynamicObject updated = row("er_planeorderbill", "C-1");
        assertEquals("3 900", updated.getString("orderstatus") + " " + updated.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        assertThrows(RuntimeException.class, () -> run("XIECHENG", "orderUpdateInvoke", "PLANE", payload("update_unknown")));
    }

    @Test
    void statementsAndInvoices() {
        run("GAODE", "checkingInvoke", "PLANE", payload("GAODE_PLANE_checking"));
        run("DIDI", "checkingInvoke", "CAR", payload("DIDI_CAR_checking"));
        run("XIECHENG", "checkingInvoke", "HOTEL", payload("XIECHENG_HOTEL_checking"));
        run("ZHONGXING", "checkingInvoke", "HOTEL", payload("ZHONGXING_HOTEL_checking"));
        run("CHAILVYIHAO", "checkingInvoke", "TRAIN", payload("CHAILVYIHAO_TRAIN_checking"));
        assertEquals(List.of("G200"), stored("er_planecheckingbill", "billnum"));
        assertEquals(List.of("C300"), stored("er_hotelcheckingbill", "billnum"));
        assertEquals(List.of("D300", "T300", "Z300"), stored("er_checkingbill", "billnum"));

        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("check.json",
                new ByteArrayInputStream(payload("check").getBytes(StandardCharsets.UTF_8)), 5000);
        ((AttachmentPanel) view.getControl("attachmentpanelap")).getAttachmentData().add(Collections.singletonMap("url", url));
        run("CHAILVYIHAO", "checkInvoke", null, " ");
        assertEquals(List.of("D300", "T300", "T400", "Z300"), stored("er_checkingbill", "billnum"));

        run("DIDI", "invoiceReceiveInvoke", null, payload("DIDI_invoice"));
        run("XIECHENG", "invoiceReceiveInvoke", null, payload("XIECHENG_invoice"));
        run("GAODE", "invoiceReceiveInvoke", null, payload("XIECHENG_invoice"));
        assertEquals(List.of("INV-C1", "INV-D1"), stored("er_tripinvoice", "invoiceno"));
        assertTrue(Host.records().contains("er_tripintegrationtest tip: 目前只有滴滴，携程,差旅壹号支持发票接受功能集成测试"));
    }
}
