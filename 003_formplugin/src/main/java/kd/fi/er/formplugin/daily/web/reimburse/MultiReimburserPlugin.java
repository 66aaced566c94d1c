/*
 * Manages the multi-reimburser mode of an expense bill, where each expense row can carry its own
 * reimburser when ismultireimburser is ticked. It limits which users the reimburser picker offers,
 * keeps rows consistent with the applier, company and department, derives each row's cost
 * department, builds one payee row per reimburser, and checks rows on submit. An integer scope
 * from SystemParamterUtil, usually resolved from the applier, picks the company, department or
 * sub-organization rule in beforeF7Select, clientCallBack and propertyChanged. Changing the
 * applier queues the updataRowReimburserByMulti callback, whose handler rewrites rows that no
 * longer fit. Listener registration, picker filtering and payee-row deletion act on PC views only.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Bill plugin that also serves as the F7 listener for the reimburser field; apart from the logger
 * it keeps no fields and reads everything from the model and view on each event.
 */
public class MultiReimburserPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

	/**
	 * Written to only when an expense row has no reimburser during
	 * updataRowReimburserByCompanyOrDept.
	 */
	private static Log logger = LogFactory.getLog(MultiReimburserPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// On mobile views no listeners are added, so itemClick and the picker filter from this
		// plugin are never reached there.
		if (!isPCView())
            return;
        this.addItemClickListeners(new String[] { "receiveentrytoolbar" });
        this.addItemClickListeners(new String[] { "multireimburserreceivebtn" });
        this.addClickListeners(new String[] { "receiveentrytoolbar", "multireimburserreceivebtn" });
        BasedataEdit control = this.getControl("reimburser");
        // Registering this plugin here is what routes the reimburser picker through
        // beforeF7Select.
        control.addBeforeF7SelectListener(this);
	}

	/**
	 * Narrows the reimburser picker by the applier's scope with a QFilter on the users' department
	 * entries, and for scopes that have an anchor org passes that org id as initRootOrgId and
	 * initOrgId.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		//如果是移动端就不过滤报销人员
		if(this.isMobView()) {
			return;
		}

		if ("reimburser".equals(evt.getProperty().getName())) {//报销人字段过滤
			Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));

		    	// The scope comes from the applier, not the logged-in user, so picking another
		    	// applier changes which users can be chosen.
		    	int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUserNew(userId);
			QFilter qFilter = null;
			// In case 2 id stays 0 and qFilter stays null, so no initial org params are set and
			// null is handed to setFilter below.
			Long id= 0L;
			switch (multiReimburser) {
				// 全公司
				case 1 : {
					DynamicObject company = (DynamicObject) this.getModel().getValue("company");
					if (company == null){
						// A missing company returns before any filter or initial-org param is
						// applied.
						return;
					}
					id = ErCommonUtils.getPk(company);
					// Expands the company's masterid through getAllSubordinateOrgs and matches
					// users that have any department entry whose masterid is in that list.
					List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
					qFilter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
					break;
				}
				// 全集团
				case 2 : {
					break;
				}
				//包含下级（不含虚拟,无法选择虚拟的下级）
				case 3 : {
					DynamicObject company = (DynamicObject) this.getModel().getValue("company");
					if (company == null){
						return;
					}

					id = ErCommonUtils.getPk(company);
					// Case 3 anchors on the company and case 4 on the bill's org; both use the
					// pattern-excluding sub-org filter.
					qFilter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
					break;
				}
				//包含下级（不含虚拟）
				case 4 : {
					DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
					if (dept == null) {
						 return;
					}
					id = ErCommonUtils.getPk(dept);
					qFilter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
					break;
				}
				// 本部门
				default : {
					DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
					if (dept == null) {
						return;
					}
					id = ErCommonUtils.getPk(dept);
					// Covers scope 0 and every value not listed above: only users with a
					// department entry whose masterid equals the bill org's masterid.
					qFilter = QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"));
					break;
				}
			}
			ListShowParameter cardF7Param = (ListShowParameter)evt.getFormShowParameter();
			// Only scopes 0, 1, 3 and 4 with a non-zero anchor id seed the picker's initial org;
			// scope 2 never does.
			if ((multiReimburser == 0 || multiReimburser == 1 || multiReimburser == 3 || multiReimburser == 4) && id != null && id != 0L) {
					evt.getFormShowParameter().setCustomParam("initRootOrgId", id);
					evt.getFormShowParameter().setCustomParam("initOrgId", id);
			}

			cardF7Param.getListFilterParameter().setFilter(qFilter);
			// isIncludeAllSub is set for every scope, including 2.
			cardF7Param.setCustomParam("isIncludeAllSub",Boolean.TRUE);
		}
	}

	/**
	 * Returns null for a null or zero id. Otherwise it takes the org's subordinates from
	 * getSubOrgLimitLevel at level 1, loads them as bos_org from cache, drops those whose
	 * orgpattern patterntype is in excludePattren, and adds orgId back. Example: org 100 with
	 * subordinates 101 (excluded pattern) and 102 yields entryentity.dpt in {100, 102}.
	 */
	private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {
		if(orgId == null || orgId == 0L)
			return null;
		List<String> excludePattren = Arrays.asList("1", "2");
		List<Long> allOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
		Map<Object,DynamicObject> allOrgMap =  BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(), MetadataServiceHelper.getDataEntityType("bos_org")) ;
		Set<Long> allOrgNotInexcludePattern = allOrgMap.values().stream().
				filter(org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))).
				map(ErCommonUtils::getPk).collect(Collectors.toSet());
		// Added after filtering so the anchor org stays selectable whatever its own pattern is.
		allOrgNotInexcludePattern.add(orgId);
		// Unlike the masterid filters, this matches on department id directly.
		return new QFilter("entryentity.dpt", "in", allOrgNotInexcludePattern);
	}

	/**
	 * When the er_stdconfig key scope_of_multi_reimburser reads "1", it writes scope 1 to the root
	 * org's scopeofmultireimburser parameter, stores 2 in that config row and evicts its cache
	 * entry, so later loads that read 2 skip this block.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 多报销人：如果“全公司多报销人”参数为开启状态，自动设置个人/参数_多报销人圈子为“全公司”，关闭参数 “全公司多报销人”
        if ("1".equals(ErStdConfig.get("scope_of_multi_reimburser"))) {
        	ErCommonUtils.saveEMParameter(OrgUnitServiceHelper.getRootOrgId(), "scopeofmultireimburser", 1);
        	
        	DynamicObject erStdconfig = BusinessDataServiceHelper.loadSingle("er_stdconfig", "key,value", 
        			new QFilter[] { new QFilter("key", "=", "scope_of_multi_reimburser") });
        	erStdconfig.set("value", 2);
        	SaveServiceHelper.update(erStdconfig);
        	// Evicted after the update so a cached copy does not keep the value "1".
        	ErCacheUtils.remove("er_stdconfig", "scope_of_multi_reimburser");
        }
		
        IDataModel model = this.getModel();
        /**
		 * 是否多报销人根据个人设置来设置默认值(移动端)
		 */
		// 移动端新增单据
		if (this.isMobView() && this.isAddNewBill()) {
			Boolean ismultireimburser = getIsMultiReimburser();
			// beginInit and endInit wrap the default so that setting ismultireimburser here does
			// not run the propertyChanged handling, which would reset rows and payee data on a
			// fresh bill.
			model.beginInit();
			model.setValue("ismultireimburser", ismultireimburser);
			model.endInit();
		}
		
 		if (this.isPCView()) {
 			// A bill loaded on PC with the flag already ticked gets the reimburser field marked
 			// required, as ticking it in propertyChanged does.
 			Boolean multiReimburserFlag = (Boolean) model.getValue("ismultireimburser");
	 		if(multiReimburserFlag){
	 			UserEdit editor = this.getView().getControl("reimburser");
	 			if(null!=editor)
	 				editor.setMustInput(true);
	 		}
 		}
	}

	/**
	 * Handles updataRowReimburserByMulti, queued when the applier changes. It resolves the new
	 * applier's scope and passes the anchor to updataRowReimburserByCompanyOrDept: the company for
	 * scopes 1 and 3, the org for 4 and any other value except 2, which leaves rows as they are.
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		String name = e.getName();
		//申请人变化后，将不属于当前公司或部门的报销人设置为申请人
		if("updataRowReimburserByMulti".equals(name)){
			Long applierId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
			int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUserNew(applierId);
			switch(multiReimburser){
				//全公司
				case 1 : {
					Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
					// Without a company there is nothing to compare against, so rows keep their
					// reimbursers.
					if (companyId == null || companyId == 0) {
						return;
					}
					updataRowReimburserByCompanyOrDept("company", companyId, applierId,multiReimburser);
					break;
				}
				//包含下级（按公司）
				case 3: {
					Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
					if (companyId == null || companyId == 0){
						return;
					}
					updataRowReimburserByCompanyOrDept("company", companyId, applierId,multiReimburser);
					break;
				}
				//全集团(不用加反写)，以下为本部门和包含下级
				case 2 : {
					break;
				}
				case 4:
				default : {
					// Scope 0 and unlisted values fall through here with case 4 and compare
					// against the department.
					Long deptId = ErCommonUtils.getPk(this.getModel().getValue("org"));
					if (deptId == null || deptId == 0){
						return;
					}
					updataRowReimburserByCompanyOrDept("org", deptId, applierId,multiReimburser);
					break;
				}
			}
		}
	}

    /**
     * 字段值变化时处理多报销人相关数据
     * @param e  属性改变 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, so both the new value and the row index come from
        // valueSet[0].
        Object propValue = valueSet[0].getNewValue();
        // The applier's scope is resolved here and used by the org and company branches.
        Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
   		switch (propName) {
   		/*--------------------当字段为:申请人时---------------------------*/
	   		case "applier":{
	   			Boolean ismultireimburser = (Boolean)this.getModel().getValue("ismultireimburser");
   			    // Ticked: rows are re-checked against the new applier's scope through the client
   			    // callback. Unticked: rows are reset to the applier and payee rows cleared at
   			    // once.
   			    if(ismultireimburser){
	   	   			//申请人改变时按公司或部门重新设置各行报销人
 	   				this.getView().addClientCallBack("updataRowReimburserByMulti");
   			    }else 
   			    	deleteMoreReimburserData();
	   			break;
	   		}
	   		
	   		/*--------------------当字段为:本部门时---------------------------*/
	   		case "org":{
	   			 int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUserNew(userId);
	   			 // A department change clears per-row data only for scope 0, 4 and unlisted
	   			 // values, and only while the flag is ticked. Example: with scope 4 and the flag
	   			 // ticked, changing org sets every row to the applier (if the applier has a payer
	   			 // account) and empties accountentry.
	   			 if(null != propValue  && multiReimburser != 1 && multiReimburser != 3 && multiReimburser != 2 ) {
		   			 Boolean flag = (Boolean)this.getModel().getValue("ismultireimburser");
		   			 if (flag) 
		   				 deleteMoreReimburserData();
	   			 }
	   			break;
	   		}
	   		
	   		/*--------------------当字段为:公司时---------------------------*/
	   		case "company":{
	   			 int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUserNew(userId);
	   			 // Mirror of the org branch: a company change clears per-row data only for scopes
	   			 // 1, 3 and any other value except 0, 2 and 4.
	   			 if(null != propValue  && multiReimburser != 0 && multiReimburser != 4 && multiReimburser != 2){
	   				 Boolean flag = (Boolean)this.getModel().getValue("ismultireimburser");
		   			 if(flag)
		   				 deleteMoreReimburserData();
	   			 }
	   			break;
  	   		}
   		
	   		/*--------------------当字段为:勾选多报销人---------------------------*/
	   		case "ismultireimburser":{
    		    // Ticking makes reimburser required and defaults the rows to the applier.
    		    // Unticking runs deleteMoreReimburserData, which also resets rows and then clears
    		    // payee rows.
    		    if((boolean)propValue){
	    			//报销人设为必录
	    			UserEdit editor = this.getView().getControl("reimburser");
	    			editor.setMustInput(true);
	    			//开启多报销人时，费用明细的报销人默认为申请人
	    			initMultiReimburseData();
    		    }
	    		//关闭多报销人时，报销人重置为申请人并清空收款信息
    		    if( !(boolean)propValue)
    		    	deleteMoreReimburserData();
    			break;
	   		}
	   		
	   		/*--------------------当字段为:报销人信息---------------------------*/
	   		case "reimburser":{
				// When getBillCostOrgShowType returns "1", the row's cost department is not
				// derived here.
				String costOrgHeadShow = CommonServiceHelper.getBillCostOrgShowType(this.getView());
				if (StringUtils.equals("1", costOrgHeadShow)) {
	    			return;
	    		}
				if (propValue == null) {
					return;
				}
	   			//勾选多报销人后
	   			boolean flag = (boolean)this.getModel().getValue("ismultireimburser");
	   			if (flag) {
	   				Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
	   				// This branch resolves the scope by company with getScopeOfMultiReimburserNew,
	   				// unlike the other handlers, which use the applier. Scope 0 leaves
	   				// entrycostdept unchanged.
	   				int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
	   				switch (multiReimburser) {
						//默认从申请人类获取参数
						case 0: return;
						//全集团
						case 2: {
		        	    	// Scope 2: the first non-part-time department of the chosen user
		        	    	// becomes the row's entrycostdept. If all of the user's department
		        	    	// entries are part-time, nothing is set.
		        	    	DynamicObjectCollection reimburserEntry = ((DynamicObject)propValue).getDynamicObjectCollection("entryentity");
		        	    			reimburserEntry.stream()//找到不兼职部门
	        	    			   .filter(row -> row.getBoolean("ispartjob") == false)
		        	    		   .findFirst().ifPresent(dyn -> this.getModel().setValue("entrycostdept", dyn.getDynamicObject("dpt"), valueSet[0].getRowIndex()));
		        	    	break;}
						default:
						//dpt集合
		        	    DynamicObjectCollection reimburserEntry = ((DynamicObject)propValue).getDynamicObjectCollection("entryentity");
			        	//找出用户用部门在所选公司下的部门
						List<DynamicObject> validDpts = reimburserEntry.stream().filter(row -> {
							long dptId = row.getDynamicObject("dpt").getLong("id");
							List<Long> allSubordinateOrgs = null;
                            if(multiReimburser == 3){
                            	allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(companyId), 1, true);
							}
							if(multiReimburser == 4){
                            	allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(ErCommonUtils.getPk(this.getModel().getValue("org"))), 1, true);
							}
							if(allSubordinateOrgs == null || allSubordinateOrgs.isEmpty()){
								return (dptId == companyId || OrgUnitServiceHelper.getAllSuperiorOrgs("01", dptId).stream().collect(Collectors.toSet()).contains(companyId));
							}else{
                                Map<Object,DynamicObject> allSubordinateOrgsMap =  BusinessDataServiceHelper.loadFromCache(allSubordinateOrgs.toArray(), MetadataServiceHelper.getDataEntityType("bos_org")) ;
								List<String> excludePattren = Arrays.asList("1", "2");
								// The department is compared with companyId even under scope 4, so
								// the company itself still qualifies.
								return dptId == companyId || allSubordinateOrgsMap.values().stream().
										filter(org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))).
										map(ErCommonUtils::getPk).collect(Collectors.toSet()).contains(dptId);
							}
						}).collect(Collectors.toList());
		        	    //优先取非兼职部门
		        	    Map<Boolean,List<DynamicObject>> groupByIspartDeptMap = validDpts.stream().collect(Collectors.partitioningBy(row -> row.getBoolean("ispartjob")));
		        	    // Non-part-time departments win, taking the first in entry order.
		        	    // Otherwise the part-time one with the lowest id is used: part-time ids 30
		        	    // and 12 give 12. With no valid department, entrycostdept stays as it was.
		        	    if(!groupByIspartDeptMap.get(false).isEmpty()) {
		        	    	this.getModel().setValue("entrycostdept", groupByIspartDeptMap.get(false).get(0).getDynamicObject("dpt"), valueSet[0].getRowIndex());	
				    	 return;}
		        	    if(!groupByIspartDeptMap.get(true).isEmpty()) {
		        	    	//部门ID排序取最小
		        	    	Optional<DynamicObject> dptOp = groupByIspartDeptMap.get(true).stream().sorted(Comparator.comparing(row -> row.getDynamicObject("dpt").getLong("id"))).findFirst();
		        	    	this.getModel().setValue("entrycostdept", dptOp.get().getDynamicObject("dpt"), valueSet[0].getRowIndex());  
		        	    	return;}
					}
	   			}
			}
		}
    }


    /**
     * The multireimburserreceivebtn button rebuilds the payee entry. Deleting first keeps the
     * regrouping from adding a second row for reimbursers that already have one.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	if (!this.isPCView())
            return;
    	String itemKey = evt.getItemKey();
    	switch (itemKey) {
		case "multireimburserreceivebtn":
			deleteAccountEntry();
    		groupBySumAmount();
			break;
		}
    }

    /**
     * 多人相关数据处理
     */
    private void deleteMoreReimburserData() {
    	//报销人重置为申请人
    	initMultiReimburseData();
    	//删除收款信息(相当于重置了)
    	deleteAccountEntry();
	}

    /**
     *   申请人有收款账户时，将所有费用明细的报销人设为申请人
     */
	private void initMultiReimburseData() {
		IDataModel model = this.getModel();
        int expEntryCount = model.getEntryRowCount("expenseentryentity");
        Long applier = ErCommonUtils.getPk(model.getValue("applier"));
        // Rows are reset only when the applier has at least one payer account. Each setValue runs
        // the reimburser branch of propertyChanged, which may also set that row's entrycostdept.
        if (PayeeServiceHelper.getPayerAccountByPayerID(applier,false).size() > 0 ) {
            for (int i = expEntryCount - 1; i >= 0; i--) {
            	model.setValue("reimburser", applier, i);
            }
        }
	}


	/**
     * 删除所有的收款信息
     */
    private void deleteAccountEntry() {
    	// On mobile, payee rows are kept, so deleteMoreReimburserData there only resets
    	// reimbursers.
    	if(this.isMobView()){
    		return;
    	}
    	IDataModel model = this.getModel();
        model.deleteEntryData("accountentry");
    }

    /**
     * 根据报销人和报销金额汇总
     */
    private void groupBySumAmount() {
        // Groups rows that have a reimburser by user id and sums expeapprovecurramount per user,
        // then builds one payee row per user. Rows with (A, 100), (B, 50), (A, 30) give A 130 and
        // B 50, so two rows. Rows with no reimburser are ignored. Users without a default account
        // are gathered and named together in one confirm.
        IDataModel model = this.getModel();
        Set<Long> buildFailedSet = new HashSet<>();
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");

        expenseEntryDOs.stream().filter(expenseEntryDO -> {
            return expenseEntryDO.getDynamicObject("reimburser") != null;
        }).collect(Collectors.groupingBy(expenseEntryDO -> {
            return (Long)expenseEntryDO.getDynamicObject("reimburser").getPkValue();
        }, CollectorsUtil.summingBigDecimal((expenseEntryDO) -> {
            return expenseEntryDO.getBigDecimal("expeapprovecurramount");
        }))).forEach((reimburserId, approveCurrAmount) ->{
        	//收款信息生成
        	if(!buildMultiAccountEntry(reimburserId, approveCurrAmount)) {
        		buildFailedSet.add(reimburserId);
        	}
        });
        
        if (buildFailedSet.size() > 0) {
        	// Loads names for the failed user ids. The message receives the name list itself, so
        	// it shows as bracketed, comma-separated names.
        	Map<Object,DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name",
        			new QFilter[]{new QFilter("id", "in", buildFailedSet)});
    		List<String> userNameList = new ArrayList<String>(userArray.size());
    		for(DynamicObject user : userArray.values()){
    			userNameList.add(user.getLocaleString("name").getLocaleValue());
    		}
    		if(userNameList.size() > 0){
    			this.getView().showConfirm(String.format(ResManager.loadKDString("%s没有自动产生收款信息，请手工添加。","MultiReimburserPlugin_0",
                        "fi-er-formplugin", new Object[0]),userNameList),MessageBoxOptions.OK);
            }
        }
    }


    /**
     * 生成收款信息
     */
	private boolean buildMultiAccountEntry(Long reimburserId, BigDecimal approveCurrAmount) {
		// Returns false and adds no row when the reimburser has no default account. Otherwise it
		// adds one accountentry row filled from the first default account. It sets currency and
		// exchange rate, puts the summed local amount into receive and not-yet-paid, and puts the
		// converted original amount into their ori counterparts.
		IDataModel model = this.getModel();
    	List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId,null,false);
        if (null == defaultAccounts || defaultAccounts.size() < 1) {
            return false;
        } else {
        	DynamicObjectCollection expenseEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        	// Looked up before the new row is created. It takes the cost company of this
        	// reimburser's first expense row, and is empty when that row has none.
        	Optional<DynamicObject> costCompanyOp = expenseEntry.stream().filter(row -> {
        		DynamicObject rowReimburse = row.getDynamicObject("reimburser");
        		return rowReimburse != null && rowReimburse.getLong("id") == reimburserId;
        	}).map(row -> row.getDynamicObject("entrycostcompany")).findFirst();
        	
        	int rowIndex = model.createNewEntryRow("accountentry");
            CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccounts.get(0));
            Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
            // The original amount is converted with the accquotetype as it stands on the new row
            // after fillAccountEntry.
            BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(approveCurrAmount, currencyMap, 
            		(String)model.getValue("accquotetype", rowIndex));
            model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
            model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
            model.setValue("receiveamount", approveCurrAmount, rowIndex);
            model.setValue("orireceiveamount", approveOriAmount, rowIndex);
            model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
            model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
            //取该报销人首行费用明细的成本公司作为收款成本公司
            	if(costCompanyOp.isPresent() && model.getProperty("acccostcompany") != null) {
            		model.setValue("acccostcompany", costCompanyOp.get(), rowIndex);
            	}
            return true;
        }
	}

	/**
     * 提交前校验多报销人
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	// Acts only on submit. With the flag ticked, it cancels at the first row lacking a
    	// reimburser and shows its 1-based number, so an empty third row reports 3. With the flag
    	// off, it writes the applier id into reimburser_id on the data entity rows directly,
    	// bypassing setValue.
    	super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
        	case "submit":{//提交
                //多报销人控制非空
		        Boolean flag = (Boolean) this.getModel().getValue("ismultireimburser");
		        DynamicObjectCollection entrys =this.getModel().getDataEntity(true).
		                        getDynamicObjectCollection("expenseentryentity");
		        if(flag){
		            for(int i=0;i<entrys.size();i++){
		               DynamicObject entry = entrys.get(i);
		               DynamicObject reimburser = (DynamicObject) entry.get("reimburser");
		               if(null == reimburser){
		                    args.setCancel(true);
		                    int index = i + 1;
		                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请填写“费用明细”第%s行“报销人”字段","MultiReimburserPlugin_3",
                                          "fi-er-formplugin", new Object[0]   ),index));
							break;
		                }
		            }
		        }
		        //关闭多报销人后，报销人置为申请人
		        if(!flag) {
		        	Long applierId = (Long) this.getModel().getDataEntity(true).getDynamicObject("applier").getPkValue();
		            for(int i=0;i<entrys.size();i++) {
		                DynamicObject entry = entrys.get(i);
		                entry.set("reimburser_id", applierId);
		            }
		        }
		        break;
        	}
    	}

    }

    /**
     * Exact complement of isMobView: any view that is not an IMobileView counts as PC.
     */
    private boolean isPCView() {
        boolean isPCView = false;
        IFormView view = this.getView();
        if (!(view instanceof IMobileView)) {
            isPCView = true;
        }
        return isPCView;
    }
    
    private boolean isMobView() {
        boolean isMobView = false;
        IFormView view = this.getView();
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }
    
    /**
     * 是否新增状态的单据
     */
    private boolean isAddNewBill() {
        boolean isAddNewBill = false;
        // The cast assumes the view was opened with a BillShowParameter.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (BillOperationStatus.ADDNEW.equals(billShowParameter.getBillStatus())) {
            isAddNewBill = true;
        }
        return isAddNewBill;
    }
    
    /**
     * 查询个人设置中的是否多报销人
     */
    private static Boolean getIsMultiReimburser() {
        // Reads the logged-in user's first personal-setting record, not the applier's, and gives
        // false when there is none.
        boolean ismultireimburser = false;
        DynamicObject[] personalSettingInfos = CommonServiceHelper.getTripPersonalSetting(Long.parseLong(RequestContext.get().getUserId()));
        if (personalSettingInfos != null && personalSettingInfos.length > 0) {
        	ismultireimburser = personalSettingInfos[0].getBoolean("ismultireimburser");
        }
        return ismultireimburser;
    }
    
    
    /**
     * 
     * @param updataFlag：company表示公司，org表示部门
     * @param newFlagId：更新后的公司或部门ID
     */
    private void updataRowReimburserByCompanyOrDept(String updataFlag,Long newFlagId,Object applier,int multiReimburser) {
    	// Walks the expense rows and keeps a row's reimburser when any of that user's department
    	// entries matches newFlagId. For "company" the entry's company comes from
    	// initCompanyByDept, and for "org" the department id itself is compared. Rows with no
    	// match or no reimburser are set to applier. Each loop pass increments rowIndex exactly
    	// once, so it tracks the row. Example: "org" with newFlagId 200 keeps a user in
    	// departments 150 and 200 but resets a user in 150 only.
    	IDataModel model = this.getModel();
    	DynamicObjectCollection expenses = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
    	int rowIndex = 0;
        List<String> excludePattren = Arrays.asList("1", "2");
        for (DynamicObject expense : expenses) {
    		boolean flag = true;
    		DynamicObject reimburser = expense.getDynamicObject("reimburser");
    		if(reimburser != null) {
    			DynamicObjectCollection reimburserEntrys = reimburser.getDynamicObjectCollection("entryentity");
	    		for (DynamicObject entry : reimburserEntrys) {
	    			Long commonID = null;
	    			DynamicObject dept = entry.getDynamicObject("dpt");
	    			if (dept != null) {
	    				Long deptID = (Long) dept.getPkValue();
	    				if(updataFlag.equals("company")){
            				commonID = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
            				//跳过虚拟类型的组织
							if(multiReimburser == 3){
								if(commonID != null) {
									DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(commonID,
											MetadataServiceHelper.getDataEntityType("bos_org"));
									if (excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))) {
										// continue skips only this department entry, so another
										// entry of the same user can still match.
										continue;
									}
								}
							}
	    					if (commonID != null && commonID.equals(newFlagId)) {
		    					rowIndex++;
		    					flag = false;
		    					break;
		    				}
	    				} else {
							// Under scope 4, departments with an excluded pattern are skipped
							// before comparing ids.
							if(multiReimburser == 4){
								DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(deptID,
										MetadataServiceHelper.getDataEntityType("bos_org"));
								if (excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))) {
									continue;
								}
							}
	    		    		if (deptID.equals(newFlagId)) {
	    		    			rowIndex++;
	    		    			flag = false;
	    		    			break;
	    		    		}
	    				}
	    			} 
	    		}
    		} else {
    			logger.info("reimburser is null.");
    		}
    		if(flag) 
    			model.setValue("reimburser", applier, rowIndex++);
    	}
    }
}
