/*
 * Shared state of one invoice import. Each processing step reads the invoice list and writes its
 * results into the maps and the group list, so a later step sees what an earlier one stored. Group
 * sums the amounts of the invoices that will fill one expense row.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 一次发票导入的上下文，由各处理环节依次读写
 */
public class InvoiceContext {
    public final List<InvoiceVO> invoices;
    public Long companyId;
    public boolean useExpenseDate;
    /** 导入所在表单的模型；导入结果最终归属的单据模型（移动端行程表单时为其父单据） */
    public IDataModel model;
    public IDataModel targetModel;
    /** 流水号 -> 发票分录字段值 */
    public final Map<String, Map<String, Object>> invoiceEntries = new LinkedHashMap<>();
    /** 流水号 -> 发票分录行 id */
    public final Map<String, Long> invoiceEntryIds = new LinkedHashMap<>();
    public final List<Group> groups = new ArrayList<>();

    public InvoiceContext(List<InvoiceVO> invoices) {
        // Copied so that a step removing invoices never changes the caller's list.
        this.invoices = new ArrayList<>(invoices);
    }

    /**
     * 合并结果：一组发票对应一行费用明细，rowId 为空时新增一行
     */
    public static class Group {
        public Long rowId;
        public Long expenseItemId;
        public BigDecimal amount = BigDecimal.ZERO;
        public BigDecimal taxAmount = BigDecimal.ZERO;
        public final List<InvoiceVO> invoices = new ArrayList<>();

        /**
         * 金额取价税合计；税额取可抵扣税额，导入不可抵扣税额时取全部税额
         */
        public void add(InvoiceVO vo, boolean importNonDeductionTaxAmount) {
            invoices.add(vo);
            amount = amount.add(vo.totalAmount);
            // Example: offset amounts 13 and 0 give a tax of 13, while total taxes 13 and 6 give
            // 19 when non-deductible tax is imported.
            taxAmount = taxAmount.add(importNonDeductionTaxAmount ? vo.totalTaxAmount : vo.offsetAmount);
        }
    }
}
