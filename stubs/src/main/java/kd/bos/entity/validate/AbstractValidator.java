// Plain stand-in for the host platform: a validator; its messages are recorded.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<Object[]> messages = new ArrayList<>();
    private String entityKey;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        messages.add(new Object[] {entity.getBillNo(), message, level, entity});
    }

    /** Recorded messages: bill number, text, level, entity. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
