/*
 * Scenario tests for pulling upstream bills into reimbursements through the related-bill picker.
 * Trip-request entries fill writeoffapply, daily loans fill writeoffmoney, and the header totals
 * follow. Each test reseeds from botp_pull.json, opens a stored bill, runs newaccentry to reach
 * the picker, and returns a selection either through the child view or through a selecebillback
 * closed callback. Amounts are compared as plain strings without trailing zeros.
 */
package kd.fi.er.formplugin.botp.up;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.View;

class ErAbstractBotpUpPluginTest {
    @BeforeEach
    void seed() {
        // Resetting before seeding keeps data and records from an earlier test from carrying over.
        Host.reset();
        Host.seedFile("../scenarios/data/botp_pull.json");
    }

    /**
     * Builds a one-entity selection map. Each pk array supplies its first value and, if present,
     * its second, otherwise null. LinkedHashMap keeps insertion order when a second entity is
     * added with putAll.
     */
    private static Map<String, ListSelectedRowCollection> rows(String entity, Object[]... pks) {
        Map<String, ListSelectedRowCollection> out = new LinkedHashMap<>();
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (Object[] pk : pks) {
            c.add(new ListSelectedRow(pk[0], pk.length > 1 ? pk[1] : null));
        }
        out.put(entity, c);
        return out;
    }

    /**
     * stripTrailingZeros alone would render 800 as 8E+2, so toPlainString follows to give 800;
     * 800.00 also becomes 800.
     */
    private static List<String> amounts(View view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    private static String header(View view, String field) {
        return view.getModel().getDataEntity().getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void pickerReturnDrawsTripRequestRowsAndLoanIntoTheTripReimbursement() {
        View view = Host.open("er_tripreimbursebill", 31L);
        // The operation returns null here while still opening the picker, and the bill starts with
        // one write-off-money row.
        assertNull(view.invokeOperation("newaccentry"));
        assertEquals(1, view.getModel().getEntryRowCount("writeoffmoney"));
        FormShowParameter picker = view.lastShown();
        assertEquals("er_tripreimbure_botp", picker.getFormId());
        assertEquals("relatedtype_other", picker.getCustomParam("relatedbiz"));
        assertEquals(Arrays.asList(100L, 100L, 110L, 1L, 1L), Arrays.asList(picker.getCustomParam("company"),
                picker.getCustomParam("costcompany"), picker.getCustomParam("org"), picker.getCustomParam("applier"), picker.getCustomParam("currency")));
        assertEquals("{21=[21]}", picker.getCustomParam("filterbill").toString());

        Map<String, ListSelectedRowCollection> selected = rows("er_tripreqbill", new Object[] {11L, 111L}, new Object[] {11L, 112L});
        selected.putAll(rows("er_dailyloanbill", new Object[] {22L}));
        // Selects rows 111 and 112 of trip request 11 plus loan 22, returns them through the
        // picker and closes it, as the page would.
        view.child().returnDataToParent(selected);
        view.child().close();

        // Worked totals: loan rows 300 + 200 give a write-off of 500. A payamount of 1500 is 2000
        // minus that 500, which matches the 2000 seen in the next test once the write-off drops to
        // 0.
        assertEquals(Arrays.asList("800", "1200"), amounts(view, "writeoffapply", "applyamount"));
        assertEquals(Arrays.asList("300", "200"), amounts(view, "writeoffmoney", "loanamount"));
        assertEquals("500", header(view, "writeoffamount"));
        assertEquals("1500", header(view, "payamount"));
        assertEquals(1, view.getModel().getEntryRowCount("accountentry"));
        assertEquals("CL001", view.getModel().getValue("billno"));
        // The first write-off row's link record points back to source bill 22.
        DynamicObject link = view.getModel().getEntryEntity("writeoffmoney").get(0).getDynamicObjectCollection("writeoffmoney_lk").get(0);
        assertEquals(22L, link.getLong("writeoffmoney_lk_sbillid"));
        assertFalse(((AdvContainer) view.getControl("advconapoffapply")).isCollapse());
    }

    @Test
    void failedDrawEmptySelectionAndRowDelete() {
        View view = Host.open("er_tripreimbursebill", 31L);
        view.invokeOperation("newaccentry");
        // Removing conversion rule 2 makes the next draw fail.
        Store.delete("botp_convertrule", 2L);
        Map<String, ListSelectedRowCollection> selected = rows("er_tripreqbill", new Object[] {11L, 111L});
        selected.putAll(rows("er_dailyloanbill", new Object[] {22L}));
        view.closedCallBack("selecebillback", selected);
        // The failed draw shows a tip, adds no apply rows, keeps the existing money row, and still
        // refreshes writeoffapply.
        assertTrue(Host.records().contains("er_tripreimbursebill tip: 差旅报销单不允许上拉预付的借款单用于冲销。"));
        assertEquals(0, view.getModel().getEntryRowCount("writeoffapply"));
        assertEquals(1, view.getModel().getEntryRowCount("writeoffmoney"));
        assertTrue(Host.records().contains("er_tripreimbursebill updateView: writeoffapply"));

        // A null selection must record nothing at all.
        int recorded = Host.records().size();
        view.closedCallBack("selecebillback", null);
        assertEquals(recorded, Host.records().size());

        // Deleting the only money row brings the write-off to 0 and payamount back to 2000.
        view.selectRow("writeoffmoney", 0);
        assertTrue(view.invokeOperation("deleteaccentry").isSuccess());
        assertEquals(0, view.getModel().getEntryRowCount("writeoffmoney"));
        assertEquals("0", header(view, "writeoffamount"));
        assertEquals("2000", header(view, "payamount"));
    }

    @Test
    void publicProjectBillNeedsProjectNumberBeforeThePicker() {
        View view = Host.open("er_publicreimbursebill", 41L);
        // Without a project number, the operation shows a tip and opens no picker.
        assertNull(view.invokeOperation("newaccentry"));
        assertTrue(Host.records().contains("er_publicreimbursebill tip: 请先填写项目编号，再选择关联单据。"));
        assertNull(view.lastShown());

        view.setValue("projectno", "XM001");
        assertNull(view.invokeOperation("newaccentry"));
        assertEquals("relatedtype_project", view.lastShown().getCustomParam("relatedbiz"));
        view.closedCallBack("selecebillback", rows("er_tripreqbill", new Object[] {11L, 111L}, new Object[] {11L, 112L}));
        // These are the same trip-request rows as in the first test: 800 + 1200 = 2000.
        assertEquals("2000", header(view, "writeoffapplyamount"));
        assertEquals("5000", header(view, "payamount"));

        // A loan does not match this bill's rule, so it is refused with a tip and adds no money
        // rows.
        view.closedCallBack("selecebillback", rows("er_dailyloanbill", new Object[] {21L}));
        assertTrue(Host.records().contains("er_publicreimbursebill tip: 规则不匹配，不允许上拉！"));
        assertEquals(0, view.getModel().getEntryRowCount("writeoffmoney"));
    }
}
