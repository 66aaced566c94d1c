// Plain stand-in for the host platform: the type of a data object, built from the JSON metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty p) {
        properties.add(p);
    }

    /** The field `name` here or in any nested entry type, or null. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : properties) {
            if (q instanceof kd.bos.entity.property.EntryProp) {
                DynamicProperty r = ((kd.bos.entity.property.EntryProp) q).getItemType().findProperty(name);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
