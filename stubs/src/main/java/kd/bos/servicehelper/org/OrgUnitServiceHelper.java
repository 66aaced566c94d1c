// Plain stand-in for the host platform: the org tree, read from stored bos_org rows (field parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {
    private static long parentOf(long id) {
        for (DynamicObject o : Store.rows("bos_org")) {
            if (o.getLong("id") == id) {
                return o.getLong("parent");
            }
        }
        return 0L;
    }

    private static List<Long> superiors(long id) {
        List<Long> out = new ArrayList<>();
        for (long p = parentOf(id); p != 0L && !out.contains(p); p = parentOf(p)) {
            out.add(p);
        }
        return out;
    }

    private static List<Long> children(long id) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject o : Store.rows("bos_org")) {
            if (o.getLong("parent") == id) {
                out.add(o.getLong("id"));
            }
        }
        return out;
    }

    /** The superior orgs of the given orgs; a null id has none. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean flag) {
        List<Long> out = new ArrayList<>();
        for (Long id : orgIds) {
            for (Long p : id == null ? List.<Long>of() : superiors(id)) {
                if (!out.contains(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * viewNumber is ignored. Every view reads the one parent tree of the stored bos_org rows,
     * where the platform keeps a separate org tree for each org view.
     */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        for (Long id : orgIds) {
            map.put(id, superiors(id));
        }
        return map;
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return superiors(orgId);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        List<Long> todo = new ArrayList<>(orgIds);
        while (!todo.isEmpty()) {
            Long id = todo.remove(0);
            if (out.contains(id)) {
                continue;
            }
            if (includeSelf || !orgIds.contains(id)) {
                out.add(id);
            }
            todo.addAll(children(id));
        }
        return out;
    }

    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        for (Long id : orgIds) {
            if (includeSelf && !out.contains(id)) {
                out.add(id);
            }
            List<Long> level1 = children(id);
            for (int i = 1; i < level; i++) {
                List<Long> next = new ArrayList<>();
                level1.forEach(c -> next.addAll(children(c)));
                level1.addAll(next);
            }
            level1.stream().filter(c -> !out.contains(c)).forEach(out::add);
        }
        return out;
    }

    public static long getRootOrgId() {
        for (DynamicObject o : Store.rows("bos_org")) {
            if (o.getLong("parent") == 0L) {
                return o.getLong("id");
            }
        }
        return 0L;
    }
}
