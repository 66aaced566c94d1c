/*
 * Tests the quota check on trip reimbursement submit. It covers overruns and missing quotas,
 * settings that turn these errors into messages, the shortened mobile message, row checks that
 * stop the quota check, and gates that skip it. Each test resets the host and seeds the quota
 * scenario. Later submits within a test see any parameters or configuration reseeded earlier in
 * it.
 */
package kd.fi.er.validator.amount.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

class TripReimAmountControlValidateTest {
    private static final String BILL = "er_tripreimbursebill";
    private static final String NO_QUOTA = "TR002: 无可用报销额度。";
    private static final String OVER_EMP = "TR002: 李四的“住宿费”额度（2026-01-01至2026-12-31）超标：可用1000.00，本次报销1100.00。";

    @BeforeEach
    void seed() {
        Host.reset();
        Host.seedFile("../scenarios/data/tripquota.json");
    }

    private static OperationResult submit(Object... pks) {
        return Host.operate(BILL, "submit", pks);
    }

    @Test
    void submitWithinQuotaPasses() {
        OperationResult r = submit(1L);
        assertTrue(r.isSuccess());
        assertTrue(r.getMessages().isEmpty());
        assertEquals("B", Store.find(BILL, 1L).getString("billstatus"));
    }

    @Test
    void overrunsAndNoQuotaAsErrorsOrWarnings() {
        // the audited bill TR009 and the earlier passed bill of the same batch use the department quota;
        // the refused TR002 uses none of TR011's quota
        OperationResult r = submit(1L, 2L, 11L);
        // All three errors belong to bill 2, and bills 1 and 11 produce none.
        assertEquals(Arrays.asList(NO_QUOTA, OVER_EMP,
                "TR002: 市场部的“交通费”额度（2026-01-01至2026-12-31）超标：可用200.00，本次报销800.00。"), r.getErrors());

        // Under control type "3" with quotaZeroIsCtrl "1", the three messages remain errors. After
        // quotaZeroIsCtrl is reseeded as "0", the same three messages come back on a successful
        // submit.
        Host.seed("{\"er_emparam\":[{\"id\":4,\"org\":100,\"key\":\"reimburselimitcontroltype\",\"value\":\"3\"}],"
                + "\"er_stdconfig\":[{\"id\":3,\"key\":\"quotaZeroIsCtrl\",\"value\":\"1\"}]}");
        assertEquals(3, submit(2L).getErrors().size());
        Host.seed("{\"er_stdconfig\":[{\"id\":3,\"key\":\"quotaZeroIsCtrl\",\"value\":\"0\"}]}");
        r = submit(2L);
        assertTrue(r.isSuccess());
        assertEquals(3, r.getMessages().size());
    }

    @Test
    void mobileShowsOneMessageShortened() {
        // On the mobile client only one message is shown. It is first the no-quota message, and
        // once a quota row covers that case, a short generic overrun text.
        RequestContext.get().setClient("mobile");
        assertEquals(List.of(NO_QUOTA), submit(2L).getMessages());
        Host.seed("{\"er_reimquota\":[{\"id\":4,\"quotatype\":\"1\",\"employee\":12,\"expenseitem\":4,"
                + "\"startdate\":\"2026-01-01\",\"enddate\":\"2026-12-31\",\"amount\":100}]}");
        assertEquals(List.of("TR002: 超额度或者超次数报销"), submit(2L).getMessages());
    }

    @Test
    void rowChecksStopTheQuotaCheck() {
        assertEquals(Arrays.asList("TR003: 不支持多出差人的个人额度控制，请重新选择单个出差人。",
                "TR004: 部门额度控制的费用项目，额度控制部门不允许为空。",
                "TR005: 费用归属月份不允许为空。",
                "TR006: 额度不允许跨年报销，请修改费用归属月份。",
                "TR006: 额度不允许跨年报销，请修改费用归属月份。",
                "TR007: 不允许在截止月份（3月）后报销跨年额度，请修改费用归属月份。",
                "TR007: 费用归属月份在两年前, 不允许报销, 请修改费用归属月份。"),
                submit(3L, 4L, 5L, 6L, 7L).getErrors());
    }

    @Test
    void gatesBeforeTheQuotaCheck() {
        // Bill 8 without a cost company is stopped before the quota check, and bill 10 passes.
        assertEquals(List.of("TR008: 费用承担公司不能为空"), submit(8L).getErrors());
        assertTrue(submit(10L).isSuccess());
        // Registering an extension whose amount control returns FALSE lets bill 2 pass. Setting
        // the trip continue-validate entity type to none makes the same bill fail again.
        Host.seed("{\"er_stdconfig\":[{\"id\":3,\"key\":\"ext.service.er.amountControl\",\"value\":\""
                + DenyingAmountControlExt.class.getName() + "\"}]}");
        assertTrue(submit(2L).isSuccess());
        Host.seed("{\"er_stdconfig\":[{\"id\":2,\"key\":\"trip.iscontinueValidate.entityType\",\"value\":\"none\"}]}");
        assertFalse(submit(2L).isSuccess());
    }
}
