// Plain stand-in for the host platform: an operation of a form, as declared in its metadata.
package kd.bos.form.operate;

import com.alibaba.fastjson.JSONObject;

public class FormOperate {
    private String operateKey;
    private JSONObject spec = new JSONObject();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public JSONObject getSpec() {
        return spec;
    }

    public void setSpec(JSONObject spec) {
        this.spec = spec;
    }
}
