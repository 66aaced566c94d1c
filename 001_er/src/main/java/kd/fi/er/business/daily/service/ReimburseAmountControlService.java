package kd.fi.er.business.daily.service;

import kd.fi.er.business.utils.ErCommonUtils;

public class ReimburseAmountControlService {

	/** 报销限额控制方式，"3"为仅提示 */
	public static String getReimburseLimitControlType(Long companyId) {
		Object value = ErCommonUtils.getEMParameter(companyId, "reimburselimitcontroltype");
		return value == null ? null : value.toString();
	}
}
