// Plain stand-in for the host platform: the links between bills, read from the "_lk" entries of stored bills.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TableDefine;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class BFTrackerServiceHelper {

    /** Source entity number to the ids of the source bills linked from the given bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] ids) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (Long id : ids) {
            DynamicObject bill = Store.find(entityNumber, id);
            if (bill != null) {
                collect(bill, sources);
            }
        }
        return sources;
    }

    private static void collect(DynamicObject obj, Map<String, HashSet<Long>> sources) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            String name = p.getName();
            for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                if (name.endsWith("_lk")) {
                    TableDefine table = EntityMetadataCache.loadTableDefine(row.getLong(name + "_stableid"));
                    if (table != null) {
                        sources.computeIfAbsent(table.getEntityNumber(), k -> new HashSet<>()).add(row.getLong(name + "_sbillid"));
                    }
                } else {
                    collect(row, sources);
                }
            }
        }
    }
}
