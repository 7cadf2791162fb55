// Stand-in for the HR base platform (kd.hr.hbp): the formula engine, reduced to what a formula of the
// project runs: statements "item = expression" (separated by ';' or new lines) over the items of a
// parameter row, each expression run by the shared evaluator kd.bos.host.Expressions. Each assigned
// item is a result of the row. Anything else is an error.
package kd.hr.hbp.business.service.formula.cal.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;

import kd.bos.host.Expressions;

public class DefaultHRMPCalcService {

    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    /** the results of the formulas for each of the given parameter rows, by row id */
    public Map<String, CalResultDetailVO> calc(CalAllParamVO param, List<String> paramIds) {
        Map<String, CalResultDetailVO> results = new LinkedHashMap<>();
        for (String paramId : paramIds) {
            Map<String, Object> row = param.getParamIdToParamMap() == null ? null : param.getParamIdToParamMap().get(paramId);
            Map<String, Object> vars = row == null ? new HashMap<>() : new HashMap<>(row);
            CalResultDetailVO detail = new CalResultDetailVO();
            if (param.getFormulaVOList() != null) {
                for (FormulaVO formula : param.getFormulaVOList()) {
                    run(formula.getExecuteCode(), vars, detail);
                }
            }
            results.put(paramId, detail);
        }
        return results;
    }

    private static void run(String code, Map<String, Object> vars, CalResultDetailVO detail) {
        if (code == null) {
            return;
        }
        for (String statement : code.split("[;\\n]")) {
            String s = statement.trim();
            if (s.isEmpty()) {
                continue;
            }
            int eq = assignment(s);
            if (eq < 0) {
                throw new IllegalArgumentException("not an assignment: " + s);
            }
            String name = s.substring(0, eq).trim();
            Object value = Expressions.eval(s.substring(eq + 1), vars);
            vars.put(name, value);
            detail.getSumResultMap().put(name, new CalResultVO(name, value));
        }
    }

    /** the position of the first lone '=' (not ==, !=, <=, >=) */
    private static int assignment(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '=' && (i + 1 >= s.length() || s.charAt(i + 1) != '=')
                    && (i == 0 || "=!<>".indexOf(s.charAt(i - 1)) < 0)) {
                return i;
            }
        }
        return -1;
    }
}
