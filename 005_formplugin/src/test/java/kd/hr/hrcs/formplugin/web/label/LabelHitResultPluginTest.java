/*
 * Tests the hrcs_labelresultshow form for label policy 3301. runPolicy loads labelhit-data.json
 * and runs LabelPolicyTask as task T1, after which the form, opened with param "label", lists the
 * results in billlistap. state from ScreensTestBase renders a control as text for the string
 * checks. The filtered helpers also store one more result with an empty label and add QFilters to
 * the list's extra filters before a refresh, so each filter test starts from three stored rows and
 * asserts how many remain.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hrcs.bussiness.service.label.LabelTaskStorageService;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * A label policy's hit results: after a run of the policy, one row per labelled object with the
 * columns of the object's display settings (its name, then its label value).
 */
class LabelHitResultPluginTest extends ScreensTestBase {

    /** Loads the label data and runs policy 3301 as task T1. */
    private static void runPolicy() throws IOException {
        // The IOException is not wrapped here; it propagates to the tests' throws clauses.
        try (InputStream in = LabelHitResultPluginTest.class.getResourceAsStream("/labelhit-data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, Object> run = new HashMap<>();
        run.put("policyId", 3301L);
        run.put("taskNumber", "T1");
        Host.task("LabelPolicyTask", run);
    }

    @Test
    void theResultsOfAPolicysRunAreListed() throws IOException {
        runPolicy();

        Map<String, Object> params = new HashMap<>();
        params.put("label", 3301L);
        FormView view = FormView.open("hrcs_labelresultshow", params);
        String list = state(view, "billlistap");
        // Two rows, with the name in the first result column and the label value in the second;
        // one object of the data set is not listed.
        assertTrue(list.contains("2 rows") && list.contains("result_textfield0=Ann, result_textfield1=Young")
            && list.contains("result_textfield0=Cid, result_textfield1=Senior") && !list.contains("Bob"), list);
        // Clicking executehis opens the run history as a new view; FormView.current() returns that
        // view, and it is closed before the next form opens.
        view.click("executehis", null);
        assertTrue(state(FormView.current(), "billlistap").contains("policy=3301, tasknumber=T1"), "the policy's run history");
        FormView.current().close();

        // Policy 3302 has no results, and its executehis control is hidden.
        params.put("label", 3302L);
        FormView other = FormView.open("hrcs_labelresultshow", params);
        assertTrue(state(other, "billlistap").contains("0 rows"));
        assertTrue(state(other, "executehis").contains("hidden"), "a policy that is not scheduled has no run history");
    }

    /** The AGE policy's results (Ann Young, Cid Senior, and Dan with an empty label) under a name filter and a label filter. */
    private String filtered(String cp, String label) throws IOException {
        // The name filter excludes a value that no row has, so it keeps all three rows and only
        // the label filter narrows them.
        return filtered(new QFilter("result_textfield0", "!=", "Zed"), new QFilter("result_textfield1", cp, label));
    }

    private String filtered(QFilter... filters) throws IOException {
        loadData();
        runPolicy();
        // An extra result with id 5 for label object 3101 under policy 3301, whose label text is
        // empty. It is saved for task T1 so it lists with the policy's other results.
        LabelResultInfo dan = new LabelResultInfo();
        dan.setId(5L);
        dan.setLabelObjectId(3101L);
        dan.setPolicyId(3301L);
        dan.addLabelResult(3001L, 3011L, "", null);
        dan.putDisplayField("name", "Dan");
        new LabelTaskStorageService(3301L, "T1").batchSaveLabelResult(Collections.singletonList(dan));

        Map<String, Object> params = new HashMap<>();
        params.put("label", 3301L);
        FormView view = FormView.open("hrcs_labelresultshow", params);
        BillList list = view.getControl("billlistap");
        // The filters are only added to the extra filters; refresh applies them.
        list.getExtraFilters().addAll(Arrays.asList(filters));
        list.refresh();
        return state(view, "billlistap");
    }

    @Test
    void aFilterOnASecondColumnNarrowsTheResults() throws IOException {
        // "!=" on the label keeps just the Senior row; the row with the empty label is not kept
        // either.
        String list = filtered("!=", "Young");
        assertTrue(list.contains("1 rows") && list.contains("result_textfield0=Cid"), list);
    }

    @Test
    void aNameFilterAfterALabelFilterNarrowsTheResults() throws IOException {
        String list = filtered(new QFilter("result_textfield1", "like", "%n%"), new QFilter("result_textfield0", "=", "Cid"));
        assertTrue(list.contains("1 rows") && list.contains("result_textfield0=Cid"), list);
        // countResult uses the stored field paths labels.labelValueName.keyword and
        // fields.name.keyword, and must agree with the one row listed.
        assertEquals(1, new LabelServiceHelper().countResult(3301L, Arrays.asList(new QFilter("labels.labelValueName.keyword",
            "like", "%n%"), new QFilter("fields.name.keyword", "=", "Cid"))), "the count agrees with the rows");
    }

    @Test
    void aLabelThatBeginsOrEndsWithTheTextIsKept() throws IOException {
        String begins = filtered("like", "Sen%");
        assertTrue(begins.contains("1 rows") && begins.contains("result_textfield1=Senior"), begins);
        String ends = filtered("like", "%ung");
        assertTrue(ends.contains("1 rows") && ends.contains("result_textfield1=Young"), ends);
    }

    @Test
    void anEqualsFilterKeepsOnlyTheSameLabel() throws IOException {
        String young = filtered("=", "Young");
        assertTrue(young.contains("1 rows") && young.contains("result_textfield0=Ann"), young);
        // "=" with an empty string matches only the stored row whose label is empty.
        String empty = filtered("=", "");
        assertTrue(empty.contains("1 rows") && empty.contains("result_textfield0=Dan"), empty);
    }
}
