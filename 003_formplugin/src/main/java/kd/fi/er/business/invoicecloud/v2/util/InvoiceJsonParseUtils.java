/*
 * Parses an invoice service response into InvoiceVO objects.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 解析发票云接口返回：errcode 非 0 时抛出接口描述
 */
public class InvoiceJsonParseUtils {

    public static List<InvoiceVO> parseInvoiceVO(String json) {
        JSONObject result = JSONObject.parseObject(json);
        // A missing errcode is not "0" either, so it also throws.
        if (!"0".equals(result.getString("errcode"))) {
            throw new InvoiceCloudException(result.getString("description"));
        }
        JSONArray data = result.getJSONArray("data");
        // A response without data gives an empty, modifiable list.
        return data == null ? new ArrayList<>() : data.toJavaList(InvoiceVO.class);
    }
}
