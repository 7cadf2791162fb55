package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The data rules of one application and business object: entity data rules keyed by rule id and
 * base-data rules keyed by property key.
 */
public class RoleDataRuleMainModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both maps start empty, but a setter replaces a map with the caller's own instance, null
     * included.
     */
    private Map<String, RoleDataRuleEntryModel> dataRuleMap = new HashMap<>(16);
    private Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = new HashMap<>(16);

    public Map<String, RoleDataRuleEntryModel> getDataRuleMap() {
        return dataRuleMap;
    }

    public void setDataRuleMap(Map<String, RoleDataRuleEntryModel> dataRuleMap) {
        this.dataRuleMap = dataRuleMap;
    }

    public Map<String, RoleBdDataRuleEntryModel> getBdDataRuleMap() {
        return bdDataRuleMap;
    }

    public void setBdDataRuleMap(Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap) {
        this.bdDataRuleMap = bdDataRuleMap;
    }
}
