// Stand-in for the HR base platform (kd.hr.hbp): a form plug-in that hosts the function-expression editor in a panel, parses and trial-runs its expression.
package kd.hr.hbp.formplugin.web.function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

import kd.bos.host.Expressions;

/**
 * The expression is written with field references as $number$ ("$amount$ * 2 > 10"). It is the
 * text of the model field "expr" when the form has one, else the expression the panel was opened
 * with. A trial run knows numbers, "texts", true/false/null, + - * / %, comparisons
 * (= == != <> > < >= <=), and/or/not (&& || !) and parentheses; a function call is an error.
 */
public class ReportFunctionSubPagePlugin extends HRDynamicFormBasePlugin {
    /** The characters that end a token of an expression. */
    protected final Set<Character> specialChar = new HashSet<>(Arrays.asList(
        ' ', '(', ')', ',', '+', '-', '*', '/', '%', '"', '=', '>', '<', '!', '&', '|'));
    /** A number literal. */
    protected final Pattern numberPattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    /** Set once the form handed its result back, so closing needs no confirmation. */
    protected boolean closeConfirmStatus;

    /** Shows the expression editor in the panel: the fields it offers, the service that runs functions, the expression. */
    protected void initFuncPageView(String panelKey, List<Map<String, Object>> fields, String executeServiceClass, String expr) {
        Control panel = getView().getControl(panelKey);
        panel.setProperty("expr", expr);
        panel.setProperty("fields", fields == null ? 0 : fields.size());
        getPageCache().put("funcPage.fields", JSON.toJSONString(fields));
        getPageCache().put("funcPage.service", executeServiceClass);
        getPageCache().put("funcPage.expr", expr);
        // the editor's fields by number, as the function pages read them back ("fieldMapKey")
        Map<String, Object> byNumber = new java.util.LinkedHashMap<>();
        if (fields != null) {
            for (Map<String, Object> f : fields) {
                byNumber.put(String.valueOf(f.get("fieldNumber")), f);
            }
        }
        getPageCache().put("fieldMapKey", JSON.toJSONString(byNumber));
    }

    private String currentExpr() {
        boolean hasField = getModel().getDataEntity() != null
                && getModel().getDataEntity().getDynamicObjectType().getProperty("expr") != null;
        Object v = hasField ? getModel().getValue("expr") : null;
        return v != null && !String.valueOf(v).trim().isEmpty() ? String.valueOf(v) : getPageCache().get("funcPage.expr");
    }

    /**
     * The written expression, checked: {"expr", "runExpr", "viewExpr" (as written),
     * "refFieldNums" (the $...$ references), "isUseFunc"}; null (with the reason in errorMsg) when
     * brackets or quotes are not closed.
     */
    protected Map<String, Object> parseFunctionExpr(StringBuilder errorMsg) {
        String text = currentExpr() == null ? "" : currentExpr().trim();
        Set<String> refs = new LinkedHashSet<>();
        boolean useFunc = false;
        int depth = 0;
        boolean quoted = false;
        StringBuilder token = new StringBuilder();
        for (char c : (text + " ").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (quoted || c != '"' && !specialChar.contains(c)) {
                if (!quoted) {
                    token.append(c);
                }
                continue;
            }
            String t = token.toString();
            token.setLength(0);
            if (t.length() > 2 && t.startsWith("$") && t.endsWith("$")) {
                refs.add(t.substring(1, t.length() - 1));
            } else if (c == '(' && !t.isEmpty() && !numberPattern.matcher(t).matches()) {
                useFunc = true;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                errorMsg.append("The expression closes a bracket it never opened.");
                return null;
            }
        }
        if (quoted || depth != 0) {
            errorMsg.append(quoted ? "The expression leaves a quote open." : "The expression leaves a bracket open.");
            return null;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("expr", text);
        m.put("runExpr", text);
        m.put("viewExpr", text);
        m.put("refFieldNums", refs);
        m.put("isUseFunc", useFunc);
        return m;
    }

    /** Runs the expression on sample values ($number$ -> value); null (with the reason in errorMsg) when it cannot run. */
    protected Object preExecuteExpr(String expr, Map<String, Object> values, StringBuilder errorMsg) {
        try {
            return Expressions.eval(expr, values);
        } catch (RuntimeException ex) {
            errorMsg.append(ex.getMessage());
            return null;
        }
    }
}
