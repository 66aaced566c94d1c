/*
 * Tests the invoice checks run on submit for daily, trip and checking pay bills. Each test resets
 * the host and seeds one shared scenario file plus one file per bill entity. assertPasses requires
 * success and status B on the first key, and errors returns a submit's error messages. Some tests
 * then reseed company parameters or configuration to show which switches lift a check.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class SubmitCheckInvoiceValidatorTest {
    private static final String DAILY = "er_dailyreimbursebill";
    private static final String TRIP = "er_tripreimbursebill";
    private static final String PAY = "er_checkingpaybill";

    @BeforeEach
    void seed() {
        Host.reset();
        // The empty suffix loads the shared file before the per-entity files.
        for (String f : new String[] {"", "_daily", "_trip", "_checkingpay"}) {
            Host.seedFile("../scenarios/data/invoicecheck" + f + ".json");
        }
    }

    private static List<String> errors(String entity, Object... pks) {
        return Host.operate(entity, "submit", pks).getErrors();
    }

    private static void assertPasses(String entity, Object... pks) {
        OperationResult r = Host.operate(entity, "submit", pks);
        assertTrue(r.isSuccess(), r.getErrors().toString());
        // Only the first key's status is checked.
        assertEquals("B", Store.find(entity, pks[0]).getString("billstatus"));
    }

    @Test
    void dailySubmitPasses() {
        // DR008 has no company and is not checked
        assertPasses(DAILY, 1L, 8L);
    }

    @Test
    void tripSubmitPasses() {
        assertPasses(TRIP, 1L);
    }

    @Test
    void checkingPaySubmitPassesWithoutCurrencyMessages() {
        // CP002: a row with invoices of two currencies stays silent for this bill
        assertPasses(PAY, 1L, 2L);
    }

    @Test
    void rowMessagesNameTheRowAndTrip() {
        // Row messages carry the one-based row number, and trip messages also carry the trip
        // number.
        assertEquals(List.of("DR002: 第1行费用明细分录需要导入发票或关联发票。", "DR002: 第2行费用明细分录需要导入发票或关联发票。",
                "DR003: 第1行费用明细币别与发票信息币别不一致，请修改。", "DR003: 第2行费用明细币别与发票信息币别不一致，请修改。",
                "DR004: 第2行费用明细币别与发票信息币别不一致，请修改。"), errors(DAILY, 2L, 3L, 4L));
        assertEquals(List.of("TR102: 第1条行程，第1行差旅明细需要导入发票或关联发票。", "TR102: 第2条行程，第2行差旅明细需要导入发票或关联发票。",
                "TR103: 第1条行程，第2行差旅明细与发票信息币别不一致，请修改。", "TR103: 第2条行程，第1行差旅明细与发票信息币别不一致，请修改。"),
                errors(TRIP, 2L, 3L));
        // invoices not required for the company
        Host.seed("{\"er_emparam\":[{\"id\":1,\"org\":100,\"key\":\"invoiceismust\",\"value\":\"0\"}]}");
        // With invoiceismust set to "0" for org 100, the missing-invoice rows no longer stop bill
        // 2.
        assertPasses(DAILY, 2L);
    }

    @Test
    void billMessagesAndTheirSwitches() {
        // Bill-level messages cover an amount mismatch, an unlinked invoice, buyer name and tax
        // number mismatches and a missing image template.
        assertEquals(List.of("DR005: 费用明细总金额150与发票总金额120不一致，请修改。", "DR006: 发票INV63未关联费用明细，请关联后再提交。",
                "DR007: 发票INV71的购方名称与公司“华东公司”不一致。", "DR007: 发票INV72的购方税号与公司“华东公司”的税号不一致。",
                "DR009: 未设置单据影像模板，请联系管理员设置。"), errors(DAILY, 5L, 6L, 7L, 9L));
        assertTrue(errors(TRIP, 4L).contains("TR104: 费用明细总金额500与发票总金额470不一致，请修改。"));
        List<String> pay = errors(PAY, 3L, 4L);
        assertTrue(pay.containsAll(List.of("CP003: 费用明细总金额1500与发票总金额1300不一致，请修改。", "CP004: 未设置单据影像模板，请联系管理员设置。")), pay.toString());
        // over-invoice amount allowed, binding not required, image integration off
        Host.seed("{\"er_emparam\":[{\"id\":10,\"org\":100,\"key\":\"amountoverinvoice\",\"value\":\"1\"},"
                + "{\"id\":9,\"org\":200,\"key\":\"mapinvoicecloudimage\",\"value\":\"0\"}],"
                + "\"er_stdconfig\":[{\"id\":1,\"key\":\"invoiceMustWithExpense\",\"value\":\"0\"}]}");
        // After these switches, bills 5, 6 and 9 pass in one submit.
        assertPasses(DAILY, 5L, 6L, 9L);
    }
}
