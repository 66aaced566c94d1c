/*
 * Applies the invoice checks to a corporate payment bill. Its expense detail is the single-level
 * "entryentity", so every row's parent index is -1, and the invoice title check reads the header
 * "company" field. The amount, item and invoice hooks always pass, and the invoice-required check
 * is replaced by an empty method. The currency check compares the header currency with the
 * currencies of each row's invoices. Its reporting hook is overridden to add nothing, so a
 * mismatch found here produces no row message from this class.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.utils.InvoiceUtils;

/**
 * 对公付款单提交前的发票校验
 */
public class CheckingPaySubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {


    @Override
    public String getCostCompanyField() {
        return "company";
    }

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        return InvoiceUtils.BillEntityType.CheckingPayBill;
    }

    @Override
    public List<InvoiceUtils.DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // The rows form a flat list, so -1 marks every row as having no parent row.
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("entryentity");
        List<InvoiceUtils.DetailExpenseModel> models = new ArrayList<>(expenseEntry.size());
        for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
            DynamicObject dynamicObject = expenseEntry.get(rowIndex);
            InvoiceUtils.DetailExpenseModel model = new InvoiceUtils.DetailExpenseModel(dynamicObject, rowIndex, -1);
            models.add(model);
        }
        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return true;
    }

    /**
     * 检查费用明细中的费用项目，所选的币别和对应发票是否一致-取单据头的币别
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     */
    @Override
    public void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // Every row is compared against the same header currency rather than a currency of its
        // own.
        DynamicObject currency = billObject.getDynamicObject("currency");
        long currencyId = (long) currency.getPkValue();
        List<DynamicObject> invoiceInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(billObject, (Long) detailExpense.getPkValue());
        // 所有发票的币别不一值，都报同一个错
        Set<Long> invoiceCurrencySet = invoiceInfo.stream().map(invoiceEntry -> {
            DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
            //发票币种可以为空
            if (invoiceCurrency == null) {
                return 0L;
            }
            return (Long)invoiceCurrency.getPkValue();
        }).collect(Collectors.toSet());

        // Returning on an empty invoice list means a row without invoices never counts as a
        // mismatch. The set built above is simply empty in that case.
        if(invoiceInfo == null || invoiceInfo.isEmpty()){
            return;
        }

        // More than one distinct currency among a row's invoices reports a mismatch at once,
        // without comparing against the header.
        if (invoiceCurrencySet.size() != 1) {
            addCurrencyErrorMessage(dataEntity, billObject, rowIndex, parentIndex);
            return;
        }

        Long invoiceCurrencyId = invoiceCurrencySet.iterator().next();
        // Both values are compared as Long objects, so a single invoice currency equal to the
        // header's passes, while 0L from a missing currency fails.
        if(!Objects.equals(currencyId, invoiceCurrencyId)){
            addCurrencyErrorMessage(dataEntity, billObject, rowIndex, parentIndex);
        }
    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 对公付款单，只进行发票币别和所选币别进行校验，不校验发票必录。
        return true;
    }

    @Override
    protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // 对公付款单，只进行发票币别和所选币别进行校验，不校验发票必录。
    }

    @Override
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        // 对应发票和币别不一致，不需要报单据明细级别的错误。
    }
}
