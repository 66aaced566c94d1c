/*
 * Scenario tests for multiple reimbursers on daily reimbursement bill 1, where each expense row
 * carries its own reimburser. They cover account rows built per reimburser, the reimburser F7
 * filter, cost departments, row resets when the applier, org or company changes, submit checks and
 * the mobile defaults. The parameter scopeofmultireimburser, written for org 110 through
 * ErCommonUtils, decides several of these outcomes. Tests therefore switch it mid-run and assert
 * the row state after each change.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.UserEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.fi.er.business.utils.ErCommonUtils;

class MultiReimburserPluginTest {
    private static final String BILL = "er_dailyreimbursebill";

    @BeforeEach
    void seed() {
        Host.reset();
        Host.seedFile("../scenarios/data/multireimburser.json");
    }

    /**
     * Turns the mode on before filling rows. Row i receives the i-th id, so openWith(12, 13) sets
     * rows 0 and 1 only.
     */
    private static View openWith(long... reimbursers) {
        View v = Host.open(BILL, 1L);
        v.setValue("ismultireimburser", true);
        for (int i = 0; i < reimbursers.length; i++) {
            v.setValue("reimburser", reimbursers[i], i);
        }
        return v;
    }

    private static long[] reimbursers(View v) {
        return v.getModel().getEntryEntity("expenseentryentity").stream().mapToLong(r -> r.getLong("reimburser_id")).toArray();
    }

    private static void scope(long orgId, int scope) {
        ErCommonUtils.saveEMParameter(orgId, "scopeofmultireimburser", scope);
    }

    @Test
    void j14ReceiveBuildsOneAccountRowPerReimburser() {
        View v = openWith(12, 13, 12);
        // Rows 12, 13 and 12 give two account rows, one per distinct reimburser, with 12 first.
        v.itemClick("multireimburserreceivebtn");
        DynamicObjectCollection acc = v.getModel().getEntryEntity("accountentry");
        assertEquals(2, acc.size());
        DynamicObject usd = acc.get(0);
        assertEquals(12L, usd.getLong("payer_id"));
        assertEquals(2L, usd.getLong("accountcurrency_id"));
        // compareTo ignores scale for the 400, but the 57.14 checks use equals, so they also
        // require a scale of 2.
        assertEquals(0, new BigDecimal("400").compareTo(usd.getBigDecimal("receiveamount")));
        assertEquals(new BigDecimal("57.14"), usd.getBigDecimal("orireceiveamount"));
        assertEquals(new BigDecimal("57.14"), usd.getBigDecimal("oriaccnotpayamount"));
        assertEquals(110L, usd.getLong("acccostcompany_id"));
        assertEquals(0, new BigDecimal("200").compareTo(acc.get(1).getBigDecimal("orireceiveamount")));

        // After row 1 changes to 14, a second click rebuilds the list instead of appending. Only
        // 12 gets a row, and a confirm names the reimburser left without one.
        v.setValue("reimburser", 14L, 1);
        v.itemClick("multireimburserreceivebtn");
        assertEquals(1, v.getModel().getEntryEntity("accountentry").size());
        assertTrue(Host.records().contains(BILL + " confirm: [赵六]没有自动产生收款信息，请手工添加。"));
    }

    @Test
    void switchingOnRequiresReimburserAndResetsRowsOffClearsAccounts() {
        View v = Host.open(BILL, 1L);
        // Reimburser becomes mandatory only once the mode is on, and switching on fills row 1 with
        // 11.
        assertFalse(((UserEdit) v.getControl("reimburser")).isMustInput());
        v.setValue("ismultireimburser", true);
        assertTrue(((UserEdit) v.getControl("reimburser")).isMustInput());
        assertEquals(11L, reimbursers(v)[1]);
        v.setValue("reimburser", 12L, 0);
        v.itemClick("multireimburserreceivebtn");
        // Switching off clears the account rows and resets row 0 from 12 back to 11.
        v.setValue("ismultireimburser", false);
        assertEquals(0, v.getModel().getEntryEntity("accountentry").size());
        assertEquals(11L, reimbursers(v)[0]);
        v.setValue("reimburser", 12L, 0);
        v.setValue("applier", 30L); // no payee account: rows are left as they are
        assertEquals(12L, reimbursers(v)[0]);
    }

    @Test
    void reimburserF7FilterPerScope() {
        View v = openWith();
        QFilter f = v.f7("reimburser").getListFilterParameter().getFilter();
        assertEquals("entryentity.dpt.masterid in [110, 111, 112, 113]", f.toString());
        long[] users = {30, 32, 33, 34};
        // Expected filters for appliers 30, 32, 33 and 34: an equality on 111, no filter at all,
        // and then two in-lists.
        Object[] expected = {"entryentity.dpt.masterid = 111", null, Set.of(110L, 111L, 112L), Set.of(111L, 113L)};
        for (int i = 0; i < users.length; i++) {
            v.setValue("applier", users[i]);
            f = v.f7("reimburser").getListFilterParameter().getFilter();
            // In-lists are compared as sets, so value order does not matter; a missing filter maps
            // to null.
            Object actual = f == null ? null : expected[i] instanceof Set ? new HashSet<>((Collection<?>) f.getValue()) : f.toString();
            assertEquals(expected[i], actual);
        }
        // Clearing the company removes the filter even for applier 33, who otherwise gets an
        // in-list.
        v.setValue("company", null);
        v.setValue("applier", 33L);
        assertNull(v.f7("reimburser").getListFilterParameter().getFilter());
    }

    @Test
    void reimburserSetsCostDeptByScope() {
        View v = openWith(12, 13);
        // Under the seeded scope, 12 gives cost department 112 and 13 gives 111.
        assertEquals(112L, v.getModel().getEntryEntity("expenseentryentity").get(0).getLong("entrycostdept_id"));
        assertEquals(111L, v.getModel().getEntryEntity("expenseentryentity").get(1).getLong("entrycostdept_id"));
        // Each step sets the scope, then a reimburser on row 2: scope 2 with 13 gives 121, scope 0
        // with 12 keeps 121, and scope 3 with 13 gives 111.
        scope(110, 2);
        v.setValue("reimburser", 13L, 2);
        assertEquals(121L, v.getModel().getEntryEntity("expenseentryentity").get(2).getLong("entrycostdept_id"));
        scope(110, 0);
        v.setValue("reimburser", 12L, 2);
        assertEquals(121L, v.getModel().getEntryEntity("expenseentryentity").get(2).getLong("entrycostdept_id"));
        scope(110, 3);
        v.setValue("reimburser", 13L, 2);
        assertEquals(111L, v.getModel().getEntryEntity("expenseentryentity").get(2).getLong("entrycostdept_id"));
        scope(110, 4); // 14's only department is outside the bill's department
        v.setValue("reimburser", 14L, 2);
        assertEquals(111L, v.getModel().getEntryEntity("expenseentryentity").get(2).getLong("entrycostdept_id"));
        scope(110, 1);
        // With billcostorgshowtype 1 under scope 1, reimburser 12 gives 111 rather than the 112
        // seen on row 0.
        ErCommonUtils.saveEMParameter(110, "billcostorgshowtype", "1");
        v.setValue("reimburser", 12L, 2);
        assertEquals(111L, v.getModel().getEntryEntity("expenseentryentity").get(2).getLong("entrycostdept_id"));
    }

    @Test
    void applierChangeResetsRowsOutsideCompanyOrDept() {
        View v = openWith(12, 14, 13);
        // Changing the applier queues the updataRowReimburserByMulti client callback. After it
        // runs, the 14 on row 1 becomes 11 while 12 and 13 stay.
        v.setValue("applier", 11L);
        assertTrue(v.pendingClientCallBacks().contains("updataRowReimburserByMulti"));
        v.clientCallBack("updataRowReimburserByMulti");
        assertEquals("[12, 11, 13]", java.util.Arrays.toString(reimbursers(v)));
        // Under scope 4 the 12 on row 0 is reset too; under scope 3 it is kept.
        scope(110, 4);
        v.setValue("reimburser", 14L, 1);
        v.clientCallBack("updataRowReimburserByMulti");
        assertEquals("[11, 11, 13]", java.util.Arrays.toString(reimbursers(v)));
        scope(110, 3);
        v.setValue("reimburser", 12L, 0);
        v.setValue("reimburser", 14L, 1);
        v.clientCallBack("updataRowReimburserByMulti");
        assertEquals("[12, 11, 13]", java.util.Arrays.toString(reimbursers(v)));
    }

    @Test
    void orgOrCompanyChangeClearsOnlyForItsScopes() {
        View v = openWith(12, 13);
        v.itemClick("multireimburserreceivebtn");
        // With the default scope, an org change keeps the row reimbursers, but a company change
        // resets row 0 to 11 and clears the account rows.
        v.setValue("org", 112L);
        assertEquals(12L, reimbursers(v)[0]);
        v.setValue("company", 120L);
        assertEquals(11L, reimbursers(v)[0]);
        assertEquals(0, v.getModel().getEntryEntity("accountentry").size());
        // Scope 0 reverses this: a company change keeps 12 and an org change resets it. Under
        // scope 2, neither change resets.
        scope(110, 0);
        v.setValue("reimburser", 12L, 0);
        v.setValue("company", 110L);
        assertEquals(12L, reimbursers(v)[0]);
        v.setValue("org", 111L);
        assertEquals(11L, reimbursers(v)[0]);
        scope(110, 2);
        v.setValue("reimburser", 12L, 0);
        v.setValue("org", 112L);
        v.setValue("company", 120L);
        assertEquals(12L, reimbursers(v)[0]);
    }

    @Test
    void submitRefusesFirstEmptyReimburserAndOffSetsApplier() {
        View v = openWith(12, 13, 12);
        // Only the first empty row is reported, as row 2 in the message (index 1). Row 3 gets no
        // error, and the status stays A.
        v.setValue("reimburser", null, 1);
        v.setValue("reimburser", null, 2);
        assertNull(v.invokeOperation("submit"));
        assertTrue(Host.records().contains(BILL + " error: 请填写“费用明细”第2行“报销人”字段"));
        assertFalse(Host.records().contains(BILL + " error: 请填写“费用明细”第3行“报销人”字段"));
        assertEquals("A", Store.find(BILL, 1L).getString("billstatus"));

        // With the mode off, submit succeeds and row 0 is stored with 11 rather than the 13 just
        // set.
        v.setValue("ismultireimburser", false);
        v.setValue("reimburser", 13L, 0);
        assertTrue(v.invokeOperation("submit").isSuccess());
        assertEquals(11L, Store.find(BILL, 1L).getDynamicObjectCollection("expenseentryentity").get(0).getLong("reimburser_id"));
    }

    @Test
    void globalSwitchMovesIntoParameterAndMobileKeepsAccounts() {
        Host.open(BILL, 1L);
        // Opening a bill writes value 2 into standard config 1 and scope 1 for org 100.
        assertEquals("2", Store.find("er_stdconfig", 1L).getString("value"));
        assertEquals("1", ErCommonUtils.getEMParameter(100L, "scopeofmultireimburser"));

        View mob = Host.openMobile(BILL);
        assertEquals(Boolean.TRUE, mob.getModel().getValue("ismultireimburser"));
        View stored = Host.openMobile(BILL, 1L);
        stored.getModel().createNewEntryRow("accountentry");
        // Toggling the mode on and off on mobile keeps the added account row.
        stored.setValue("ismultireimburser", true);
        stored.setValue("ismultireimburser", false);
        assertEquals(1, stored.getModel().getEntryEntity("accountentry").size());
        assertEquals(11L, reimbursers(stored)[1]);
    }
}
