// Plain stand-in for the host platform: the outcome of a conversion with the target objects it built.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final List<DynamicObject> targets = new ArrayList<>();
    private boolean success;
    private String message;

    public ConvertOperationResult(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void addTarget(DynamicObject target) {
        targets.add(target);
    }

    /** The target objects of the given type, their references filled by the provider. */
    public DynamicObject[] loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        DynamicObject[] out = targets.stream().filter(t -> t.getDataEntityType().getName().equals(type.getName()))
                .toArray(DynamicObject[]::new);
        provider.fillReferenceData(out, type);
        return out;
    }
}
