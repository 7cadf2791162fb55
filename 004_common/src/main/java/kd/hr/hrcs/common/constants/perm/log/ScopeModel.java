/*
 * Serializable description of one role admin group's scope. It holds the group's id, number and
 * name, whether the scope may be modified, a type string, and the list of user ids in it.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;
import java.util.List;

/**
 * 角色维护管理员范围Model
 */
public class ScopeModel implements Serializable {

    private static final long serialVersionUID = -7083927573661286884L;
    /**
     * 角色管理组id
     */
    private long adminGroupId;

    /**
     * 角色管理组number
     */
    private String adminGroupNumber;

    /**
     * 角色管理组name
     */
    private String adminGroupName;

    /**
     * 是否可修改
     */
    private boolean isModifiable;

    /**
     * 人员id集合
     */
    private List<Long> userIds;

    /**
     * 角色管理组范围类型
     */
    private String type;

    /**
     * userIds is never initialised, so after the no-arg constructor this returns null. The list is
     * both stored and returned by reference.
     */
    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    /**
     * Leaves adminGroupId at 0, isModifiable false, and the strings and list null.
     */
    public ScopeModel() {}

    /**
     * type comes before userIds in the arguments, the reverse of their field order.
     */
    public ScopeModel(long adminGroupId, String adminGroupNumber, String adminGroupName,
                      boolean isModifiable, String type, List<Long> userIds) {
        this.adminGroupId = adminGroupId;
        this.adminGroupNumber = adminGroupNumber;
        this.adminGroupName = adminGroupName;
        this.isModifiable = isModifiable;
        this.type = type;
        this.userIds = userIds;
    }

    public long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    /**
     * The accessors are named getModifiable and setModifiable while the field is isModifiable.
     * JavaBeans introspection therefore sees a property called modifiable.
     */
    public boolean getModifiable() {
        return isModifiable;
    }

    public void setModifiable(boolean modifiable) {
        isModifiable = modifiable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }
}
