/*
 * Returns the image print template code a company has configured for a bill entity, read from the
 * company parameter keyed by "imageprinttpl_" plus the entity id.
 */
package kd.fi.er.business.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 影像服务
 */
public class ImageServiceHelper {

    /**
     * 公司为该单据配置的影像打印模板编码（公司参数 imageprinttpl_单据标识），未配置返回 null
     */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String mainEntityId, Long companyId) {
        return ErCommonUtils.getEMParameter(companyId, "imageprinttpl_" + mainEntityId);
    }
}
