/*
 * Keeps the offset amounts of detail rows in step with the offset amounts of their linked
 * invoices. invoiceOffset sums the invoiceoffsetamount of each invoice entry linked to one row
 * through InvoiceUtils.mapInvoiceSet. refreshSingle writes that sum into every expense row.
 * computeAllItemOffsetAndSpecial and refreshInvoiceOffsetAndOutAmount send trip item rows through
 * setOffset, which clamps the offset and keeps the transfer-out amount equal to tax minus offset.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 发票抵扣额
 */
public class InvoiceOffsetUtils {

    /**
     * 每行费用明细的抵扣额取其关联发票的抵扣额合计
     */
    public static void refreshSingle(IDataModel model) {
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection rows = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < rows.size(); i++) {
            model.setValue("offsetamount", invoiceOffset(bill, rows.get(i)), i);
        }
    }

    /** 明细行关联发票的抵扣额合计 */
    static BigDecimal invoiceOffset(DynamicObject bill, DynamicObject row) {
        // The map is rebuilt on each call, and duplicate invoice pks keep their first value.
        // Linked ids that have no invoice entry count as zero below.
        Map<Object, BigDecimal> offsets = bill.getDynamicObjectCollection("invoiceentry").stream()
                .collect(Collectors.toMap(DynamicObject::getPkValue, v -> v.getBigDecimal("invoiceoffsetamount"), (a, b) -> a));
        return InvoiceUtils.mapInvoiceSet(bill, (Long) row.getPkValue()).stream()
                .map(id -> offsets.getOrDefault(id, BigDecimal.ZERO)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 各行程中关联了发票的明细：抵扣额取关联发票（专票）的抵扣额合计，但不超过税额，余下税额为进项转出
     */
    public static void computeAllItemOffsetAndSpecial(IDataModel model) {
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (int trip = 0; trip < trips.size(); trip++) {
            DynamicObjectCollection items = trips.get(trip).getDynamicObjectCollection("entryentity");
            for (int row = 0; row < items.size(); row++) {
                // Rows with no linked invoice are left untouched, so any offset already on them
                // stays.
                if (!InvoiceUtils.mapInvoiceSet(bill, (Long) items.get(row).getPkValue()).isEmpty()) {
                    // The row and trip indexes are the child and parent indexes the model uses to
                    // address the nested entry.
                    setOffset(model, items.get(row), invoiceOffset(bill, items.get(row)), row, trip);
                }
            }
        }
    }

    /** 抵扣额限于 [0, 税额]，进项转出 = 税额 - 抵扣额 */
    static void setOffset(IDataModel model, DynamicObject item, BigDecimal offset, int row, int parentRow) {
        BigDecimal tax = item.getBigDecimal("taxamount");
        // Example: tax 13 and offset 20 give 13, and offset -5 gives 0. If the tax is negative the
        // upper bound becomes 0, so the offset is 0.
        offset = offset.max(BigDecimal.ZERO).min(tax.max(BigDecimal.ZERO));
        model.setValue("offsetamount", offset, row, parentRow);
        // compareTo ignores scale, so 5.0 and 5.00 count as equal; the transfer-out is written
        // only when its value really differs.
        if (item.getBigDecimal("iteminoutamount").compareTo(tax.subtract(offset)) != 0) {
            model.setValue("iteminoutamount", tax.subtract(offset), row, parentRow);
        }
    }

    /**
     * 用户改了进项转出：抵扣额 = 税额 - 进项转出（转出超出税额时以税额为限）
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int rowIndex, int parentRowIndex) {
        IDataModel model = view.getModel();
        DynamicObject item = model.getEntryRowEntity("entryentity", rowIndex, parentRowIndex);
        // Example: tax 13 and transfer-out 5 give offset 8, and the transfer-out stays 5.
        // Transfer-out 20 gives -7, which is clamped to 0, and the transfer-out is then reset to
        // 13.
        setOffset(model, item, item.getBigDecimal("taxamount").subtract(item.getBigDecimal("iteminoutamount")), rowIndex, parentRowIndex);
    }
}
