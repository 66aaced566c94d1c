/*
 * Tests of TripUserGrantUtils: whether the supplier authorization remind page opens, which
 * suppliers and grants are queried, and how syncData pushes a user and bills to each supplier.
 * seed loads the supplier, push and grant scenarios, makes user 11 current and opens
 * er_tripintegrationtest as the view used to show the remind page. Some tests re-seed single rows
 * to switch one case at a time.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.bos.stub.server.SupplierServer;
import kd.fi.er.business.trip.iscadmin.TripTestFormPlugin;

class TripUserGrantUtilsTest {
    private View view;

    @BeforeEach
    void seed() {
        Host.reset();
        SupplierServer.start();
        SupplierServer.load("scenarios/data/supplier-server.json");
        for (String f : new String[] {"trip-suppliers", "trippush", "tripgrant"}) {
            Host.seedFile("../scenarios/data/" + f + ".json");
        }
        // The grant checks are for the current user, so user 11 decides which suppliers count as
        // ungranted.
        RequestContext.get().setUserId(11L);
        view = Host.open("er_tripintegrationtest");
    }

    private static List<String> numbers(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    @Test
    void remindPageOpensForEnabledTrialPermittedUngrantedSuppliers() {
        // A null server checks every supplier; the true flag opens the PC remind page.
        assertTrue(TripUserGrantUtils.checkServerAuth(view, null, true));
        assertEquals("er_serverauth_remind_pc", view.lastShown().getFormId());
    }

    @Test
    void remindPageBranches() {
        // trial lists another org, granted, disabled, no view
        assertFalse(TripUserGrantUtils.checkServerAuth(view, "GAODE", true) || TripUserGrantUtils.checkServerAuth(view, "CHAILVYIHAO", true)
                || TripUserGrantUtils.checkServerAuth(view, "MEITUAN", true) || TripUserGrantUtils.checkServerAuth(null, "DIDI", true));
        assertNull(view.lastShown());
        // With the flag false the mobile remind page opens instead, and the server number can be
        // read back from its params; a parameter without one gives "".
        assertTrue(TripUserGrantUtils.checkServerAuth(view, "DIDI", false));
        FormShowParameter mobile = view.lastShown();
        assertTrue(mobile instanceof MobileFormShowParameter);
        assertEquals("er_serverauth_remind", mobile.getFormId());
        assertEquals("DIDI", TripUserGrantUtils.getViewParamServer(mobile));
        assertEquals("", TripUserGrantUtils.getViewParamServer(new FormShowParameter()));

        // The trial entry now lists only org 200, so DIDI no longer triggers the page.
        Host.seed("{\"er_trialorg\": [{\"id\": 1, \"function\": \"didi_usergrant\", \"enable\": true, \"entryentity\": [{\"id\": 11, \"trialorg\": 200}]}]}");
        assertFalse(TripUserGrantUtils.checkServerAuth(view, "DIDI", true));
    }

    @Test
    void grantQueriesAndRemindPageWithCallBack() {
        assertEquals(Arrays.asList("DIDI", "GAODE", "XIECHENG"), numbers(TripUserGrantUtils.getNotGrantServers(null), "number"));
        // Of the grants for XIECHENG and DIDI, only user U012's is returned.
        assertEquals(Arrays.asList("U012"), numbers(TripUserGrantUtils.queryUserGrantInfosByServer(Arrays.asList("XIECHENG", "DIDI")), "grantuserno"));

        view.getFormShowParameter().setCustomParam("applyBillId", 21L);
        TripTestFormPlugin plugin = view.getPlugin(TripTestFormPlugin.class);
        // openRemindPage carries applyBillId over from the calling view, sets continue to the
        // given "false", and registers a temp_jump close callback on the given plugin.
        TripUserGrantUtils.openRemindPage(true, view, true, "DIDI", plugin, "false");
        FormShowParameter p = view.lastShown();
        assertEquals("er_serverauth_remind_pc", p.getFormId());
        assertEquals("false", p.getCustomParam("continue"));
        assertEquals(21L, p.getCustomParam("applyBillId"));
        assertEquals("temp_jump", p.getCloseCallBack().getActionId());
        assertEquals(plugin, p.getCloseCallBack().getPlugin());
    }

    @Test
    void syncDataPushesTheUserThenTheNewestBills() throws Exception {
        DynamicObject didi = Store.find("er_trip_usergrant", 3L);
        DynamicObject ctrip = Store.find("er_trip_usergrant", 2L);
        // syncData runs on its own thread so the test can watch its stack and interrupt it while
        // it sleeps.
        Thread sync = new Thread(() -> TripUserGrantUtils.syncData(Arrays.asList(didi, ctrip), null, null));
        sync.start();
        // the waits stay; an interrupt during one ends the sync
        while (sync.isAlive()) {
            // Polling every 20 ms, the thread is interrupted whenever it is found inside
            // Thread.sleep.
            if (Arrays.stream(sync.getStackTrace()).anyMatch(e -> "sleep".equals(e.getMethodName()) && "java.lang.Thread".equals(e.getClassName()))) {
                sync.interrupt();
            }
            Thread.sleep(20);
        }
        assertTrue(SupplierServer.state("DIDI").getJSONObject("users").containsKey("U011"));
        // After the interrupt, DIDI has the user but no bills, and XIECHENG got nothing.
        assertNull(SupplierServer.state("DIDI").getJSONObject("bills"));
        assertNull(SupplierServer.state("XIECHENG").getJSONObject("users"));

        // a supplier refusing the token does not stop the next one, which gets the user then the newest bills
        Host.seed("{\"er_biz_info\": [{\"id\": 3, \"number\": \"XIECHENG\", \"enable\": \"1\", \"apiurl\": \"${supplier.server.url}/xiecheng\","
                + " \"appkey\": \"revoked-client\", \"orationid\": \"CT-CORP\"}]}");
        TripUserGrantUtils.syncData(Arrays.asList(ctrip, Store.find("er_trip_usergrant", 1L)), null, null);
        JSONObject yihao = SupplierServer.state("CHAILVYIHAO");
        assertTrue(yihao.getJSONObject("users").containsKey("U011"));
        assertEquals(Arrays.asList("R001", "V001"), yihao.getJSONObject("bills").keySet().stream().sorted().collect(Collectors.toList()));
    }
}
