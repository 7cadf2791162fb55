// Stand-in for the HR base platform (kd.hr.hbp): the formula editor's edit plug-in (items offered, the expression checked before save).
package kd.hr.hbp.formplugin.web.formula;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import com.alibaba.fastjson.JSON;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * The user writes the formula in the field "originalexp"; before save it is checked (not empty,
 * brackets and quotes closed) and becomes the runnable "executeexp"; the chosen result item
 * ("resultitem") becomes "resultitemuniquecode". The items a subclass offers are kept in the page
 * cache ("formula.treeNodeItems", "formula.resultItems") for the editor.
 */
public class FormulaSettingEdit extends HRDataBaseEdit {
    protected static final String ORIGINAL_EXP = "originalexp";
    protected static final String EXECUTE_EXP = "executeexp";

    /** The variables and functions the editor offers; none by default. */
    protected Optional<? extends List<?>> getTreeNodeItemList() {
        return Optional.empty();
    }

    /** The result items a formula may assign; none by default. */
    protected Optional<? extends List<?>> getResultItemList() {
        return Optional.empty();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        refreshItemCache();
    }

    private void refreshItemCache() {
        getPageCache().put("formula.treeNodeItems", JSON.toJSONString(getTreeNodeItemList().orElse(null)));
        getPageCache().put("formula.resultItems", JSON.toJSONString(getResultItemList().orElse(null)));
    }

    /** Refreshes the offered items; true (after telling the user) when no formula was written. */
    protected boolean refreshCacheAndCheckFormulaIsEmpty() {
        refreshItemCache();
        Object exp = getModel().getValue(ORIGINAL_EXP);
        if (exp == null || String.valueOf(exp).trim().isEmpty()) {
            showErrorMsg("The formula is empty.");
            return true;
        }
        return false;
    }

    /** Checks the written formula and, when it holds, makes it the runnable one; false (after telling the user) otherwise. */
    protected boolean checkAndParseExpBeforeSave() {
        String exp = String.valueOf(getModel().getValue(ORIGINAL_EXP)).trim();
        String problem = syntaxProblem(exp);
        if (problem != null) {
            showErrorMsg(problem);
            return false;
        }
        getModel().setValue(EXECUTE_EXP, exp);
        Object resultItem = getModel().getValue("resultitem");
        if (resultItem != null) {
            getModel().setValue("resultitemuniquecode", String.valueOf(resultItem));
        }
        return true;
    }

    private static String syntaxProblem(String exp) {
        int depth = 0;
        char quote = 0;
        for (char c : exp.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                return "The formula closes a bracket it never opened.";
            }
        }
        if (quote != 0) {
            return "The formula leaves a quote open.";
        }
        return depth > 0 ? "The formula leaves a bracket open." : null;
    }

    protected void showErrorMsg(String errorMsg) {
        getView().showErrorNotification(errorMsg);
    }
}
