/*
 * Collects the expense item numbers listed in the enabled fee standards of a business item.
 */
package kd.fi.er.business.amount.control.feestandard;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用标准
 */
public class FeeStandardHelper {

	/**
	 * 业务项所属费用标准中列出的费用类型编码；无费用标准时为空集合
	 */
	public static Set<String> getStandardTypeFilterInExpenseItem(DynamicObject bizItem) {
		QFilter filter = new QFilter("bizitem", "=", bizItem.getPkValue());
		filter.and(new QFilter("enable", "=", Boolean.TRUE));
		// Rows from every enabled standard of the item are merged into one set. Null or empty
		// numbers are dropped and duplicates collapse.
		return QueryServiceHelper.query("er_feestandard", "entryentity.expenseitem.number", new QFilter[] { filter })
				.stream().map(row -> row.getString("entryentity.expenseitem.number"))
				.filter(n -> n != null && !n.isEmpty()).collect(Collectors.toSet());
	}
}
