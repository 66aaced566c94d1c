/*
 * Tests the confirm operation on checking bills against a stub supplier server. Before each test
 * the stub server is started and loaded, the host is reset, and supplier and checking bill data
 * are seeded. Each test then runs confirm and checks the bill status names in the store and the
 * statement state recorded by the stub server.
 */
package kd.fi.er.opplugin.trip.checking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.bos.stub.server.SupplierServer;

class CheckingBillConfirmOpTest {
    @BeforeEach
    void seed() {
        SupplierServer.start();
        SupplierServer.load("scenarios/data/supplier-server.json");
        Host.reset();
        Host.seedFile("../scenarios/data/trip-suppliers.json");
        Host.seedFile("../scenarios/data/checkingbill.json");
    }

    private static String status(long id) {
        // Reads the billstatusname of the stored row. get() fails the test if no row has that id.
        return Store.rows("er_checkingbill").stream().filter(o -> o.getLong("id") == id).findFirst().get().getString("billstatusname");
    }

    private static JSONObject statement(String supplier, String billId) {
        return (JSONObject) SupplierServer.state(supplier).getJSONArray("statements").stream()
                .filter(s -> billId.equals(((JSONObject) s).getString("bill_id"))).findFirst().get();
    }

    @Test
    void didiGroupAndTravelNoOneBillAreConfirmedAtTheSupplier() {
        // Confirming bills 1 and 3 also moves bills 2 and 4 to status 3, while bill 11 stays at 2.
        // Both supplier statements record the confirmation.
        OperationResult result = Host.operate("er_checkingbill", "confirm", 1L, 3L);
        assertTrue(result.isSuccess(), result.getMessages().toString());
        assertEquals(List.of("3", "3", "3", "3", "2"), List.of(status(1), status(2), status(3), status(4), status(11)));
        assertTrue(statement("DIDI", "B100").getBooleanValue("confirmed"));
        assertEquals("admin", statement("CHAILVYIHAO", "T200").getString("confirmedBy"));
    }

    @Test
    void refusedBillsKeepTheirStatus() {
        // Each refused bill is confirmed alone so its single error can be matched exactly. An
        // error reads as bill number, colon and reason, and the number is empty for bill 6.
        assertEquals(List.of("X100: 目前暂不支持该服务商的单据进行账单确认。"), Host.operate("er_checkingbill", "confirm", 5L).getErrors());
        assertEquals(List.of(": 账单编码为空。"), Host.operate("er_checkingbill", "confirm", 6L).getErrors());
        assertEquals(List.of("B300-1: 已审核的单据才允许确认。"), Host.operate("er_checkingbill", "confirm", 7L).getErrors());
        assertEquals(List.of("B400: 目前仅支持滴滴服务类型为“用车预订”的月结账单进行账单确认。"),
                Host.operate("er_checkingbill", "confirm", 9L).getErrors());
        assertEquals(List.of("B500: DIDI确认账单失败，账单编码:B500账单不存在：B500"),
                Host.operate("er_checkingbill", "confirm", 10L).getErrors());
        assertEquals(List.of("2", "2", "2", "2"), List.of(status(5), status(7), status(9), status(10)));
    }
}
