/*
 * Checks a trip reimbursement bill against reimbursement quotas. Controlled expense rows are
 * summed per matching quota row. Each sum is compared with that quota's amount minus what is
 * already used by other trip bills in status B or C and by bills that passed earlier in the same
 * batch. A shared map records which bills of each batch array have passed, so validTripReimQuota
 * must be called once per bill, in batch order. The returned messages are errors, and an empty
 * list means the bill passed.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/** 差旅报销额度校验：按出差人/额度控制部门、费用项目、额度期间汇总后与额度（扣除其他单据已用）比较 */
public class TripReimQuotaValidate {

	private static final String QUOTA = "er_reimquota";
	private static final String TRIP_BILL = "er_tripreimbursebill";
	/** 单据列表参数中差旅报销单的编码 */
	private static final String TRIP_BILL_CODE = "2";
	/** 每批提交中已通过本校验的单据 */
	private static final Map<ExtendedDataEntity[], List<DynamicObject>> PASSED = Collections.synchronizedMap(new WeakHashMap<>());

	public static List<String> validTripReimQuota(DynamicObject bill, ExtendedDataEntity[] allEntities) {
		// The batch array is the key by identity, because arrays do not override equals. The weak
		// map drops a batch's list once nothing else references that array.
		List<DynamicObject> passed = PASSED.computeIfAbsent(allEntities, k -> new ArrayList<>());
		List<String> msgs = check(bill, allEntities, passed);
		if (msgs.isEmpty()) {
			// Only passing bills are recorded, so a refused bill's amounts never reduce the quota
			// left for later bills in the same batch.
			passed.add(bill);
		}
		return msgs;
	}

	private static List<String> check(DynamicObject bill, ExtendedDataEntity[] allEntities, List<DynamicObject> passed) {
		List<String> msgs = new ArrayList<>();
		Long companyId = ErCommonUtils.getPk(ReimburseControlUtils.getParameterSettingCompany(bill));
		// Trip bills are controlled when the company's employee or department control bill list
		// contains the trip bill code. With neither list containing it, the check returns no
		// messages.
		boolean empCtl = SystemParamterUtil.getEmpCltBillList(companyId).contains(TRIP_BILL_CODE);
		boolean deptCtl = SystemParamterUtil.getDeptCltBillList(companyId).contains(TRIP_BILL_CODE);
		if (!empCtl && !deptCtl) {
			return msgs;
		}
		// Every quota row is loaded without a filter and then searched in memory by findQuota.
		DynamicObject[] quotas = BusinessDataServiceHelper.load(QUOTA, "quotatype,employee,dept,expenseitem,startdate,enddate,amount", null);
		Map<Object, BigDecimal> billAmounts = new LinkedHashMap<>();
		// The no-quota message is added at most once per bill, however many controlled rows lack a
		// quota.
		if (sum(bill, quotas, empCtl, deptCtl, billAmounts)) {
			msgs.add(ReimburseAmountControlResultBO.getNoQuotaMsg());
		}
		// When no row matched a quota there is nothing to compare, so other bills are not loaded.
		if (billAmounts.isEmpty()) {
			return msgs;
		}
		// 已用额度：其他已提交/已审核的差旅报销单，以及同批提交中排在本单之前且已通过本校验的单据
		Map<Object, BigDecimal> used = new LinkedHashMap<>();
		Set<Object> batchIds = new HashSet<>();
		for (ExtendedDataEntity e : allEntities) {
			batchIds.add(e.getDataEntity().getPkValue());
		}
		// The bill's own id is excluded as well, so its stored copy never counts as used even when
		// it is not in the batch array.
		batchIds.add(bill.getPkValue());
		// Only bills in status B or C count toward used amounts.
		QFilter filter = new QFilter("billstatus", "in", Arrays.asList("B", "C"));
		filter.and(new QFilter("id", "not in", batchIds));
		for (DynamicObject other : BusinessDataServiceHelper.load(TRIP_BILL, "id,billstatus,tripentry.entryentity.travelexpenseitem,tripentry.entryentity.trip2travelers,tripentry.entryentity.travelquotactldept,tripentry.entryentity.travelhappendate,tripentry.entryentity.orientryamount", new QFilter[] { filter })) {
			sum(other, quotas, empCtl, deptCtl, used);
		}
		for (DynamicObject earlier : passed) {
			sum(earlier, quotas, empCtl, deptCtl, used);
		}
		// Quotas are walked in load order, so each quota yields at most one message. Example:
		// amount 1000 with nothing used gives usable 1000. A bill total of 1100 then exceeds it
		// and reports "usable 1000.00, this reimbursement 1100.00".
		for (DynamicObject quota : quotas) {
			BigDecimal amount = billAmounts.get(quota.getPkValue());
			if (amount == null) {
				continue;
			}
			// Usable can be negative when other bills already exceed the quota, so any positive
			// amount is then an overrun.
			BigDecimal usable = quota.getBigDecimal("amount").subtract(used.getOrDefault(quota.getPkValue(), BigDecimal.ZERO));
			if (amount.compareTo(usable) > 0) {
				// A quota of type "1" is reported under its employee's name, and any other type
				// under its department's name.
				DynamicObject owner = quota.getDynamicObject("1".equals(quota.getString("quotatype")) ? "employee" : "dept");
				msgs.add(String.format(ResManager.loadKDString("%1$s的“%2$s”额度（%3$s至%4$s）超标：可用%5$s，本次报销%6$s。",
						"TripReimQuotaValidate_0", "fi-er-opplugin"), owner.getString("name"),
						quota.getDynamicObject("expenseitem").getString("name"), ErCommonUtils.getLocalDateFromDate(quota.getDate("startdate")),
						ErCommonUtils.getLocalDateFromDate(quota.getDate("enddate")), usable.setScale(2), amount.setScale(2)));
			}
		}
		return msgs;
	}

	/** 把单据中受额度控制的行金额按额度行汇总；返回是否有受控行找不到额度 */
	private static boolean sum(DynamicObject bill, DynamicObject[] quotas, boolean empCtl, boolean deptCtl, Map<Object, BigDecimal> sums) {
		boolean noQuota = false;
		for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
			for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
				DynamicObject item = row.getDynamicObject("travelexpenseitem");
				LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(row.getDate("travelhappendate"));
				// Rows without an expense item or an occurrence date are not controlled and are
				// skipped without a message.
				if (item == null || happenDate == null) {
					continue;
				}
				String ctlType = item.getString("isreimburseamountctl");
				Object ownerId = null;
				// Employee control applies only to item type "1" with exactly one traveler. Rows
				// with zero or several travelers get no owner and are skipped here.
				if ("1".equals(ctlType) && empCtl) {
					DynamicObjectCollection travelers = row.getDynamicObjectCollection("trip2travelers");
					ownerId = travelers.size() == 1 ? ErCommonUtils.getPk(travelers.get(0).getDynamicObject("fbasedataid")) : null;
				} else if ("2".equals(ctlType) && deptCtl) {
					// Department control applies to item type "2" and uses the row's quota control
					// department as the owner.
					ownerId = ErCommonUtils.getPk(row.getDynamicObject("travelquotactldept"));
				}
				if (ownerId == null) {
					continue;
				}
				DynamicObject quota = findQuota(quotas, ctlType, ownerId, item.getPkValue(), happenDate);
				if (quota == null) {
					noQuota = true;
				} else {
					// Amounts add up per quota id, so rows from different trips that hit the same
					// quota are combined.
					sums.merge(quota.getPkValue(), row.getBigDecimal("orientryamount"), BigDecimal::add);
				}
			}
		}
		return noQuota;
	}

	/**
	 * Returns the first quota in load order whose type, owner, expense item and date range all
	 * match. Both range ends are inclusive, so a date equal to the start date or the end date
	 * matches.
	 */
	private static DynamicObject findQuota(DynamicObject[] quotas, String ctlType, Object ownerId, Object itemId, LocalDate date) {
		for (DynamicObject quota : quotas) {
			// The owner field is chosen by the control type being searched for. The type equality
			// test below keeps this consistent with the quota's own type.
			Object quotaOwner = ErCommonUtils.getPk(quota.getDynamicObject("1".equals(ctlType) ? "employee" : "dept"));
			if (ctlType.equals(quota.getString("quotatype")) && ownerId.equals(quotaOwner)
					&& itemId.equals(ErCommonUtils.getPk(quota.getDynamicObject("expenseitem")))
					&& !date.isBefore(ErCommonUtils.getLocalDateFromDate(quota.getDate("startdate")))
					&& !date.isAfter(ErCommonUtils.getLocalDateFromDate(quota.getDate("enddate")))) {
				return quota;
			}
		}
		return null;
	}
}
