/*
 * Runs a database console inside a form that must be opened from a specific parent form. It fills
 * the "dbroute" combo from a management-server service, writes connection details or a bill type's
 * table names into "msg", and runs semicolon-separated SQL from "sqlarea". Each statement gets its
 * own tab inside "resulttab": a query grid, a message, or an error stack trace. The page ids of
 * those tabs are kept in the page cache as one ';'-joined string, so the next run can close them
 * before opening new ones. Write statements need a password whose MD5 is in an allowed list and
 * are logged, and a summary of every statement ends up in "infomationtextarea".
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TripOtherFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TripOtherFormPlugin.class);
    // 信息面板
    private StringBuilder informationBuilder = new StringBuilder();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, click() would never receive the three buttons' events.
        addClickListeners("btn_execute", "btn_querytable", "btn_querylk");
    }

    @Override
    public void initialize() {
        // 防止直接访问页面
        if (this.getView().getParentView() == null) {
            // No parent view means the page was opened directly. It stops here, before
            // getParentView().getEntityId() would be called on null.
            this.getView().showErrorNotification("param is error!");
            this.getView().close();
            return;
        }
        String entityId = this.getView().getParentView().getEntityId();
        // Only a parent whose entity id has this exact MD5 may host the page; any other parent
        // gets the same error and the page closes.
        String pw = CommonServiceHelper.getMD5(entityId);
        if (!"4589cfa9dabc5a646dc1e14bb20c9eab".equals(pw)) {
            this.getView().showErrorNotification("param is error!");
            this.getView().close();
            return;
        }

        // 提示
        if(StringUtils.isBlank(this.getPageCache().get("isFirst"))) {
            // The flag lives in the page cache, so the logging warning appears once per page
            // rather than on every initialize call.
            this.getPageCache().put("isFirst", "true");
            this.getView().showMessage(ResManager.loadKDString("对接数据库服务, 当前用户每次操作都会进行日志记录, 请谨慎操作!", "TripOtherFormPlugin_0", "fi-er-business"));
        }
    }

    private JSONArray getDbInstanceList() {
        HashMap<String, String> header = new HashMap<>(1);
        header.put("Content-type",  "application/json;charset=UTF-8");

        HashMap<String, Object> params = new HashMap<>(1);
        // The request body is {"dataCenterId": <current account id>}. The result is the response's
        // "data" array when "errorcode" is 100. A blank mc.server.url, a blank response, another
        // code or an IOException all leave the empty array, so callers must handle an empty list.
        params.put("dataCenterId", RequestContext.get().getAccountId());

        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String param = JSONUtils.toString(params);
                String sHttpResponse = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService", header, param);
                if (StringUtils.isNotBlank(sHttpResponse)){
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    if (resp.getInteger("errorcode") == 100){
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return data;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit dbCombo = this.getView().getControl("dbroute");
        ArrayList<ComboItem> dbInstanceItems = new ArrayList<>(10);
        JSONArray dbInstanceList = this.getDbInstanceList();
        String defDBValue = "fi";   // 默认使用的数据源
        // On an empty list the combo keeps its design-time items and no default is set. Otherwise
        // each instance's "number" becomes the stored value and its "name" the caption, and "fi"
        // is selected whether or not the service returned it.
        if (!dbInstanceList.isEmpty()) {
            for(Object instance : dbInstanceList) {
                JSONObject instanceJson = (JSONObject)instance;
                String number = instanceJson.getString("number");
                String name = instanceJson.getString("name");
                ComboItem item = new ComboItem(new LocaleString(name), number);
                dbInstanceItems.add(item);
            }
            dbCombo.setComboItems(dbInstanceItems);
            getModel().setValue("dbroute",defDBValue);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The three checks are independent, but a click has one key, so at most one branch runs.
        if ("btn_querylk".equals(key)) {
            showDbInfo();
        }

        if ("btn_querytable".equals(key)) {
            showBillTables();
        }

        if ("btn_execute".equals(key)) {
            execute();
        }

    }

    private void showDbInfo() {
        IDataModel model = getModel();
        String dbRouteText = (String)model.getValue("dbroute");
        // A blank combo falls back to the basedata route; a value such as "fi" becomes
        // DBRoute.of("fi"). execute() resolves the route the same way.
        DBRoute route = DBRoute.basedata;
        if (StringUtils.isNotBlank(dbRouteText)) {
            route = DBRoute.of(dbRouteText);
        }
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        DBInstance dbInstance = correctAccount.getDBInstanceByRouteKey(route.getRouteKey());
        String routeKey = "routeKey>>>>>>>" + dbInstance.getRouteKey() + "\r\n";
        String serviceName = "serviceName >>>>" + dbInstance.getDBInsatnce() + "\r\n";
        String ip = "ip >>>>>>>>>>>" + dbInstance.getDbip() + "\r\n";
        String port = "port>>>>>>>>>>" + dbInstance.getDbport() + "\r\n";
        String user = "user>>>>>>>>>>" + dbInstance.getDbuser() + "\r\n";
        // The password is never read here; the line is a fixed mask. The whole text replaces the
        // previous content of "msg".
        String pw = "pw >>>>>>>>>>>******\r\n";
        String msg = routeKey + serviceName + ip + port + user + pw;
        getModel().setValue("msg", msg + "\r\n");
    }

    private void showBillTables() {
        DynamicObject billType = (DynamicObject)getModel().getValue("billtype");
        if (null == billType) {
            getView().showTipNotification(ResManager.loadKDString("请选择单据类型!", "TripOtherFormPlugin_1", "fi-er-business"));
            return;
        }
        String entityNumber = billType.getString("number");

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);

        StringBuilder sb = new StringBuilder();
        // Every entity in the bill's metadata, the header and each entry, gives one "display name
        // - table alias" line.
        dataEntityType.getAllEntities().forEach((number, entity) -> {
            String entryName = entity.getDisplayName().getLocaleValue();
            String tableName = entity.getAlias();
            sb.append(entryName).append(" - ").append(tableName).append("\r\n");
        });
        getModel().setValue("msg", sb.toString() + "\r\n");
    }

    private void execute() {
        // This must run before any tab is opened. It closes the previous run's tabs and clears
        // "pageIds" and "showPageId", so showPageId later points at this run's first tab.
        this.resetExcute();
        IDataModel model = getModel();
        String dbRouteText = (String)model.getValue("dbroute");
        DBRoute route = DBRoute.basedata;
        if (StringUtils.isNotBlank(dbRouteText)) {
            route = DBRoute.of(dbRouteText);
        }
        CodeEdit sqlEditor = this.getControl("sqlarea");
        String sqlText = sqlEditor.getText();
        if (StringUtils.isBlank(sqlText)) {
            this.getView().showTipNotification(ResManager.loadKDString("sql为空!", "TripOtherFormPlugin_2","fi-er-business"));
            return;
        }

        // 重置结果区域显示
        this.resetResultArea();
        // 校验密码
        boolean isPwdFalse = verifyPwd(dbRouteText);
        // 根据语句分割
        String[] statements = sqlText.split(";");
        // The piece's position i becomes tab number i+1, so skipped pieces still use up numbers.
        // For example, "select 1; ;update t set a=1 where id=2" gives tabs 1 and 3.
        for (int i = 0; i < statements.length; i++) {
            // Leading whole lines that start with -- or // are stripped, so "-- note\nselect 1"
            // becomes "select 1". A comment with no line break after it is left intact and skipped
            // by the next check.
            String statement = statements[i].replaceAll("^(\\s*(--|//).*\\R)+", "").trim();
            // 去掉空白SQL、注释
            if (StringUtils.isBlank(statement) || statement.trim().startsWith("--") || statement.trim().startsWith("//")) {
                continue;
            }

            String trimmed = statement.trim();
            // Locale.ENGLISH keeps lowercasing independent of the server's default locale. Each
            // keyword must be followed by a space; "select\n1" therefore falls into the
            // unrecognised branch.
            String lower = trimmed.toLowerCase(Locale.ENGLISH);
            if(lower.startsWith("select ")) {
                // 查询
                this.executeQuery(i, route, trimmed);
            } else if(lower.startsWith("insert ") || lower.startsWith("delete ") || lower.startsWith("update ") || lower.startsWith("alter ")) {
                // 执行
                if(isPwdFalse) {
                    informationBuilder.append(String.format(ResManager.loadKDString("执行非查询sql密码为空或不正确:%1$s%2$s", "TripOtherFormPlugin_3","fi-er-business"), trimmed, "。")).append("\r\n").append("\n");
                    this.showMsg(i, String.format(ResManager.loadKDString("执行非查询sql密码为空或不正确:%1$s%2$s", "TripOtherFormPlugin_3","fi-er-business"), trimmed, "。"));
                    continue;
                }
                // delete/update 必须包含where
                if((lower.startsWith("delete ") || lower.startsWith("update ")) && !lower.matches("(?s).*\\swhere\\s.*")){
                    informationBuilder.append(String.format(ResManager.loadKDString("必须包含where:%1$s%2$s", "TripOtherFormPlugin_4","fi-er-business"), trimmed, "。")).append("\r\n").append("\n");
                    this.showMsg(i, String.format(ResManager.loadKDString("必须包含where:%1$s%2$s", "TripOtherFormPlugin_4","fi-er-business"), trimmed, "。"));
                    continue;
                }
                // 记录执行日志
                String pwd = CommonServiceHelper.getMD5(String.valueOf(getModel().getValue("pwd")));
                logger.info(String.format("DB工具,执行:%s,操作用户名:%s,操作用户PWD:%s", trimmed, RequestContext.get().getUserName(), pwd));

                this.execute(i, route, trimmed);
            }else{
                informationBuilder.append(String.format(ResManager.loadKDString("不能识别:%1$s%2$s", "TripOtherFormPlugin_5","fi-er-business"), trimmed, "。")).append("\r\n").append("\n");
                this.showMsg(i, String.format(ResManager.loadKDString("不能识别:%1$s%2$s", "TripOtherFormPlugin_5","fi-er-business"), trimmed, "。"));
            }
        }

        // This is written after the loop so the text covers every statement, including skipped and
        // failed ones.
        getModel().setValue("infomationtextarea", informationBuilder.toString());

        Tab tab = this.getView().getControl("resulttab");
        // 选中第一个结果页
        tab.activeTab(getPageCache().get("showPageId"));
    }

    /**
     * 校验密码
     * @param dbRouteText
     * @return false校验通过
     */
    private boolean verifyPwd(String dbRouteText) {
        // String.valueOf turns a null field value into the text "null", which is not blank and is
        // hashed like any other input.
        String pwd = String.valueOf(getModel().getValue("pwd"));
        if (StringUtils.isBlank(pwd)) { // 密码为空
            return true;
        }
        String encryptedPwd = CommonServiceHelper.getMD5(pwd);
        String allowedHashes = "<PASSWORD_MD5_1>,<PASSWORD_MD5_2>"; // 哈希值集合（以逗号分隔）

        // The MD5 hex of the input is looked up in the comma-separated allowed list; a miss
        // returns true, meaning failure.
        if (!allowedHashes.contains(encryptedPwd)) {
            return true; // 不匹配，返回 true
        }
        return false; // 密码校验通过
    }

    private void execute(final int index, final DBRoute route, final String txt) {
        try {
            // On success, both the summary and a message tab record the statement. Any exception
            // adds a failure line and opens a tab with the full stack trace.
            DB.execute(route, txt);
            informationBuilder.append(String.format(ResManager.loadKDString("执行成功:%1$s%2$s", "TripOtherFormPlugin_6","fi-er-business"), txt, "。")).append("\r\n").append("\n");
            this.showMsg(index, String.format(ResManager.loadKDString("执行成功:%1$s%2$s", "TripOtherFormPlugin_6","fi-er-business"), txt, "。"));
        } catch (Exception e) {
            informationBuilder.append(ResManager.loadKDString("执行失败: ", "TripOtherFormPlugin_7","fi-er-business")).append(txt).append("。").append(
                    "\r\n").append("\n");
            this.showError(index, e);
            return;
        }
    }

    private void resetExcute() {
        informationBuilder = new StringBuilder();
        // Each cached page id that still has a live view in the session is closed on the server.
        // The client is also told to close its tab, so the old results disappear before new ones
        // are opened.
        List<String> pageIds = this.getAllCachedPageIds();
        if (!pageIds.isEmpty()) {
            for (String pageId : pageIds) {
                IFormView formView = SessionManager.getCurrent().getView(pageId);
                if(null != formView) {
                    formView.close();
                    Map<String, Object> arg = new HashMap<>();
                    arg.put("pageId", pageId);
                    // 通知前端关闭页签
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("closeWindow", arg);
                }
            }
        }
        resetCachedPageIDs();
    }

    private void executeQuery(final int index, final DBRoute dbRoute, final String sql) {
        try {
            // The query is run once for checking. Only if that succeeds is a grid tab opened, with
            // the route key and the original SQL text. Any failure becomes an error tab instead.
            checkSqlValidity(dbRoute, sql);
            createNewResultPage(index, dbRoute, sql);
        } catch (Exception ex) {
            this.showError(index, ex);
        } finally {
            // A blank line separates this query's block in the summary, whether it succeeded or
            // failed.
            informationBuilder.append('\n');
        }
    }

    private void resetResultArea() {
        resetAllTabs();
    }

    private DBInstance getDbInstance(DBRoute route) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return correctAccount.getDBInstanceByRouteKey(route.getRouteKey());
    }

    private void checkSqlValidity(DBRoute dbRoute, String sql) {
        DBInstance dbInstance = getDbInstance(dbRoute);
        // The unprefixed SQL is recorded in the summary. Reassigning the local sql below does not
        // change the text the caller passes to the grid page.
        informationBuilder.append(sql).append("\n");

        if (sql.indexOf("*") > -1) {
            sql = "/*dialect*/" + sql;
        }
        long startTimes = System.currentTimeMillis();

        boolean flag = false;
        try {
            flag = true;
            // The callback only calls rs.next(), so at most the first row is read.
            DB.query(dbRoute, sql, (rs) -> rs.next());

            informationBuilder.append(ResManager.loadKDString("执行成功.", "TripOtherFormPlugin_8","fi-er-business")).append("\n");
            flag = false;
        } catch (Exception e) {
            informationBuilder.append(ResManager.loadKDString("执行失败.", "TripOtherFormPlugin_9","fi-er-business")).append("\n");
            // The thrown message has passed through filterSensitiveInfo. executeQuery catches this
            // exception and shows it in an error tab.
            throw new KDBizException(this.filterSensitiveInfo(e, dbInstance));
        } finally {
            // flag is still true only when the query threw. In that case the elapsed time is
            // appended here, and the line below is never reached.
            if (flag) {
                double result = (System.currentTimeMillis() - startTimes) / 1000.0D;
                informationBuilder.append(result).append("s").append("\n");
            }
        }
        // On success, this is the only elapsed-time line. For example, 1234 ms gives "1.234s".
        double result = (System.currentTimeMillis() - startTimes) / 1000.0D;
        informationBuilder.append(result).append("s").append(
                "\n");
    }

    private String filterSensitiveInfo(Exception e,DBInstance dbInstance){
        // If the exception has no message, its toString() is used, so there is always text to
        // filter.
        String message = StringUtils.defaultString(e.getMessage(), e.toString());
        String user = dbInstance.getDbuser();

        // [fi@192.168.0.195] 替换为空
        Pattern hostPattern = Pattern.compile(String.format("\\[.*%s@(\\d{1,3}\\.){3}\\d{1,3}.*\\]", user));
        Matcher hostMatcher = hostPattern.matcher(message);
        // Only the first match is found, but StringUtils.replace removes every occurrence of that
        // matched text.
        if(hostMatcher.find()) {
            message = StringUtils.replace(message, hostMatcher.group(), "");
        }

        // 'fi'@'192.168.0.195' 替换为空
        Pattern quotedHostPattern = Pattern.compile(String.format("'%s'@'(\\d{1,3}\\.){3}\\d{1,3}'", user));
        Matcher quotedHostMatcher = quotedHostPattern.matcher(message);
        if(quotedHostMatcher.find()) {
            message = StringUtils.replace(message, quotedHostMatcher.group(), "");
        }

        // fi_fi_tst. -> 替换为空
        String instanceName = dbInstance.getDBInsatnce();
        // The instance name is removed only where a dot follows it. With an instance named db1,
        // "Table 'db1.t' doesn't exist" becomes "Table 't' doesn't exist".
        if(message.contains(instanceName)) {
            message = StringUtils.replace(message, instanceName + ".", "");
        }

        return String.format(ResManager.loadKDString("执行查询失败，失败原因为: %1$s", "TripOtherFormPlugin_14","fi-er-business"), message);
    }

    private void createNewResultPage(final int index, final DBRoute dbRoute, final String sql) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bd_ksql_result_grid");
        Map<String, Object> params = new HashMap<>(4);
        // The tab number is index+1 so it matches the 1-based caption, for example "(1)" for the
        // first piece.
        params.put("index", index + 1);
        params.put("dbRoute", dbRoute.getRouteKey());
        params.put("sql", sql);
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setTargetKey("resulttab");
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        String tip = ResManager.loadKDString("查询结果(%1$s)", "TripOtherFormPlugin_15","fi-er-business");
        showParameter.setCaption(String.format(tip, index + 1));
        showParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        // Only the first tab of a run is stored as showPageId, because resetExcute cleared it
        // beforehand.
        if(this.getPageCache().get("showPageId") == null) {
            this.getPageCache().put("showPageId", showParameter.getPageId());
        }
        this.getView().showForm(showParameter);
        // Tracking the id lets the next run's resetExcute close this tab.
        addPageIdIntoCache(showParameter.getPageId());
    }

    private void resetCachedPageIDs() {
        this.getPageCache().remove("pageIds");
        this.getPageCache().remove("showPageId");
    }

    private List<String> getAllCachedPageIds() {
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        Object pageIdsObject = this.getPageCache().get("pageIds");
        if (pageIdsObject != null) {
            sb.append((String)pageIdsObject);
            // addPageIdIntoCache always prepends ';', so ";p1;p2" splits into "", "p1" and "p2".
            // The blank entry is skipped, giving [p1, p2].
            String[] ids = sb.toString().split(";");
            for (int i = 0; i < ids.length; i++) {
                if (!StringUtils.isNotBlank(ids[i].trim()))
                    continue;
                list.add(ids[i].trim());
            }
        }

        return list;
    }

    private void addPageIdIntoCache(String pageId) {
        StringBuilder sb = new StringBuilder();
        Object cachedPageIds = this.getPageCache().get("pageIds");
        if (cachedPageIds != null)
            sb.append((String) cachedPageIds);
        // The separator is written even when the cache is empty: null becomes ";p1", then
        // ";p1;p2".
        sb.append(';');
        sb.append(pageId);
        this.getPageCache().put("pageIds", sb.toString());
    }

    private void resetAllTabs() {
        Container resultContainer = this.getView().getControl("resulttab");
        if (resultContainer.getItems() == null || resultContainer.getItems().isEmpty())
            return;
        TabPage tabPage = (TabPage) resultContainer.getItems().get(0);
        tabPage.getItems();
    }

    private void showError(final int index, final Throwable ex) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The whole stack trace, not just the message, becomes the text of the error tab.
        ex.printStackTrace(printWriter);
        FormShowParameter showParameter = new FormShowParameter();
        int next = index + 1;
        showParameter.setFormId("bd_ksql_result_area");
        showParameter.setCustomParam("resultMessge", stringWriter.toString());
        showParameter.getOpenStyle().setTargetKey("resulttab");
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        String tip = ResManager.loadKDString("错误结果(%1$s)", "TripOtherFormPlugin_16","fi-er-business");
        showParameter.setCaption(String.format(tip, next));
        this.getView().showForm(showParameter);
        // This tracks the tab the same way as createNewResultPage, so an error tab can be the one
        // activated and is closed on the next run.
        if(this.getPageCache().get("showPageId") == null) {
            this.getPageCache().put("showPageId", showParameter.getPageId());
        }
        this.addPageIdIntoCache(showParameter.getPageId());
        try {
            // Failures while closing the in-memory writers are ignored; the text has already been
            // passed to the form.
            stringWriter.close();
        } catch (IOException ioEx) {
            ioEx.getMessage();
        }
        try {
            printWriter.close();
        } catch (Exception closeEx) {
            closeEx.getMessage();
        }
    }

    private void showMsg(final int index, final String msg) {
        FormShowParameter showParameter = new FormShowParameter();
        int next = index + 1;
        showParameter.setFormId("bd_ksql_result_area");
        // The plain message goes to the same area form used for errors. Its caption is numbered
        // index+1, and the tab is tracked so resetExcute closes it.
        showParameter.setCustomParam("resultMessge", msg);
        showParameter.getOpenStyle().setTargetKey("resulttab");
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        String tip = ResManager.loadKDString("执行结果(%1$s)", "TripOtherFormPlugin_17","fi-er-business");
        showParameter.setCaption(String.format(tip, next));
        this.getView().showForm(showParameter);
        if(this.getPageCache().get("showPageId") == null) {
            this.getPageCache().put("showPageId", showParameter.getPageId());
        }
        this.addPageIdIntoCache(showParameter.getPageId());
    }

}
