// Stand-in for the HR base platform (kd.hr.hbp): a user's permitted values of one permission
// dimension, each with whether its sub-values are included, or "all values".
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DimValueResultWithSub implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllPerm;

    /** value -> whether its sub-values are included */
    private final Map<String, Boolean> valuesWithSub;

    public DimValueResultWithSub(boolean hasAllPerm, Map<String, Boolean> valuesWithSub) {
        this.hasAllPerm = hasAllPerm;
        this.valuesWithSub = valuesWithSub == null ? new LinkedHashMap<>() : valuesWithSub;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Map<String, Boolean> getValuesWithSub() {
        return valuesWithSub;
    }
}
