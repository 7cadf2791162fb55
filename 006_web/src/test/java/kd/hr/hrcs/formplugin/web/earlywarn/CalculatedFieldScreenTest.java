/*
 * Opens the calculated-field page with one existing integer field, age (年龄), fills in the number,
 * name, type and expression, and checks what the ok operation returns or logs.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** The calculated-field page (WarnExpFieldPlugin): number and name checks, then a trial run of the expression. */
class CalculatedFieldScreenTest {

    private static final String FIELDS = "[{\"fieldName\":\"年龄\",\"fieldNumber\":\"age\",\"valueType\":\"integer\",\"isSelected\":true}]";

    @BeforeEach
    void setUp() {
        Host.reset();
        HostLog.drain();
    }

    /**
     * Both tests go through this helper, so each one starts from the same FIELDS list, and only
     * the number, name and expression differ.
     */
    private static FormView open(String number, String name, String expr) {
        Map<String, Object> params = new HashMap<>();
        params.put("fields", FIELDS);
        FormView view = FormView.open("hrcs_warnexpfield", params);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", new LocaleString(name));
        view.getModel().setValue("type", "integer");
        view.getModel().setValue("expr", expr);
        return view;
    }

    @Test
    void aValidExpressionIsTriedAndItsFieldHandedBack() {
        FormView view = open("age_next", "明年年龄", "$age$ + 1");
        // Number age_next and name 明年年龄 match no existing field, so ok succeeds. The returned
        // field carries both the new number and the expression text unchanged.
        assertTrue(view.invokeOperation("ok").isSuccess());
        String returned = String.valueOf(view.getReturnData());
        assertTrue(returned.contains("\"fieldNumber\":\"age_next\"") && returned.contains("\"expr\":\"$age$ + 1\""), returned);
    }

    @Test
    void aNumberOrNameThatAFieldAlreadyHasIsRefused() {
        FormView view = open("age", "年龄", "$age$ + 1");
        // Number age and name 年龄 both match the existing field in FIELDS, so ok fails and the
        // duplicate tip is logged.
        assertFalse(view.invokeOperation("ok").isSuccess());
        assertTrue(HostLog.drain().contains("[tip] 编码、名称已存在，请修改。"));
    }
}
