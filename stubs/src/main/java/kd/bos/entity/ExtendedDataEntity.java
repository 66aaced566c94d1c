// Plain stand-in for the host platform: a data entity under validation.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        String field = dataEntity.getDataEntityType().getProperty("billno") == null ? "billnum" : "billno";
        this.billNo = dataEntity.getDataEntityType().getProperty(field) == null ? null : dataEntity.getString(field);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
