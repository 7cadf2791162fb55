package kd.hr.hrcs.formplugin.web.label;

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
 * A label policy's hit results: after a run of the policy, one row per labelled object with the
 * columns of the object's display settings (its name, then its label value).
 */
class LabelHitResultPluginTest extends ScreensTestBase {

    @Test
    void theResultsOfAPolicysRunAreListed() throws IOException {
        // The policy run below needs the label data loaded first.
        try (InputStream in = LabelHitResultPluginTest.class.getResourceAsStream("/labelhit-data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, Object> run = new HashMap<>();
        run.put("policyId", 3301L);
        run.put("taskNumber", "T1");
        // Runs policy 3301 as task T1 so its hit results exist before the page opens.
        Host.task("LabelPolicyTask", run);

        Map<String, Object> params = new HashMap<>();
        params.put("label", 3301L);
        FormView view = FormView.open("hrcs_labelresultshow", params);
        String list = state(view, "billlistap");
        // The columns follow the display settings: textfield0 holds the name, textfield1 the label
        // value. Bob gets no row.
        assertTrue(list.contains("2 rows") && list.contains("result_textfield0=Ann, result_textfield1=Young")
            && list.contains("result_textfield0=Cid, result_textfield1=Senior") && !list.contains("Bob"), list);
        view.click("executehis", null);
        assertTrue(state(FormView.current(), "billlistap").contains("policy=3301, tasknumber=T1"), "the policy's run history");
        FormView.current().close();

        params.put("label", 3302L);
        FormView other = FormView.open("hrcs_labelresultshow", params);
        assertTrue(state(other, "billlistap").contains("0 rows"));
        // Policy 3302 has no results, and since it is not scheduled its run history button is
        // hidden.
        assertTrue(state(other, "executehis").contains("hidden"), "a policy that is not scheduled has no run history");
    }
}
