/*
 * Drives the prompt view and the prompt edit screen through FormView, reading either the hint
 * control's content or the host log. The view tests open a prompt by its id and switch locale to
 * "2" to get the second language's text. The edit tests cover three cases: a field variable with
 * no business object only gives a tip, selectcontent "1" hides the user text, and a custom
 * variable returned from its dialog is inserted into the editor.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * The prompt view (content per language) and the prompt edit screen (variables, visibility).
 */
class PromptScreensTest extends ScreensTestBase {

    /**
     * Returns the rendered text of the hintap control, which is the only value the view tests
     * compare.
     */
    private static String hint(FormView view) {
        return ((Hint) view.getControl("hintap")).getContent();
    }

    @Test
    void theViewShowsTheRichTextOfTheChosenLanguageWithItsVariablesAsText() {
        FormView view = FormView.open("hrcs_promptview", Collections.singletonMap("prompt", 701L));
        // Prompt 701 contains a variable, which is rendered as its plain name with no added
        // spacing, so the text reads "beforehiredateends" once locale "2" is chosen.
        assertEquals("入职日期早于hiredate之前", hint(view));
        view.getModel().setValue("locale", "2");
        assertEquals("Hire date beforehiredateends", hint(view));
    }

    @Test
    void aMultiLanguagePromptShowsItsTextPerLanguage() {
        FormView view = FormView.open("hrcs_promptview", Collections.singletonMap("prompt", 702L));
        assertEquals("请输入姓名", hint(view));
        view.getModel().setValue("locale", "2");
        assertEquals("Enter the name", hint(view));
    }

    @Test
    void fieldVariablesNeedABusinessObjectAndSystemContentHidesTheUserText() {
        FormView view = FormView.open("hrcs_prompt", Collections.emptyMap());
        // The log is emptied first so that it holds only what the selectfield operation logs.
        HostLog.drain();
        view.invokeOperation("selectfield");
        List<String> log = HostLog.drain();
        assertTrue(log.contains("[tip] 请先选择业务对象!"), log.toString());
        // No log line starts with "[opened", so no picker form was opened while no business object
        // is set.
        assertFalse(log.stream().anyMatch(l -> l.startsWith("[opened")));
        // Once business object 501 is chosen, the selectfield control is shown.
        view.getModel().setValue("businessobject", 501L);
        assertTrue(view.getControl("selectfield").isVisible());
        // Setting selectcontent "1" hides promptlangcontent but leaves tabap visible.
        view.getModel().setValue("selectcontent", "1");
        assertFalse(view.getControl("promptlangcontent").isVisible());
        assertTrue(view.getControl("tabap").isVisible(), "an empty system text leaves the tabs to edit");
    }

    @Test
    void aCustomVariableChosenInTheDialogIsInsertedIntoTheEditor() {
        FormView view = FormView.open("hrcs_prompt", Collections.emptyMap());
        view.invokeOperation("customvar");
        // FormView.current() is the dialog that customvar just opened.
        FormView dialog = FormView.current();
        assertEquals("hrcs_promptcustomvar", dialog.getFormShowParameter().getFormId());
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("textabove", "before ");
        chosen.put("textfield", "hiredate");
        chosen.put("textlater", " ends");
        dialog.returnDataToParent(chosen);
        // The log is emptied after the data is returned but before the close, so the check below
        // covers only what happens when the dialog closes.
        HostLog.drain();
        dialog.close();
        // The inserted token puts textabove, textfield and textlater between '|' separators inside
        // the "#{" and "}#" markers, with the spaces of the returned parts kept.
        assertTrue(HostLog.drain().contains("[promptcontent.insertText] [②#{before |hiredate| ends}#]"));
    }
}
