// Plain stand-in for the host platform: a table definition (table id to entity).
package kd.bos.entity;

public class TableDefine {
    private final Long tableId;
    private final String entityNumber;

    public TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
