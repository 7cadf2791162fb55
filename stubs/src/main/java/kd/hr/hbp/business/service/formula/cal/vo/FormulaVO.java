// Stand-in for the HR base platform (kd.hr.hbp): a formula: its name and the code it runs.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class FormulaVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String executeCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }
}
