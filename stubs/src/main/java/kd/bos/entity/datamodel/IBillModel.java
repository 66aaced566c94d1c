// Plain stand-in for the host platform: the data model of a bill.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBillModel extends IDataModel {
    void push(DynamicObject bill);
}
