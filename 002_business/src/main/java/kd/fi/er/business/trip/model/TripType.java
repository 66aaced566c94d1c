/*
 * Maps each trip business type to its order entity, its monthly checking entity and the supplier
 * operation type code. TripService and TripCommonUtil use it to choose where records are stored.
 * Domestic and international variants share entities and differ only in the code.
 */
package kd.fi.er.business.trip.model;

/**
 * 商旅业务类型：订单单据、月结账单单据与服务商服务类型（operationtype）。
 */
public enum TripType {
    PLANE("er_planeorderbill", "er_planecheckingbill", "2"),
    INTERPLANE("er_planeorderbill", "er_planecheckingbill", "4"),
    HOTEL("er_hotelorderbill", "er_hotelcheckingbill", "1"),
    INTERHOTEL("er_hotelorderbill", "er_hotelcheckingbill", "5"),
    TRAIN("er_trainorderbill", "er_traincheckingbill", "6"),
    CAR("er_vehicleorderbill", "er_vehiclecheckingbill", "3");

    private final String order;
    private final String checking;
    private final String operationtype;

    TripType(String order, String checking, String operationtype) {
        this.order = order;
        this.checking = checking;
        this.operationtype = operationtype;
    }

    public String getChecking() {
        return checking;
    }

    public String getOperationtype() {
        return operationtype;
    }

    public String getOrder() {
        return order;
    }

    /** 按业务类型名取业务类型（如 CAR）。 */
    public static TripType getTripType(String type) {
        // valueOf is case sensitive: an unknown name throws IllegalArgumentException and null
        // throws NullPointerException, so callers must pass an exact constant name such as HOTEL.
        return valueOf(type);
    }
}
