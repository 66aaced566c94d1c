/*
 * Fills missing tax, total and net amounts in place, so later sums never meet a null.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import java.math.BigDecimal;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 补齐金额：缺税额按 0，价税合计与不含税金额互相推算
 */
public class PreHandleInvoiceServiceImpl implements PreHandleInvoiceService {
    private final InvoiceContext ctx;

    public PreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        this.ctx = invoiceContext;
    }

    @Override
    public void process() {
        for (InvoiceVO vo : ctx.invoices) {
            BigDecimal tax = vo.totalTaxAmount == null ? BigDecimal.ZERO : vo.totalTaxAmount;
            vo.totalTaxAmount = tax;
            if (vo.totalAmount == null) {
                // Example: net 100 and tax 13 give a total of 113, total 113 with tax 13 gives net
                // 100, and both missing give a total of 0.
                vo.totalAmount = vo.invoiceAmount == null ? BigDecimal.ZERO : vo.invoiceAmount.add(tax);
            }
            if (vo.invoiceAmount == null) {
                vo.invoiceAmount = vo.totalAmount.subtract(tax);
            }
        }
    }
}
