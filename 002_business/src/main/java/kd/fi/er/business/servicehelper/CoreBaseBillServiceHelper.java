/*
 * Fills bill data models with defaults: a header map derived from the user's main department,
 * written only into empty fields; a default expense row per trip; payee account rows; and the
 * company that owns a department. createNewData builds the map that initObjByMap writes, and the
 * department-to-company walk is shared with CommonServiceHelper.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class CoreBaseBillServiceHelper {
    /** 新单据的默认表头：申请人、其主职部门、部门所属公司及本位币 */
    public static Map<String, Object> createNewData(Long userId) {
        Map<String, Object> data = new HashMap<>();
        data.put("applier", userId);
        Long deptId = CommonServiceHelper.getMainDeptId(userId);
        // Org and cost department both take the main department, and company and cost company both
        // take its company. Without a main department, the company lookup returns null.
        Long companyId = initCompanyByDept(deptId);
        data.put("org", deptId);
        data.put("costdept", deptId);
        data.put("company", companyId);
        data.put("costcompany", companyId);
        data.put("currency", BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, companyId));
        return data;
    }

    /** 按键值填写表头空字段，单据没有的字段跳过 */
    public static void initObjByMap(IDataModel model, Map<String, Object> data) {
        data.forEach((key, value) -> {
            // Keys the model does not know are skipped and existing values are kept, so the map
            // only fills gaps.
            if (model.getProperty(key) != null && model.getValue(key) == null) {
                model.setValue(key, value);
            }
        });
    }

    /** 行程下无费用明细时新增一行，币别取行程币别 */
    public static void addDefaultTripExpenseEntry(IDataModel model, int tripRowIndex) {
        // The trip row must become current first, because the expense entry rows counted and
        // created next belong to the current trip.
        model.setEntryCurrentRowIndex("tripentry", tripRowIndex);
        if (model.getEntryRowCount("entryentity") == 0) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("entrycurrency", model.getValue("tripcurrency", tripRowIndex), row);
        }
    }


    /** 按收款人账户填充收款信息行；报价方式取账户币别到单据本位币的汇率 */
    public static void fillAccountEntry(IDataModel model, int rowIndex, DynamicObject account) {
        model.setValue("payer", account.get("payer"), rowIndex);
        model.setValue("payername", account.getString("name"), rowIndex);
        model.setValue("payeraccount", account.getString("payeraccount"), rowIndex);
        model.setValue("payerbank", account.getString("payerbank"), rowIndex);
        // The account currency falls back to the bill currency when the account has none.
        Object currency = account.get("currency") != null ? account.get("currency") : model.getValue("currency");
        model.setValue("accountcurrency", currency, rowIndex);
        // The exchange rate is looked up from the account currency to the bill currency. Without a
        // rate row, the quote type defaults to "0".
        DynamicObject rate = BusinessDataServiceHelper.loadSingle("bd_exrate", "excval,quotetype", new QFilter[] {
                new QFilter("orgcur", "=", ErCommonUtils.getPk(currency)).and("cur", "=", ErCommonUtils.getPk(model.getValue("currency")))});
        model.setValue("accquotetype", rate == null ? "0" : rate.getString("quotetype"), rowIndex);
    }

    /** 部门所属公司：部门本身或最近的上级公司（形态类型 "4"；"1"、"2" 为虚拟组织） */
    public static Long initCompanyByDept(Long deptId) {
        if (deptId == null) {
            return null;
        }
        List<Long> orgs = new ArrayList<>();
        orgs.add(deptId);
        // Candidates are the department itself, followed by its superiors in view "01" in the
        // order returned. The first candidate with pattern type "4" wins, and none gives null.
        orgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("01", deptId));
        for (Long orgId : orgs) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            // An organization that does not load is skipped rather than ending the walk.
            String pattern = org == null ? null : org.getString("orgpattern.patterntype");
            if ("4".equals(pattern)) {
                return orgId;
            }
        }
        return null;
    }
}
