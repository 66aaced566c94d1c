// Plain stand-in for the host platform: a query filter, evaluated in Java against stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    private static final Pattern EXPR = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<)\\s*\\?\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expression);
        }
        return new QFilter(m.group(1), m.group(2), params[0]);
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String[] getProperties() {
        Set<String> all = new LinkedHashSet<>();
        all.add(property);
        for (Object[] n : nest) {
            all.addAll(Arrays.asList(((QFilter) n[1]).getProperties()));
        }
        return all.toArray(new String[0]);
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Left to right, as the filter was built: (a and b) or c. */
    public boolean test(DynamicObject o, Map<String, DynamicObject> bound) {
        boolean r = testOwn(o, bound);
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).test(o, bound);
            r = "and".equals(n[0]) ? r && other : r || other;
        }
        return r;
    }

    private boolean testOwn(DynamicObject o, Map<String, DynamicObject> bound) {
        List<Object> values = new ArrayList<>();
        collect(o, property.split("\\."), 0, bound, values);
        for (Object v : values) {
            if (compare(v)) {
                return true;
            }
        }
        return values.isEmpty() && ("is null".equals(cp) || cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp));
    }

    /** The values at a dotted path; entries fan out unless a row of them is bound. */
    public static void collect(DynamicObject o, String[] path, int i, Map<String, DynamicObject> bound, List<Object> out) {
        String part = path[i];
        DynamicProperty p = o.getDataEntityType().getProperty(part);
        boolean last = i == path.length - 1;
        if (p != null && ("entry".equals(p.getType()) || "mulbasedata".equals(p.getType()))) {
            if (last) {
                return;
            }
            List<DynamicObject> rows = bound != null && bound.containsKey(part)
                    ? Collections.singletonList(bound.get(part)) : o.getDynamicObjectCollection(part);
            for (DynamicObject r : rows) {
                collect(r, path, i + 1, bound, out);
            }
            return;
        }
        Object v = o.get(part);
        if (last) {
            out.add(v);
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, path, i + 1, bound, out);
        } else if (v == null && !path[i + 1].equals("id")) {
            return;
        } else if (v == null) {
            out.add(null);
        }
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                // This stub matches "like" as a Java regular expression over the whole text,
                // turning % into .* and _ into a single-character wildcard. The platform passes
                // "like" on to SQL LIKE, where % and _ are the only wildcards and every other
                // character matches itself.
                return v != null && v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return v == null || "".equals(v.toString());
            case "is not null":
                return v != null && !"".equals(v.toString());
            default:
                Comparable<Object> a = comparable(v);
                Comparable<Object> b = comparable(value);
                if (a == null || b == null) {
                    return false;
                }
                int c = a.compareTo(b);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private boolean in(Object v) {
        Collection<?> c = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object x : c) {
            if (same(v, x)) {
                return true;
            }
        }
        return false;
    }

    /** Equality across number boxes, booleans written as "1"/"0", references and their ids. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        Object x = comparable(a);
        Object y = comparable(b);
        if (x.getClass() != y.getClass()) {
            return a.toString().equals(b.toString());
        }
        return comparable(a).compareTo(y) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Comparable<Object> comparable(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return (Comparable) new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return (Comparable) new BigDecimal((String) v);
        }
        if (v instanceof Date || v instanceof String) {
            return (Comparable) v;
        }
        return v == null ? null : (Comparable) (v instanceof LocaleString ? v.toString() : v.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
