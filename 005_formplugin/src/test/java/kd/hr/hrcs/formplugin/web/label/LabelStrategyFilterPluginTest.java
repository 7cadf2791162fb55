/*
 * Tests the label-policy filter dialog, which takes a filterMap JSON keyed by entity.field, each
 * entry with a display name, a hasfilter flag and an optional comma-separated value. Label-hit
 * data is loaded first so that base-data ids can resolve. The test checks that each entry gets one
 * flex row, indexed in map order (0 for the label, 1 for the last run time). It also checks the
 * initial field value and the enable state tied to each row's hasfilter box.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * A label policy's filter fields: one row per field with a "no limit" checkbox; a ticked box
 * disables its row's field.
 */
class LabelStrategyFilterPluginTest extends ScreensTestBase {

    @Test
    void eachFilterFieldGetsARowWithItsValueAndTheNoLimitBoxDisablesIt() throws IOException {
        // fbasedataid 3001 resolves against the label rows in labelhit-data.json; id 9999 has no
        // row there, so it is left out.
        try (InputStream in = LabelStrategyFilterPluginTest.class.getResourceAsStream("/labelhit-data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, Object> params = new HashMap<>();
        // Entry 0 is unticked and carries ids "3001,9999"; entry 1 is ticked and has no value, so
        // row 1 starts disabled.
        params.put("filterMap", "{\"hrcs_lblstrategy.label\": {\"name\": \"Label\", \"hasfilter\": false, \"value\": \"3001,9999\"},"
            + " \"hrcs_lblstrategy.lasttasktime\": {\"name\": \"Last run\", \"hasfilter\": true}}");
        FormView view = FormView.open("hrcs_lblstrategyfilter", params);
        // Row panels are keyed filterflexkey followed by the entry's index.
        assertTrue(state(view, "flexpanelap").contains("items=[filterflexkey0, filterflexkey1]"));
        // of the ids given only the label that exists is set
        assertEquals("[{fbasedataid=3001(AGE), fbasedataid_id=3001}]", Host.format(view.getModel().getValue("basedatafield0")));
        assertFalse(view.getControl("daterangefield1").isEnable(), "a ticked no-limit box disables its field");
        // Unticking a row's box enables its field again.
        view.getModel().setValue("hasfilter1", false);
        assertTrue(view.getControl("daterangefield1").isEnable());
        // Ticking row 0's box disables its base-data field and also empties it.
        view.getModel().setValue("hasfilter0", true);
        assertFalse(view.getControl("basedatafield0").isEnable());
        assertEquals("[]", Host.format(view.getModel().getValue("basedatafield0")), "ticking the box clears the field");
    }
}
