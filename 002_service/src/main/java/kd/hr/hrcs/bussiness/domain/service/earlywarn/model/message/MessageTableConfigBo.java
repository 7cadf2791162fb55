/*
 * Mutable bean for one table cell of a warning message: the row title, the variable the cell maps
 * to, and the value filled in for it.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

/**
 * 消息表格的一个单元：行标题、映射的字段名和填充后的值
 */
public class MessageTableConfigBo {

    /** 行配置的标题 */
    private String lineTitle;

    /** 字段映射的字段名，如 #name 或系统参数 @total */
    private String fieldName;

    /** 替换后的值 */
    private String fieldValue;

    public String getLineTitle() {
        return lineTitle;
    }

    public void setLineTitle(String lineTitle) {
        this.lineTitle = lineTitle;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Null until a value has been filled in.
     */
    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
