package kd.hr.hrcs.bussiness.service.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;

/**
 * A label policy's run: the rule engine labels each person by the rules of the policy's scene.
 */
class LabelTaskProcessServiceTest {

    private static final long POLICY = 3301L;

    @BeforeEach
    void setUp() throws Exception {
        // Tests change the data (rows deleted, extra rows loaded), so every test starts again from
        // the JSON fixture. The path is relative to the working directory.
        Host.reset();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/label-data.json")), StandardCharsets.UTF_8));
    }

    /**
     * Person i gets id i + 1, used both as the map key and as the row's "id"; each person has one
     * row. The LinkedHashMap keeps the argument order: people(25, 41, 58) gives ids 1, 2, 3.
     */
    private static Map<Long, List<Map<String, Object>>> people(int... ages) {
        Map<Long, List<Map<String, Object>>> params = new LinkedHashMap<>();
        for (int i = 0; i < ages.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", (long) (i + 1));
            row.put("age", ages[i]);
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(row);
            params.put((long) (i + 1), rows);
        }
        return params;
    }

    @Test
    void eachPersonGetsTheLabelValueOfTheRuleTheyMatch() {
        LabelTaskProcessService process = new LabelTaskProcessService(POLICY, "T1");
        Map<String, List<PolicyResult>> cache = new HashMap<>();

        // Age 41 (id 2) matches no rule of the scene, so only ids 1 and 3 come back.
        List<LabelResultInfo> results = process.getRuleResultList(people(25, 41, 58), cache);

        // toMap throws on a repeated id, so this also checks that each person gets at most one
        // result.
        Map<Object, String> labels = results.stream().collect(Collectors.toMap(LabelResultInfo::getId,
            r -> r.getLabelResult().get(0).getLabelValueName()));
        assertEquals("Young", labels.get(1L));
        assertEquals("Senior", labels.get(3L));
        assertEquals(2, results.size(), "a person no rule matches gets no label");
        // Display fields are filled from the fixture's data for that id, not from the age rows
        // passed in.
        assertEquals("Ann", results.stream().filter(r -> r.getId().equals(1L)).findFirst().get().getDisplayFields().get("name"));

        // Only finish records the run's task number on the policy as lasttasknumber.
        process.finish();
        DynamicObject policy = new HRBaseServiceHelper("hrcs_lblstrategy").loadSingle(POLICY);
        assertEquals("T1", policy.getString("lasttasknumber"));
    }

    @Test
    void aPolicyRunFromTheTaskStoresTheLabelsOfItsObjects() {
        Map<String, Object> params = new HashMap<>();
        params.put("policyId", POLICY);
        params.put("taskNumber", "T1");
        // The task runs to its end here; its reported data holds the counts of objects read and
        // labels stored.
        Map<String, Object> data = Host.task("LabelPolicyTask", params).reportedCustomData();

        assertEquals(3, data.get("objects"));
        assertEquals(2, data.get("stored"));
        // Labels are keyed by person id; id 2 is absent because no rule matched it.
        assertEquals("{1=[Young], 3=[Senior]}", String.valueOf(data.get("labels")));
        assertEquals(2, new LabelTaskStorageService(POLICY, "T1").getCount(null));
        assertEquals("2", new HRBaseServiceHelper("hrcs_labelpolicytask").queryOne("taskstatus",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("policy", "=", POLICY)}).getString("taskstatus"));
    }

    @Test
    void theResultsOfASubObjectCarryTheIdOfTheirTopObject() {
        // Person 1 leads team 91 through an inner join of leader to id, and the team plays the
        // parent role, so it becomes the top object of that person's result.
        Host.load("{\"hrcs_labelobject\": [{\"id\": 3101, \"number\": \"PERSON\", \"type\": \"1\"}],"
            + " \"hrcs_labelobjectrel\": [{\"id\": 3112, \"labelobject\": 3101, \"entitynumber\": \"lbl_team\", \"entityalias\": \"team\", \"entityrole\": \"parent\"}],"
            + " \"hrcs_labelobjentityrel\": [{\"labelobject\": 3101, \"entitynumber\": \"lbl_team\", \"joinentityid\": 3111, \"jointype\": \"inner\","
            + " \"joinconditions\": [{\"leftprop\": \"leader\", \"rightprop\": \"id\", \"comparetype\": \"=\", \"rightproptype\": \"field\"}]}],"
            + " \"lbl_team\": [{\"id\": 91, \"leader\": 1}]}");
        LabelTaskProcessService process = new LabelTaskProcessService(POLICY, "T1");

        List<LabelResultInfo> results = process.getRuleResultList(people(25), new HashMap<>());

        assertEquals(91L, results.get(0).getTopBizId());
    }

    @Test
    void anUnknownSceneStopsTheRun() {
        // With scene row 3201 gone, the run cannot find its scene and fails instead of returning
        // an empty list.
        new HRBaseServiceHelper("brm_scene").deleteOne(3201L);
        LabelTaskProcessService process = new LabelTaskProcessService(POLICY, "T1");
        assertThrows(KDBizException.class, () -> process.getRuleResultList(people(25), new HashMap<>()));
    }
}
