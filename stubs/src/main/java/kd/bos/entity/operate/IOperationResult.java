// Plain stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate;

public interface IOperationResult {
    boolean isSuccess();
}
