// Plain stand-in for the host platform: loads business data from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    /**
     * selectProperties is ignored here, so every property of the stored object comes back, where
     * the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return Store.load(entityNumber, filters, null);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.load(entityNumber, filters, orderBy);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = Store.load(entityNumber, filters, null);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return Store.find(entityNumber, pk);
    }

    /**
     * No cache is involved: each call reads the store afresh and builds a new map, where the
     * platform serves repeated reads from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Store.load(entityNumber, filters, null)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(type.getName(), "id", new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
        return loadSingle(entityNumber, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Store.find(type.getName(), pk);
    }
}
