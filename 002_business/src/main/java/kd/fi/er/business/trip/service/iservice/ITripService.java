/*
 * Declares the operations a supplier integration offers. Outbound, it pushes users, organizations
 * and application bills. Inbound, it lands statements, orders, order updates, images and invoices.
 * TripServiceFactory hands out TripService instances of this interface.
 */
package kd.fi.er.business.trip.service.iservice;

import java.util.List;
import java.util.Map;

public interface ITripService {

    /** 同步人员（userList），返回结果码，"200" 为成功。 */
    String synUserToTrip(Map<String, Object> params);

    /** 同步组织（orgList）。 */
    void synOrgToTrip(Map<String, Object> params);

    /** 推送出差申请单，返回结果码，"200" 为成功。 */
    String synReqbillToTrip(Object billId, String syncStatus);

    /** 推送用车申请单。 */
    void synDilyVehicleToTrip(Long billId, String status);

    /** 推送用餐申请单。 */
    void synMealApplicationBillToTrip(Long billId, String status);

    /** 拉取结算（月结）账单到 er_checkingbill。 */
    void synSettlementsFromTrip(Map<String, Object> params);

    /** 同步订单影像（jsondata：订单影像 JSON 数组）。 */
    void synImageFromTrip(Map<String, Object> params);

    /** 同步服务商推送的订单（jsondata；中兴 method、data；美团 structrue_param、detail_param）。 */
    void synOrderFromTrip(Map<String, Object> params);

    /** 同步订单变更（jsondata，businessType 业务类型）。 */
    void getOrderUpdateFromTripSettel(Map<String, Object> params);

    /** 同步发票明细（jsondata：发票 JSON 数组）。 */
    void getInvoiceDetail(Map<String, List<Object>> params);
}
