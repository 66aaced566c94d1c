/*
 * Tests of the er_tripintegrationtest form, which runs one supplier function against the stub
 * supplier server. run fills server, function, type and param_tag, then invokes btnok. Each test
 * checks the supplier server state, the rows saved in Store, or the records the host logged.
 * payloads holds named request bodies from trip-test-payloads.json and is reloaded before every
 * test along with the host and supplier data.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.CacheFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.bos.stub.server.SupplierServer;

class TripTestFormPluginTest {
    private View view;
    /**
     * Named request bodies; a param that matches one of these keys is replaced by its text in run.
     */
    private JSONObject payloads;

    @BeforeEach
    void seed() throws Exception {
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
        // A param that is a payload key becomes that payload's text; any other value goes in
        // unchanged, such as "R001" as a bill number or "hello_db" as a keyword.
        view.setValue("param_tag", payloads.containsKey(param) ? payloads.getString(param) : param);
        view.invokeOperation("btnok");
    }

    private static List<String> stored(String entity, String field) {
        // Sorting makes list comparisons independent of the order rows were saved.
        return Store.rows(entity).stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    /**
     * fields names two columns, as in "traveler,amount"; the second is read as a number and
     * printed without trailing zeros, so 388.00 gives "U011 388". get() throws when no row has the
     * order number.
     */
    private static String row(String entity, String orderno, String fields) {
        return Store.rows(entity).stream().filter(r -> orderno.equals(r.getString("orderno"))).findFirst()
                .map(r -> r.getString(fields.split(",")[0]) + " " + r.getBigDecimal(fields.split(",")[1]).stripTrailingZeros().toPlainString()).get();
    }

    @Test
    void requestBillReachesTheSupplier() {
        run("XIECHENG", "tripReqBillInvoke", null, "R001");
        assertTrue(SupplierServer.state("XIECHENG").getJSONObject("bills").containsKey("R001"));
    }

    @Test
    void requestAndVehicleBillInputs() throws Exception {
        run("DIDI", "dailyVehicleBillInvoke", null, "V001");
        assertTrue(SupplierServer.state("DIDI").getJSONObject("bills").containsKey("V001"));
        // Unknown bill numbers make the operation throw instead of logging a tip.
        assertThrows(RuntimeException.class, () -> run("DIDI", "dailyVehicleBillInvoke", null, "V999"));
        assertThrows(RuntimeException.class, () -> run("DIDI", "tripReqBillInvoke", null, "R999"));

        // The prefix must be "constants_"; "constant_" only yields a tip.
        run("DIDI", "tripReqBillInvoke", null, "constant_er_tripreqbill");
        assertTrue(Host.records().contains("er_tripintegrationtest tip: 构造常量类,请以[constants_]为开始字符!"));
        run("DIDI", "tripReqBillInvoke", null, "constants_er_tripreqbill");
        // The last record carries the generated constants file's temp-cache URL after the
        // "openUrl: " prefix, and the test reads the file back from the temp file cache.
        String url = Host.records().get(Host.records().size() - 1).replace("er_tripintegrationtest openUrl: ", "");
        String text = new String(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.contains("public static final String BILLNO = \"billno\";//单据编号") && text.contains("EntryProp-tripentry-Start"), text);

        // The keyword opens the er_private_ksql_navicat child form, which logs a param error and
        // closes.
        run("DIDI", "tripReqBillInvoke", null, "hello_db");
        assertEquals("er_private_ksql_navicat", view.child().getEntityId());
        assertTrue(view.child().isClosed() && Host.records().contains("er_private_ksql_navicat error: param is error!"));
    }

    @Test
    void ordersImagesAndOrderUpdatesOfEachSupplier() {
        run("GAODE", "orderInvoke", "PLANE", "GAODE_PLANE_order");
        run("DIDI", "orderInvoke", "CAR", "DIDI_CAR_order");
        run("XIECHENG", "orderInvoke", null, "XIECHENG_PLANE_order");
        run("CHAILVYIHAO", "orderInvoke", null, "CHAILVYIHAO_TRAIN_order");
        run("ZHONGXING", "orderInvoke", null, "ZHONGXING_HOTEL_order");
        // MEITUAN takes its order from the structure and detail fields instead of param_tag, so
        // run is given a null param.
        view.setValue("structrue_param_tag", payloads.getString("MEITUAN_structure"));
        view.setValue("detail_param_tag", payloads.getString("MEITUAN_detail"));
        run("MEITUAN", "orderInvoke", null, null);
        // Each stored list prints as its toString, e.g. "[C-1, G-1]", and the four are joined into
        // one string.
        assertEquals("[C-1, G-1][M-1, Z-1][D-2][T-1]", stored("er_planeorderbill", "orderno") + "" + stored("er_hotelorderbill", "orderno")
                + stored("er_vehicleorderbill", "orderno") + stored("er_trainorderbill", "orderno"));
        assertEquals("U011 388", row("er_hotelorderbill", "M-1", "traveler,amount"));

        run("CHAILVYIHAO", "imageInvoke", null, "image");
        run("XIECHENG", "imageInvoke", null, "image");
        // Two image calls leave a single image row, linked to the train order form.
        assertEquals(List.of("er_trainorderbill"), stored("er_triporderimage", "orderform"));

        run("XIECHENG", "orderUpdateInvoke", "PLANE", "update");
        // The update sets order C-1 to status 3 and amount 900.
        assertEquals("3 900", row("er_planeorderbill", "C-1", "orderstatus,amount"));
        // An update whose payload does not match a stored order throws.
        assertThrows(RuntimeException.class, () -> run("XIECHENG", "orderUpdateInvoke", "PLANE", "update_unknown"));
    }

    @Test
    void statementsAndInvoices() {
        run("GAODE", "checkingInvoke", "PLANE", "GAODE_PLANE_checking");
        run("XIECHENG", "checkingInvoke", "HOTEL", "XIECHENG_HOTEL_checking");
        run("ZHONGXING", "checkingInvoke", "HOTEL", "ZHONGXING_HOTEL_checking");
        run("CHAILVYIHAO", "checkingInvoke", "TRAIN", "CHAILVYIHAO_TRAIN_checking");
        assertEquals("[G200][C300]", stored("er_planecheckingbill", "billnum") + "" + stored("er_hotelcheckingbill", "billnum"));

        TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The check payload is saved as a temp file for 5000 and its URL added to the attachment
        // panel; checkInvoke then runs with only a blank param and the attachment.
        String url = files.saveAsUrl("c.json", new ByteArrayInputStream(payloads.getString("check").getBytes(StandardCharsets.UTF_8)), 5000);
        ((AttachmentPanel) view.getControl("attachmentpanelap")).getAttachmentData().add(Map.of("url", url));
        run("CHAILVYIHAO", "checkInvoke", null, " ");
        assertEquals(List.of("T300", "T400", "Z300"), stored("er_checkingbill", "billnum"));

        run("DIDI", "invoiceReceiveInvoke", null, "DIDI_invoice");
        run("XIECHENG", "invoiceReceiveInvoke", null, "XIECHENG_invoice");
        // GAODE gets the unsupported-supplier tip, so only the DIDI and XIECHENG invoices are
        // stored.
        run("GAODE", "invoiceReceiveInvoke", null, "XIECHENG_invoice");
        assertEquals(List.of("INV-C1", "INV-D1"), stored("er_tripinvoice", "invoiceno"));
        assertTrue(Host.records().contains("er_tripintegrationtest tip: 目前只有滴滴，携程,差旅壹号支持发票接受功能集成测试"));
    }
}
