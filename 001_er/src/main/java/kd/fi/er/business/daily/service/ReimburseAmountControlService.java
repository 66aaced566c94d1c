/*
 * Reads a company's reimbursement limit control type from its expense-management company
 * parameters.
 */
package kd.fi.er.business.daily.service;

import kd.fi.er.business.utils.ErCommonUtils;

public class ReimburseAmountControlService {

	/** 报销限额控制方式，"3"为仅提示 */
	public static String getReimburseLimitControlType(Long companyId) {
		return ErCommonUtils.getEMParameter(companyId, "reimburselimitcontroltype");
	}
}
