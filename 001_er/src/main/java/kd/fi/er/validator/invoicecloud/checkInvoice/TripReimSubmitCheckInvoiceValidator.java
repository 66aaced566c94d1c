/*
 * Implements the trip-reimbursement hooks of AbstractCheckInvoiceValidator, where detail rows sit
 * in entryentity inside each trip of tripentry. It flattens all trips' details into models
 * carrying both the detail index and the trip index. It decides which details need an invoice from
 * a nonzero orientryamount and the expense item's noinvoice flag. It checks the invoice number and
 * currency consistency per detail. Error texts name the trip and the detail, both one-based,
 * because detail numbering restarts inside each trip.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验 差旅报销单提交，报销明细发票信息
 * 当 费用项目不选“无票本位币报销”，则走发票管家逻辑
 */
public class TripReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {

    private static final Log log = LogFactory.getLog(TripReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        return InvoiceUtils.BillEntityType.TripReimburse;
    }

    @Override
    public List<InvoiceUtils.DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // Walks trips in order and each trip's details in order, giving rowIndex within the trip
        // and parentIndex as the trip position. The list is not pre-sized because the total detail
        // count is only known after the inner loops. For example, two trips with 2 and 1 details
        // give (0,0), (1,0), (0,1).
        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
        List<InvoiceUtils.DetailExpenseModel> models = new ArrayList<>();

        for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
            DynamicObjectCollection expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject dynamicObject = expenseEntry.get(rowIndex);
                InvoiceUtils.DetailExpenseModel model = new InvoiceUtils.DetailExpenseModel(dynamicObject, rowIndex, parentIndex);
                models.add(model);
            }
        }

        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // Trip details are judged on orientryamount rather than expenseamount. Through compareTo,
        // 0.00 counts as zero, so no invoice is required.
        BigDecimal expeAmount = detailExpense.getBigDecimal("orientryamount");
        if (expeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        return true;
    }

    /**
     * A detail needs no invoice when it lacks an expense item or the item is flagged noinvoice.
     */
    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {

        DynamicObject expense = detailExpense.getDynamicObject("expenseitem");
        if (expense == null) {
            return false;
        }

        // Item types without a noinvoice property skip the flag check and are treated as requiring
        // an invoice.
        DynamicProperty noInvoiceProp = expense.getDynamicObjectType().getProperty("noinvoice");
        if (noInvoiceProp != null) {
            Boolean noInvoice = expense.getBoolean("noinvoice");
            if (noInvoice) {
                return false;
            }
        }

        return true;
    }

    /**
     * Loads the detail's invoices by its primary key, choosing the write-back source when
     * automapinvoice is set and the linked or imported invoices otherwise. It flags mixed invoice
     * currencies or a mismatch with the detail's entry currency.
     */
    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {

        // 报销费用币别
        Long tripExpenseCurrency = ErCommonUtils.getPk(detailExpense.getDynamicObject("entrycurrency"));

        // 是否自动取单
        boolean autoInvoice = billObject.getBoolean("automapinvoice");

        List<DynamicObject> invoiceInfo;
        if (autoInvoice){
            // 自动取单，获取反写到明细的发票信息
            invoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        } else {
            // 非自动取单，获取关联发票和导入发票的信息
            invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        }

        // 没有发票，不校验
        if (invoiceInfo == null || invoiceInfo.isEmpty()) {
            return;
        }

        // 获取发票信息币别
        Set<Long> invoiceCurrencySet = invoiceInfo.stream().map(e -> {
            DynamicObject invoiceCurrency = e.getDynamicObject("invoicecurrency");
            if (invoiceCurrency == null) {
                return 0L;
            }
            return (Long)invoiceCurrency.getPkValue();
        }).collect(Collectors.toSet());

        // 发票币别多于1个
        if (invoiceCurrencySet.size() != 1) {
            addCurrencyErrorMessage(dataEntity, billObject, rowIndex, parentIndex);
            return;
        }

        // 报销费用币别与发票币别不一致
        Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
        // With exactly one invoice currency, it must equal the detail's entry currency; a null
        // entry currency is compared safely by Objects.equals.
        if (!Objects.equals(tripExpenseCurrency, invoiceCurrencyId)) {
            addCurrencyErrorMessage(dataEntity, billObject, rowIndex, parentIndex);
            return;
        }

    }

    /**
     * Only invoice-cloud, manual, and entry-import details must have a non-blank invoice number;
     * other fill methods always pass this check.
     */
    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 获取费用明细分录的填写方式
        String itemFrom = detailExpense.getString("itemfrom");
        if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), itemFrom)
                ||StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), itemFrom)
                ||StringUtils.equalsIgnoreCase(ItemFrom.EntryImport.getValue(), itemFrom)) {

            // 获取发票号码
            String invoiceNo_entry = detailExpense.getString("invoiceno_entry");
            if (StringUtils.isBlank(invoiceNo_entry)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        // The detail text is formatted first with the one-based row number, then prefixed with the
        // trip label.
        String fmt = String.format(ResManager.loadKDString("第%s行差旅明细需要导入发票或关联发票。", "TripReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin"),rowIndex + 1);

        // The trip label also uses a one-based position. For example, parentIndex 1 and rowIndex 0
        // produce a message naming trip 2 and detail row 1, joined by a full-width comma.
        String tripInfo = String.format(ResManager.loadKDString("第%s条行程", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin"), parentIndex + 1);
        fmt = tripInfo.concat("，").concat(fmt);
        addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        // Follows the same trip-then-row construction as addErrorMessage, so a currency error
        // identifies both the trip and the detail within it.
        String fmt = String.format(ResManager.loadKDString("第%s行差旅明细与发票信息币别不一致，请修改。", "TripReimSubmitCheckInvoiceValidator_4", "fi-er-opplugin"), rowIndex + 1);

        String tripInfo = String.format(ResManager.loadKDString("第%s条行程", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin"), parentIndex + 1);
        fmt = tripInfo.concat("，").concat(fmt);
        addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }
}
