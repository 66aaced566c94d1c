package kd.fi.er.common;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ShowPageUtils {
    /** Opens the bill formId with pkValue for viewing in a new tab. */
    public static void openLinkedForm(Object pkValue, String formId, IFormView view) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(pkValue);
        param.setBillStatus(BillOperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
