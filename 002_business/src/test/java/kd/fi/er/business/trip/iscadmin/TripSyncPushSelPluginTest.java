/*
 * Tests of the er_tripsyncpushsel form, which pushes selected users, orgs or bills to a trip
 * supplier. Each test opens the form through push and clicks OK. It then reads what the stub
 * supplier server received through pushed, and the messages the host recorded. seed restarts the
 * supplier server and reseeds the host before every test, so supplier state and records start from
 * the same scenario files each time.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.View;
import kd.bos.stub.server.SupplierServer;

class TripSyncPushSelPluginTest {
    /**
     * The exact record the host logs after a successful push; assertions compare whole record
     * strings, so the form prefix and text must match character for character.
     */
    private static final String OK = "er_tripsyncpushsel message: 操作成功，请根据商旅集成日志确认最终结果。";

    @BeforeEach
    void seed() {
        SupplierServer.start();
        SupplierServer.load("scenarios/data/supplier-server.json");
        Host.reset();
        Host.seedFile("../scenarios/data/trip-suppliers.json");
        Host.seedFile("../scenarios/data/trippush.json");
    }

    /**
     * The opcode custom param also picks the field that gets the selection, named opcode plus "s":
     * "user" fills "users" with a list of ids, and "req" fills "reqs" with a comma-separated
     * string of bill numbers.
     */
    private static View push(String number, String opcode, Object value) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("er_tripsyncpushsel");
        p.setCustomParam("number", number);
        p.setCustomParam("opcode", opcode);
        View view = Host.open(p, null);
        view.setValue(opcode + "s", value);
        view.click("btnok");
        return view;
    }

    /**
     * Returns an empty object when the supplier has received nothing of that kind, so tests can
     * compare keySet() without a null check.
     */
    private static JSONObject pushed(String supplier, String kind) {
        JSONObject map = SupplierServer.state(supplier).getJSONObject(kind);
        return map == null ? new JSONObject() : map;
    }

    @Test
    void usersReachTheSupplier() {
        push("XIECHENG", "user", List.of(11L, 12L));
        // Only the last record is compared, so anything logged while seeding or opening the form
        // does not matter.
        assertEquals(List.of(OK), Host.records().subList(Host.records().size() - 1, Host.records().size()));
        assertEquals(Set.of("U011", "U012"), pushed("XIECHENG", "users").keySet());
    }

    @Test
    void orgsWithSuperiorsAndCtripRequestBillsWithBudget() {
        push("XIECHENG", "org", List.of(110L, 120L));
        // Only 110 and 120 were selected, yet four orgs arrive: for this supplier their superiors
        // are pushed along with them.
        assertEquals(Set.of("JT", "HD", "HD01", "HD02"), pushed("XIECHENG", "orgs").keySet());
        push("XIECHENG", "user", List.of(11L, 12L));
        push("XIECHENG", "req", "R001,R002,R003");
        JSONObject bills = pushed("XIECHENG", "bills");
        // Folds four values into one string: R001 maps to C_ReqBill, and the three bills end with
        // statuses 1, 0 and 1. Only R001 and R002 also get a budget.
        assertEquals("C_ReqBill 1 0 1", bills.getJSONObject("R001").getString("mapping") + " " + bills.getJSONObject("R001").getString("status")
                + " " + bills.getJSONObject("R002").getString("status") + " " + bills.getJSONObject("R003").getString("status"));
        assertEquals(Set.of("R001", "R002"), pushed("XIECHENG", "budgets").keySet());
        // the supplier lists no mapping of the direct push: the standard interface takes the bill
        SupplierServer.state("XIECHENG").remove("mappings");
        SupplierServer.state("XIECHENG").remove("budgets");
        push("XIECHENG", "req", "R001");
        assertNull(bills.getJSONObject("R001").getString("mapping"));
        assertEquals(Set.of("R001"), pushed("XIECHENG", "budgets").keySet());

        // Re-seeds supplier id 3 with a plugin entry for tripReqBillInvoke; after this, R002 and
        // R003 arrive with no mapping, statuses 2 and 1, and both get budgets.
        Host.seed("{\"er_biz_info\": [{\"id\": 3, \"number\": \"XIECHENG\", \"enable\": \"1\", \"apiurl\": \"${supplier.server.url}/xiecheng\","
                + " \"appkey\": \"ctrip-client\", \"orationid\": \"CT-CORP\", \"pluginentry\": [{\"id\": 31, \"function\": \"tripReqBillInvoke\"}]}]}");
        SupplierServer.state("XIECHENG").remove("budgets");
        push("XIECHENG", "req", "R002,R003");
        assertNull(bills.getJSONObject("R002").getString("mapping"));
        assertEquals("2 1", bills.getJSONObject("R002").getString("status") + " " + bills.getJSONObject("R003").getString("status"));
        assertEquals(Set.of("R002", "R003"), pushed("XIECHENG", "budgets").keySet());
    }

    @Test
    void vehicleMealApplyAndGaodeBills() {
        push("DIDI", "dailyvehicle", "V001");
        push("DIDI", "mealapply", "M001");
        // DIDI keeps its own vehicle and meal-apply bills, while the daily applies pushed under
        // DIDI arrive at CHAILVYIHAO below.
        assertEquals(Set.of("V001", "M001"), pushed("DIDI", "bills").keySet());
        push("DIDI", "dailyapply", "A001,A002,A003");
        JSONObject applies = pushed("CHAILVYIHAO", "bills");
        assertEquals("T_MettingApply T_EntertainApply", applies.getJSONObject("A001").getString("mapping") + " "
                + applies.getJSONObject("A002").getString("mapping"));
        // Three numbers were pushed but only two applies arrive.
        assertEquals(2, applies.size());

        push("GAODE", "user", List.of(11L));
        push("GAODE", "org", List.of(110L, 120L));
        push("GAODE", "req", "R001");
        push("GAODE", "dailyvehicle", "V001");
        assertEquals(Set.of("U011"), pushed("GAODE", "users").keySet());
        assertEquals("HD", pushed("GAODE", "orgs").getJSONObject("HD01").getString("parent"));
        // Unlike XIECHENG, GAODE receives only the selected orgs; HD is named as HD01's parent but
        // is not pushed itself.
        assertEquals(Set.of("HD01", "HD02"), pushed("GAODE", "orgs").keySet());
        assertEquals(Set.of("R001", "V001"), pushed("GAODE", "bills").keySet());
        // Each of the seven pushes in this test logs one success record: 84, 85, 87, 93, 94, 95
        // and 96.
        assertEquals(7, Host.records().stream().filter(r -> r.equals(OK)).count());
    }

    @Test
    void emptySelectionTooManyAndUnknownNumbersGiveTips() {
        push("XIECHENG", "user", List.of());
        // Eleven numbers trip the ten-item limit even though they are all the same bill, so the
        // count is taken before duplicates are merged.
        push("XIECHENG", "req", "R001,R001,R001,R001,R001,R001,R001,R001,R001,R001,R001");
        push("GAODE", "dailyvehicle", "V001,V999");
        assertEquals(List.of("er_tripsyncpushsel tip: 请添加同步数据。", "er_tripsyncpushsel tip: 一次同步数据不允许超过10条。",
                "er_tripsyncpushsel tip: 添加同步单据编号:V999不存在。"), Host.records().stream().filter(r -> r.contains(" tip: ")).toList());
        assertTrue(pushed("XIECHENG", "bills").isEmpty());
        // V999 is unknown and produces a tip, yet V001 from the same selection still reaches
        // GAODE.
        assertEquals(Set.of("V001"), pushed("GAODE", "bills").keySet());

        // An appkey the supplier server does not accept turns the success record into the failure
        // tip.
        Host.seed("{\"er_biz_info\": [{\"id\": 4, \"number\": \"GAODE\", \"enable\": \"1\", \"apiurl\": \"${supplier.server.url}/gaode\","
                + " \"appkey\": \"unknown-client\", \"orationid\": \"GD-CORP\"}]}");
        // Counting records first lets the assertion look only at what the next push logs.
        int before = Host.records().size();
        push("GAODE", "user", List.of(11L));
        assertEquals(List.of("er_tripsyncpushsel tip: 同步失败，请检查商旅集成日志。"), Host.records().subList(before, Host.records().size()));
    }
}
