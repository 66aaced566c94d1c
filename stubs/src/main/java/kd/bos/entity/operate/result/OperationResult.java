// Plain stand-in for the host platform: the result of an operation with its validation messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {
    private final List<String> messages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private boolean success = true;

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Every message, warnings too, as "billno: message". */
    public List<String> getMessages() {
        return messages;
    }

    /** The error and fatal messages only. */
    public List<String> getErrors() {
        return errors;
    }

    /** The pks of the bills no validator refused; a save-kind operation stored them. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed" + (successPkIds.isEmpty() ? "" : ", done for " + successPkIds)) + (messages.isEmpty() ? "" : " " + messages);
    }
}
