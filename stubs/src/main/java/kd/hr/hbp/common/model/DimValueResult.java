// Stand-in for the HR base platform (kd.hr.hbp): a user's permitted values of one permission
// dimension, or "all values".
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DimValueResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasAllPerm;

    private Set<String> values = new HashSet<>();

    public DimValueResult(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    public DimValueResult(boolean hasAllPerm, Set<String> values) {
        this.hasAllPerm = hasAllPerm;
        this.values = values;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Set<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "DimValueResult{hasAllPerm=" + hasAllPerm + ", values=" + values + "}";
    }
}
