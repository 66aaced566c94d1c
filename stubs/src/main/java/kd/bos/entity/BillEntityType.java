// Plain stand-in for the host platform: the main type of a bill.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String caption, String alias, JSONObject spec) {
        super(name, caption, alias, spec);
    }
}
