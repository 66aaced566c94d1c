/*
 * Amount helpers for reimbursement forms: the currency and rate for a payee row, conversion of a
 * local amount to the original currency, offset recalculation after a tax change, and the
 * reimbursement and payment totals. getCurrencyPayerAndParam returns the map whose exchangeRate
 * entry getOriAmount reads.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;

public class AmountChangeUtil {

    /**
     * 收款行的币别和汇率：账户币别与单据本位币不同时取汇率表（账户币别 → 本位币），
     * 没有汇率时按本位币收款。
     */
    public static Map<String, Object> getCurrencyPayerAndParam(IDataModel model, int accountRowIndex, Long payerId) {
        Long localId = ErCommonUtils.getPk(model.getValue("currency"));
        Long currencyId = ErCommonUtils.getPk(model.getValue("accountcurrency", accountRowIndex));
        BigDecimal rate = BigDecimal.ONE;
        // An account row without a currency pays in the local currency at rate 1.
        if (currencyId == null) {
            currencyId = localId;
        } else if (!currencyId.equals(localId)) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bd_exrate", "excval,quotetype",
                    new QFilter[] {new QFilter("orgcur", "=", currencyId).and("cur", "=", localId)});
            // Without a rate row, the account currency is dropped and the rate stays 1.
            if (row == null) {
                currencyId = localId;
            } else {
                rate = row.getBigDecimal("excval");
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("currencyId", currencyId);
        map.put("exchangeRate", rate);
        return map;
    }

    /** 本位币金额折算为原币：直接报价（"0"）除以汇率，间接报价（"1"）乘以汇率 */
    public static BigDecimal getOriAmount(BigDecimal currAmount, Map<String, Object> currencyMap, String quoteType) {
        BigDecimal rate = (BigDecimal) currencyMap.get("exchangeRate");
        // A null amount, or a missing or zero rate, returns the amount unchanged rather than
        // dividing by zero.
        if (currAmount == null || rate == null || rate.signum() == 0) {
            return currAmount;
        }
        // Example: 700 at rate 7 gives 100.00 when directly quoted, and 100 at rate 0.5 gives
        // 50.00 when indirectly quoted.
        return "1".equals(quoteType) ? currAmount.multiply(rate).setScale(2, RoundingMode.HALF_UP)
                : currAmount.divide(rate, 2, RoundingMode.HALF_UP);
    }

    /**
     * 税额变化后重算该行的抵扣额与进项转出：抵扣额取关联发票抵扣额（无关联发票时保留原值），不超过新税额
     */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentRowIndex, ChangeField field) {
        DynamicObject item = model.getEntryRowEntity("entryentity", rowIndex, parentRowIndex);
        DynamicObject bill = model.getDataEntity(true);
        BigDecimal offset = InvoiceUtils.mapInvoiceSet(bill, (Long) item.getPkValue()).isEmpty()
                ? item.getBigDecimal("offsetamount") : InvoiceOffsetUtils.invoiceOffset(bill, item);
        InvoiceOffsetUtils.setOffset(model, item, offset, rowIndex, parentRowIndex);
    }

    /**
     * 报销金额：表头取全部行程明细 orientryamount 合计；withTrip 时同时写各行程小计
     */
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, boolean withTrip) {
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            BigDecimal tripAmount = trips.get(i).getDynamicObjectCollection("entryentity").stream()
                    .map(v -> v.getBigDecimal("orientryamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (withTrip) {
                model.setValue("tripreimburseamount", tripAmount, i);
            }
            total = total.add(tripAmount);
        }
        // The header is written whether or not withTrip is set.
        model.setValue("reimburseamount", total);
    }

    /**
     * 付款金额：冲借款方式 "1"（先冲借款）时为报销金额减冲借款金额（不小于 0），否则为报销金额
     */
    public static void refreshPayAmount(IFormView view, IDataModel model, String loanCheckType) {
        DynamicObject bill = model.getDataEntity();
        BigDecimal amount = bill.getBigDecimal("reimburseamount");
        if ("1".equals(loanCheckType)) {
            // Example: a reimbursement of 100 and a loan of 30 pay 70, while a loan of 150 pays 0.
            amount = amount.subtract(bill.getBigDecimal("loanamount")).max(BigDecimal.ZERO);
        }
        model.setValue("payamount", amount);
    }
}
