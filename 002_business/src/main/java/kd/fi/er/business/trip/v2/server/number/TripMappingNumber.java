/*
 * One constant, C_REQ, carrying the scheme code that getCode returns.
 */
package kd.fi.er.business.trip.v2.server.number;

/**
 * 集成方案映射编码。
 */
public enum TripMappingNumber {
    C_REQ("C_ReqBill");

    private final String code;

    TripMappingNumber(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
