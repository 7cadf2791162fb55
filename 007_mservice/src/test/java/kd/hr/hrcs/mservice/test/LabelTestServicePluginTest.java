/*
 * Drives the label test form through FormView. The label data is loaded from two JSON files and
 * the label policy task is run, so that stored results exist. The test then clicks the query and
 * delete buttons with JSON in the input text areas and reads the output area. The delete has to
 * come before the final query, which checks that only the deleted value has gone.
 */
package kd.hr.hrcs.mservice.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/**
 * The label service test screen: JSON typed into its text areas queries and deletes the label results
 * 001's label task stored (person 1 Young, person 3 Senior).
 */
class LabelTestServicePluginTest {

    @Test
    void queryShowsTheStoredLabelsAndDeleteRemovesOnlyTheAskedValue() throws IOException {
        Host.reset();
        FormView.reset();
        // Both paths are relative to the working directory, so the test only finds the files when
        // it runs from the module's folder.
        Host.load(Files.readString(Path.of("../001_bussiness/launch/label-data.json")));
        Host.load(Files.readString(Path.of("examples/labeltest-data.json")));
        Map<String, Object> params = new HashMap<>();
        params.put("policyId", 3301L);
        params.put("taskNumber", "T1");
        // Runs policy 3301 as task T1, which stores the label results the form reads afterwards.
        Host.task("LabelPolicyTask", params);

        FormView view = FormView.open("hrcs_labeltestservice", new HashMap<>());
        // With its input area left empty, the query button writes nothing to the output area.
        view.click("button", null);
        assertNull(view.getModel().getValue("textareafield"));

        // Asks to delete the values of persons 1 and 2 under keys 3401 and 3011. Only person 1 had
        // a stored value, so only 1 is reported as deleted.
        view.getModel().setValue("textareafield2", "{\"deleteData\": {\"3401\": {\"3011\": [\"1\", \"2\"]}}}");
        view.click("buttonap", null);
        assertEquals("{\"successData\":{\"3011\":[\"1\"]}}", view.getModel().getValue("textareafield"));

        // Querying the policy again still shows Senior but no longer shows Young, the value that
        // was deleted.
        view.getModel().setValue("textareafield1", "{\"policyId\": 3301}");
        view.click("button", null);
        String shown = (String) view.getModel().getValue("textareafield");
        assertTrue(shown.contains("\"labelValueName\":\"Senior\""), shown);
        assertFalse(shown.contains("Young"), shown);
    }
}
