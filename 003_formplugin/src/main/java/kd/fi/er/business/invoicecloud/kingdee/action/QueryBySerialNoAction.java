/*
 * Posts serial numbers and a tax number to /invoice/detail and returns the response text unparsed.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * 按流水号（逗号分隔）查询发票明细，返回接口原始 json
 */
public class QueryBySerialNoAction {
    private final String serialNo;
    private final String taxNo;

    /**
     * Without a tax number, "" is sent.
     */
    public QueryBySerialNoAction(String serialNo) {
        this(serialNo, "");
    }

    public QueryBySerialNoAction(String serialNo, String taxNo) {
        this.serialNo = serialNo;
        this.taxNo = taxNo;
    }

    public String execute() {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        // Items are trimmed and empty ones dropped, so " A1, ,B2," is sent as ["A1", "B2"].
        body.put("serialNos", Arrays.stream(serialNo.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray());
        return APIHelper.post("/invoice/detail", body);
    }
}
