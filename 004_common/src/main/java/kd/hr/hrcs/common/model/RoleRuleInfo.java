package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.Map;

/**
 * How a role's dimension reaches a business object's property: the dimension (id, number, type,
 * show type), the entity and property it filters (propkey, and the full key of the property path),
 * the range of calls it applies to, the organisation function of an HR business-unit dimension,
 * and for an org-team dimension the struct projects (project -> project it relies on) and their
 * root organisations.
 */
public class RoleRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionType;
    private String dimensionShowType;
    private String entityNum;
    private String propkey;
    private String propFullKey;
    /**
     * authRange is plain text; nothing here limits which values it may take.
     */
    private String authRange;
    /**
     * A Long wrapper, so it stays null for dimensions that are not HR business-unit dimensions
     * unless set.
     */
    private Long orgFuncId;
    /**
     * Maps struct project id to the id of the project it relies on. It has no initial value, so it
     * is null unless set, which is expected for non org-team dimensions; check before iterating.
     */
    private Map<Long, Long> structProjectMap;
    /**
     * Maps struct project id to the id of its root organisation, and is also null until set.
     */
    private Map<Long, Long> structRootMap;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getDimensionShowType() {
        return dimensionShowType;
    }

    public void setDimensionShowType(String dimensionShowType) {
        this.dimensionShowType = dimensionShowType;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPropkey() {
        return propkey;
    }

    public void setPropkey(String propkey) {
        this.propkey = propkey;
    }

    public String getPropFullKey() {
        return propFullKey;
    }

    public void setPropFullKey(String propFullKey) {
        this.propFullKey = propFullKey;
    }

    public String getAuthRange() {
        return authRange;
    }

    public void setAuthRange(String authRange) {
        this.authRange = authRange;
    }

    public Long getOrgFuncId() {
        return orgFuncId;
    }

    public void setOrgFuncId(Long orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    public Map<Long, Long> getStructProjectMap() {
        return structProjectMap;
    }

    public void setStructProjectMap(Map<Long, Long> structProjectMap) {
        this.structProjectMap = structProjectMap;
    }

    public Map<Long, Long> getStructRootMap() {
        return structRootMap;
    }

    public void setStructRootMap(Map<Long, Long> structRootMap) {
        this.structRootMap = structRootMap;
    }
}
