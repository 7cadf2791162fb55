// Stand-in for the host platform (kd.bos): lets an op plug-in add validators to the operation.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;
    private final ExtendedDataEntity[] dataEntities;

    public AddValidatorsEventArgs(List<AbstractValidator> validators, ExtendedDataEntity[] dataEntities) {
        this.validators = validators == null ? new ArrayList<>() : validators;
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) { validators.add(validator); }

    public List<AbstractValidator> getValidators() { return validators; }

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
}
