/*
 * Records a change to an entity's control settings for the log: the entity type, its control rows
 * before and after, the roles whose dimension scope is affected, and a log type. The one-argument
 * constructor gives an empty affected-role list but leaves both row lists and logType null. The
 * full constructor stores every list by reference as passed.
 */
package kd.hr.hrcs.common.constants.perm.log;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class EntityCtrlModel implements Serializable {
    private static final long serialVersionUID = 4360337362550647449L;

    private String entityType;

    private List<EntityCtrlEntryRowModel> beforeEntryRows;

    private List<EntityCtrlEntryRowModel> afterEntryRows;

    private List<DimRoleInfoModel> effectDimRoleList;
    /**
     * 日志类型：用于级联删除和单独删除范围设置词条
     */
    private Long logType;

    public EntityCtrlModel(String entityType) {
        this.entityType = entityType;
        // Guava's newArrayListWithExpectedSize(0) returns a mutable empty ArrayList, so callers
        // may add roles to it later.
        this.effectDimRoleList = Lists.newArrayListWithExpectedSize(0);
    }

    public EntityCtrlModel(String entityType, List<EntityCtrlEntryRowModel> beforeEntryRows, List<EntityCtrlEntryRowModel> afterEntryRows, List<DimRoleInfoModel> effectDimRoleList,Long logType) {
        this.entityType = entityType;
        this.beforeEntryRows = beforeEntryRows;
        this.afterEntryRows = afterEntryRows;
        // No copy is made here, so a null passed in leaves getEffectDimRoleList returning null,
        // unlike the one-argument constructor.
        this.effectDimRoleList = effectDimRoleList;
        this.logType = logType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<EntityCtrlEntryRowModel> getBeforeEntryRows() {
        return beforeEntryRows;
    }

    public void setBeforeEntryRows(List<EntityCtrlEntryRowModel> beforeEntryRows) {
        this.beforeEntryRows = beforeEntryRows;
    }

    public List<EntityCtrlEntryRowModel> getAfterEntryRows() {
        return afterEntryRows;
    }

    public void setAfterEntryRows(List<EntityCtrlEntryRowModel> afterEntryRows) {
        this.afterEntryRows = afterEntryRows;
    }

    public List<DimRoleInfoModel> getEffectDimRoleList() {
        return effectDimRoleList;
    }

    public void setEffectDimRoleList(List<DimRoleInfoModel> effectDimRoleList) {
        this.effectDimRoleList = effectDimRoleList;
    }

    public Long getLogType() {
        return logType;
    }

    public void setLogType(Long logType) {
        this.logType = logType;
    }
}
