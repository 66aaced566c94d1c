/*
 * Drops invoices whose serial number is already on the form, on a separate target bill, or earlier
 * in this batch. When none remain, it throws with the dropped numbers.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 去掉单据上已有或本次重复的发票；全部重复时停止导入
 */
public class RemoveDuplicateInvoiceServiceImpl implements RemoveInvoiceService {
    private final InvoiceContext ctx;
    private final IDataModel model;

    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel model) {
        this.ctx = invoiceContext;
        this.model = model;
    }

    @Override
    public void process() {
        Set<String> serialNos = model.getEntryEntity("invoiceentry").stream().map(v -> v.getString("serialno")).collect(Collectors.toSet());
        // 导入结果归属其他单据时（移动端行程表单），该单据上的发票也算已导入
        if (ctx.targetModel != null && ctx.targetModel != model) {
            ctx.targetModel.getEntryEntity("invoiceentry").forEach(v -> serialNos.add(v.getString("serialno")));
        }
        List<String> removed = new ArrayList<>();
        // Set.add returns false for a serial number already seen, so the first of two equal
        // invoices stays and the later ones are removed and listed.
        ctx.invoices.removeIf(vo -> !serialNos.add(vo.serialNo) && removed.add(vo.serialNo));
        // Only raised when all invoices were dropped. A partial removal continues without a
        // message.
        if (ctx.invoices.isEmpty()) {
            throw new InvoiceCloudException(ResManager.loadKDString("所选发票均已导入：", "RemoveDuplicateInvoiceServiceImpl_0", "fi-er-formplugin") + String.join(",", removed));
        }
    }
}
