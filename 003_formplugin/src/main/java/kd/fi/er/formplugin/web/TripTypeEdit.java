/*
 * Edit-form plugin for a trip type record that stops a save when another record of the same
 * creating org is already marked default, and closes the form after a successful save.
 * beforeDoOperation runs validateDefalutDataIsOnlyOne on Save operations and cancels the operation
 * if it returns false. That check reads the current model entity and queries stored records of the
 * same form entity.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class TripTypeEdit extends AbstractBasePlugIn{
	private static final String IS_DEFAULT="default";
	private static final String CREATEORG="createorg";


	public void initialize(){
		super.initialize();
		super.addItemClickListeners(new String[]{"tbmain"});
	}



	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
			IOperationResult result=afterDoOperationEventArgs.getOperationResult();
			// A failed save leaves the form open.
			if(result.isSuccess()){
				getView().close();
			}
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		Object op=args.getSource();
		if (op instanceof Save) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			// Passing the record's own pk lets an already-default record be saved again without
			// clashing with itself.
			if (!this.validateDefalutDataIsOnlyOne(dataEntity.getDynamicObject(CREATEORG),dataEntity.getPkValue())){
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String propName=e.getProperty().getName();
		if("".equalsIgnoreCase(propName)){
			getView().showMessage(ResManager.loadKDString("是否保存修改项","TripTypeEdit_0","fi-er-formplugin"));
		}

	}
	
	protected boolean validateDefalutDataIsOnlyOne(Object org,Object currentPk){
		boolean isALLow=true;
		DynamicObject dataEntity = getModel().getDataEntity(true);
		// Only a record marked default is checked; a non-default record always passes.
		if(dataEntity.getBoolean(IS_DEFAULT)){
			Object creatOrgId=ErCommonUtils.getPk(org);
			// With no create org set, the current user's company id is used for the query.
			if(creatOrgId==null) {
				creatOrgId=CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
			}
			QFilter tripTypeFilter = new QFilter(CREATEORG,"=",creatOrgId);
			tripTypeFilter=tripTypeFilter.and(IS_DEFAULT,"=", true);
            // Excludes the record being edited, which for a new record has no stored row anyway.
            tripTypeFilter=tripTypeFilter.and("id","!=", currentPk);
			DynamicObject[] types=BusinessDataServiceHelper.load(this.getView().getEntityId(),"id,number,createorg,default", new QFilter[]{tripTypeFilter});
			if(types.length>0){
				// Every match shares the queried org, so the first one's org name stands for all.
				String orgName=types[0].getDynamicObject("createorg").getString("name");
				// Records with an empty number are left out of the listed codes.
				List<String> numberList=Arrays.asList(types).stream().filter(type-> StringUtils.isNotEmpty(type.getString("number"))).map(type->type.getString("number")).collect(Collectors.toList());
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s已存在默认的出差类型，其编码值为%2$s","TripTypeEdit_1","fi-er-formplugin"),orgName, StringUtils.join(numberList,",")+"。"));
				isALLow=false;
			}
		}
		return isALLow;
	}
}
