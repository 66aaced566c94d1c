// Plain stand-in for the host platform: the arguments of a draw (pull source rows into a target bill).
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class DrawArgs {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final ListSelectedRowCollection selectedRows;
    private String ruleId;
    private DynamicObject targetBill;

    public DrawArgs(String sourceEntityNumber, String targetEntityNumber, ListSelectedRowCollection selectedRows) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.selectedRows = selectedRows;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public DynamicObject getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(DynamicObject targetBill) {
        this.targetBill = targetBill;
    }
}
