/*
 * Plain holder with public fields for one invoice. editInvoice reads serialNo to find the created
 * entry in the context, and reads invoiceNo for the new number it writes into the expense rows.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 发票云返回的发票信息；offsetAmount、expenseItemId 由导入流程补充
 */
public class InvoiceVO {
    public String serialNo;
    public String invoiceCode;
    public String invoiceNo;
    public String invoiceType;
    public Date invoiceDate;
    public BigDecimal totalAmount;
    public BigDecimal invoiceAmount;
    public BigDecimal totalTaxAmount;
    public String buyerName;
    public String buyerTaxNo;
    public BigDecimal offsetAmount;
    public Long expenseItemId;
}
