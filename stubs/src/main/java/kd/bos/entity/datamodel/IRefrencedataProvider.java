// Plain stand-in for the host platform: fills the referenced (basedata) values of loaded objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntitys, IDataEntityType dataEntity);
}
