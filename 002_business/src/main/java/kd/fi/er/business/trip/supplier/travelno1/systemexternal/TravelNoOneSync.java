/*
 * Gets a CHAILVYIHAO access token through the shared TripCommonUtil login, which reads that
 * supplier's er_biz_info configuration.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号接口。
 */
public class TravelNoOneSync {

    /** 登录差旅壹号取令牌，失败返回 null。 */
    public static String getLoginToken() {
        return TripCommonUtil.login(Supplier.CHAILVYIHAO.name()).getString("access_token");
    }
}
