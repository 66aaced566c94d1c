/*
 * Loads a payee's accounts from er_payeer and picks the default accounts among them, optionally
 * restricted to one currency.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class PayeeServiceHelper {

    private static final String PAYEE = "er_payeer";
    private static final String FIELDS = "id,payer,name,payeraccount,payerbank,currency,isdefault,enable";

    /** 收款人的收款账户；includeDisabled 为 false 时只取可用的 */
    public static List<DynamicObject> getPayerAccountByPayerID(Long payerId, boolean includeDisabled) {
        // Zero is treated like no payee and gives an empty list without a query.
        if (payerId == null || payerId == 0L) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("payer", "=", payerId));
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        // Wrapped in an ArrayList so callers can add or remove entries.
        return new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(PAYEE, FIELDS, filters.toArray(new QFilter[0]))));
    }

    /** 收款人的默认收款账户；currencyId 不为空时只取该币种的 */
    public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerId, Long currencyId, boolean includeDisabled) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject account : getPayerAccountByPayerID(payerId, includeDisabled)) {
            // Example: two default accounts in different currencies, asked for one currency,
            // return only the account in that currency. A null currency returns both.
            if (account.getBoolean("isdefault")
                    && (currencyId == null || currencyId.equals(ErCommonUtils.getPk(account.get("currency"))))) {
                result.add(account);
            }
        }
        return result;
    }
}
