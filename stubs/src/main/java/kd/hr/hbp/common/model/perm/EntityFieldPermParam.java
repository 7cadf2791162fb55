// Stand-in for the HR base platform (kd.hr.hbp): a field permission of a role assignment.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class EntityFieldPermParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String propKey;
    private boolean canRead;
    private boolean canWrite;
    private String fieldName;

    public EntityFieldPermParam() {
    }

    public EntityFieldPermParam(String appId, String entityNumber, String propKey, boolean canRead, boolean canWrite) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.propKey = propKey;
        this.canRead = canRead;
        this.canWrite = canWrite;
    }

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

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public boolean isCanRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        return "EntityFieldPermParam{" + "appId=" + appId + ", " + "entityNumber=" + entityNumber + ", " + "propKey=" + propKey + ", " + "canRead=" + canRead + ", " + "canWrite=" + canWrite + ", " + "fieldName=" + fieldName + "}";
    }
}
