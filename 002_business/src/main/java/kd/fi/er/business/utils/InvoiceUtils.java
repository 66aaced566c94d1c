/*
 * Helpers over a bill's invoice entry invoiceentry and its links to expense-detail rows, for form
 * plug-ins and submit checks. An invoice reaches a detail row either through a row of
 * invoiceandexpense (expenseid to invoiceid) or through the comma-separated invoice numbers in the
 * row's invoiceno_entry field; BillEntityType decides where the detail rows live for each bill
 * shape. The check methods return one message per problem and an empty list when nothing is wrong,
 * rather than throwing.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

public class InvoiceUtils {
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    /**
     * 与费用明细行关联的发票分录 id（发票与费用明细的关联分录 invoiceandexpense）
     */
    public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseEntryId) {
        // expenseEntryId is compared with Objects.equals against the raw expenseid value, so a
        // null id matches link rows whose expenseid is null, and an id boxed as another numeric
        // type matches nothing; the invoiceid cast assumes Long.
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
        // The cast assumes the cost company's primary key is a Long.
        return new QueryInvoiceDetailParam((Long) costCompany.getPkValue(), serialNos);
    }

    /**
     * 移动端发票标签 invoicelabel 显示单据的发票张数
     */
    public static void updateInvoiceLabel(IFormView view) {
        Label label = view.getControl("invoicelabel");
        // The count is the row count of invoiceentry in the view's model, so it includes unsaved
        // edits; a form without the label control is left alone.
        if (label != null) {
            label.setText(String.format(ResManager.loadKDString("发票(%s)", "InvoiceUtils_30", "fi-er-business"),
                    view.getModel().getEntryEntity("invoiceentry").size()));
        }
    }
    /**
     * 记录即将删除的分录行
     */
    public static void outLog(IDataModel model, String entryKey, int[] rowIndexes) {
        StringBuilder rows = new StringBuilder();
        // Each row is logged as index:pk, and a null row logs null as its pk.
        for (int i : rowIndexes) {
            DynamicObject row = model.getEntryRowEntity(entryKey, i);
            rows.append(i).append(':').append(row == null ? null : row.getPkValue()).append(' ');
        }
        log.info("删除分录" + entryKey + "的行: " + rows);
    }
    /** 单据类型：费用明细分录、其父分录（行程）与金额字段 */
    public enum BillEntityType {
        /**
         * Only TripReimburse nests its detail rows under a parent entry; a null parentEntry means
         * the detail entry sits directly on the bill.
         */
        DailyReimburse(null, "expenseentryentity", "expenseamount"),
        TripReimburse("tripentry", "entryentity", "orientryamount"),
        CheckingPayBill(null, "entryentity", "amount");

        private final String parentEntry;
        private final String entry;
        private final String amountField;

        BillEntityType(String parentEntry, String entry, String amountField) {
            this.parentEntry = parentEntry;
            this.entry = entry;
            this.amountField = amountField;
        }

        /**
         * Checked in order: a tripentry property means TripReimburse, else an expenseentryentity
         * property means DailyReimburse, and any other bill falls back to CheckingPayBill.
         */
        private static BillEntityType of(DynamicObject bill) {
            if (bill.getDynamicObjectType().getProperty("tripentry") != null) {
                return TripReimburse;
            }
            return bill.getDynamicObjectType().getProperty("expenseentryentity") != null ? DailyReimburse : CheckingPayBill;
        }

        /**
         * Flattens detail rows into a new list in entry order, so trip A's rows come before trip
         * B's; adding to or removing from the list leaves the bill's collections unchanged.
         */
        private List<DynamicObject> rows(DynamicObject bill) {
            List<DynamicObject> rows = new ArrayList<>();
            if (parentEntry == null) {
                rows.addAll(bill.getDynamicObjectCollection(entry));
            } else {
                bill.getDynamicObjectCollection(parentEntry).forEach(p -> rows.addAll(p.getDynamicObjectCollection(entry)));
            }
            return rows;
        }
    }

    /** 费用明细行及其行号、父行号（平铺分录为 -1） */
    public static class DetailExpenseModel {
        private final DynamicObject dynamicObject;
        private final int rowIndex;
        private final int parentIndex;

        public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
            this.dynamicObject = dynamicObject;
            this.rowIndex = rowIndex;
            this.parentIndex = parentIndex;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public int getParentIndex() {
            return parentIndex;
        }
    }

    /** 关联或导入到费用明细行的发票（关联分录 invoiceandexpense） */
    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(DynamicObject bill, Long detailRowId) {
        // ids are the invoiceid values linked to this row, matched against invoice entry primary
        // keys; an invoice linked twice still appears once, because the invoice rows are filtered
        // rather than the links.
        Set<Long> ids = mapInvoiceSet(bill, detailRowId);
        return bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(v -> ids.contains((Long) v.getPkValue())).collect(Collectors.toList());
    }

    /** 自动取单反写到费用明细行的发票（行上的发票号 invoiceno_entry） */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long detailRowId) {
        // Example: invoiceno_entry " 001, ,002" splits into " 001", " " and "002"; the blank piece
        // is dropped and the rest are trimmed to 001 and 002. A null field yields no numbers.
        Set<String> invoiceNos = BillEntityType.of(bill).rows(bill).stream()
                .filter(r -> Objects.equals(r.getPkValue(), detailRowId))
                .flatMap(r -> Arrays.stream(StringUtils.defaultString(r.getString("invoiceno_entry")).split(",")))
                .filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toSet());
        // Matching on invoiceno is exact, so a stored number differing in case or spacing is not
        // found.
        return bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(v -> invoiceNos.contains(v.getString("invoiceno"))).collect(Collectors.toList());
    }

    /** 未与任何费用明细行关联的发票，每张一条提示 */
    public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // bound starts with every linked invoiceid and is widened by invoices reached through each
        // detail row's invoiceno_entry, so an invoice is reported only when neither way reaches
        // it.
        Set<Object> bound = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                .map(v -> v.get("invoiceid")).collect(Collectors.toSet());
        // Each detail row calls getAutoInvoiceInfoByItemId, which rebuilds the row list and scans
        // all invoices again, so the work grows with rows times invoices.
        BillEntityType.of(bill).rows(bill).forEach(r -> getAutoInvoiceInfoByItemId(bill, (Long) r.getPkValue())
                .forEach(v -> bound.add(v.getPkValue())));
        String fmt = ResManager.loadKDString("发票%s未关联费用明细，请关联后再提交。", "InvoiceUtils_0", "fi-er-business");
        return bill.getDynamicObjectCollection("invoiceentry").stream().filter(v -> !bound.contains(v.getPkValue()))
                .map(v -> String.format(fmt, invoiceName(v))).collect(Collectors.toList());
    }

    /** 需要发票的费用明细总金额须等于发票价税合计；单据无发票时不校验 */
    public static List<String> checkAmount(DynamicObject bill, BillEntityType type) {
        List<String> results = new ArrayList<>();
        List<DynamicObject> invoices = bill.getDynamicObjectCollection("invoiceentry");
        // With no invoices the check returns at once, so a bill with expense rows but no invoices
        // passes.
        if (invoices.isEmpty()) {
            return results;
        }
        BigDecimal invoiceAmount = invoices.stream().map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rows whose expense item has noinvoice set are left out; e.g. rows of 100, 50 and a
        // noinvoice row of 30 sum to 150, which must match the invoice total.
        BigDecimal expenseAmount = type.rows(bill).stream().filter(r -> !isNoInvoiceItem(r))
                .map(r -> r.getBigDecimal(type.amountField)).reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo ignores scale, so 150.00 and 150 count as equal; the message prints both with
        // trailing zeros stripped, as 150.
        if (expenseAmount.compareTo(invoiceAmount) != 0) {
            results.add(String.format(ResManager.loadKDString("费用明细总金额%1$s与发票总金额%2$s不一致，请修改。", "InvoiceUtils_1", "fi-er-business"),
                    expenseAmount.stripTrailingZeros().toPlainString(), invoiceAmount.stripTrailingZeros().toPlainString()));
        }
        return results;
    }

    /**
     * 发票购方名称、税号须为开票公司的名称与税号（公司参数 taxregnum）；ignoreBlank 为 true 时购方信息为空的发票不校验
     */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long invoiceOrgId, boolean ignoreBlank) {
        List<String> results = new ArrayList<>();
        // Without an invoice org there is nothing to compare against, so the result is empty.
        if (invoiceOrgId == null) {
            return results;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(invoiceOrgId, "bos_org");
        // A missing org compares against an empty name, so every invoice with a non-blank buyer
        // name is reported.
        String orgName = org == null ? "" : StringUtils.trimToEmpty(org.getString("name"));
        // taxregnum is resolved through getEMParameter, so it may come from the nearest superior
        // org; when none sets it the comparison is against an empty tax number.
        String orgTaxNo = StringUtils.trimToEmpty(ErCommonUtils.getEMParameter(invoiceOrgId, "taxregnum"));
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            String buyerName = StringUtils.trimToEmpty(invoice.getString("buyername"));
            // Names must match exactly after trimming while tax numbers ignore case; with
            // ignoreBlank false a blank buyer name is reported unless the org name is blank too,
            // and one invoice can yield two messages.
            if (!(ignoreBlank && buyerName.isEmpty()) && !buyerName.equals(orgName)) {
                results.add(String.format(ResManager.loadKDString("发票%1$s的购方名称与公司“%2$s”不一致。", "InvoiceUtils_2", "fi-er-business"), invoiceName(invoice), orgName));
            }
            String buyerTaxNo = StringUtils.trimToEmpty(invoice.getString("buyertaxno"));
            if (!(ignoreBlank && buyerTaxNo.isEmpty()) && !buyerTaxNo.equalsIgnoreCase(orgTaxNo)) {
                results.add(String.format(ResManager.loadKDString("发票%1$s的购方税号与公司“%2$s”的税号不一致。", "InvoiceUtils_3", "fi-er-business"), invoiceName(invoice), orgName));
            }
        }
        return results;
    }

    private static String invoiceName(DynamicObject invoice) {
        return StringUtils.defaultIfBlank(invoice.getString("invoiceno"), invoice.getString("serialno"));
    }

    /**
     * Bills whose rows lack an expenseitem property, or whose item type lacks noinvoice, treat
     * every row as needing an invoice.
     */
    private static boolean isNoInvoiceItem(DynamicObject row) {
        if (row.getDynamicObjectType().getProperty("expenseitem") == null) {
            return false;
        }
        DynamicObject item = row.getDynamicObject("expenseitem");
        return item != null && item.getDynamicObjectType().getProperty("noinvoice") != null && item.getBoolean("noinvoice");
    }
}
