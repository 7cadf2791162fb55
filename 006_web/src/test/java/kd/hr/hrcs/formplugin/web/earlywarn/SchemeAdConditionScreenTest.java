/*
 * Opens scheme 5401 and checks two things: the advanced-condition editor is keyed by the scene's
 * field names, and save refuses a condition that does not yield true or false.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** A scheme's advanced condition (WarnSchemeAdFilterLeftTreeEditPlugin, WarnSchemeAdFilterEditPlugin). */
class SchemeAdConditionScreenTest {

    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        HostLog.drain();
        try (InputStream in = getClass().getResourceAsStream("/earlywarn-screens.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void theSceneFieldsKeyTheEditorAndOnlyATrueFalseConditionIsSaved() {
        FormView view = FormView.open("hrcs_warnscheme", Collections.singletonMap("pkId", 5401L));
        String editor = String.valueOf(view.getControl("conditioneditor").getProperties().get("data"));
        // The editor data carries field items written as bracketed names such as [工号].
        assertTrue(editor.contains("\"fieldItemKey\"") && editor.contains("\"[工号]\""), editor);
        // A comparison such as [工号] = "E001" is boolean, so it saves. The bare field [工号] is a
        // text value, so the second save fails and logs the error.
        view.customEvent("conditioneditor", "change", "[工号] = \"E001\"");
        assertTrue(view.invokeOperation("save").isSuccess());
        view.customEvent("conditioneditor", "change", "[工号]");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(HostLog.drain().contains("[error] 仅维护布尔类型的高级条件，请修改后重试。"));
    }
}
