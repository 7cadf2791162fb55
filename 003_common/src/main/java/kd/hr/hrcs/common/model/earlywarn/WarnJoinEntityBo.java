/*
 * Extends the shared join-entity model with early-warning details: where the entity comes from,
 * whether it is the core entity, its place in a tree of entities, and isv and version strings.
 */
package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * 合并实体通用信息
 *
 *
 */
public class WarnJoinEntityBo extends JoinEntityCommonBo {

    private static final long serialVersionUID = -1867343158549339481L;

    private String source;
    private String sourceId;
    /**
     * Defaults to false, so a joined entity is non-core unless setCore(true) is called.
     */
    private boolean isCore = false;
    /**
     * Long number of the parent node, used together with level to place the entity in the
     * hierarchy.
     */
    private String parentLongNumber;
    /**
     * Boxed Integer, so the level stays null until it is set, unlike the primitive isCore.
     */
    private Integer level;
    private String isv;
    private String version;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getParentLongNumber() {
        return parentLongNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isCore() {
        return isCore;
    }

    public void setCore(boolean core) {
        isCore = core;
    }
}
