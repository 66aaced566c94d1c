// Plain stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String prop);

    Object getValue(String prop, int rowIndex);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int rowIndex);

    void setValue(String prop, Object value, int rowIndex, int parentRowIndex);

    IDataEntityProperty getProperty(String prop);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryRows(String entry, int[] rowIndexes);

    void deleteEntryRow(String entry, int rowIndex);

    void deleteEntryData(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int rowIndex);

    DynamicObject getEntryRowEntity(String entry, int rowIndex);

    DynamicObject getEntryRowEntity(String entry, int rowIndex, int parentRowIndex);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
