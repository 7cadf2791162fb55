// Stand-in for the HR base platform (kd.hr.hbp): an item a formula calculates with (a parameter or the result).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private DataTypeEnum dataType;

    private String uniqueCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}
