/*
 * Holds the values ShowPageUtils.showPage reads: form id and caption are set as given, and only a
 * showType of exactly 1 opens a main new tab; any other value leaves the open style as
 * FormShowParameter sets it.
 */
package kd.fi.er.model;

/** 要打开的页面：表单标识、页面标题、打开方式("1" 主页签)。 */
public class FormModel {
    private final String formId;
    private final String caption;
    private final String showType;

    public FormModel(String formId, String caption, String showType) {
        this.formId = formId;
        this.caption = caption;
        this.showType = showType;
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        return caption;
    }

    public String getShowType() {
        return showType;
    }
}
