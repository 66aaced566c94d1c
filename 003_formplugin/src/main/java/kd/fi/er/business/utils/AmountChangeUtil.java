package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AmountChangeUtil {

    /**
     * 收款行的币别和汇率：账户币别与单据本位币不同时取汇率表（账户币别 → 本位币），
     * 没有汇率时按本位币收款。
     */
    public static Map<String, Object> getCurrencyPayerAndParam(IDataModel model, int accountRowIndex, Long payerId) {
        Long localId = ErCommonUtils.getPk(model.getValue("currency"));
        Long currencyId = ErCommonUtils.getPk(model.getValue("accountcurrency", accountRowIndex));
        BigDecimal rate = BigDecimal.ONE;
        if (currencyId == null) {
            currencyId = localId;
        } else if (!currencyId.equals(localId)) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bd_exrate", "excval,quotetype",
                    new QFilter[] {new QFilter("orgcur", "=", currencyId).and("cur", "=", localId)});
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
        if (currAmount == null || rate == null || rate.signum() == 0) {
            return currAmount;
        }
        return "1".equals(quoteType) ? currAmount.multiply(rate).setScale(2, RoundingMode.HALF_UP)
                : currAmount.divide(rate, 2, RoundingMode.HALF_UP);
    }
}
