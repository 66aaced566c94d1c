/*
 * Gathers small lookups used when building and checking expense bills. The user lookups read the
 * department rows of bos_user; the main department chosen there is resolved to its company through
 * CoreBaseBillServiceHelper, which also calls getMainDeptId for new bill defaults. The remaining
 * lookups read company parameters, personal settings or bill type mappings, or delegate to trip
 * and metadata utilities.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class CommonServiceHelper {
    public static long getCurrentUserID() {
        // The user id in the request context is a string and must parse as a long.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /** The company of the user's main department: the department itself or its nearest superior company. */
    public static Long getCompanyIdByUserId(Long userId) {
        return CoreBaseBillServiceHelper.initCompanyByDept(getMainDeptId(userId));
    }

    /** The user's first full-time department, else the first part-time one; null without any. */
    static Long getMainDeptId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject dept = null;
        // A user that does not load is treated as having no department rows, which gives null.
        for (DynamicObject row : user == null ? new DynamicObjectCollection() : user.getDynamicObjectCollection("entryentity")) {
            // A row replaces the current pick only when nothing is picked yet, or when the row is
            // full-time and the pick is part-time. For rows part-time, full-time, full-time, the
            // first full-time row is kept.
            if (dept == null || !row.getBoolean("ispartjob") && dept.getBoolean("ispartjob")) {
                dept = row;
            }
        }
        return dept == null ? null : ErCommonUtils.getPk(dept.get("dpt"));
    }

    /** 费用承担组织显示方式（公司参数 billcostorgshowtype）："1" 表头显示 */
    public static String getBillCostOrgShowType(IFormView view) {
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        String value = ErCommonUtils.getEMParameter(companyId, "billcostorgshowtype");
        // Without a parameter value the show type defaults to "0".
        return value == null ? "0" : value;
    }

    /** 用户的个人设置 */
    public static DynamicObject[] getTripPersonalSetting(long userId) {
        return BusinessDataServiceHelper.load("er_personalsetting", "id,user,ismultireimburser,scopeofmultireimburser",
                new QFilter[] {new QFilter("user", "=", userId)});
    }

    /** 单据类型可选的费用项目（er_billrelexpitem）；该单据类型未配置时返回null，不限制 */
    public static List<Long> getRelatedExpenseItemByBillType(String billType) {
        List<Long> ids = QueryServiceHelper.query("er_billrelexpitem", "expenseitem",
                new QFilter[] {new QFilter("billtype", "=", billType)}).stream()
                .map(row -> row.getLong("expenseitem")).collect(Collectors.toList());
        // An empty result becomes null, so callers treat an unconfigured bill type as unrestricted
        // rather than as allowing no item.
        return ids.isEmpty() ? null : ids;
    }

    /** The entity number behind a form id (a shared-service page is bound to the bill entity it shows). */
    public static String getEntityfromSSC(String entityId) {
        return MetadataServiceHelper.getDataEntityType(entityId).getName();
    }

    /** 推送用车申请单到服务商（单据带申请人）。 */
    public static void dailyVehicleBillPush(long applierId, String billno, String billId, String server, String status) {
        // The bill id string must parse as a long, and the push result is passed to
        // TripCommonUtil.check.
        TripCommonUtil.check(TripCommonUtil.pushBill(server, "er_dailyvehiclebill", Long.valueOf(billId), null, status));
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String getMD5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // The digest is read as a positive BigInteger and padded to 32 hex digits, so leading
            // zero bytes survive. For example, a digest that starts with byte 0x0a still yields 32
            // characters starting with "0a".
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
