// Plain stand-in for the host platform: after an operation ran.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.IOperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final IOperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, IOperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IOperationResult getOperationResult() {
        return operationResult;
    }
}
