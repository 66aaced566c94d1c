/*
 * Tests DailyBillServiceHelper.refreshCurrency on bills opened from a Host seeded with
 * expenseitems.json. Each test opens a bill view by entity and pk, refreshes its currency, then
 * checks currency ids on the bill and its rows, which entries were emptied, and the updateView
 * records the Host keeps. Host is reset and reseeded before every test so records and bill state
 * do not carry over.
 */
package kd.fi.er.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Host;
import kd.bos.stub.View;

class DailyBillServiceHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.seedFile("../scenarios/data/expenseitems.json");
    }

    private static View refreshed(String key, long pk) {
        View v = Host.open(key, pk);
        // Every test here passes null as the second argument.
        DailyBillServiceHelper.refreshCurrency(v, null);
        return v;
    }

    private static int rows(View v, String entry) {
        return v.getModel().getDataEntity().getDynamicObjectCollection(entry).size();
    }

    @Test
    void j07OtherBaseCurrencyClearsDailyReimbursement() {
        View v = refreshed("er_dailyreimbursebill", 1);
        DynamicObject bill = v.getModel().getDataEntity();
        // Bill 1 ends with currency 2, and each listed entry, from expense rows to both write-off
        // entries, is emptied.
        assertEquals(2L, bill.getLong("currency_id"));
        for (String entry : new String[] {"expenseentryentity", "accountentry", "invoiceentry", "writeoffmoney", "writeoffapply"}) {
            assertEquals(0, rows(v, entry), entry);
        }
        assertTrue(Host.records().contains("er_dailyreimbursebill updateView: expenseentryentity"));
        // same base currency again: rows stay
        v.getModel().createNewEntryRow("expenseentryentity");
        DailyBillServiceHelper.refreshCurrency(v, null);
        // The row added after the first refresh is still there, so a repeat refresh does not clear
        // entries again.
        assertEquals(1, rows(v, "expenseentryentity"));
    }

    @Test
    void tripReimbursementLosesTripRowsNewKindGetsFirstRowAgain() {
        View v = refreshed("er_tripreimbursebill", 7);
        DynamicObject bill = v.getModel().getDataEntity();
        // Bill 7 keeps one trip row with one detail row, and currency 2 is set on the bill, the
        // trip row and the detail row alike, while write-off and account entries end up empty.
        assertEquals(2L, bill.getLong("currency_id"));
        assertEquals(1L, bill.getLong("applier_id"));
        assertEquals(1, rows(v, "tripentry"));
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        assertEquals(2L, trip.getLong("tripcurrency_id"));
        assertEquals(1, trip.getDynamicObjectCollection("entryentity").size());
        assertEquals(2L, trip.getDynamicObjectCollection("entryentity").get(0).getLong("entrycurrency_id"));
        assertEquals(0, rows(v, "writeoffapply") + rows(v, "writeofftriprelate") + rows(v, "accountentry"));

        // Bill 8, by contrast, loses all trip rows and keeps applier 11.
        View old = refreshed("er_tripreimbursebill", 8);
        assertEquals(0, rows(old, "tripentry") + rows(old, "writeoffapply"));
        assertEquals(11L, old.getModel().getDataEntity().getLong("applier_id"));
        // The updateView record with nothing after the colon must match as an exact string.
        assertTrue(Host.records().contains("er_tripreimbursebill updateView: "));
    }

    @Test
    void vehicleBillUntouchedMissingCostCompanyOrBaseCurrencyFail() {
        View v = refreshed("er_dailyvehiclebill", 6);
        // The vehicle bill keeps currency 1 and its single detail row.
        assertEquals(1L, v.getModel().getDataEntity().getLong("currency_id"));
        assertEquals(1, rows(v, "expenseentryentity"));

        // Bills 9 and 10 throw KDBizException, and the messages are compared exactly, so changing
        // the helper's text breaks this test.
        assertEquals("费用承担公司为空，请联系管理员设置。",
                assertThrows(KDBizException.class, () -> refreshed("er_dailyreimbursebill", 9)).getMessage());
        assertEquals("请联系管理员设置本位币",
                assertThrows(KDBizException.class, () -> refreshed("er_dailyreimbursebill", 10)).getMessage());
    }
}
