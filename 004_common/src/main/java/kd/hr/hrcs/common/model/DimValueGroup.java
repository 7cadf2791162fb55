package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One dimension group of a role or of a user's role: the chosen values by dimension id.
 */
public class DimValueGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by dimension id and starts empty; setDimValuesMap keeps the caller's map itself, not a
     * copy.
     */
    private Map<Long, List<DimValue>> dimValuesMap = new HashMap<>(16);

    public Map<Long, List<DimValue>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<Long, List<DimValue>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }
}
