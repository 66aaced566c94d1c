/*
 * Calls the invoice cloud over HTTP with JSON bodies. post builds the URL from the configured
 * server address plus a path. queryInvoiceDetailBySerialNo runs QueryBySerialNoAction, hands the
 * raw JSON to each registered AfterSelectInvoice extension, then parses it into InvoiceVO objects.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.HttpClientUtils;
import kd.fi.er.business.invoicecloud.InvoicePluginProxy;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云接口调用
 */
public class APIHelper {

    /**
     * Without a proxy, no extension sees the raw JSON.
     */
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO bo) {
        return queryInvoiceDetailBySerialNo(bo, null);
    }

    /**
     * 查询发票明细；原始 json 先交给扩展缓存，再解析
     */
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO bo, InvoicePluginProxy<AfterSelectInvoice> proxy) {
        String json = new QueryBySerialNoAction(bo.serialNos, bo.taxNo).execute();
        // Extensions get the raw text before parsing, so they see it even if parseInvoiceVO later
        // fails.
        if (proxy != null) {
            proxy.callReplace(afterSelect -> {
                afterSelect.cacheJsonFromInvoiceCloud(json);
                // callReplace needs a result per extension; the nulls it collects are discarded.
                return null;
            });
        }
        return InvoiceJsonParseUtils.parseInvoiceVO(json);
    }

    public static String post(String path, JSONObject body) {
        String url = KingdeeInvoiceCloudConfig.getServerUrl();
        // A blank address fails before any request is sent.
        if (StringUtils.isBlank(url)) {
            throw new InvoiceCloudException(ResManager.loadKDString("未配置发票云地址", "APIHelper_0", "fi-er-formplugin"));
        }
        try {
            return HttpClientUtils.postjson(url + path, Collections.singletonMap("Content-Type", "application/json;charset=UTF-8"), body.toJSONString());
        } catch (IOException e) {
            throw new InvoiceCloudException(ResManager.loadKDString("发票云连接失败：", "APIHelper_1", "fi-er-formplugin") + e.getMessage());
        }
    }
}
