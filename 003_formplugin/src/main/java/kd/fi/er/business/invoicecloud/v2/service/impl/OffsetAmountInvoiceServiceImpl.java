/*
 * Sets each invoice's deductible tax: the full tax for types "1" and "8", and zero for every other
 * type, including a null type.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 补差：专用发票（类型 1 纸质专票、8 电子专票）的税额可抵扣，其余为 0
 */
public class OffsetAmountInvoiceServiceImpl implements IInvoiceService {
    private static final List<String> SPECIAL_TYPES = Arrays.asList("1", "8");
    private final InvoiceContext ctx;

    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext) {
        this.ctx = invoiceContext;
    }

    @Override
    public void process() {
        for (InvoiceVO vo : ctx.invoices) {
            vo.offsetAmount = SPECIAL_TYPES.contains(vo.invoiceType) ? vo.totalTaxAmount : BigDecimal.ZERO;
            // The entry map exists only if the copy step already ran. Otherwise only the invoice
            // object is updated, and Group.add later reads that value.
            Map<String, Object> entry = ctx.invoiceEntries.get(vo.serialNo);
            if (entry != null) {
                entry.put("invoiceoffsetamount", vo.offsetAmount);
            }
        }
    }
}
