// Stand-in for the HR base platform (kd.hr.hbp): a field that a plug-in adds to a complex-object query.

package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.List;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

public class PluginFieldCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String fieldAlias;
    private String valueType;
    private String controlType;
    private DataTypeEnum dataType;
    private List<Object> selectList;
    /** The class (with its package) of the field's PluginFieldService. */
    private String servicePath;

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

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public List<Object> getSelectList() {
        return selectList;
    }

    public void setSelectList(List<Object> selectList) {
        this.selectList = selectList;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }
}
