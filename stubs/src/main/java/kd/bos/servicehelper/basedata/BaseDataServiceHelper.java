// Plain stand-in for the host platform: base data an org may use, from the entity's use-org rows (<table>_U) and control strategy.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Rows assigned to the org in the use-org table, or shared by control strategy "5". */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        String table = EntityMetadataCache.getDataEntityType(entityNumber).getAlias() + "_U";
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("BaseDataServiceHelper", DBRoute.basedata,
                "select fdataid from " + table + " where fuseorgid = ?", new Object[] {orgId})) {
            for (Row row : ds) {
                ids.add(row.getLong("fdataid"));
            }
        }
        QFilter f = new QFilter("id", "in", ids);
        f.or("ctrlstrategy", "=", "5");
        return f;
    }
}
