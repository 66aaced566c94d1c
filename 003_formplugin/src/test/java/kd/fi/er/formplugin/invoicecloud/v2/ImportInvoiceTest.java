/*
 * Scenario tests for importing invoice-cloud invoices into a daily reimbursement bill on PC. They
 * cover the by-item merge, the all-in-one merge, and the external and XH callback flows for
 * import, edit and attachments. Each test resets the host, starts InvoiceCloudServer and seeds
 * invoiceimport.json; openBill(true) also seeds invoicecloud.type xh before opening. Callbacks are
 * simulated by parsing JSON into the closed callback's return data, and shown messages are checked
 * in the host record log.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.View;
import kd.bos.stub.server.InvoiceCloudServer;

class ImportInvoiceTest {
    private static final String BILL = "er_dailyreimbursebill";
    private View view;

    @BeforeEach
    void open() throws Exception {
        Host.reset();
        InvoiceCloudServer.start();
        Host.seedFile("../scenarios/data/invoiceimport.json");
    }

    private void openBill(boolean xh) {
        if (xh) {
            // The type must be seeded before Host.open so that the opened bill follows the XH
            // flow.
            Host.seed("{\"er_stdconfig\": [{\"id\": 2, \"key\": \"invoicecloud.type\", \"value\": \"xh\"}]}");
        }
        view = Host.open(BILL, 1L);
    }

    private List<String> col(String entry, String field) {
        // String.valueOf turns every value, including null, into comparable text.
        return view.getModel().getEntryEntity(entry).stream().map(v -> String.valueOf(v.get(field))).collect(Collectors.toList());
    }

    private boolean shown(String kind, String text) {
        return Host.records().contains(BILL + " " + kind + ": " + text);
    }

    private void closed(String actionId, String json) {
        view.closedCallBack(actionId, JSON.parseObject(json));
    }

    @Test
    void j16MergeByItemCreatesInvoiceEntriesAndLinkedRows() {
        openBill(false);
        // With no row selected, a tip is shown. Row 1 already has an invoice, so it also gets a
        // tip, and the plain import page lists its serial Z9.
        view.itemClick("mergebyitem");
        assertTrue(shown("tip", "请先选中某一行费用明细分录后再导入发票。"));
        view.selectRow("expenseentryentity", 1);
        view.itemClick("mergebyitem");
        assertTrue(shown("tip", "所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再进行按规则导入发票操作。"));
        view.itemClick("expenseimportinvoice");
        assertEquals("Z9", view.lastShown().getCustomParam("serialNos"));

        view.selectRow("expenseentryentity", 0);
        view.itemClick("mergebyitem");
        // After importing A1 and B2, a third expense row is added. The link rows pair row 1 with
        // invoice 21, row id 11 with A1, and the new row with B2.
        closed("mergebyitem", "{\"state\": \"0\", \"msg\": \"A1,B2\"}");
        assertEquals(List.of("Z9", "A1", "B2"), col("invoiceentry", "serialno"));
        assertEquals(List.of("501", "502", "502"), col("expenseentryentity", "expenseitem_id"));
        assertEquals(List.of("113", "20", "50"), col("expenseentryentity", "expenseamount"));
        List<DynamicObject> invoices = view.getModel().getEntryEntity("invoiceentry");
        List<DynamicObject> rows = view.getModel().getEntryEntity("expenseentryentity");
        assertEquals(List.of(String.valueOf(rows.get(1).getPkValue()), "11", String.valueOf(rows.get(2).getPkValue())), col("invoiceandexpense", "expenseid"));
        assertEquals(List.of("21", String.valueOf(invoices.get(1).getPkValue()), String.valueOf(invoices.get(2).getPkValue())), col("invoiceandexpense", "invoiceid"));
    }

    @Test
    void j17AllInOneMergesBothInvoicesIntoOneNewRow() {
        openBill(false);
        view.itemClick("selectinvoiceallinone");
        // Both invoices land on one new row: amount 113 + 50 = 163, invoice numbers joined by a
        // comma, offset 13, and both links pointing to that row.
        closed("selectinvoiceallinone", "{\"state\": \"0\", \"msg\": \"A1,B2\"}");
        DynamicObject row = view.getModel().getEntryEntity("expenseentryentity").get(2);
        assertEquals("163", row.getBigDecimal("expenseamount").toPlainString());
        assertEquals("10000001,20000002", row.getString("invoiceno_entry"));
        assertEquals(List.of("12", String.valueOf(row.getPkValue()), String.valueOf(row.getPkValue())), col("invoiceandexpense", "expenseid"));
        assertEquals("13", row.getBigDecimal("offsetamount").toPlainString());
    }

    @Test
    void j20ExternalFlowImportEditAndAttachments() {
        openBill(false);
        view.selectRow("expenseentryentity", 0);
        // Three replies are rejected. State 1 shows its msg as an error, a lone comma means
        // nothing was selected, and an unknown serial Q7 blocks A1 too, leaving only Z9.
        closed("expenseimportinvoice", "{\"state\": \"1\", \"msg\": \"会话已过期\"}");
        closed("expenseimportinvoice", "{\"state\": \"0\", \"msg\": \",\"}");
        closed("expenseimportinvoice", "{\"state\": \"0\", \"msg\": \"A1,Q7\"}");
        assertTrue(shown("error", "会话已过期") && shown("error", "未选中发票") && shown("error", "unknown serial number Q7"));
        assertEquals(List.of("Z9"), col("invoiceentry", "serialno"));

        closed("expenseimportinvoice", "{\"state\": \"0\", \"msg\": \"A1\"}");
        Object a1Id = view.getModel().getEntryEntity("invoiceentry").get(1).getPkValue();
        // The edit replaces A1 with C3 in the same invoice row, keeping its pk, and updates the
        // invoice number on row 0.
        closed("expenseimportinvoice_edit", "{\"serialNo\": \"C3\", \"oldSerialNo\": \"A1\"}");
        assertEquals(List.of("Z9", "C3"), col("invoiceentry", "serialno"));
        assertEquals(a1Id, view.getModel().getEntryEntity("invoiceentry").get(1).getPkValue());
        assertEquals("30000003", view.getModel().getEntryEntity("expenseentryentity").get(0).getString("invoiceno_entry"));
        // An edit without oldSerialNo and one with the unknown old serial X0 both fail with error
        // messages.
        closed("expenseimportinvoice_edit", "{\"serialNo\": \"C3\"}");
        closed("expenseimportinvoice_edit", "{\"serialNo\": \"C3\", \"oldSerialNo\": \"X0\"}");
        assertTrue(shown("error", "修改的发票流水号为空, 请联系管理员") && shown("error", "根据修改前的流水号未查询到对应的发票分录"));
        int records = Host.records().size();
        view.closedCallBack("expenseimportinvoice_edit", null); // edit page closed without a result
        assertEquals(records, Host.records().size());

        // The stale OLD entry is gone after the attachment callback, and the cache holds exactly
        // F1 and F2.
        view.getPageCache().put("invoiceattachments", "[{\"attachId\": \"OLD\"}]");
        closed("expenseimportinvoice_attach", "{}");
        assertEquals("[\"F1\",\"F2\"]", attachIds());
    }

    @Test
    void j21XhFlowImportEditAndAttachments() {
        openBill(true);
        view.selectRow("expenseentryentity", 0);
        // XH replies come in three shapes: invoiceData with attachData, a plain data array, and a
        // bare state with nothing to import.
        closed("expenseimportinvoice", "{\"invoiceData\": [{\"serialNo\": \"A1\", \"invoiceNo\": \"10000001\", \"invoiceType\": \"1\", \"totalAmount\": 113,"
                + " \"totalTaxAmount\": 13}], \"attachData\": [{\"attachId\": \"F1\"}]}");
        closed("expenseimportinvoice", "{\"data\": [{\"serialNo\": \"B2\", \"invoiceNo\": \"20000002\", \"totalAmount\": 50}]}");
        closed("expenseimportinvoice", "{\"state\": \"0\"}");
        assertEquals(List.of("Z9", "A1", "B2"), col("invoiceentry", "serialno"));
        assertEquals(List.of("501", "502"), col("expenseentryentity", "expenseitem_id"));
        // Row 0 reads 163, that is 113 + 50, and only F1, the attachData id, is cached.
        assertEquals("163", view.getModel().getEntryEntity("expenseentryentity").get(0).getBigDecimal("expenseamount").toPlainString());
        assertEquals("[\"F1\"]", attachIds());

        view.selectRow("invoiceentry", 1);
        // Clicking edit caches A1, the selected row's serial, as oldSerialNo for the edit
        // callback.
        view.itemClick("expenseimportinvoice_edit");
        assertEquals("A1", view.getPageCache().get("oldSerialNo"));
        // XH edit results nest the new serial under data.data, and repeating the same edit fails
        // with the error.
        closed("expenseimportinvoice_edit", "{\"data\": {\"data\": {\"serialNo\": \"C3\"}}}");
        assertEquals(List.of("Z9", "C3", "B2"), col("invoiceentry", "serialno"));
        closed("expenseimportinvoice_edit", "{\"data\": {\"data\": {\"serialNo\": \"C3\"}}}");
        assertTrue(shown("error", "修改的发票流水号为空, 请联系管理员"));
        int records = Host.records().size();
        view.closedCallBack("expenseimportinvoice_edit", null); // edit page closed without a result
        assertEquals(records, Host.records().size());

        // The attachment callback adds F2 after the cached F1.
        closed("expenseimportinvoice_attach", "{}");
        assertEquals("[\"F1\",\"F2\"]", attachIds());
    }

    private String attachIds() {
        return JSON.toJSONString(JSON.parseArray(view.getPageCache().get("invoiceattachments"), JSONObject.class)
                .stream().map(v -> v.getString("attachId")).collect(Collectors.toList()));
    }
}
