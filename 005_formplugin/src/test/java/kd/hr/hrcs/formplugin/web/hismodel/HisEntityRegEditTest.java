/*
 * Tests the history-entity registration form: choosing an entity reads its history template, which
 * decides whether the version fields show and which fields can be ignored.
 */
package kd.hr.hrcs.formplugin.web.hismodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * History-entity registration: the chosen entity's history template decides the version fields.
 */
class HisEntityRegEditTest extends ScreensTestBase {

    @Test
    void aTimeLineEntityOffersItsOwnFieldsAndShowsTheVersionFields() {
        FormView view = FormView.open("hrcs_hisentityreg", Collections.emptyMap());
        // The version field stays hidden until an entity is chosen.
        assertTrue(state(view, "effectdataversion").contains("hidden"));
        // Entity 501 is a time-line entity, so its own fields become ignorable and the version
        // fields show.
        view.getModel().setValue("entity", 501L);
        String ignoreField = state(view, "ignorefield");
        assertTrue(ignoreField.contains("adminorgtype=") && ignoreField.contains("parent="), ignoreField);
        assertFalse(state(view, "effectdataversion").contains("hidden"));
        assertFalse(state(view, "openrevise").contains("hidden"));
    }

    @Test
    void anEntityWithoutHistoryIsRefusedAndNotSaved() {
        FormView view = FormView.open("hrcs_hisentityreg", Collections.emptyMap());
        // Entity 502 has no history, so the choice gives a tip and the later save fails with the
        // same text as an error.
        view.getModel().setValue("entity", 502L);
        assertTrue(HostLog.drain().contains("[tip] 请选择带历史的实体。"));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(HostLog.drain().contains("[error] 请选择带历史的实体。"));
    }
}
