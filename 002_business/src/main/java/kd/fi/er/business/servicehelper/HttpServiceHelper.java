/*
 * Posts a JSON body with a UTF-8 JSON content type and returns the response text.
 */
package kd.fi.er.business.servicehelper;

import java.util.Collections;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class HttpServiceHelper {
    private static final Log logger = LogFactory.getLog(HttpServiceHelper.class);

    /** POST JSON，返回应答正文；连接失败返回 null。 */
    public static String PostData(String url, String jsonBody) {
        try {
            return HttpClientUtils.postjson(url, Collections.singletonMap("Content-Type", "application/json;charset=UTF-8"), jsonBody);
        } catch (Exception e) {
            logger.error("商旅集成,请求失败:" + url, e);
            return null;
        }
    }
}
