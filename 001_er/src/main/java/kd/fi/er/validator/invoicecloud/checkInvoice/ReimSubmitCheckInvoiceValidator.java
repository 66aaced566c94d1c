/*
 * Implements the daily-reimbursement hooks of AbstractCheckInvoiceValidator for the expense detail
 * rows in expenseentryentity. It decides whether a row needs an invoice: the row needs a nonzero
 * amount and an expense item not flagged noinvoice. For rows that need one, it checks that the
 * invoice number is filled in and that the linked invoices share the row's currency. Each model
 * carries the row's zero-based index and a parent index of -1, the same pair the check and message
 * methods take. Errors cite the row as rowIndex + 1.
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
 * 校验日常报销单提交，费用明细发票信息
 * 当 费用项目不选“无票本位币报销”，则走发票管家逻辑
 */
public class ReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {

    private static final Log log = LogFactory.getLog(ReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        return InvoiceUtils.BillEntityType.DailyReimburse;
    }

    /**
     * Builds one model per row of expenseentryentity, in row order, with parent index -1 because
     * daily reimbursement details have no enclosing entry. An empty collection yields an empty
     * list.
     */
    @Override
    public List<InvoiceUtils.DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentryentity");
        List<InvoiceUtils.DetailExpenseModel> models = new ArrayList<>(expenseEntry.size());

        for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
            DynamicObject dynamicObject = expenseEntry.get(rowIndex);
            InvoiceUtils.DetailExpenseModel model = new InvoiceUtils.DetailExpenseModel(dynamicObject, rowIndex, -1);
            models.add(model);
        }

        return models;
    }

    /**
     * Uses compareTo rather than equals so that any zero scale counts as zero: 0.00 returns false,
     * while 12.50 returns true.
     */
    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        BigDecimal expeAmount = detailExpense.getBigDecimal("expenseamount");
        if (expeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns false, meaning no invoice is required, when the row has no expense item or its item
     * is marked noinvoice.
     */
    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {

        DynamicObject expense = detailExpense.getDynamicObject("expenseitem");
        if (expense == null) {
            return false;
        }

        // The property lookup guards item types whose schema lacks noinvoice; such items are
        // treated as needing an invoice.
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
     * Fetches the invoices bound to this row by its primary key. It then reports a currency error
     * if those invoices span more than one currency or differ from the row's entry currency.
     */
    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {

        // 分录费用币别
        Long entryCurrency = ErCommonUtils.getPk(detailExpense.getDynamicObject("entrycurrency"));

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

        // 分录费用币别与发票币别不一致
        Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
        // Objects.equals tolerates a null entry currency. An entry currency of 1 against the
        // single invoice currency 1 passes, while 1 against 2 adds the error.
        if (!Objects.equals(entryCurrency, invoiceCurrencyId)) {
            addCurrencyErrorMessage(dataEntity, billObject, rowIndex, parentIndex);
            return;
        }

    }

    /**
     * Only rows filled from the invoice cloud, manually, or by entry import must carry an invoice
     * number. A blank or whitespace-only number fails them. Any other itemfrom value passes.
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
        // The placeholder receives the one-based row, so rowIndex 0 prints as row 1.
        String fmt = ResManager.loadKDString("第%s行费用明细分录需要导入发票或关联发票。", "ReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin");
        addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        // Only rowIndex appears in the text, as rowIndex + 1, since daily details have no trip to
        // name.
        String fmt = ResManager.loadKDString("第%s行费用明细币别与发票信息币别不一致，请修改。", "ReimSubmitCheckInvoiceValidator_3", "fi-er-opplugin");
        addErrorMessage(dataEntity, String.format(fmt, rowIndex + 1));
    }
}
