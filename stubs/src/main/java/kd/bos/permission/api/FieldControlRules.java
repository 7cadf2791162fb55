// Stand-in for the host platform (kd.bos): a user's field permissions on an entity, by org.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FieldControlRules implements Serializable {

    private static final long serialVersionUID = 1L;

    /** org id -> the user's field rule in that org */
    private Map<Long, FieldControlRule> rulesByOrg = new HashMap<>();

    public Map<Long, FieldControlRule> getRulesByOrg() {
        return rulesByOrg;
    }
}
