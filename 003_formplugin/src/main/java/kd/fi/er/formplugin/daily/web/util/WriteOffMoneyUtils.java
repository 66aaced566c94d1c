/*
 * Reorders the rows of the loan write-off entry in place by loan date, then refreshes that grid.
 */
package kd.fi.er.formplugin.daily.web.util;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 冲借款分录工具
 */
public class WriteOffMoneyUtils {

    /**
     * 冲借款分录按借款日期升序，先借先冲
     */
    public static void sortWriteOffEntry(IFormView view) {
        IDataModel model = view.getModel();
        // Forms without the writeoffmoney entry are left unchanged.
        if (model.getProperty("writeoffmoney") == null) {
            return;
        }
        // Rows without a loan date sort to the end instead of causing an exception.
        model.getEntryEntity("writeoffmoney").sort(Comparator.comparing((DynamicObject row) -> row.getDate("loandate"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        view.updateView("writeoffmoney");
    }
}
