// Stand-in for the host platform (kd.bos): base of an operation's validators; the host sets the rows,
// the operation key and the options, calls validate(), and collects the messages added.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String operationName;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }

    public String getOperationName() { return operationName; }

    public void setOperationName(String operationName) { this.operationName = operationName; }

    public String getEntityKey() { return entityKey; }

    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }

    public OperateOption getOption() { return option; }

    public void setOption(OperateOption option) { this.option = option; }

    public ValidateResult getValidateResult() { return validateResult; }

    public void setValidateResult(ValidateResult validateResult) { this.validateResult = validateResult; }

    /** Whether the bill number is put before each message. */
    public boolean isAddBillNoForContent() { return true; }

    private String content(ExtendedDataEntity e, String message) {
        String no = e == null ? null : e.getBillNo();
        return isAddBillNoForContent() && no != null && !no.isEmpty() ? no + "：" + message : message;
    }

    public void addMessage(ExtendedDataEntity e, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo(getClass().getSimpleName(), e == null ? null : e.getBillPkId(),
                e == null ? -1 : e.getDataEntityIndex(), e == null ? -1 : e.getRowIndex(), "", content(e, message), level));
    }

    public void addMessage(ExtendedDataEntity e, String message) { addMessage(e, message, ErrorLevel.Error); }

    public void addErrorMessage(ExtendedDataEntity e, String message) { addMessage(e, message, ErrorLevel.Error); }

    public void addWarningMessage(ExtendedDataEntity e, String message) { addMessage(e, message, ErrorLevel.Warning); }

}
