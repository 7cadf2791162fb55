// Stand-in for the HR base platform (kd.hr.hbp): a result item of the formula editor (what a
// formula assigns), with its category, name, unique code and data type.
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class ResultItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String itemCategory;
    private String name;
    private String uniqueCode;
    private DataTypeEnum dataType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }
}
