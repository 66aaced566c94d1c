/*
 * Confirms monthly checking bills with the travel supplier, accepting only the two suppliers
 * checked here (CHAILVYIHAO and DIDI). Field preparation makes the number, status and supplier
 * fields available to a validator. For each selected bill, the validator strips any "-" suffix,
 * loads every part sharing that base number, and checks each part's status. It then calls
 * confirmChecking, which builds a supplier-specific request, posts it and reads the reply. On
 * success, every loaded part is set to status "3" and saved together. Any failure is reported as a
 * validation error on the selected bill.
 */
package kd.fi.er.opplugin.trip.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 月结账单确认操作服务插件。
 */
public class CheckingBillConfirmOp extends AbstractOperationServicePlugIn {
	/**
	 * Separates a bill's base number from its part suffix, as in "B100-2".
	 */
	private String splitSign = "-";
	private static Log logger = LogFactory.getLog(CheckingBillConfirmOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator reads these three fields from each selected entity, so they must be loaded
		// here or getString would not see them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billnum");
		fieldKeys.add("billstatusname");
		fieldKeys.add("server");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] billEntitys = getDataEntities();
				for (ExtendedDataEntity billEntity : billEntitys) {
					DynamicObject bill = billEntity.getDataEntity();
					String serverName = bill.getString("server");
					// Any other supplier is rejected before its number is even checked.
					if (!Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverName)
							&& !Supplier.DIDI.name().equalsIgnoreCase(serverName)) {
						// 仅支持差旅壹号、滴滴
						this.addErrorMessage(billEntity, ResManager.loadKDString("目前暂不支持该服务商的单据进行账单确认。",
								"CheckingBillConfirmOp_0", "fi-er-opplugin", new Object[0]));
						continue;
					} else {
						String erpBillNum = bill.getString("billnum");
						if (StringUtils.isBlank(erpBillNum)) {
							this.addErrorMessage(billEntity, ResManager
									.loadKDString("账单编码为空。", "CheckingBillConfirmOp_2", "fi-er-opplugin", new Object[0]));
							continue;
						}
						// 截取分隔符之前的账单编码
						if ((Supplier.DIDI.name().equalsIgnoreCase(serverName) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverName))
								&& -1 != erpBillNum.indexOf(splitSign)) {
							// For example, "B100-2" becomes "B100", so confirming any one part
							// confirms the whole group under its base number.
							erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
						}
						// The number itself and its "-" parts load every part of the bill for this
						// supplier, e.g. "B100", "B100-1" and "B100-2" but not "B1000", so
						// confirmation always covers the whole group.
						QFilter qFilterBillnum = new QFilter("billnum", "=", erpBillNum)
								.or(new QFilter("billnum", "like", erpBillNum + splitSign + "%"));
						QFilter qFilterServer = new QFilter("server", "=", serverName);

						// 查询单据
						DynamicObject[] allSelectedListDate = BusinessDataServiceHelper.load("er_checkingbill",
								"operationtype,id,settlementamount,server,billnum,billstatusname",
								new QFilter[] { qFilterServer, qFilterBillnum });
						// An empty result means neither the base number nor any of its parts
						// exists for this supplier.
						if (null == allSelectedListDate || allSelectedListDate.length == 0) {
							this.addErrorMessage(billEntity, ResManager
									.loadKDString("当前账单不存在。", "CheckingBillConfirmOp_8", "fi-er-opplugin", new Object[0]));
							continue;
						}
						// The loop does not stop at the first bad part, so every offending part
						// gets its own error before the bill is skipped.
						Boolean isNotAllowStatus = false;
						for (DynamicObject dynamicObject : allSelectedListDate) {
							// 单据状态不是已审核
							if (!"2".equalsIgnoreCase(dynamicObject.getString("billstatusname"))) {
								// Points the error at the offending part's number rather than the
								// number that was selected.
								billEntity.setBillNo(dynamicObject.getString("billnum"));
								this.addErrorMessage(billEntity, ResManager.loadKDString("已审核的单据才允许确认。",
										"CheckingBillConfirmOp_1", "fi-er-opplugin", new Object[0]));
								isNotAllowStatus = true;
							} else if (!"3".equalsIgnoreCase(dynamicObject.getString("operationtype"))
									&& Supplier.DIDI.name().equalsIgnoreCase(serverName)) {
								billEntity.setBillNo(dynamicObject.getString("billnum"));
								this.addErrorMessage(billEntity, ResManager.loadKDString(
										"目前仅支持滴滴服务类型为“用车预订”的月结账单进行账单确认。", "CheckingBillConfirmOp_13",
										"fi-er-opplugin", new Object[0]));
								isNotAllowStatus = true;
							}
						}
						if (isNotAllowStatus) {
							continue;
						}
						// The remote confirmation and the save happen inside validation, and only
						// once every part of the group has passed the checks above.
						String errMsg = confirmChecking(serverName, erpBillNum, allSelectedListDate);
						if (StringUtils.isNotBlank(errMsg)) {
							this.addErrorMessage(billEntity, errMsg);
							continue;
						}
					}
				}
			}
		});
	}

	/**
	 * 确认账单
	 * @param serverName 服务商名称
	 * @param erpBillNum 账单编码
	 * @param allSelectedListDate 待确认的账单集合
	 * @return 确认失败时的提示信息，成功时为null
	 */
	private String confirmChecking(String serverName, String erpBillNum, DynamicObject[] allSelectedListDate) {
		String errMsg = null;
		String errcodeKey = null;
		String errMsgKey = "errmsg";
		String postData = null;
		String reponseData = null;
		// 根据服务商调用不同的账单确认接口，请求参数也不同
		// 如果是差旅壹号，请求差旅壹号的账单确认接口
		if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverName)) {
			// Each supplier reports its result under a different key, and success is read from
			// that key below.
			errcodeKey = "errcode";
			postData = buildTravelNoOneConfrimBodyParams(erpBillNum, allSelectedListDate);
			reponseData = HttpServiceHelper.PostData(
					TripCommonUtil.getTravelNoOneApiUrl("confirmcheckingbillurlkey"), postData);
			// 如果是滴滴，请求滴滴账单确认接口
		} else if (Supplier.DIDI.name().equalsIgnoreCase(serverName)) {
			errcodeKey = "errno";
			// DIDI is sent only the base number; the loaded parts are not sent.
			postData = buildDiDiConfrimBodyParams(erpBillNum);
			reponseData = HttpServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("billConfirmKey"),
					postData);
		} else {
			// Returns without a request, so errcodeKey and reponseData are never needed for other
			// suppliers.
			errMsg = ResManager.loadKDString("目前暂不支持该服务商的单据进行账单确认。", "CheckingBillConfirmOp_0",
					"fi-er-opplugin", new Object[0]);
			return errMsg;
		}

		JSONObject jsonObject = JSONObject.parseObject(reponseData);
		boolean isSuccess = true;
		// Success requires the code field to be the string "0"; an empty reply that parses to null
		// counts as a failure.
		if (jsonObject == null || !"0".equals(jsonObject.getString(errcodeKey))) {
			isSuccess = false;
		}
		String result = null;
		if (!isSuccess) {
			// errMsg is still null at this point, so the branch depends only on whether any reply
			// text came back; no text yields the timeout message.
			if (StringUtils.isEmpty(errMsg) && !StringUtils.isEmpty(reponseData)) {
				JSONObject response = JSONObject.parseObject(reponseData);
				errMsg = response.getString(errMsgKey);
			} else {
				errMsg = ResManager.loadKDString("连接超时，请检查服务商配置信息是否正确。", "CheckingBillConfirmOp_10",
						"fi-er-opplugin", new Object[0]);
			}
			// The result names the supplier, the base number and the reason, for example DIDI,
			// "B100" and the supplier's errmsg.
			result = String.format(
					ResManager.loadKDString("%1$s确认账单失败，账单编码:%2$s%3$s", "CheckingBillConfirmOp_11",
							"fi-er-opplugin", new Object[0]),
					  serverName, erpBillNum, errMsg);
			logger.info(String.format("确认账单,失败,账单编码: %s,上送数据postdata: %s,返回结果response: %s", erpBillNum,
					maskAccessToken(postData), reponseData));
		} else {
			for (DynamicObject dynamicObject : allSelectedListDate) {
				// Status changes only after the supplier accepts, and all parts of the group are
				// saved in one call.
				dynamicObject.set("billstatusname", "3");
			}

			SaveServiceHelper.save(allSelectedListDate);
		}
		return result;
	}

	private String buildTravelNoOneConfrimBodyParams(String billNum,
			DynamicObject[] allSelectedListDate) {
		// The "orationid" entry of the supplier configuration is sent as the corporate number.
		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
		String companyId = supplierMap.get("orationid");

		JSONObject dataObject = new JSONObject();
		dataObject.put("billNo", billNum);
		dataObject.put("confirmType", 1);
		dataObject.put("confirmState", 1);
		dataObject.put("corpConfirmName", RequestContext.get().getUserName());
		dataObject.put("corpNo", companyId);

		// 由开关控制是否上送总账单数（totalConsumeNum）和总账单费用（consumeMoney）
		if(TripSyncConfigUtil.getBoolean("ttrip_orderbill_confirm")){
			// totalConsumeNum is the part count; two parts of 100.00 and 50.50 give 2 and 150.50.
			// The array is non-empty because the validator returns early on an empty load, so
			// get() has a value.
			dataObject.put("totalConsumeNum", allSelectedListDate.length);
			BigDecimal consumeMoney = Arrays.stream(allSelectedListDate)
					.map(v -> v.getBigDecimal("settlementamount"))
					.reduce(BigDecimal::add)
					.get();
			dataObject.put("consumeMoney", consumeMoney);
		}

		JSONObject jsonObject = new JSONObject();
		// The token sits beside the data object rather than inside it.
		jsonObject.put("access_token", TravelNoOneSync.getLoginToken());
		jsonObject.put("data", dataObject);
		logger.info("商旅集成,差旅壹号确认账单,上送数据postdata: " + maskAccessToken(SerializationUtils.toJsonString(jsonObject)));
		return SerializationUtils.toJsonString(jsonObject);
	}

	private String buildDiDiConfrimBodyParams(String billNum) {

		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
		String client_id = supplierMap.get("appkey");
		String company_id = supplierMap.get("orationid");

		// 13位时间戳转换10位时间
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
		JSONObject jsonObject = new JSONObject();
		String signKey = supplierMap.get("reservedfield1");

		// 获取token，能够获取到token才向后执行
		String access_token = DiDiServiceUtil.getCacheToken(new Date());
		// A missing token aborts the operation with an exception instead of a per-bill error
		// message.
		if (access_token == null) {
			throw new KDBizException(ResManager.loadKDString("商旅集成，获取滴滴token为空，请检查配置", "CheckingBillConfirmOp_12",
					"fi-er-opplugin", new Object[0]));
		}

		jsonObject.put("bill_id", billNum);
		jsonObject.put("client_id", client_id);
		jsonObject.put("company_id", company_id);
		jsonObject.put("access_token", access_token);
		jsonObject.put("timestamp", timestamp);
		// The signature is computed over the five fields already present, so it must be generated
		// before "sign" itself is added.
		String sign = DiDiServiceUtil.genSign(jsonObject, signKey);
		jsonObject.put("sign", sign);

		logger.info("商旅集成,差旅壹号确认账单,上送数据postdata: " + maskAccessToken(SerializationUtils.toJsonString(jsonObject)));
		return SerializationUtils.toJsonString(jsonObject);
	}

	// 日志输出前隐藏请求报文中的access_token
	private static String maskAccessToken(String json) {
		// Empty input is returned as it is, since there is nothing to parse.
		if (StringUtils.isEmpty(json)) {
			return json;
		}
		JSONObject masked = JSONObject.parseObject(json);
		if (masked == null || !masked.containsKey("access_token")) {
			return json;
		}
		// Only the copy that is logged is changed; callers still send the original request string.
		masked.put("access_token", "******");
		return masked.toJSONString();
	}
}
