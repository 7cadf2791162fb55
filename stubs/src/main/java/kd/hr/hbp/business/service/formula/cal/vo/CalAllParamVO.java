// Stand-in for the HR base platform (kd.hr.hbp): what a calculation needs: the parameter rows (id -> item values), the items, the formulas
// and the user functions.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CalAllParamVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Map<String, Object>> paramIdToParamMap;

    private Map<String, CalItemVO> uniqueCodeCalItemMap;

    private List<FormulaVO> formulaVOList;

    private List<FunctionVO> functionVOList;

    public Map<String, Map<String, Object>> getParamIdToParamMap() {
        return paramIdToParamMap;
    }

    public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
        this.paramIdToParamMap = paramIdToParamMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public List<FormulaVO> getFormulaVOList() {
        return formulaVOList;
    }

    public void setFormulaVOList(List<FormulaVO> formulaVOList) {
        this.formulaVOList = formulaVOList;
    }

    public List<FunctionVO> getFunctionVOList() {
        return functionVOList;
    }

    public void setFunctionVOList(List<FunctionVO> functionVOList) {
        this.functionVOList = functionVOList;
    }
}
