// Plain stand-in for the host platform: what a mobile form is opened with.
package kd.bos.form;

import java.util.Map;

public class MobileFormShowParameter extends FormShowParameter {
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        return init(new MobileFormShowParameter(), params);
    }
}
