// Stand-in for the HR base platform (kd.hr.hbp): one dimension group of a data range: dimension id -> its values.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DimGroupParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, List<DimValueParam>> dimValuesMap;

    public DimGroupParam() {
    }

    public DimGroupParam(Map<Long, List<DimValueParam>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    public Map<Long, List<DimValueParam>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<Long, List<DimValueParam>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    @Override
    public String toString() {
        return "DimGroupParam{" + "dimValuesMap=" + dimValuesMap + "}";
    }
}
