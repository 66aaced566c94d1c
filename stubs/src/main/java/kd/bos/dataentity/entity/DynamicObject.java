// Plain stand-in for the host platform: a data object holding values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class DynamicObject {
    private static final Map<String, DynamicObjectType> MUL_TYPES = new ConcurrentHashMap<>();
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /**
     * A name that is no property of the type gives a stored value, a path result or null here,
     * whereas the host's DynamicObject.get throws for an undefined property.
     */
    public Object get(String name) {
        if (values.containsKey(name) && type.getProperty(name) == null) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                Object ref = get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : Long.valueOf(0L);
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObjectCollection) {
                    head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
                }
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return values.get(name);
        }
        switch (p.getType()) {
            case "long":
                return "id".equals(name) ? getPkValue() : values.get(name);
            case "entry":
            case "mulbasedata":
                return getDynamicObjectCollection(name);
            case "basedata":
                Object v = values.get(name);
                if (v != null && !(v instanceof DynamicObject)) {
                    v = reference(p.getRefEntity(), v);
                    values.put(name, v);
                }
                return v;
            case "boolean":
                return toBoolean(values.get(name));
            default:
                return values.get(name);
        }
    }

    private static DynamicObject reference(String entity, Object id) {
        DynamicObject found = Store.find(entity, id);
        if (found == null) {
            DynamicObjectType t = EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity)
                    : new DynamicObjectType(entity);
            found = new DynamicObject(t);
            found.values.put("id", toLong(id));
        }
        return found;
    }

    /**
     * A name that is no property of the type is simply stored here, whereas the host's
     * DynamicObject.set throws for an undefined property.
     */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (p == null) {
            values.put(name, value);
            return;
        }
        values.put(name, convert(p, value));
    }

    private Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getType()) {
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().isEmpty() ? "0" : v.toString());
            case "boolean":
                return toBoolean(v);
            case "long":
                return toLong(v);
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "date":
                return toDate(v);
            case "text":
            case "combo":
                return v instanceof LocaleString ? v.toString() : v.toString();
            case "basedata":
                if (v instanceof DynamicObject) {
                    return v;
                }
                return toLong(v) == 0L ? null : toLong(v);
            case "entry":
            case "mulbasedata":
                DynamicObjectCollection rows = getDynamicObjectCollection(p.getName());
                rows.clear();
                for (Object o : (Collection<?>) v) {
                    if (o instanceof DynamicObject) {
                        rows.add((DynamicObject) o);
                    } else {
                        rows.addNew().set("fbasedataid", o);
                    }
                }
                return rows;
            default:
                return v;
        }
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType itemType;
        if (p instanceof EntryProp) {
            itemType = ((EntryProp) p).getItemType();
        } else if (p != null && "mulbasedata".equals(p.getType())) {
            itemType = MUL_TYPES.computeIfAbsent(p.getRefEntity(), ref -> {
                DynamicObjectType t = new DynamicObjectType(name);
                t.addProperty(new DynamicProperty("id", "long", null, null));
                t.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null));
                return t;
            });
        } else {
            return null;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    @Override
    public String toString() {
        return type.getName() + Store.toJson(this);
    }
}
