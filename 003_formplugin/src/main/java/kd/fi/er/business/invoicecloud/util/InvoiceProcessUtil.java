/*
 * Updates an expense bill form after invoices are imported. getOrSetRowId gives new entry rows a
 * real id. refreshLinkage copies each expense amount to the approved amount and totals them into
 * the reimbursement. updateInvoiceValidateSummary writes a one-line summary of the invoice
 * entries.
 */
package kd.fi.er.business.invoicecloud.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票导入后的单据联动
 */
public class InvoiceProcessUtil {

    /**
     * 新增的分录行主键为 0，先分配 id，以便导入环节之间互相引用
     */
    public static Long getOrSetRowId(DynamicObject row) {
        Object id = row.getPkValue();
        // Assumes the key is a Long; the new id comes from the row's entity type name and is
        // written back to the row, so later calls return the same id.
        if (id == null || ((Long) id) == 0L) {
            id = ORM.create().genLongId(row.getDataEntityType().getName());
            row.set("id", id);
        }
        return (Long) id;
    }

    /**
     * 核定金额随费用金额联动，表头报销金额取合计
     */
    public static void refreshLinkage(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("expenseentryentity");
        BigDecimal total = BigDecimal.ZERO;
        // Each row's approved amount is set to its expense amount; rows of 100 and 50.5 give a
        // reimbursement of 150.5.
        for (int i = 0; i < rows.size(); i++) {
            BigDecimal amount = rows.get(i).getBigDecimal("expenseamount");
            model.setValue("expeapprovecurramount", amount, i);
            total = total.add(amount);
        }
        model.setValue("reimburseamount", total);
    }

    /**
     * 汇总发票张数、价税合计与购方税号不符费用承担公司的张数
     */
    public static void updateInvoiceValidateSummary(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // With no cost company the tax number is "", so any invoice with a buyer tax number, or
        // with none, counts as a mismatch.
        String taxNo = costCompany == null ? "" : KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompany.getPkValue());
        // StringUtils.equals returns false for "" against null, so an invoice without a buyer tax
        // number is also counted.
        long mismatch = invoices.stream().filter(v -> !StringUtils.equals(taxNo, v.getString("buyertaxno"))).count();
        BigDecimal total = invoices.stream().map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The total is rounded half-up to two places, so 1234.565 is shown as 1234.57.
        model.setValue("invoicesummary", String.format(ResManager.loadKDString("共%1$s张发票，价税合计%2$s，购方税号不符%3$s张", "InvoiceProcessUtil_0", "fi-er-formplugin"),
                invoices.size(), total.setScale(2, RoundingMode.HALF_UP), mismatch));
    }
}
