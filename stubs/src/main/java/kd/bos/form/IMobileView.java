// Plain stand-in for the host platform: a mobile form view.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
