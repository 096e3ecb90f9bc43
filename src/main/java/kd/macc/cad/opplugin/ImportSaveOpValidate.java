package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存(含引入保存)校验基类: runs validateSave over every record of the operation
 */
public abstract class ImportSaveOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        // One list for the whole batch, shared by every record.
        List<String> repeatKeyList = new ArrayList<>();
        // Records are checked in batch order, so a key that validateSave adds to repeatKeyList for
        // one record is already in the list when the records after it are checked.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            validateSave(dataEntity, repeatKeyList);
        }
    }

    /**
     * Checks one record; a message added here blocks it.
     */
    protected abstract void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList);

    /**
     * Adds a blocking message to the record.
     */
    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        this.addErrorMessage(dataEntity, message);
    }
}
