// Stand-in for the host platform (kd.bos): a message a validator gave for one row.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private static final long serialVersionUID = 1L;
    private final String validatorKey;
    private final int dataEntityIndex;

    public ValidationErrorInfo(String validatorKey, Object pkValue, int dataEntityIndex, int rowIndex, String title,
                               String message, ErrorLevel level) {
        super(message, level, pkValue);
        this.validatorKey = validatorKey;
        this.dataEntityIndex = dataEntityIndex;
        setTitle(title);
        setRowIndex(rowIndex);
    }

    public String getValidatorKey() { return validatorKey; }

    public int getDataEntityIndex() { return dataEntityIndex; }
}
