package kd.hr.hrcs.bussiness.util;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * One role row of a dynamic-permission scheme as the scheme's role grid keeps it (as JSON in the
 * row's "custominfo"): the scheme, the entry and the role, the role's permission property, the
 * row's custom flag, its remark and, for a custom role, its data and field permissions.
 */
public class DynaSchemeRoleAssignDetailBean implements Serializable {
    /**
     * Kept fixed so serialized beans stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private Long dynaSchemeId;
    private Long entryId;
    /**
     * The role id is text, while the scheme and entry ids are Long.
     */
    private String roleId;
    private String roleProperty;
    private String dataProperty;
    /**
     * Multilingual text, held as one LocaleString.
     */
    private LocaleString remark;
    /**
     * Data permissions of a custom role. The getter hands out this map itself, so changing the
     * returned map changes the bean.
     */
    private Map<String, RoleDataPermModel> dataMap;
    /**
     * Same value type as the map FieldPermInfoJsonUtil.fromJsonStr returns; also handed out by
     * reference.
     */
    private Map<String, UserRoleFieldPermInfo> fieldDataMap;

    public Long getDynaSchemeId() {
        return dynaSchemeId;
    }

    public void setDynaSchemeId(Long dynaSchemeId) {
        this.dynaSchemeId = dynaSchemeId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getDataProperty() {
        return dataProperty;
    }

    public void setDataProperty(String dataProperty) {
        this.dataProperty = dataProperty;
    }

    public LocaleString getRemark() {
        return remark;
    }

    public void setRemark(LocaleString remark) {
        this.remark = remark;
    }

    public Map<String, RoleDataPermModel> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, RoleDataPermModel> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, UserRoleFieldPermInfo> getFieldDataMap() {
        return fieldDataMap;
    }

    public void setFieldDataMap(Map<String, UserRoleFieldPermInfo> fieldDataMap) {
        this.fieldDataMap = fieldDataMap;
    }
}
