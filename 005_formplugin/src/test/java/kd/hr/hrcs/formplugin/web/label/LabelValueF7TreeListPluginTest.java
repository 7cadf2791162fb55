/*
 * Tests the label value picker, opened with a scene number and an optional type. Without a type it
 * lists the scene's model label values beside a group tree and shows a switch for including
 * disabled values. With type "add" it hides that switch and lists only enabled business labels.
 * The assertions read the described state of the list and tree controls.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * The label value picker: the values of a scene's audited model labels (a row each, its id the
 * value's) under their groups; for adding, only its enabled business labels.
 */
class LabelValueF7TreeListPluginTest extends ScreensTestBase {

    /**
     * A null type is left out of the parameters rather than put as null; that opens the plain
     * search mode.
     */
    private static FormView picker(String scene, String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("sceneNumber", scene);
        if (type != null) {
            params.put("type", type);
        }
        return FormView.open("hrcs_labelvaluetreelistf7", params);
    }

    @Test
    void searchingShowsTheScenesModelLabelsAndHidesTheDisabledOnRequest() {
        FormView view = picker("SC01", null);
        String list = state(view, "billlistap");
        // Three rows with disabled values included; L03 must not appear in the list.
        assertTrue(list.contains("3 rows") && list.contains("Junior") && list.contains("High") && !list.contains("L03"), list);
        assertTrue(state(view, "treeview").contains("902 Risks"));
        // Unticking the box drops the disabled value, from 3 rows to 2.
        view.getModel().setValue("containdisabled", false);
        assertTrue(state(view, "billlistap").contains("2 rows"));
    }

    @Test
    void addingOffersOnlyEnabledBusinessLabelsAndNothingForAnUnknownScene() {
        FormView view = picker("SC01", "add");
        assertFalse(view.getControl("containdisabled").isVisible());
        String list = state(view, "billlistap");
        // Row order is checked as well: 9112 comes before 9111.
        assertTrue(list.contains("2 rows") && list.contains("0: id=9112") && list.contains("1: id=9111"), list);
        // In add mode the tree no longer shows the Risks group that search mode shows.
        assertFalse(state(view, "treeview").contains("Risks"));
        // An unknown scene number gives an empty list, not an error.
        assertTrue(state(picker("NONE", "add"), "billlistap").contains("0 rows"));
    }
}
