// Plain stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NewTabPage, MainNewTabPage
}
