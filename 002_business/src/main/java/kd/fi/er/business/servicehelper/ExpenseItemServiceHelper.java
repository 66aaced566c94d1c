/*
 * Works out which expense items an expense bill entry may select. It builds QFilters from the
 * items related to the bill type, the items the cost department may not use, the use organisation
 * and the business item's fee standard. It also collects expense item ids already fixed on
 * upstream bills. getAllEnableExpItem combines these filters, queries er_expenseitemedit for
 * matching ids and appends the upstream ids. Department exclusion and use-organisation lookup read
 * the base-data tables directly with SQL.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * <p>ExpenseItemServiceHelper(获取费用类型Filter)。<br>
 */
public class ExpenseItemServiceHelper {
	private static final String ALGO = ExpenseItemServiceHelper.class.getName();

	/**
	 * Combines the bill-type and department filters. Both carry enable = true, so only enabled
	 * items pass.
	 */
	private static Log logger = LogFactory.getLog(ExpenseItemServiceHelper.class);
	/**
	 * 获取费用类型基础资料过滤条件
	 * 
	 * @param billType
	 * @param costDeptId
	 * @return
	 */
	public static QFilter getRelExpItemsFilter(String billType, Long costDeptId) {
		logger.info("---costDeptId---"+costDeptId);
		QFilter relBillFilter = getRelBillFilter(billType);
		QFilter RelDeptFilter = getRelDeptFilter(costDeptId);
		return relBillFilter.and(RelDeptFilter);
	}

	public static QFilter getRelBillFilter(String billType) {
		QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
		List<Long> relatedBillExpenseItem = CommonServiceHelper.getRelatedExpenseItemByBillType(billType);
		// A null list from the bill-type lookup means no id restriction, and only the enable
		// condition applies.
		if (relatedBillExpenseItem != null) {
			QFilter treeFilter = new QFilter("id", "in", relatedBillExpenseItem);
			// and() is used for its effect on qFilter. Its return value is not kept.
			qFilter.and(treeFilter);
		}
		return qFilter;
	}

	public static QFilter getRelDeptFilter(Long costDeptId) {
		QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
		// 根据部门过滤费用类型
		Set<Long> notRelatedDeptExpenseItem = getNotRelOrgExpItemIds(costDeptId);
		// An empty exclusion set adds no id condition, so every enabled item passes the department
		// filter.
		if (notRelatedDeptExpenseItem != null && notRelatedDeptExpenseItem.size() > 0) {
			QFilter treeFilter = new QFilter("id", "not in", notRelatedDeptExpenseItem);
			qFilter.and(treeFilter);
		}
		return qFilter;
	}


	/**
	 * 获取部门不可选的费用类型ID：
	 * 配置了关联部门、但未关联本部门及其上级部门的费用类型
	 * 
	 * @return 不可选费用类型ID集合Set
	 */
	public static Set<Long> getNotRelOrgExpItemIds(Long costDeptId) {
		// 所有组织（包含上级组织）的集合allOrgs
		List<Long> orgList = new ArrayList<>();
		// The result is every item that has department links, minus those linked to the cost
		// department or one of its superiors. Example: items A, B and C have department links, and
		// only A is linked to the department's parent, so {B, C} is returned. Item D has no links
		// and is never excluded.
		orgList.add(costDeptId);
		// 上级部门
		List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
		// The relation lookup returns superiors, so the department itself is added to the list.
		allOrgs.add(costDeptId);
		// 剔除为null的条目
		allOrgs.removeIf(v -> {
			return v == null;
		});
		//所有配置了部门的费用类型ID集合allExpIdsHaveDept
		Set<Long> allExpIdsHaveDept = new HashSet<>(10000);
		// When no organisation id remains, e.g. the cost department is null, an empty set is
		// returned and nothing is excluded.
		if (allOrgs.isEmpty()) {
			return allExpIdsHaveDept;
		}
			// 查询所有配置了部门的费用类型
			String sql = "select distinct fexpitemid from t_bd_expitemreldept where 1=1;";
			try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sql)) {
				for (Row row : ds) {
					allExpIdsHaveDept.add(row.getLong("fexpitemid"));
				}
			}
			// 获取所有条目中带有orgid的条目
		SqlBuilder sb = new SqlBuilder();
		sb.append("select distinct fexpitemid from t_bd_expitemreldept where ");
		sb.appendIn("frelorgid", allOrgs.toArray());
		// 定义关联了这些组织的所有费用类型ID集合expIdsHaveThisDept
		Set<Long> expIdsHaveThisDept = new HashSet<>(100);
		try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sb)) {
			for (Row row : ds) {
				expIdsHaveThisDept.add(row.getLong("fexpitemid"));
			}
		}
		// 从总集合中剔除
		allExpIdsHaveDept.removeAll(expIdsHaveThisDept);

		return allExpIdsHaveDept;
	}
	
	/**
	 * 获取上游单据上的费用类型ID
	 * @param bill
	 * @return
	 */
	public static List<Long> getUpBillExpItemId(DynamicObject bill){
		// Only daily reimbursement, public reimbursement, sharing and daily loan bills are
		// handled. Each of them also needs a company whose system parameter turns on upstream
		// expense items. Otherwise an empty list is returned.
		List<Long> result = new ArrayList<>();
		String billType = bill.getDynamicObjectType().getName();
		boolean isNeed = ErEntityTypeUtils.isDailyReimburseBill(billType)||
				ErEntityTypeUtils.isPublicReimburseBill(billType)||
				ErEntityTypeUtils.isShareBill(billType)||
				 ErEntityTypeUtils.isDailyLoanBill(billType);
		if(!isNeed) {
			return result;
		}
		
		DynamicObject company = bill.getDynamicObject("company");
		if(company==null) {
			return result;
		} else {
			//未开启显示上游单据费用类型参数时不取上游费用类型
			if(!SystemParamterUtil.isShowParentbillExpenseitem(ErCommonUtils.getPk(company))) {					
				return result;
			}			
		}		
		
		// Sharing bills take their items from the pending expense rows, expenseentryentity_wait.
		if(ErEntityTypeUtils.isShareBill(billType)) {
			DynamicObjectCollection expenseEntryCollction = bill.getDynamicObjectCollection("expenseentryentity_wait");
			if(expenseEntryCollction!=null && expenseEntryCollction.size()>0) {
				for(DynamicObject entry : expenseEntryCollction) {
					DynamicObject expenseitem = entry.getDynamicObject("expenseitem_wait");
					if(expenseitem!=null) {
						result.add((Long) expenseitem.getPkValue());
					}
				}
			}
		} else if(ErEntityTypeUtils.isDailyLoanBill(billType)) {
			// Groups the header's source links as source table id to source bill ids. The
			// entry-level links are then merged into this map.
			Map<Long, List<Long>> tableMapBill = bill.getDynamicObjectCollection("billhead_lk").stream()
					.collect(Collectors.groupingBy(item -> item.getLong("billhead_lk_stableid"),
							Collectors.mapping(item -> item.getLong("billhead_lk_sbillid"), Collectors.toList())));
			bill.getDynamicObjectCollection("expenseentryentity").stream()
					.flatMap(row -> row.getDynamicObjectCollection("expenseentryentity_lk").stream())
					.collect(Collectors.groupingBy(item -> item.getLong("expenseentryentity_lk_stableid"),
							Collectors.mapping(item -> item.getLong("expenseentryentity_lk_sbillid"), Collectors.toList())))
					.entrySet().forEach(entry -> {
						// For a table already present, the entry's bill ids are appended.
						// Otherwise computeIfAbsent adds the entry's list, e.g. header table T [1]
						// and entry table T [2] give T [1, 2].
						tableMapBill.computeIfPresent(entry.getKey(), (k, v) -> {
							v.addAll(entry.getValue());
							return v;
						});
						tableMapBill.computeIfAbsent(entry.getKey(), k -> entry.getValue());
					});
			// Slot 1 holds the fixed enabled-item condition. Slot 0 is replaced with the bill-id
			// condition for each source table.
			QFilter[] qFilters = new QFilter[2];
			qFilters[1] = new QFilter("expenseentryentity.expenseitem.enable", "=", Boolean.TRUE);
			Set<Long> resultSet = new HashSet<>(tableMapBill.size());
			tableMapBill.entrySet().forEach(entry -> {
				// Only source tables whose entity is a daily apply bill or a project apply bill
				// are queried. Links to any other source are ignored.
				String entryNumber = EntityMetadataCache.loadTableDefine(entry.getKey()).getEntityNumber();
				if (ErEntityTypeUtils.isDailyApplyBill(entryNumber) || ErEntityTypeUtils.isApplyProjectBill(entryNumber)) {
					qFilters[0] = new QFilter("id", "in", entry.getValue());
					DynamicObjectCollection sourceBills = QueryServiceHelper.query(entryNumber,
							"expenseentryentity,expenseentryentity.expenseitem.id", qFilters);
					Set<Long> expenseItemIds = sourceBills.stream()
							.map(row -> row.getLong("expenseentryentity.expenseitem.id")).filter(Objects::nonNull)
							.collect(Collectors.toSet());
					resultSet.addAll(expenseItemIds);
				}
			});
			// The set removes duplicate item ids across source bills before they are copied into
			// the list.
			result.addAll(resultSet);
		} 
		else {
			// Reimbursement bills take items from their loan write-off rows and their linked
			// request rows. In this branch the list is not de-duplicated.
			DynamicObjectCollection loanEntryCollction = bill.getDynamicObjectCollection("writeoffmoney");
			DynamicObjectCollection applyEntryCollction = bill.getDynamicObjectCollection("writeoffapply");
			if(loanEntryCollction!=null && loanEntryCollction.size()>0) {
				for(DynamicObject entry : loanEntryCollction) {
					DynamicObject expenseitem = entry.getDynamicObject("sourceexpenseitem");
					if(expenseitem!=null) {
						result.add((Long) expenseitem.getPkValue());
					}
				}
			}
			if(applyEntryCollction!=null && applyEntryCollction.size()>0) {
				for(DynamicObject entry : applyEntryCollction) {
					DynamicObject expenseitem = entry.getDynamicObject("expenseitemfield");
					if(expenseitem!=null) {
						result.add((Long) expenseitem.getPkValue());
					}
				}
			}
		}
		
		return result;
	}


	/**
	 * 已弃用，始终返回false
	 **/
	@Deprecated
	public static boolean checkExpenseItem(Long sysParamCompanyId, Long userOrgId, Long costDeptId, String billType,
			List<Long> includesExpenseItemIds, Long sourceId) {
		return false;
	}

	/*
	 * 使用组织过滤：分配给该组织的费用类型，或管控策略为5的费用类型
	 */
	public static QFilter getUseOrgFilter(Long useId) {
		SqlBuilder sb = new SqlBuilder();
		// Returns items assigned to the given use organisation through t_er_expenseitem_U, or any
		// item whose control strategy is 5.
		sb.append("select fdataid  from t_er_expenseitem_U where fuseorgid = ").append(String.valueOf(useId));
		List<Long> ids = new ArrayList<Long>();
		try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sb)) {
			for (Row row : ds) {
				Long id = row.getLong("fdataid");
				ids.add(id);
			}
		}

		QFilter f = new QFilter("id", "in", ids);
		f.or("ctrlstrategy", "=", "5");
		return f;
	}
	
	/**
	 * 获取当前分录可用的费用类型ID
	 * @param entry 当前费用明细分录
	 * @return
	 */
	public static List<Long> getAllEnableExpItem(DynamicObject entry){
		// Takes the bill from the entry's parent, so the entry must belong to a loaded bill.
		DynamicObject bill = (DynamicObject) entry.getParent();
		String formId = bill.getDataEntityType().getName();
		DynamicObject projectType = null;
		QFilter projectTypeFilter = null;
		Long costCompany = ErCommonUtils.getPk(entry.getDynamicObject("entrycostcompany"));
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompany);

		//费用标准对业务项进行基础资料强控
		if(bill.getDataEntityType().getProperties().containsKey("bizitem")){
			DynamicObject bizitem = bill.getDynamicObject("bizitem");
			if(bizitem != null){
				//判断有没有业务项基础资料同时，给业务项过滤
				Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(bizitem);
				// When the business item's fee standard names expense items, only those numbers
				// are allowed. They must also pass the base-data and department filters. This
				// returns early, so the bill-type relation, project type and upstream ids do not
				// apply.
				if (!nums.isEmpty()){
					QFilter bizItemFilter = new QFilter("number","in",nums);
					QFilter relDeptFilter = getRelDeptFilter(ErCommonUtils.getPk(entry.getDynamicObject("entrycostdept")));
					return QueryServiceHelper.query("er_expenseitemedit", "id",
							new QFilter[] {baseDataFilter,bizItemFilter,relDeptFilter}).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
				}
			}
		}

		//对公报销单按项目类型过滤费用类型
		if(ErEntityTypeUtils.isPublicReimburseBill(formId)){
			if((projectType = bill.getDynamicObject("projecttype"))!=null){
				// On public reimbursement bills the project type's own expense item list narrows
				// the choice. An empty list adds no condition.
				List<Long> numbers = projectType.getDynamicObjectCollection("entryentity").stream().map(item -> item.getLong("expenseitem.id")).collect(Collectors.toList());
				if (numbers.size() > 0 ){
					projectTypeFilter = new QFilter("id","in",numbers);
				}
			}
		}
		
		QFilter relExpItemsFilter = getRelExpItemsFilter(formId,ErCommonUtils.getPk(entry.getDynamicObject("entrycostdept")));
		// Base-data and project-type conditions are added in place to the bill-type and department
		// filter.
		relExpItemsFilter.and(baseDataFilter);
		if(projectTypeFilter!=null) {
			relExpItemsFilter.and(projectTypeFilter);
		}
		
		List<Long> relExpItems = QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[] {relExpItemsFilter}).stream().map(e ->e.getLong("id")).collect(Collectors.toList());
		//追加上游单据的费用类型
		List<Long> upBillExpItemId = ExpenseItemServiceHelper.getUpBillExpItemId(bill);
		if(!upBillExpItemId.isEmpty()){
			// Upstream ids are appended without checking the filters above. An id can therefore
			// appear twice, or be returned even if the filters exclude it.
			relExpItems.addAll(upBillExpItemId);
		}
		return relExpItems;
	}
}
