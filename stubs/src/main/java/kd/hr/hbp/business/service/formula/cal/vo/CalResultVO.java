// Stand-in for the HR base platform (kd.hr.hbp): the value a formula gave one item.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class CalResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uniqueCode;

    private final Object calResultValue;

    public CalResultVO(String uniqueCode, Object calResultValue) {
        this.uniqueCode = uniqueCode;
        this.calResultValue = calResultValue;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }

    @Override
    public String toString() {
        return uniqueCode + "=" + calResultValue;
    }
}
