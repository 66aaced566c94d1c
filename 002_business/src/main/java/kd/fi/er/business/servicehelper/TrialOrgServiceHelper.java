/*
 * Decides, per function number, whether a user may use a trial function. A function is allowed
 * when an enabled er_trialorg row for it lists one of the user's departments or the company of the
 * user's main department.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TrialOrgServiceHelper {

    /**
     * 试用功能权限：启用的试用行(er_trialorg)中列有用户所在部门或公司的功能才可用；其余为 false，从不为 null。
     */
    public static Map<String, Boolean> functionPermissionToUseNew(Long userId, List<String> functionNumbers, boolean withCurrentOrg) {
        Map<String, Boolean> result = new HashMap<>(functionNumbers.size());
        // Every requested function starts as FALSE, so each has a key and no value is null.
        // Duplicate function numbers collapse into one key.
        functionNumbers.forEach(function -> result.put(function, Boolean.FALSE));
        // An empty list returns the empty map without loading the user.
        if (functionNumbers.isEmpty()) {
            return result;
        }
        Set<Long> orgs = new HashSet<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                // Department rows without a department are skipped.
                if (row.getDynamicObject("dpt") != null) {
                    orgs.add(row.getLong("dpt.id"));
                }
            }
        }
        Long company = CommonServiceHelper.getCompanyIdByUserId(userId);
        if (company != null) {
            orgs.add(company);
        }
        DynamicObject[] trials = BusinessDataServiceHelper.load("er_trialorg", "id,function,enable,entryentity.trialorg",
                new QFilter[] {new QFilter("function", QCP.in, functionNumbers), new QFilter("enable", QCP.equals, Boolean.TRUE)});
        for (DynamicObject trial : trials) {
            for (DynamicObject row : trial.getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("trialorg") != null && orgs.contains(row.getLong("trialorg.id"))) {
                    // One matching organization row is enough to allow the function, and later
                    // matches only set TRUE again.
                    result.put(trial.getString("function"), Boolean.TRUE);
                }
            }
        }
        return result;
    }
}
