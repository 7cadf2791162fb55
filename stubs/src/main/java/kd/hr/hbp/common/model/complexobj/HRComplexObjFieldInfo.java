// Stand-in for the HR base platform (kd.hr.hbp): a field of a complex-object query: type "1" a field path, "2" a simple expression, "3" another expression, or a plug-in's field.

package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.Set;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;

public class HRComplexObjFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String type;
    private String alias;
    private DataTypeEnum dataType;
    private Set<String> refFieldAliasSet;
    private PluginFieldCommonBo pluginField;

    public HRComplexObjFieldInfo(String field, String type, String alias) {
        this.field = field;
        this.type = type;
        this.alias = alias;
    }

    public HRComplexObjFieldInfo(String alias, DataTypeEnum dataType, PluginFieldCommonBo pluginField) {
        this(alias, "plugin", alias);
        this.dataType = dataType;
        this.pluginField = pluginField;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Set<String> getRefFieldAliasSet() {
        return refFieldAliasSet;
    }

    public void setRefFieldAliasSet(Set<String> refFieldAliasSet) {
        this.refFieldAliasSet = refFieldAliasSet;
    }

    public PluginFieldCommonBo getPluginField() {
        return pluginField;
    }

    public void setPluginField(PluginFieldCommonBo pluginField) {
        this.pluginField = pluginField;
    }
}
