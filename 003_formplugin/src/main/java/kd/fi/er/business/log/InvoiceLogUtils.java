/*
 * Writes invoice events to the application log as one info line each, prefixed by the description
 * of the event type.
 */
package kd.fi.er.business.log;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票日志
 */
public class InvoiceLogUtils {
    private static final Log log = LogFactory.getLog(InvoiceLogUtils.class);

    public enum InvoiceOpType {
        WEB_REQUEST("发票云请求"), INVOICE_ORI_INFO("发票原始信息");

        private final String desc;

        InvoiceOpType(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static void insertLog(InvoiceOpType type, String billNo, String title, String content) {
        // Example: WEB_REQUEST, bill BX01 and title t give "【发票云请求】BX01 t：" followed by the
        // content.
        log.info("【" + type.getDesc() + "】" + billNo + " " + title + "：" + content);
    }

    public static void insertBatchLog(InvoiceOpType type, String billNo, String title, List<InvoiceVO> invoices) {
        // The whole list is serialized to JSON by fastjson.
        insertLog(type, billNo, title, JSON.toJSONString(invoices));
    }
}
