/*
 * Holds one displayed field in a log entry: the property name and key, its single value, and a
 * list for values shown on separate lines. Neither constructor sets mulValueList, so it stays null
 * until setMulValueList is called.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;
import java.util.List;

/**
 * 字段模型
 */
public class FieldModel implements Serializable {

    private static final long serialVersionUID = -8932059014700286815L;
    /**
     * 属性名称
     */
    private String propName;

    /** 属性标识 * */
    private String propNum;

    /**
     *值
     */
    private String val;

    /**
     * 多值换行
     */
    private List<MulValue> mulValueList;


    public FieldModel() {
        super();
    }

    /**
     * Fills only the single-value form; callers that need multiple lines set the list separately,
     * and nothing here keeps val and the list in step.
     */
    public FieldModel(String propName, String propNum, String val) {
        this.propName = propName;
        this.propNum = propNum;
        this.val = val;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropNum() {
        return propNum;
    }

    public void setPropNum(String propNum) {
        this.propNum = propNum;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public List<MulValue> getMulValueList() {
        return mulValueList;
    }

    public void setMulValueList(List<MulValue> mulValueList) {
        this.mulValueList = mulValueList;
    }
}
