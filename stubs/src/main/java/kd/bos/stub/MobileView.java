// Plain stand-in for the host platform: an open mobile form.
package kd.bos.stub;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileView extends View implements IMobileView {
    protected MobileView(FormShowParameter param, View parent) {
        super(param, parent);
    }
}
