// Plain stand-in for the host platform: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
