/*
 * Checks a trip reimbursement bill against reimbursement quota rules, but only for bills whose
 * expense parameter-setting company has quota control turned on. For each bill it first checks the
 * quota-control company field. It then walks every trip entry and its expense detail rows,
 * checking per-row preconditions: the traveler count, the control department and the expense
 * attribution date. Any failed precondition clears a shared flag, and so can an optional extension
 * service. Only while that flag stays set does it call TripReimQuotaValidate. The returned
 * messages are reported as errors or warnings depending on the company's control type and the
 * client.
 */
package kd.fi.er.validator.amount.control;

import java.time.LocalDate;
import java.time.Month;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.reimamountctl.utils.TripReimQuotaValidate;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单-校验报销限额
 * 
 */
public class TripReimAmountControlValidate extends AbstractValidator {

	/* 日志对象 */
	private static final Log log = LogFactory.getLog(TripReimAmountControlValidate.class);

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			//费用参数设置
			DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
			// A bill with no parameter-setting company gets no quota checks and no messages at
			// all.
			if (parameterSettingCompanyDO == null) {
				continue;
			}
			Long parameterSettingCompanyId = ErCommonUtils.getPk(parameterSettingCompanyDO);
			boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(parameterSettingCompanyId);
			if (isControl) {
				//额度控制公司字段
                String ctrlCompanyName = ReimburseControlUtils.getPersonReimCtlCompanyField();
				// The empty-field check applies only when the bill type defines the quota-control
				// company property. If the field is defined but empty, a fatal error is added and
				// the rest of this bill's checks are skipped.
				if (dataEntity.getDynamicObjectType().getProperties()
						.get(ctrlCompanyName) != null
						&& dataEntity.get(ctrlCompanyName) == null) {
					String reimCompanyAlias = dataEntity.getDataEntityType().getProperties().get(ctrlCompanyName).getDisplayName().getLocaleValue();
					this.addFatalErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("%s不能为空", "TripReimAmountControlValidate_0", "fi-er-opplugin"), reimCompanyAlias));
					continue;
				}
				//报销限额校验单据列表
				List<String> empCltList = SystemParamterUtil.getEmpCltBillList(parameterSettingCompanyId);
				List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(parameterSettingCompanyId);
				//是否允许跨年度
				boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(parameterSettingCompanyId);
				// The deadline month only matters when cross-year reimbursement is allowed (see
				// the check further down).
				Month maxMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(parameterSettingCompanyId);
				DynamicObjectCollection datas = dataEntity.getDynamicObjectCollection("tripentry");
				// With no trip entries there is nothing to check, so the quota validation is
				// skipped as well.
				if ((datas == null || datas.size() <= 0)) {
					continue;
				}
				// Starts true and is cleared by any failed precondition below. Clearing it skips
				// the quota check while keeping every message already added.
				boolean iscontinueValidate = true;
				for (int i = 0, size = datas.size(); i < size; i++) {
					DynamicObject 	tripentry 	= datas.get(i);
					DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
					if (entrys == null || entrys.size() <= 0) {
						continue;
					}
					for (int j = 0, len = entrys.size(); j < len; j++) {
						DynamicObject entry = entrys.get(j);
						DynamicObject travelexpenseitem = entry.getDynamicObject("travelexpenseitem");
						if (travelexpenseitem == null) {
							// A row without an expense item clears the flag without adding a
							// message and moves on to the next row.
							iscontinueValidate = false;
							continue;
						}
						String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
						// Items whose control value is "0" skip all of the row checks below.
						if(!"0".equals(isreimburseamountctl)) {
							
							DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
							// Value "1" needs exactly one traveler, so null, empty or two or more
							// travelers all fail. Each break leaves only the detail-row loop of
							// the current trip entry, so the next trip entry is still checked and
							// the same message can be added once per trip entry.
							if ("1".equals(isreimburseamountctl) && (travelers == null || travelers.size() != 1)) {
								iscontinueValidate = false;
								this.addErrorMessage(extendedDataEntity,
										ResManager.loadKDString("不支持多出差人的个人额度控制，请重新选择单个出差人。",
												"TripReimAmountControlValidate_2", "fi-er-opplugin"));
								break;
							}

							DynamicObject ctrlDept = entry.getDynamicObject("travelquotactldept");
							/* 部门额度控制且校验部门限额时, 额度控制部门字段不能为空*/
							if ("2".equals(isreimburseamountctl) && ctrlDept == null && deptCltList.contains("2")) {
								iscontinueValidate = false;
								this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("部门额度控制的费用项目，额度控制部门不允许为空。", 
										"TripReimAmountControlValidate_4", "fi-er-opplugin"));
								break;
							}
							//多单据类型支持情况下，任何一个单据类型校验部门或个人额度，即可进行下一步操作
							if(deptCltList.contains("2") || empCltList.contains("2")) {
								//费用归属日期
								LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(entry.getDate("travelhappendate"));
								if (happenDate == null) {
									iscontinueValidate = false;
									this.addErrorMessage(extendedDataEntity,
											ResManager.loadKDString("费用归属月份不允许为空。",
													"TripReimAmountControlValidate_5", "fi-er-opplugin"));
									break;
								}
								LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
								// If cross-year reimbursement is off, any expense dated in an
								// earlier year fails, even the previous year's last month.
								if (!allowOverYear && happenDate.getYear() < currentLocalDate.getYear()) {
									iscontinueValidate = false;
									this.addErrorMessage(extendedDataEntity,
											ResManager.loadKDString("额度不允许跨年报销，请修改费用归属月份。",
													"TripReimAmountControlValidate_6", "fi-er-opplugin"));
									break;
								}

								// Example with a deadline month of 3: a previous-year expense
								// passes in months 1 to 3 of the current year and fails from month
								// 4 onward, because the check is strictly greater than.
								if (allowOverYear && happenDate.getYear() == currentLocalDate.getYear() - 1
										&& currentLocalDate.getMonthValue() > maxMonth.getValue()) {
									iscontinueValidate = false;
									this.addErrorMessage(extendedDataEntity,
											String.format(ResManager.loadKDString("不允许在截止月份（%d月）后报销跨年额度，请修改费用归属月份。",
													"TripReimAmountControlValidate_7", "fi-er-opplugin"), maxMonth.getValue()));
									break;
								}

								// Expenses two or more years back always fail, whatever the
								// cross-year setting.
								if (happenDate.getYear() <= currentLocalDate.getYear() - 2) {
									iscontinueValidate = false;
									this.addErrorMessage(extendedDataEntity,
											ResManager.loadKDString("费用归属月份在两年前, 不允许报销, 请修改费用归属月份。",
													"TripReimAmountControlValidate_8", "fi-er-opplugin"));
									break;
								}
							}
						}
					}
				}
				
				String tripEntityTypes = ErStdConfig.get("trip.iscontinueValidate.entityType");
				if(tripEntityTypes != null && !"none".equals(tripEntityTypes)) {
					String billEntityType = dataEntity.getDataEntityType().getName();
					// The entity name is matched with String.contains, so any name that appears as
					// a substring of the configured text matches. The value "none" or a missing
					// key turns the extension off.
					if(tripEntityTypes.contains(billEntityType)) {
						Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.amountControl",
								"amountControl", new Object[]{dataEntity}, new Class<?>[] { DynamicObject.class });
						if (!"-1".equals(invokeExtService)) {
							// Only an explicit Boolean.FALSE from the extension clears the flag.
							// "-1", TRUE, null or any other result leaves it unchanged.
							if(Boolean.FALSE.equals(invokeExtService)) {
								iscontinueValidate = false;
							}
						}
					}
				}
				
				if (iscontinueValidate) {
					// 获取报销限额校验结果
					List<String> validMsgs = TripReimQuotaValidate.validTripReimQuota(dataEntity, this.getDataEntities());

					if (validMsgs != null && !validMsgs.isEmpty()) {
						ErrorLevel errorLevel = ErrorLevel.Error;
						String reimburseLimitControlType = ReimburseAmountControlService
								.getReimburseLimitControlType(parameterSettingCompanyId);
						// 控制方式为3时按警告提示
						if ("3".equals(reimburseLimitControlType)) {
							errorLevel = ErrorLevel.Warning;
							// 禁止无额度超标准报销(无额度报销的错误非警告)
							if (ErStdConfig.quotaZeroIsCtrl()
									&& validMsgs.contains(ReimburseAmountControlResultBO.getNoQuotaMsg())) {
								errorLevel = ErrorLevel.Error;
							}
						}

						// Web clients get every message. Any other client gets only the first
						// message, replaced by generic text when it is longer than 20 characters.
						if (StringUtils.equalsIgnoreCase("web", RequestContext.get().getClient())) {
							// web端逐条显示全部提示
							ErrorLevel finalErrorLevel = errorLevel;
							validMsgs.forEach(e -> this.addMessage(extendedDataEntity, e, finalErrorLevel));
						} else {
							String msg = validMsgs.get(0);
							if (msg.length() > 20) {
								msg = ResManager.loadKDString("超额度或者超次数报销", "TripReimAmountControlValidate_9", "fi-er-opplugin");
							}
							this.addMessage(extendedDataEntity, msg, errorLevel);
						}
					}
				}
			} 
		}
	}
}
