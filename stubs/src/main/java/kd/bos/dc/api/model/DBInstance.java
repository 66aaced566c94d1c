// Plain stand-in for the host platform: connection settings of a database instance.
package kd.bos.dc.api.model;

import com.alibaba.fastjson.JSONObject;

public class DBInstance {
    private final String routeKey;
    private final JSONObject conf;

    public DBInstance(String routeKey, JSONObject conf) {
        this.routeKey = routeKey;
        this.conf = conf;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getDBInsatnce() {
        return conf.getString("instance");
    }

    public String getDbip() {
        return conf.getString("ip");
    }

    public String getDbport() {
        return conf.getString("port");
    }

    public String getDbuser() {
        return conf.getString("user");
    }

    public String getDbpassword() {
        return conf.getString("password");
    }
}
