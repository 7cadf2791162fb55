// Stand-in for the host platform (kd.bos): an error (or warning) of an operation, for one row.
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String title = "";
    private String errorCode = "";
    private int rowIndex = -1;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public OperateErrorInfo(String errorCode, String message, ErrorLevel level, Object pkValue) {
        this(message, level, pkValue);
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    @Override
    public ErrorLevel getLevel() { return level; }

    public void setLevel(ErrorLevel level) { this.level = level; }

    @Override
    public Object getPkValue() { return pkValue; }

    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }

    @Override
    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    @Override
    public String getErrorCode() { return errorCode; }

    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    @Override
    public int getRowIndex() { return rowIndex; }

    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }

    @Override
    public String toString() { return level + ": " + message; }
}
