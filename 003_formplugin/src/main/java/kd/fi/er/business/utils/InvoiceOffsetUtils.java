package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 发票抵扣额
 */
public class InvoiceOffsetUtils {

    /**
     * 每行费用明细的抵扣额取其关联发票的抵扣额合计
     */
    public static void refreshSingle(IDataModel model) {
        DynamicObject bill = model.getDataEntity(true);
        Map<Object, BigDecimal> offsets = bill.getDynamicObjectCollection("invoiceentry").stream()
                .collect(Collectors.toMap(DynamicObject::getPkValue, v -> v.getBigDecimal("invoiceoffsetamount"), (a, b) -> a));
        DynamicObjectCollection rows = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < rows.size(); i++) {
            BigDecimal offset = InvoiceUtils.mapInvoiceSet(bill, (Long) rows.get(i).getPkValue()).stream()
                    .map(id -> offsets.getOrDefault(id, BigDecimal.ZERO)).reduce(BigDecimal.ZERO, BigDecimal::add);
            model.setValue("offsetamount", offset, i);
        }
    }
}
