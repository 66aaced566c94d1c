/*
 * Helpers for the public reimbursement bill: a project-number check that warns the user, and a
 * write-off total.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单工具
 */
public class PublicBillUtil {

    /**
     * 项目类对公报销须先填项目编号才能上拉
     */
    public static boolean checkProjectNo(IFormView view) {
        if (StringUtils.isBlank((String) view.getModel().getValue("projectno"))) {
            view.showTipNotification(ResManager.loadKDString("请先填写项目编号，再选择关联单据。", "PublicBillUtil_0", "fi-er-formplugin"));
            // False tells the caller to stop, and the tip has already been shown.
            return false;
        }
        return true;
    }

    /**
     * 汇总核销的申请金额
     */
    public static void refreshWriteOffInfo(IDataModel model) {
        // Starts at zero, so an empty write-off entry sets the total to 0.
        BigDecimal applyAmount = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity("writeoffapply")) {
            applyAmount = applyAmount.add(row.getBigDecimal("applyamount"));
        }
        model.setValue("writeoffapplyamount", applyAmount);
    }
}
