/*
 * Records one field's view and edit permission for a log entry, together with the flags as they
 * were before the change. The constructor sets the entity and field identity and the current
 * flags. beforeView and beforeEdit are primitive booleans that read false until their setters run,
 * so a log built without them shows both rights as previously absent.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

/**
 * 字段权限日志model
 */
public class FieldPermLogModel implements Serializable {
    private static final long serialVersionUID = 4702197000897781085L;
    private String appId;
    private String entityNum;
    private String fieldNumber;
    private String fieldName;
    /**
     * Current rights; view and edit are independent flags here, with no check that edit implies
     * view.
     */
    private boolean view;
    private boolean edit;
    private boolean beforeView;
    private boolean beforeEdit;

    public FieldPermLogModel() {
    }

    public FieldPermLogModel(String appId, String entityNum, String fieldNumber, String fieldName, boolean view, boolean edit) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.view = view;
        this.edit = edit;
    }

    /**
     * The before flags have no constructor parameter and must be set after construction.
     */
    public boolean getBeforeView() {
        return beforeView;
    }

    public void setBeforeView(boolean beforeView) {
        this.beforeView = beforeView;
    }

    public boolean getBeforeEdit() {
        return beforeEdit;
    }

    public void setBeforeEdit(boolean beforeEdit) {
        this.beforeEdit = beforeEdit;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean getView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean getEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
