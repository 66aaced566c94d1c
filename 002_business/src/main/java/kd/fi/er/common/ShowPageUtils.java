package kd.fi.er.common;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.model.FormModel;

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

    /** Opens the page that the FormModel describes, as a child of the plug-in's view. */
    public static void showPage(FormModel model, AbstractFormPlugin plugin) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(model.getFormId());
        param.setCaption(model.getCaption());
        if ("1".equals(model.getShowType())) {
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        plugin.getView().showForm(param);
    }
}
