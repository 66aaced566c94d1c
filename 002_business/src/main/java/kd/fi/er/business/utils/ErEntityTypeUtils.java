/*
 * Each method tells whether an entity number is one particular bill form by exact, case-sensitive
 * comparison with a fixed er_ form number; the constant is on the left, so a null entity gives
 * false.
 */
package kd.fi.er.business.utils;

/** Which bill an entity number stands for. */
public class ErEntityTypeUtils {
    public static boolean isDailyReimburseBill(String entity) {
        return "er_dailyreimbursebill".equals(entity);
    }

    public static boolean isPublicReimburseBill(String entity) {
        return "er_publicreimbursebill".equals(entity);
    }

    public static boolean isShareBill(String entity) {
        return "er_sharebill".equals(entity);
    }

    public static boolean isDailyLoanBill(String entity) {
        return "er_dailyloanbill".equals(entity);
    }

    public static boolean isDailyApplyBill(String entity) {
        return "er_dailyapplybill".equals(entity);
    }

    public static boolean isApplyProjectBill(String entity) {
        return "er_applyprojectbill".equals(entity);
    }

    public static boolean isDailyVehicleBill(String entity) {
        return "er_dailyvehiclebill".equals(entity);
    }

    /**
     * er_tripreqbill is also the entity GtripFieldMappingInvoke.syncReqBill pushes, as
     * er_dailyvehiclebill is for syncDailyVehicleBill.
     */
    public static boolean isTripReqBill(String entity) {
        return "er_tripreqbill".equals(entity);
    }

    public static boolean isTripReimburseBill(String entity) {
        return "er_tripreimbursebill".equals(entity);
    }
}
