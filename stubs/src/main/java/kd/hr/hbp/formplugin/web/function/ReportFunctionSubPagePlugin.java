// Stand-in for the HR base platform (kd.hr.hbp): a form plug-in that hosts the function-expression editor in a panel.
package kd.hr.hbp.formplugin.web.function;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ReportFunctionSubPagePlugin extends HRDynamicFormBasePlugin {
    /** Shows the expression editor in the panel: the fields it offers, the service that runs functions, the expression. */
    protected void initFuncPageView(String panelKey, List<Map<String, Object>> fields, String executeServiceClass, String expr) {
        Control panel = getView().getControl(panelKey);
        panel.setProperty("expr", expr);
        panel.setProperty("fields", fields == null ? 0 : fields.size());
        getPageCache().put("funcPage.fields", JSON.toJSONString(fields));
        getPageCache().put("funcPage.service", executeServiceClass);
        getPageCache().put("funcPage.expr", expr);
    }
}
