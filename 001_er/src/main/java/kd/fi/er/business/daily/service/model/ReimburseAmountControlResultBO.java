/*
 * Supplies the localized message used when a bill has no usable reimbursement quota.
 */
package kd.fi.er.business.daily.service.model;

import kd.bos.dataentity.resource.ResManager;

public class ReimburseAmountControlResultBO {

	public static String getNoQuotaMsg() {
		return ResManager.loadKDString("无可用报销额度。", "ReimburseAmountControlResultBO_0", "fi-er-opplugin");
	}
}
