package kd.fi.er.business.utils;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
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
}
