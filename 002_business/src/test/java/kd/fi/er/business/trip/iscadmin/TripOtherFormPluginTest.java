/*
 * Tests TripOtherFormPlugin on the er_private_ksql_navicat form, opened as a child of an
 * er_stdconfig view with the Host seeded from dbtool.json, an McServer running and a fi route
 * holding table t_er_x with one row (1, 'a'). Setup only opens the form; tests then call
 * afterCreateNewData and click handlers directly and read results from the model fields msg and
 * infomationtextarea, from form show requests and from Host records of tips and errors. Cases
 * cover the dbroute instance list, connection info, the tables of a bill type, batches of
 * semicolon-separated statements, and refusal of writes without a password and of unknown or blank
 * SQL.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.stub.Host;
import kd.bos.stub.View;
import kd.bos.stub.server.McServer;

/**
 * The tool refuses and closes: its parent's entity id fails the hash gate. The other tests begin behind the
 * gate: they call the plug-in's handlers on the tool's view themselves, as the opened form would.
 */
class TripOtherFormPluginTest {
    /**
     * tool is the child view the parent's showForm opened, and plugin is its TripOtherFormPlugin
     * instance, used by every helper below.
     */
    private View tool;
    private TripOtherFormPlugin plugin;

    @BeforeEach
    void openFromParent() {
        Host.reset();
        McServer.start();
        Host.seedFile("../scenarios/data/dbtool.json");
        // t_er_x lives only on the fi route; the selects and writes below all target it.
        DB.execute(DBRoute.of("fi"), "create table t_er_x (fid bigint, fname varchar(20))");
        DB.execute(DBRoute.of("fi"), "insert into t_er_x values (1, 'a')");
        View parent = Host.open("er_stdconfig");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("er_private_ksql_navicat");
        parent.showForm(p);
        tool = parent.child();
        plugin = tool.getPlugin(TripOtherFormPlugin.class);
    }

    private void behindTheGate() {
        // Works even on the closed tool, as the first test shows by filling dbroute afterwards.
        plugin.afterCreateNewData(new EventObject(tool));
    }

    private void click(String key) {
        plugin.click(new EventObject(tool.getControl(key)));
    }

    private List<String> shown(String formId) {
        // Show records start with the form key, showForm and the target form id, so prefix
        // matching counts every page of that form opened so far.
        return Host.records().stream().filter(r -> r.startsWith("er_private_ksql_navicat showForm: " + formId)).collect(Collectors.toList());
    }

    private void run(String sql) {
        ((CodeEdit) tool.getControl("sqlarea")).setText(sql);
        click("btn_execute");
    }

    @Test
    void parentFailingTheGateIsRefusedAndTheInstanceListIsFilled() {
        assertTrue(Host.records().contains("er_private_ksql_navicat error: param is error!"));
        assertTrue(tool.isClosed());
        // The refusal leaves an error record but no message record, and dbroute stays empty until
        // the handler is called by hand.
        assertFalse(Host.records().stream().anyMatch(r -> r.contains(" message: ")));
        assertTrue(((ComboEdit) tool.getControl("dbroute")).getComboItems().isEmpty());

        behindTheGate();
        List<String> numbers = ((ComboEdit) tool.getControl("dbroute")).getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList());
        // Instances are listed fi then basedata, and the first becomes the selected dbroute value.
        assertEquals(List.of("fi", "basedata"), numbers);
        assertEquals("fi", tool.getModel().getValue("dbroute"));
    }

    @Test
    void connectionInfoAndBillTables() {
        behindTheGate();
        click("btn_querylk");
        String msg = (String) tool.getModel().getValue("msg");
        assertTrue(msg.contains("ip >>>>>>>>>>>127.0.0.1") && msg.contains("user>>>>>>>>>>fi") && msg.contains("fi_fi_tst"), msg);
        assertFalse(msg.contains("fi-stand-in"), msg);

        click("btn_querytable");
        // Without a bill type the click only raises a tip; with billtype 1 the bill's table is
        // listed first, then its entries' tables, one name and table per CRLF line, with no null
        // parts.
        assertTrue(Host.records().contains("er_private_ksql_navicat tip: 请选择单据类型!"));
        tool.getModel().setValue("billtype", 1L);
        click("btn_querytable");
        String tables = (String) tool.getModel().getValue("msg");
        assertTrue(tables.startsWith("费用报销单 - t_er_dailyreimbursebill\r\n") && tables.contains("费用明细 - t_er_expenseentry\r\n")
                && !tables.contains("null"), tables);
    }

    @Test
    void selectsOpenResultPagesAndAFailureHidesTheDatabaseAddress() {
        behindTheGate();
        // Three selects: the first two open result grids, the second tagged index=2, and the
        // failing third opens an error area whose caption carries its position 3.
        run("select fname from t_er_x; select * from t_er_x where fid = 1; select * from t_none");
        List<String> grids = shown("bd_ksql_result_grid");
        assertEquals(2, grids.size());
        assertTrue(grids.get(1).contains("index=2"), grids.get(1));
        FormShowParameter error = tool.lastShown();
        assertEquals("bd_ksql_result_area", error.getFormId());
        assertEquals("错误结果(3)", error.getCaption());
        String text = (String) error.getCustomParam("resultMessge");
        assertTrue(text.contains("执行查询失败") && text.contains("T_NONE"), text);
        assertFalse(text.contains("127.0.0.1") || text.contains("fi@"), text);
        String info = (String) tool.getModel().getValue("infomationtextarea");
        // The info area records both a success and a failure for the batch.
        assertTrue(info.contains("执行成功.") && info.contains("执行失败."), info);

        // A leading -- comment line still leaves the statement run as a select, so one more grid
        // opens, three in all.
        run("-- names\nselect fname from t_er_x");
        assertEquals(3, shown("bd_ksql_result_grid").size());
    }

    @Test
    void writesWithoutPasswordUnknownAndBlankStatementsAreRefused() {
        behindTheGate();
        // Without a password, update and delete are each refused with their text quoted, drop is
        // not recognized, and the row keeps fname a.
        run("update t_er_x set fname = 'b' where fid = 1; delete from t_er_x; drop table t_er_x");
        String info = (String) tool.getModel().getValue("infomationtextarea");
        assertTrue(info.contains("执行非查询sql密码为空或不正确:update t_er_x set fname = 'b' where fid = 1。"), info);
        assertTrue(info.contains("执行非查询sql密码为空或不正确:delete from t_er_x。"), info);
        assertTrue(info.contains("不能识别:drop table t_er_x。"), info);
        // Reads the row back through DB.query to show no write reached the table.
        assertEquals("a", DB.query(DBRoute.of("fi"), "select fname from t_er_x", rs -> rs.next() ? rs.getString(1) : null));

        // Whitespace-only SQL gives the empty-SQL tip instead of running anything.
        run("  ");
        assertTrue(Host.records().contains("er_private_ksql_navicat tip: sql为空!"));
    }
}
