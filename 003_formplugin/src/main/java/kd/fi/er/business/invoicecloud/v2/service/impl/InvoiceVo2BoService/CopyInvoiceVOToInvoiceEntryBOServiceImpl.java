/*
 * Builds one map of invoice-entry field values per invoice, keyed by serial number, and stores it
 * in the shared context. A later step writes these maps onto the bill's invoice entry rows. The
 * currency comes from the setter, not from the invoice.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票 VO 转为发票分录字段值，币别取单据币别
 */
public class CopyInvoiceVOToInvoiceEntryBOServiceImpl implements IInvoiceService {
    private static final Log log = LogFactory.getLog(CopyInvoiceVOToInvoiceEntryBOServiceImpl.class);
    private final InvoiceContext ctx;
    private final String entityId;
    /**
     * Stays null unless setInvoiceCurrencyId is called before process, and that null is then
     * written into every entry.
     */
    private Long invoiceCurrencyId;

    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext, String entityId) {
        this.ctx = invoiceContext;
        this.entityId = entityId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    @Override
    public void process() {
        for (InvoiceVO vo : ctx.invoices) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("serialno", vo.serialNo);
            entry.put("invoicecode", vo.invoiceCode);
            entry.put("invoiceno", vo.invoiceNo);
            entry.put("invoicetype", vo.invoiceType);
            entry.put("invoicedate", vo.invoiceDate);
            entry.put("totalamount", vo.totalAmount);
            entry.put("invoicetaxamount", vo.totalTaxAmount);
            entry.put("buyername", vo.buyerName);
            entry.put("buyertaxno", vo.buyerTaxNo);
            entry.put("invoicecurrency", invoiceCurrencyId);
            // A repeated serial number overwrites the earlier map but keeps that map's first
            // position in the ordered map.
            ctx.invoiceEntries.put(vo.serialNo, entry);
        }
        log.info(entityId + " 发票分录：" + ctx.invoiceEntries.keySet());
    }
}
