/*
 * Opens the common-condition calculated-field page with two entity fields, age (integer) and
 * number (string), plus one calculated field, worky, at index 0 and order 1. It then checks what
 * ok hands back or refuses.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** A common-condition calculated field (WarnSceneComCdCalFieldPlugin): trial run, order after the fields it uses, refusals. */
class ComCdCalFieldScreenTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        HostLog.drain();
    }

    private static FormView open(String expr) {
        Map<String, Object> params = new HashMap<>();
        params.put("fields", "[{\"fieldName\":\"年龄\",\"fieldNumber\":\"age\",\"valueType\":\"integer\",\"isSelected\":true},"
                + "{\"fieldName\":\"工号\",\"fieldNumber\":\"number\",\"valueType\":\"string\",\"isSelected\":true}]");
        params.put("calFields", "[{\"fieldName\":{\"zh_CN\":\"工龄\"},\"fieldNumber\":\"worky\",\"valueType\":\"integer\","
                + "\"selected\":true,\"index\":0,\"order\":1}]");
        FormView view = FormView.open("hrcs_warncomcdcalconfig", params);
        view.getModel().setValue("expr", expr);
        return view;
    }

    @Test
    void aNumericExpressionIsHandedBackAfterTheCalculatedFieldItUses() {
        // The expression uses worky, so the new field lands after it: index 0 becomes 1 and order
        // 1 becomes 2. refEntityFields holds just age, the one entity field it reads, and not the
        // calculated worky.
        FormView view = open("$age$*2+$worky$");
        assertTrue(view.invokeOperation("ok").isSuccess());
        String returned = String.valueOf(view.getReturnData());
        assertTrue(returned.contains("\"index\":1") && returned.contains("\"order\":2")
                && returned.contains("\"refEntityFields\":[\"age\"]") && returned.contains("\"source\":\"warncondition\""), returned);
    }

    @Test
    void aTextOrEmptyExpressionIsRefused() {
        // number is a string field, so this expression is not numeric and is refused. The same
        // view is then tried with an empty expression, and the drained log must hold both tips.
        FormView view = open("$number$");
        assertFalse(view.invokeOperation("ok").isSuccess());
        view.getModel().setValue("expr", "");
        assertFalse(view.invokeOperation("ok").isSuccess());
        String log = String.valueOf(HostLog.drain());
        assertTrue(log.contains("[tip] 仅支持创建数值类型表达式，请修改后重试。") && log.contains("[tip] 表达式不能为空。"), log);
    }
}
