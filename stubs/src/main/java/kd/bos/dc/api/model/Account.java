// Plain stand-in for the host platform: a data-centre account.
package kd.bos.dc.api.model;

public class Account {
    public DBInstance getDBInstanceByRouteKey(String routeKey) {
        return new DBInstance(routeKey);
    }
}
