/*
 * Lists the supported suppliers. The constant name keys the er_biz_info lookup and is stored in
 * the server field of landed rows. TripCommonUtil.getStandtripname exposes the
 * name-to-service-name map.
 */
package kd.fi.er.business.trip.supplier;

/**
 * 商旅服务商；值即枚举名，serviceName 为 TripServiceFactory 使用的服务名。
 */
public enum Supplier {
    XIECHENG("CTripService"),
    DIDI("DiDiTripService"),
    CHAILVYIHAO("TTripService"),
    MEITUAN("MeiTuanTripService"),
    GAODE("GaoDeTripService"),
    ZHONGXING("ZhongXingTripService");

    private final String serviceName;

    Supplier(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getValue() {
        return name();
    }

    public String getServiceName() {
        return serviceName;
    }
}
