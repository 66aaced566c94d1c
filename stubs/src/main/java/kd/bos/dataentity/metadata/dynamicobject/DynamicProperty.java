// Plain stand-in for the host platform: a field of an entity type, read from the JSON metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final LocaleString displayName;

    public DynamicProperty(String name, String type, String refEntity, String caption) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** text, combo, decimal, integer, long, boolean, date, basedata, mulbasedata or entry. */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }
}
