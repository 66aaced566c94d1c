// Plain stand-in for the host platform: connection settings of a database instance.
package kd.bos.dc.api.model;

public class DBInstance {
    private final String routeKey;

    public DBInstance(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getDBInsatnce() {
        return System.getProperty("db.instance", "h2mem");
    }

    public String getDbip() {
        return System.getProperty("db.ip", "localhost");
    }

    public String getDbport() {
        return System.getProperty("db.port", "0");
    }

    public String getDbuser() {
        return System.getProperty("db.user", "sa");
    }

    public String getDbpassword() {
        return System.getProperty("db.password", "");
    }
}
