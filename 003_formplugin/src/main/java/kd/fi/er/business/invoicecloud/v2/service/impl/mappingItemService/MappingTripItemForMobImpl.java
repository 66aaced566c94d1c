/*
 * Gives every invoice still lacking an expense item the item of the selected row, so all of them
 * can merge into that row.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 移动端行程表单：发票导入到选中明细，未映射的发票取该明细的费用项目
 */
public class MappingTripItemForMobImpl implements IInvoiceService {
    private final InvoiceContext ctx;
    private final DynamicObject selectedItem;

    public MappingTripItemForMobImpl(InvoiceContext invoiceContext, DynamicObject selectedItem) {
        this.ctx = invoiceContext;
        this.selectedItem = selectedItem;
    }

    @Override
    public void process() {
        // With no selected row the value is null, and invoices without an item stay without one.
        Long itemId = selectedItem == null ? null : ErCommonUtils.getPk(selectedItem.get("expenseitem"));
        for (InvoiceVO vo : ctx.invoices) {
            if (vo.expenseItemId == null) {
                vo.expenseItemId = itemId;
            }
        }
    }
}
