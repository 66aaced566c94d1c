/*
 * Each test opens the er_getcheckingbill form, fills in the server, the period date and the
 * product type, and presses btnok. It then checks the returned data, whether the view closed, the
 * rows saved into the checking-bill entities, and the shared cache key used as a per-period lock.
 * Expected rows are compared as "billnum orderno amount" strings.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.bos.stub.server.SupplierServer;

class GetCheckingBillPluginTest {
    /**
     * In the shown cache stub, every call reads and writes one process-wide map. This field
     * therefore sees the keys the form puts, such as "DIDI$2024-02$100", built from the server,
     * the month of the period date and 100.
     */
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    @BeforeEach
    void seed() {
        // Nothing here clears that shared cache, so a test that puts a key must remove it itself
        // before its next fetch.
        SupplierServer.start();
        SupplierServer.load("scenarios/data/supplier-server.json");
        // The host is reset before seeding, so each test starts only from these two data files.
        Host.reset();
        Host.seedFile("../scenarios/data/trip-suppliers.json");
        Host.seedFile("../scenarios/data/orgperm.json");
    }

    /**
     * The period date is fixed at 2024-02-15, which is why every lock key checked here contains
     * "2024-02". The view is returned without checks, so each caller asserts what its own case
     * needs.
     */
    private static View fetch(String server, String productType) {
        View view = Host.open("er_getcheckingbill");
        view.setValue("server", server);
        view.setValue("perioddate", "2024-02-15");
        view.setValue("producttype", productType);
        view.click("btnok");
        return view;
    }

    /**
     * The amount has its trailing zeros stripped and is then printed plainly. So 500.00 reads
     * "500" and 66.60 reads "66.6", rather than the "5E+2" that toString would give after the
     * strip.
     */
    private static List<String> rows(String entity) {
        return Store.rows(entity).stream().map(o -> o.getString("billnum") + " " + o.getString("orderno") + " "
                + o.getBigDecimal("settlementamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    void didiPlaneStatementsLandInThePlaneCheckingBills() {
        View view = fetch("DIDI", "1");
        // A successful fetch returns only the isSuccess flag and closes the view.
        assertEquals(Map.of("isSuccess", true), view.getReturnData());
        assertTrue(view.isClosed());
        assertEquals(List.of("B110 D-1101 500"), rows("er_planecheckingbill"));
        // After a successful fetch the lock key is gone, so the next fetch of the same period is
        // not blocked.
        assertNull(cache.get("DIDI$2024-02$100"));
        List<QFilter> filters = ((BasedataEdit) view.getControl("settlemain")).getQFilters();
        // The settlemain field offers only the company with id 100.
        assertEquals("id in [100]", filters.get(0).getProperty() + " " + filters.get(0).getCP() + " " + filters.get(0).getValue());
    }

    @Test
    void didiAllTypesAndCarServiceOnlyThenOtherSuppliers() {
        // Product type "6" brings in the car-service statement alone and leaves the plane bills
        // empty. Type "0" then brings in all three kinds.
        fetch("DIDI", "6");
        assertEquals(List.of("B110 D-1103 45"), rows("er_checkingbill"));
        assertEquals(List.of(), rows("er_planecheckingbill"));
        fetch("DIDI", "0");
        assertEquals(List.of("B110 D-1101 500"), rows("er_planecheckingbill"));
        assertEquals(List.of("B110 D-1102 300"), rows("er_hotelcheckingbill"));
        // Fetching D-1103 a second time still leaves one row, so a repeated fetch does not
        // duplicate saved statements.
        assertEquals(List.of("B110 D-1103 45"), rows("er_checkingbill"));
        assertNull(cache.get("month_all"));

        View t1 = fetch("CHAILVYIHAO", "0");
        assertEquals(Map.of("isSuccess", true), t1.getReturnData());
        // The other supplier's rows are added after the DIDI row, and its second row is saved
        // under the suffixed bill number T210-1.
        assertEquals(List.of("B110 D-1103 45", "T210 T-2101 880", "T210-1 T-2102 120"), rows("er_checkingbill"));
        View gaode = fetch("GAODE", "0");
        assertEquals(Map.of("isSuccess", true), gaode.getReturnData());
        assertEquals(List.of("G300 G-3001 66.6", "G300-1 G-3002 33.4"), rows("er_vehiclecheckingbill"));
    }

    @Test
    void disabledSupplierLockedPeriodAndSupplierErrors() {
        View meituan = fetch("MEITUAN", "1");
        // A disabled supplier gives only a tip and no return data, unlike a supplier error, which
        // returns a failure map.
        assertTrue(Host.records().contains("er_getcheckingbill tip: 服务商已被禁用。"));
        assertNull(meituan.getReturnData());

        // This stands for another user holding the lock for 1800 seconds. The fetch must be
        // refused with that user's name and must leave the key unchanged.
        cache.put("DIDI$2024-02$100", "李四", 1800);
        View locked = fetch("DIDI", "1");
        assertTrue(Host.records().contains("er_getcheckingbill tip: 用户[李四]正在获取相同账期相同费用承担公司月结账单,请稍后获取。"));
        assertNull(locked.getReturnData());
        assertEquals("李四", cache.get("DIDI$2024-02$100"));
        cache.remove("DIDI$2024-02$100");

        // Changing the stored appkey makes the token request fail. The failure is returned in the
        // data, and the lock is still released.
        Store.rows("er_biz_info").stream().filter(o -> "DIDI".equals(o.getString("number"))).forEach(o -> {
            o.set("appkey", "unknown-client");
            Store.save(o);
        });
        View refused = fetch("DIDI", "6");
        assertEquals(Map.of("isSuccess", false, "detail", "获取服务商DIDI令牌失败，请检查服务商配置信息。"), refused.getReturnData());
        assertNull(cache.get("DIDI$2024-02$100"));
    }

    @Test
    void didiUnusableStatementListIsReportedAsFailure() {
        SupplierServer.state("DIDI").remove("statements"); // the statement list answers with an error
        assertEquals(Map.of("isSuccess", false, "detail", "商旅集成,方案返回数据异常,请联系管理员。"), fetch("DIDI", "1").getReturnData());
    }
}
