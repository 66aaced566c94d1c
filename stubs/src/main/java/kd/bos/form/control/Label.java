// Plain stand-in for the host platform: a text label.
package kd.bos.form.control;

import kd.bos.stub.Host;

public class Label extends Control {
    public void setText(String text) {
        Host.record(getView().getFormId() + " setText: " + getKey() + " " + text);
    }
}
