/*
 * Groups the invoices by expense item, keeping the order in which items first appear. Each new
 * group is appended to the context. The selected row is then handed to one group, so that group is
 * merged into it.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 按费用项目合并：同一项目的发票合为一行；选中行接收与其项目相同的一组，无相同项目时接收第一组
 */
public class MergeInvoiceServiceImpl implements MergeInvoiceService {
    private final InvoiceContext ctx;
    private DynamicObject curSelectedItem;
    private boolean importNonDeductionTaxAmount;

    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityId, IDataModel model) {
        this.ctx = invoiceContext;
    }

    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    @Override
    public void setImportNonDeductionTaxAmount(boolean importNonDeductionTaxAmount) {
        this.importNonDeductionTaxAmount = importNonDeductionTaxAmount;
    }

    @Override
    public void process() {
        Map<Long, InvoiceContext.Group> groups = new LinkedHashMap<>();
        for (InvoiceVO vo : ctx.invoices) {
            // Invoices with no item share one group under the null key, which LinkedHashMap
            // allows.
            groups.computeIfAbsent(vo.expenseItemId, itemId -> {
                InvoiceContext.Group group = new InvoiceContext.Group();
                group.expenseItemId = itemId;
                ctx.groups.add(group);
                return group;
            }).add(vo, importNonDeductionTaxAmount);
        }
        if (curSelectedItem != null && !ctx.groups.isEmpty()) {
            Long selectedItemId = ErCommonUtils.getPk(curSelectedItem.get("expenseitem"));
            // Example: items A, B, A give group A with two invoices and group B. A selected row
            // with item B marks group B, and one with item C marks the first group in the context.
            groups.getOrDefault(selectedItemId, ctx.groups.get(0)).rowId = ErCommonUtils.getPk(curSelectedItem);
        }
    }
}
