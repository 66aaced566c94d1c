/*
 * Bean holding the invoice and attachment lists returned by the XH invoice cloud page.
 * handleXhInvoice passes only the invoice list to executeProcess and does not read the
 * attachments.
 */
package kd.fi.er.common.model.invoice.xh;

import java.util.List;

import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * XH 发票云页面返回的数据：发票与附件
 */
public class SimpleXhInvoiceVO {
    private List<InvoiceVO> invoiceData;
    private List<AttachVo> attachData;

    public List<InvoiceVO> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceVO> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<AttachVo> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachVo> attachData) {
        this.attachData = attachData;
    }
}
