// Plain stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    private static final DynamicObjectType ROW = new DynamicObjectType("queryrow");

    /** One row per matching header, or per matching entry row when entry fields are selected. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] fields = selectFields.split(",");
        List<String> entryPath = new ArrayList<>();
        for (String f : fields) {
            List<String> path = entries(type, f.trim().split("\\s+")[0].split("\\."));
            if (path.size() > entryPath.size()) {
                entryPath = path;
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(ROW, null);
        for (DynamicObject o : Store.load(entityNumber, filters, null)) {
            List<Map<String, DynamicObject>> bounds = new ArrayList<>();
            bind(o, entryPath, 0, new HashMap<>(), bounds);
            for (Map<String, DynamicObject> bound : bounds) {
                if (!QFilter.matchesAll(filters, o, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(ROW);
                for (String f : fields) {
                    String[] alias = f.trim().split("\\s+(?i:as)\\s+");
                    List<Object> values = new ArrayList<>();
                    QFilter.collect(o, alias[0].trim().split("\\."), 0, bound, values);
                    Object v = values.isEmpty() ? null : values.get(0);
                    row.values().put(alias[alias.length - 1].trim(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(row);
            }
        }
        return out;
    }

    private static List<String> entries(DynamicObjectType type, String[] path) {
        List<String> out = new ArrayList<>();
        DynamicObjectType t = type;
        for (String part : path) {
            DynamicProperty p = t.getProperty(part);
            if (!(p instanceof EntryProp)) {
                break;
            }
            out.add(part);
            t = ((EntryProp) p).getItemType();
        }
        return out;
    }

    private static void bind(DynamicObject o, List<String> path, int i, Map<String, DynamicObject> bound,
            List<Map<String, DynamicObject>> out) {
        if (i == path.size()) {
            out.add(new HashMap<>(bound));
            return;
        }
        for (DynamicObject r : o.getDynamicObjectCollection(path.get(i))) {
            bound.put(path.get(i), r);
            bind(r, path, i + 1, bound, out);
        }
        bound.remove(path.get(i));
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
