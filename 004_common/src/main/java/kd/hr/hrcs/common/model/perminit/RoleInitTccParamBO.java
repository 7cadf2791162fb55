package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Parameter of the role-initialisation distributed transaction: the initialisation record (with its
 * role entries) and the role ids chosen for the role numbers.
 */
public class RoleInitTccParamBO implements Serializable {

    private static final long serialVersionUID = -2954046311870420917L;

    private DynamicObject dynamicObject;

    /** role number -> role id */
    private Map<String, String> roleNumberKeyMap;

    /**
     * Leaves the record and the map null until the setters fill them.
     */
    public RoleInitTccParamBO() {
    }

    public RoleInitTccParamBO(DynamicObject dynamicObject, Map<String, String> roleNumberKeyMap) {
        this.dynamicObject = dynamicObject;
        this.roleNumberKeyMap = roleNumberKeyMap;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * Returned as stored, not copied, so a caller's change to the map changes this parameter; it
     * may be null.
     */
    public Map<String, String> getRoleNumberKeyMap() {
        return roleNumberKeyMap;
    }

    public void setRoleNumberKeyMap(Map<String, String> roleNumberKeyMap) {
        this.roleNumberKeyMap = roleNumberKeyMap;
    }
}
