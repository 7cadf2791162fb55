package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;

/**
 * One field of a field-permission setting: the field, its entity, and whether reading and writing
 * it are banned ("1"/"0", or "true"/"false" as stored).
 */
public class FieldPermModel implements Serializable {

    /**
     * Fixed serial id. Changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -3187432659412893457L;

    /** the owner row of the field-permission setting (role or user-role relation) */
    private Object roleFieldId;

    /** the entry row the field was read from */
    private Object entryId;

    private String entityNum;

    private String filedNum;

    private String filedName;

    /**
     * The ban flags are kept as the stored strings, not booleans, so callers get "1"/"0" or
     * "true"/"false" as they were stored. Compare against both forms.
     */
    private String isBanRead;

    private String isBanWrite;

    public Object getRoleFieldId() {
        return roleFieldId;
    }

    public void setRoleFieldId(Object roleFieldId) {
        this.roleFieldId = roleFieldId;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFiledNum() {
        return filedNum;
    }

    public void setFiledNum(String filedNum) {
        this.filedNum = filedNum;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getIsBanRead() {
        return isBanRead;
    }

    public void setIsBanRead(String isBanRead) {
        this.isBanRead = isBanRead;
    }

    public String getIsBanWrite() {
        return isBanWrite;
    }

    public void setIsBanWrite(String isBanWrite) {
        this.isBanWrite = isBanWrite;
    }
}
