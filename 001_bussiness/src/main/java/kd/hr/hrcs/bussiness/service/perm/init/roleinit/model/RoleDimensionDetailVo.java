package kd.hr.hrcs.bussiness.service.perm.init.roleinit.model;

import java.io.Serializable;

/**
 * One place a role's dimension applies: the app, the entity in it and the entity field that
 * carries the dimension.
 */
public class RoleDimensionDetailVo implements Serializable {

    /**
     * Kept fixed so that instances serialized earlier still deserialize. Changing it makes reading
     * those fail with InvalidClassException.
     */
    private static final long serialVersionUID = 6350381917390212760L;

    private String appId;

    private String entityNumber;

    private String filedPropKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledPropKey() {
        return filedPropKey;
    }

    public void setFiledPropKey(String filedPropKey) {
        this.filedPropKey = filedPropKey;
    }
}
