package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One dimension of a role's dimension group: its id and number, whether it is limited
 * ("1" = all values allowed) and the chosen values keyed by value id.
 */
public class DimModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimId;
    private String dimNumber;
    /**
     * "1" means all values are allowed. It is compared as a string, not a boolean.
     */
    private String limit;
    /**
     * Value id -> that value's properties. It starts empty, but the setter can replace it with
     * null.
     */
    private Map<String, Map<String, Object>> dimValues = new HashMap<>(16);

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }
}
