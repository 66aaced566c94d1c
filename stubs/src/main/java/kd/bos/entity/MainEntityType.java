// Plain stand-in for the host platform: the main type of an entity or form, with its form parts.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private final JSONObject spec;

    public MainEntityType(String name, String caption, String alias, JSONObject spec) {
        super(name, caption, alias);
        this.spec = spec;
    }

    /** The JSON metadata: plugins, controls, operations. */
    public JSONObject getSpec() {
        return spec;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        if (type instanceof EntityType) {
            all.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            }
        }
    }

    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return new ArrayList<>(getProperties());
    }
}
