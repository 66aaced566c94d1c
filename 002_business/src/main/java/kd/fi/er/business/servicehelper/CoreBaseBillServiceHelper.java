package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class CoreBaseBillServiceHelper {

    /** 按收款人账户填充收款信息行；报价方式取账户币别到单据本位币的汇率 */
    public static void fillAccountEntry(IDataModel model, int rowIndex, DynamicObject account) {
        model.setValue("payer", account.get("payer"), rowIndex);
        model.setValue("payername", account.getString("name"), rowIndex);
        model.setValue("payeraccount", account.getString("payeraccount"), rowIndex);
        model.setValue("payerbank", account.getString("payerbank"), rowIndex);
        Object currency = account.get("currency") != null ? account.get("currency") : model.getValue("currency");
        model.setValue("accountcurrency", currency, rowIndex);
        DynamicObject rate = BusinessDataServiceHelper.loadSingle("bd_exrate", "excval,quotetype", new QFilter[] {
                new QFilter("orgcur", "=", ErCommonUtils.getPk(currency)).and("cur", "=", ErCommonUtils.getPk(model.getValue("currency")))});
        model.setValue("accquotetype", rate == null ? "0" : rate.getString("quotetype"), rowIndex);
    }

    /** 部门所属公司：部门本身或最近的上级公司 */
    public static Long initCompanyByDept(Long deptId) {
        if (deptId == null) {
            return null;
        }
        List<Long> orgs = new ArrayList<>();
        orgs.add(deptId);
        orgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("01", deptId));
        for (Long orgId : orgs) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            String pattern = org == null ? null : org.getString("orgpattern.patterntype");
            if ("1".equals(pattern) || "2".equals(pattern)) {
                return orgId;
            }
        }
        return null;
    }
}
