package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The field permissions of one role (or user-role relation) on one entity, keyed elsewhere by
 * "appId@entityNumber".
 */
public class UserRoleFieldPermInfo implements Serializable {

    /**
     * Fixed serial id. Changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 2418609923146624110L;

    /** id of the stored field-permission row */
    private Long id;

    /** true while the setting has not been read in yet */
    private boolean emptyFlag;

    /**
     * Never null on a new object, so a fresh setting reads as having no field rules. The setter
     * may still replace it with null.
     */
    private List<FieldPermModel> fieldPermModelList = new ArrayList<>(16);

    public UserRoleFieldPermInfo() {
    }

    /**
     * Pass true to build a placeholder for a setting that has not been read in yet.
     */
    public UserRoleFieldPermInfo(boolean emptyFlag) {
        this.emptyFlag = emptyFlag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEmptyFlag() {
        return emptyFlag;
    }

    public void setEmptyFlag(boolean emptyFlag) {
        this.emptyFlag = emptyFlag;
    }

    public List<FieldPermModel> getFieldPermModelList() {
        return fieldPermModelList;
    }

    public void setFieldPermModelList(List<FieldPermModel> fieldPermModelList) {
        this.fieldPermModelList = fieldPermModelList;
    }
}
