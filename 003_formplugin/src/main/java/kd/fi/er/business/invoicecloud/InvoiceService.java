/*
 * Queries the image attachments of the bill shown in a form from the invoice cloud. One shared
 * instance is returned by getInstanceService. queryAttachments posts the bill number to
 * /invoice/attachments through APIHelper.post and maps the response data to AttachVo. Every
 * failure path ends in an empty list, so callers never get null.
 */
package kd.fi.er.business.invoicecloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

/**
 * 发票云影像服务
 */
public class InvoiceService {
    private static final Log log = LogFactory.getLog(InvoiceService.class);
    private static final InvoiceService INSTANCE = new InvoiceService();

    public static InvoiceService getInstanceService() {
        return INSTANCE;
    }

    /**
     * 查询单据在发票云中的影像列表，查询失败时记录日志并返回空列表
     */
    public List<AttachVo> queryAttachments(AbstractImportInvoicePlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        JSONObject body = new JSONObject();
        // billNo is null when the model has no billno property, so the model is never asked for a
        // field it lacks.
        body.put("billNo", model.getProperty("billno") == null ? null : model.getValue("billno"));
        try {
            JSONObject result = JSONObject.parseObject(APIHelper.post("/invoice/attachments", body));
            // errcode "0" marks success; a success without data still gives an empty list.
            if ("0".equals(result.getString("errcode"))) {
                JSONArray data = result.getJSONArray("data");
                return data == null ? new ArrayList<>() : data.toJavaList(AttachVo.class);
            }
            log.info("查询发票影像失败：" + result.getString("description"));
        } catch (Exception e) {
            log.error(e);
        }
        return new ArrayList<>();
    }
}
