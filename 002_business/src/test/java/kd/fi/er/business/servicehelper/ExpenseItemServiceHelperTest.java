/*
 * Tests how ExpenseItemServiceHelper narrows expense items by bill type, department, use
 * organization, fee standard and project type, and how it gathers item ids from upstream bills.
 * Before each test the Host is reset, seeded from expenseitems.json, and given extra rows in two
 * link tables through DB.execute: department links in t_bd_expitemreldept and use-org rows in
 * t_er_expenseitem_U. Filters are checked by querying er_expenseitemedit and collecting ids into a
 * sorted set, while helper results that are lists are compared with their order and duplicates.
 */
package kd.fi.er.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ExpenseItemServiceHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.seedFile("../scenarios/data/expenseitems.json");
        // item 1 linked only to dept 201, item 2 to dept 200 (parent of 202); item 4 used by org 110 and another org
        DB.execute(DBRoute.basedata, "insert into t_bd_expitemreldept values (?, ?), (?, ?)", 1L, 201L, 2L, 200L);
        DB.execute(DBRoute.basedata, "insert into t_er_expenseitem_U values (?, ?), (?, ?), (?, ?), (?, ?)", 1L, 100L, 2L, 100L, 4L, 999L, 4L, 110L);
    }

    private static Set<Long> items(QFilter filter) {
        return QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[] {filter}).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static DynamicObject bill(String key, long pk) {
        return Host.open(key, pk).getModel().getDataEntity();
    }

    private static List<Long> enableItems(String key, long pk) {
        // Only the first row of expenseentryentity is passed to the helper.
        return ExpenseItemServiceHelper.getAllEnableExpItem(bill(key, pk).getDynamicObjectCollection("expenseentryentity").get(0));
    }

    @Test
    void j06RowOfDailyReimbursementGetsAllowedAndUpstreamItems() {
        // Allowed items 2 and 3 come first, followed by the upstream list 1, 4, 1 that the
        // upstream test checks for the same bill, duplicates kept.
        assertEquals(List.of(2L, 3L, 1L, 4L, 1L), enableItems("er_dailyreimbursebill", 1));
    }

    @Test
    void billTypeDepartmentAndUseOrgFilters() {
        // Department 202 gets item 2 through its parent 200 but not item 1, linked only to 201;
        // item 3 appears for every department, and a null department gives 1, 2 and 3.
        assertEquals(Set.of(2L, 3L), items(ExpenseItemServiceHelper.getRelExpItemsFilter("er_dailyreimbursebill", 202L)));
        assertEquals(Set.of(1L, 3L), items(ExpenseItemServiceHelper.getRelExpItemsFilter("er_dailyreimbursebill", 201L)));
        assertEquals(Set.of(1L, 2L, 3L), items(ExpenseItemServiceHelper.getRelExpItemsFilter("er_dailyreimbursebill", null)));
        // The public reimbursement bill type also admits item 4.
        assertEquals(Set.of(2L, 3L, 4L), items(ExpenseItemServiceHelper.getRelExpItemsFilter("er_publicreimbursebill", 202L)));
        // Item 4, seeded only for orgs 999 and 110, is absent for use org 100.
        assertEquals(Set.of(1L, 2L, 3L), items(ExpenseItemServiceHelper.getUseOrgFilter(100L)));
    }

    @Test
    void feeStandardAndProjectTypeNarrowTheItems() {
        // Bill 2 and the public bill 3 each end with one item after the narrowing.
        assertEquals(List.of(2L), enableItems("er_dailyreimbursebill", 2));
        assertEquals(List.of(4L), enableItems("er_publicreimbursebill", 3));
    }

    @Test
    void upstreamItemsOfWriteOffShareAndLoanBills() {
        assertEquals(List.of(1L, 4L, 1L), ExpenseItemServiceHelper.getUpBillExpItemId(bill("er_dailyreimbursebill", 1)));
        assertEquals(List.of(2L, 3L), ExpenseItemServiceHelper.getUpBillExpItemId(bill("er_sharebill", 4)));
        // The loan bill's order is not fixed, so it is compared as a set.
        assertEquals(Set.of(1L, 2L), new TreeSet<>(ExpenseItemServiceHelper.getUpBillExpItemId(bill("er_dailyloanbill", 5))));
        // Share bill 8 and trip reimbursement 8 have no upstream items and give empty lists.
        assertEquals(List.of(), ExpenseItemServiceHelper.getUpBillExpItemId(bill("er_sharebill", 8)));
        assertEquals(List.of(), ExpenseItemServiceHelper.getUpBillExpItemId(bill("er_tripreimbursebill", 8)));
    }
}
