/*
 * Helpers for a pull (draw) conversion. buildDrawArgs prepares the arguments with the current
 * form's data entity as the target bill. dealResult loads the target objects of a conversion
 * result and adds them to a list the caller supplies.
 */
package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * 上拉（选单）转换工具
 */
public class BotpDrawServiceUtil {

    public static DrawArgs buildDrawArgs(String sourceEntity, String targetEntity, IFormView view,
            ListSelectedRowCollection rows, String ruleId) {
        DrawArgs args = new DrawArgs(sourceEntity, targetEntity, rows);
        args.setRuleId(ruleId);
        // 上拉到当前单据
        args.setTargetBill(view.getModel().getDataEntity());
        return args;
    }

    public static void dealResult(ConvertOperationResult result, List<DynamicObject> resultList, BillEntityType targetType) {
        // Targets are loaded with BusinessDataReader::loadRefence for the given target type. The
        // list is appended to and not cleared, so results from several conversions accumulate in
        // it.
        DynamicObject[] targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence, targetType);
        resultList.addAll(Arrays.asList(targets));
    }
}
