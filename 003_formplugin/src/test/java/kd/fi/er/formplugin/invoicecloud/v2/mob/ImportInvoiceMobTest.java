/*
 * Scenario tests for importing invoices on the mobile trip reimbursement bill and on its trip-row
 * form, using InvoiceCloudServer and invoiceimport_mob.json. XH-style replies come from step 5 of
 * j18_mob_invoice_import_grid.json, trimmed to the wanted serials. External replies arrive as
 * custom events named alreadyBackFromInvoiceCloud. openTripRow opens the row form as a child of
 * the bill, which openBill stores in the bill field so that tests can check what reaches the
 * parent.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.View;
import kd.bos.stub.server.InvoiceCloudServer;

class ImportInvoiceMobTest {
    private static final String ACTION = "IMPORT_INVOICE_IN_MOB";
    private View bill;

    @BeforeEach
    void open() throws Exception {
        Host.reset();
        InvoiceCloudServer.start();
        Host.seedFile("../scenarios/data/invoiceimport_mob.json");
    }

    private View openBill() {
        bill = Host.openMobile("er_tripreimbursebill_mob", 1L);
        // Row 1 of tripentry is selected before every import, so invoices go to that trip row.
        bill.selectRow("tripentry", 1);
        return bill;
    }

    private View openTripRow() {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("er_tripentry_mob");
        // Opens the row form for stored entry 102 at index 1, with the bill as its parent.
        p.setPkId(102L);
        p.setCustomParam("index", 1);
        return Host.open(p, openBill());
    }

    private static JSONObject xh(String... serialNos) throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Paths.get("../scenarios/j18_mob_invoice_import_grid.json")));
        // The step index is fixed at 5, so reordering the scenario file changes what every test
        // imports.
        JSONObject data = scenario.getJSONArray("steps").getJSONObject(5).getJSONObject("data");
        // Removes invoices that are not listed, so xh() with no serials leaves invoiceData empty.
        data.getJSONArray("invoiceData").removeIf(v -> !List.of(serialNos).contains(((JSONObject) v).getString("serialNo")));
        return data;
    }

    private static List<String> col(IDataModel model, String entry, String field) {
        return model.getEntryEntity(entry).stream().map(v -> String.valueOf(v.get(field))).collect(Collectors.toList());
    }

    private static boolean shown(String line) {
        return Host.records().contains(line);
    }

    @Test
    void j18GridImportsIntoSelectedTripRow() throws Exception {
        View view = openBill();
        view.setValue("taxamount", 20, 0);
        view.click("importinvoicemergebyitem");
        // Entering by-item mode sets editentry to 4, and the add button opens the cloud page with
        // the custom event name.
        assertEquals("4", view.getModel().getValue("editentry"));
        view.click("invoice_add");
        assertEquals("alreadyBackFromInvoiceCloud", view.lastShown().getCustomParam("customEventName"));
        view.closedCallBack(ACTION, xh("A1", "B2"));
        IDataModel m = view.getModel();
        assertEquals(List.of("Z9", "A1", "B2"), col(m, "invoiceentry", "serialno"));
        assertEquals(List.of("501", "502"), col(m, "entryentity", "expenseitem_id"));
        // Worked numbers: A1 is 113 with offset 13 and B2 is 50 with offset 0. The tax of 33 on
        // row 0 equals the preset 20 plus 13, and iteminoutamount keeps 20.
        assertEquals(List.of("113", "50"), col(m, "entryentity", "orientryamount"));
        assertEquals(List.of("13", "0"), col(m, "entryentity", "offsetamount"));
        assertEquals(List.of("33", "3"), col(m, "entryentity", "taxamount"));
        assertEquals("20", m.getEntryEntity("entryentity").get(0).getBigDecimal("iteminoutamount").toPlainString());
        assertEquals("463", m.getDataEntity().getBigDecimal("reimburseamount").toPlainString());
        assertEquals("363", m.getDataEntity().getBigDecimal("payamount").toPlainString());
        // The label counts three invoices after the import.
        assertTrue(shown("er_tripreimbursebill_mob setText: invoicelabel 发票(3)"));
    }

    @Test
    void j18ImportCheckAndAlreadyImported() throws Exception {
        // An empty invoicecloud.url makes invoice_add show a tip and open no page.
        Host.seed("{\"er_stdconfig\": [{\"id\": 1, \"key\": \"invoicecloud.url\", \"value\": \"\"}]}");
        View view = openBill();
        view.click("invoice_add");
        assertTrue(shown("er_tripreimbursebill_mob tip: 未配置发票云，不能导入发票。"));
        assertNull(view.lastShown());
        view.closedCallBack(ACTION, xh("A1"));
        // The same reply arrives twice: the second names A1 as already imported, and A1 appears
        // only once.
        view.closedCallBack(ACTION, xh("A1"));
        assertTrue(shown("er_tripreimbursebill_mob error: 所选发票均已导入：A1"));
        assertEquals(List.of("Z9", "A1"), col(view.getModel(), "invoiceentry", "serialno"));
    }

    @Test
    void j19TripRowFormChecksFieldsImportsAndMergesIntoBill() throws Exception {
        View row = openTripRow();
        row.click("importinvoicemergebyitem");
        // The row form needs vehicles filled first; until then editentry stays null.
        assertTrue(shown("er_tripentry_mob tip: 请填写“交通工具”。"));
        assertNull(row.getModel().getValue("editentry"));
        row.setValue("vehicles", "2");
        row.click("importinvoicemergebyitem");
        assertEquals("4", row.getModel().getValue("editentry"));
        row.click("invoice_add");
        row.closedCallBack(ACTION, xh("A1", "B2"));
        DynamicObject item = row.getModel().getEntryEntity("entryentity").get(0);
        // Both invoices merge into the row's single item: amount 163 = 113 + 50, tax 16 = 13 + 3,
        // offset 13.
        assertEquals("163 16 13", item.getBigDecimal("orientryamount") + " " + item.getBigDecimal("taxamount") + " " + item.getBigDecimal("offsetamount"));
        assertTrue(row.getPageCache().get("invoiceattachments").contains("F4"));
        IDataModel parent = bill.getModel();
        // The parent bill receives the invoices and links both new invoices to entry 1021, after
        // the existing 1011 link.
        assertEquals(List.of("Z9", "A1", "B2"), col(parent, "invoiceentry", "serialno"));
        assertEquals(List.of("1011", "1021", "1021"), col(parent, "invoiceandexpense", "expenseid"));
        assertEquals("163", parent.getEntryEntity("entryentity").get(0).getBigDecimal("orientryamount").toPlainString());

        // Setting tax to 20 leaves offset 13 and iteminoutamount 7 = 20 - 13. Setting
        // iteminoutamount to 30 then reads back 20 with offset 0.
        row.setValue("taxamount", 20, 0);
        assertEquals("13 7", item.getBigDecimal("offsetamount") + " " + item.getBigDecimal("iteminoutamount"));
        row.setValue("iteminoutamount", 30, 0);
        assertEquals("0 20", item.getBigDecimal("offsetamount") + " " + item.getBigDecimal("iteminoutamount"));
    }

    @Test
    void j19InvoiceAlreadyOnTheBillStopsBeforeAttachments() throws Exception {
        View row = openTripRow();
        JSONObject data = xh();
        // Z9 is already on the bill, so the import stops with an error before any attachment is
        // cached.
        data.getJSONArray("invoiceData").add(JSON.parseObject("{\"serialNo\": \"Z9\", \"invoiceNo\": \"90000009\", \"totalAmount\": 300}"));
        row.closedCallBack(ACTION, data);
        assertTrue(shown("er_tripentry_mob error: 所选发票均已导入：Z9"));
        assertNull(row.getPageCache().get("invoiceattachments"));
    }

    @Test
    void j20MobileExternalCallbackAndAttachmentsOnEveryClose() {
        View view = openBill();
        view.click("invoice_add");
        // An empty msg imports nothing, while serials A1 and B2 import with amounts 113 and 50.
        view.customEvent("alreadyBackFromInvoiceCloud", "{\"state\":\"0\",\"msg\":\"\"}");
        assertEquals(List.of("Z9"), col(view.getModel(), "invoiceentry", "serialno"));
        view.customEvent("alreadyBackFromInvoiceCloud", "{\"state\":\"0\",\"msg\":\"A1,B2\"}");
        assertEquals(List.of("Z9", "A1", "B2"), col(view.getModel(), "invoiceentry", "serialno"));
        assertEquals(List.of("113", "50"), col(view.getModel(), "entryentity", "orientryamount"));
        assertTrue(view.getPageCache().get("invoiceattachments").contains("F4"));
        // After B2's invoice row is deleted, any closed callback prunes the cache: F3 stays and F4
        // goes.
        view.getModel().deleteEntryRow("invoiceentry", 2);
        view.closedCallBack("other", new JSONObject());
        String attachments = view.getPageCache().get("invoiceattachments");
        assertTrue(attachments.contains("F3") && !attachments.contains("F4"));
    }

    @Test
    void j20TripRowExternalCallbackLandsOnTheBill() {
        View row = openTripRow();
        // A reply on the row form lands on the parent bill, in the order D5 then C3.
        row.customEvent("alreadyBackFromInvoiceCloud", "{\"state\":\"0\",\"msg\":\"D5,C3\"}");
        assertEquals(List.of("Z9", "D5", "C3"), col(bill.getModel(), "invoiceentry", "serialno"));
    }
}
