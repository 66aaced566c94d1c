// Plain stand-in for the host platform: a data-centre account with its configured database instances.
package kd.bos.dc.api.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Account {
    private final JSONArray instances;

    public Account(JSONArray instances) {
        this.instances = instances;
    }

    /** The instance configured for the route; a route without its own instance uses the first one. */
    public DBInstance getDBInstanceByRouteKey(String routeKey) {
        JSONObject found = instances.isEmpty() ? new JSONObject() : instances.getJSONObject(0);
        for (int i = 0; i < instances.size(); i++) {
            if (routeKey.equals(instances.getJSONObject(i).getString("number"))) {
                found = instances.getJSONObject(i);
            }
        }
        return new DBInstance(routeKey, found);
    }
}
