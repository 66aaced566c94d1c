// Plain stand-in for the host platform: an entity type with caption and table name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;
    private String alias;

    public EntityType(String name, String caption, String alias) {
        super(name);
        this.displayName = new LocaleString(caption == null ? name : caption);
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }
}
