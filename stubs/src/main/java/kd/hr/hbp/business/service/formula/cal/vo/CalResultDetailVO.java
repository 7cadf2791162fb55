// Stand-in for the HR base platform (kd.hr.hbp): the results of the formulas for one parameter row, by item.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CalResultDetailVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, CalResultVO> sumResultMap = new LinkedHashMap<>();

    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }

    @Override
    public String toString() {
        return sumResultMap.toString();
    }
}
