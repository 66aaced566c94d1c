/*
 * Narrows a query to the organizations granted to the current user in the er_orgperm records.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErPermissionServiceHelper {

    /** 追加当前用户在应用 appNumber 下对实体 entityNumber 有权的组织过滤（er_orgperm）。 */
    public static void setOrgFilterByPerm(List<QFilter> filters, String orgField, String appNumber, String entityNumber, Object permItem) {
        List<Long> orgIds = new ArrayList<>();
        // Every matching er_orgperm row adds its org to the list.
        for (DynamicObject row : QueryServiceHelper.query("er_orgperm", "org", new QFilter[]{
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("appnumber", "=", appNumber),
                new QFilter("entitynumber", "=", entityNumber)})) {
            orgIds.add(row.getLong("org"));
        }
        // The filter is appended, so existing filters in the list stay.
        filters.add(new QFilter(orgField, "in", orgIds));
    }
}
