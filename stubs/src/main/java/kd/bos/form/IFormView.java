// Plain stand-in for the host platform: a form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    String getPageId();

    void showForm(FormShowParameter param);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showConfirm(String msg, MessageBoxOptions options);

    void close();

    void returnDataToParent(Object data);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void addClientCallBack(String name);

    void openUrl(String url);
}
