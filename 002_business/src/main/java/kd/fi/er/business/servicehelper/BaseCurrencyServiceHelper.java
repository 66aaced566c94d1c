/*
 * Resolves a bill's base currency from the er_basecurrency row of the cost company, falling back
 * to the applying company.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 本位币
 */
public class BaseCurrencyServiceHelper {

	/**
	 * 费用承担公司的本位币，未设置时取申请公司的本位币；都未设置返回null
	 */
	public static Long getBaseCurrencyId(Object company, Object costCompany) {
		Long currencyId = getOrgBaseCurrency(ErCommonUtils.getPk(costCompany));
		return currencyId != null ? currencyId : getOrgBaseCurrency(ErCommonUtils.getPk(company));
	}

	private static Long getOrgBaseCurrency(Long orgId) {
		// A null organization returns null without querying, which lets the fallback to the other
		// company run.
		if (orgId == null) {
			return null;
		}
		DynamicObject row = QueryServiceHelper.queryOne("er_basecurrency", "basecurrency",
				new QFilter[] { new QFilter("org", "=", orgId) });
		return row == null ? null : row.getLong("basecurrency");
	}
}
