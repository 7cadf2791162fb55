package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The data permission of a role (or a user's role) for one HR business function: the
 * organisations (id -> {id, name, includeSub}), the dimension groups, the data rules keyed by
 * "appId#entityTypeId", and the dimension relations that are switched off (dimension id ->
 * app + entity type + property key markers).
 */
public class RoleDataPermModel implements Serializable {
    /**
     * Changing serialVersionUID makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long hrBuCaFunc;
    private Map<String, Map<String, Object>> orgMap = new HashMap<>(16);
    private Map<String, DimGrpModel> dimGroupMap = new HashMap<>(16);
    private Map<String, RoleDataRuleMainModel> appEntity2DataRules = new HashMap<>(16);
    /**
     * Every map starts empty, but each setter stores the caller's map itself, so later changes
     * through either reference are shared, and a null argument makes the getter return null.
     */
    private Map<String, Set<String>> roleDimRelatDisableMap = new HashMap<>(16);

    public Long getHrBuCaFunc() {
        return hrBuCaFunc;
    }

    public void setHrBuCaFunc(Long hrBuCaFunc) {
        this.hrBuCaFunc = hrBuCaFunc;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        this.orgMap = orgMap;
    }

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public void setDimGroupMap(Map<String, DimGrpModel> dimGroupMap) {
        this.dimGroupMap = dimGroupMap;
    }

    public Map<String, RoleDataRuleMainModel> getAppEntity2DataRules() {
        return appEntity2DataRules;
    }

    public void setAppEntity2DataRules(Map<String, RoleDataRuleMainModel> appEntity2DataRules) {
        this.appEntity2DataRules = appEntity2DataRules;
    }

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }

    public void setRoleDimRelatDisableMap(Map<String, Set<String>> roleDimRelatDisableMap) {
        this.roleDimRelatDisableMap = roleDimRelatDisableMap;
    }

    /** Drops every switched-off dimension relation. */
    public void resetRoleDimEntityDisableSet() {
        // This assigns a new map rather than clearing the old one, so a map handed out earlier by
        // getRoleDimRelatDisableMap keeps its entries.
        this.roleDimRelatDisableMap = new HashMap<>(16);
    }
}
