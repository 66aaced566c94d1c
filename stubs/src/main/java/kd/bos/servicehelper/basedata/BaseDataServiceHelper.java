// Plain stand-in for the host platform: base data sharing is not modelled, every stored row may be used.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
