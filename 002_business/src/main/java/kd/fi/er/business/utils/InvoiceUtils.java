package kd.fi.er.business.utils;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

public class InvoiceUtils {
    // --- invoice import (issue 10) ---
    /**
     * 与费用明细行关联的发票分录 id（发票与费用明细的关联分录 invoiceandexpense）
     */
    public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseEntryId) {
        return bill.getDynamicObjectCollection("invoiceandexpense").stream()
                .filter(v -> Objects.equals(v.get("expenseid"), expenseEntryId))
                .map(v -> (Long) v.get("invoiceid")).collect(Collectors.toSet());
    }

    /**
     * XH 明细查询参数；无费用承担公司或未给流水号时为 null
     */
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(AbstractFormPlugin plugin, DynamicObject costCompany, List<String> serialNos) {
        if (costCompany == null || serialNos == null || serialNos.isEmpty()) {
            return null;
        }
        return new QueryInvoiceDetailParam((Long) costCompany.getPkValue(), serialNos);
    }
    // --- end invoice import ---

    // --- mobile trip invoice import (issue 11) ---
    /**
     * 移动端发票标签 invoicelabel 显示单据的发票张数
     */
    public static void updateInvoiceLabel(IFormView view) {
        Label label = view.getControl("invoicelabel");
        if (label != null) {
            label.setText(String.format(ResManager.loadKDString("发票(%s)", "InvoiceUtils_30", "fi-er-business"),
                    view.getModel().getEntryEntity("invoiceentry").size()));
        }
    }
}
