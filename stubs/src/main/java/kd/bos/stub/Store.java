// Plain stand-in for the host platform: the in-memory ORM store, per entity.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static final Pattern PROP = Pattern.compile("\\$\\{([^}]+)}");

    public static synchronized void reset() {
        DATA.clear();
        CHANGED.clear();
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored objects themselves (not copies). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject o = table(entity).get(DynamicObject.toLong(id));
        return o == null ? null : copy(o, null);
    }

    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (QFilter.matchesAll(filters, o, null)) {
                out.add(copy(o, null));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(o -> QFilter.comparable(o.get(parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            out.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static synchronized void save(DynamicObject o) {
        assignIds(o);
        String entity = o.getDataEntityType().getName();
        table(entity).put(DynamicObject.toLong(o.getPkValue()), copy(o, null));
        CHANGED.add(entity + "#" + o.getPkValue());
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(DynamicObject.toLong(id));
        CHANGED.add(entity + "#" + id);
    }

    private static void assignIds(DynamicObject o) {
        if (DynamicObject.toLong(o.getPkValue()) == 0L) {
            o.set("id", genId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        }
    }

    /** A deep copy; references are kept by id and read again from the store when used. */
    public static DynamicObject copy(DynamicObject src, Object parent) {
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        c.setParent(parent);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                if (rows == null) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                    c.values().put(e.getKey(), rows);
                }
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copy(r, c));
                }
            } else if (v instanceof DynamicObject) {
                c.values().put(e.getKey(), ((DynamicObject) v).getPkValue());
            } else {
                c.values().put(e.getKey(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return c;
    }

    /** Seeds rows: {"entity": [ {field: value, entry: [ {...} ]} ]}. */
    public static synchronized void seed(JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(e.getKey());
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject o = fromJson(type, (JSONObject) row, null);
                assignIds(o);
                table(e.getKey()).put(DynamicObject.toLong(o.getPkValue()), o);
            }
        }
    }

    public static DynamicObject fromJson(DynamicObjectType type, JSONObject row, Object parent) {
        DynamicObject o = new DynamicObject(type);
        o.setParent(parent);
        for (Map.Entry<String, Object> f : row.entrySet()) {
            DynamicProperty p = type.getProperty(f.getKey());
            Object v = f.getValue() instanceof String ? expand((String) f.getValue()) : f.getValue();
            if (p != null && "entry".equals(p.getType())) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.getKey());
                for (Object r : (JSONArray) v) {
                    rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) r, o));
                }
            } else {
                o.set(f.getKey(), v);
            }
        }
        return o;
    }

    private static String expand(String s) {
        Matcher m = PROP.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static JSONObject toJson(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray a = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    a.add(toJson(r));
                }
                v = a;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v instanceof LocaleString) {
                v = v.toString();
            }
            j.put(e.getKey(), v);
        }
        return j;
    }

    /** The stored rows saved or deleted since the last reset, as entity#id keys and JSON. */
    public static synchronized Map<String, Object> changed() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : CHANGED) {
            String[] p = key.split("#");
            DynamicObject o = table(p[0]).get(Long.valueOf(p[1]));
            out.put(key, o == null ? "deleted" : toJson(o));
        }
        return out;
    }
}
