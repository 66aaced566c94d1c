// Plain stand-in for the host platform: how a form opens.
package kd.bos.form;

import java.util.Map;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private Map<String, String> custParam;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
