/*
 * Serializable description of one plug-in field of a warning scene. It holds the field's id and
 * name, its value type and control type, and the drop-down options it offers.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;
import java.util.Map;

/**
 * 预警场景插件字段：id、名称、值类型、控件类型与下拉项(值 -> 名称)
 */
public class WarnPluginFieldBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String valueType;

    private String controlType;

    private Map<String, String> selectList;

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

    public Map<String, String> getSelectList() {
        return selectList;
    }

    /**
     * The map goes from option value to display name. It is kept as given and stays null when no
     * options are set.
     */
    public void setSelectList(Map<String, String> selectList) {
        this.selectList = selectList;
    }
}
