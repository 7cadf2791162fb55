package kd.hr.hrcs.bussiness.service.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.LabelResultInfo;

/**
 * A label policy's run as the label service stores and reads it: the ids to label, split over the
 * run's jobs, then the labels found.
 */
class LabelTaskStorageServiceTest {

    private long policyId;

    @BeforeEach
    void setUp() {
        // Clearing the store removes indexes and results left by earlier tests.
        Store.clear();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_lblstrategy");
        DynamicObject policy = helper.generateEmptyDynamicObject();
        // nanoTime makes the policy number differ on every run of setUp.
        policy.set("number", "P" + System.nanoTime());
        policyId = (Long) ((DynamicObject) helper.saveOne(policy)).getPkValue();
    }

    private static LabelResultInfo result(long id, long labelValueId, String name) {
        LabelResultInfo info = new LabelResultInfo();
        info.setId(id);
        info.setLabelObjectId(5L);
        info.setPolicyId(1L);
        info.addLabelResult(7L, labelValueId, name, null);
        info.putDisplayField("name", "person " + id);
        return info;
    }

    private static List<Map<String, Object>> ids(long... ids) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long id : ids) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", id);
            rows.add(row);
        }
        return rows;
    }

    @Test
    void aRunSplitsItsIdsAndStoresTheLabelsFound() {
        LabelTaskStorageService storage = new LabelTaskStorageService(policyId, "T1");
        storage.createLabelIndex(true);
        storage.saveIdList(ids(10L, 11L, 12L, 13L, -7L), "0");

        // Job 1 gets the ids whose remainder by 3 is 1: 10 % 3 = 1, 13 % 3 = 1, and -7 by |-7| % 3
        // = 1. Ids 11 and 12 go to jobs 2 and 0. Ids come back in ascending order.
        List<Object> split1 = storage.getProcessDataList(1, 100).stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(-7L, 10L, 13L), split1, "ids go to job id % 3, negative ones by their absolute rest");

        storage.batchSaveLabelResult(Arrays.asList(result(10L, 71L, "High"), result(11L, 72L, "Low")));

        assertEquals(2, storage.getCount(null));
        // The filter reaches into the nested label list. Ids come back as strings.
        List<Map<String, Object>> rows = storage.getResultList(new String[] {"id", "labels.labelValueName"},
            Collections.singletonList(new QFilter("labels.labelValueId", "=", 71L)), 0, 10);
        assertEquals(1, rows.size());
        assertEquals("10", rows.get(0).get("id"));
    }

    @Test
    void aResultWithoutALabelListIsStoredWithTheOthers() {
        LabelTaskStorageService storage = new LabelTaskStorageService(policyId, "T1");
        storage.createLabelIndex(true);
        LabelResultInfo noLabels = result(11L, 72L, "Low");
        noLabels.setLabelResult(null);

        storage.batchSaveLabelResult(Arrays.asList(result(10L, 71L, "High"), noLabels));

        assertEquals(2, storage.getCount(null));
    }

    @Test
    void deletedResultsCountOnlyWhenAskedFor() {
        LabelTaskStorageService storage = new LabelTaskStorageService(policyId, "T1");
        storage.createLabelIndex(true);
        storage.batchSaveLabelResult(Arrays.asList(result(10L, 71L, "High"), result(11L, 72L, "Low")));

        // deleteByIds takes string ids and marks the result deleted: getCount leaves it out,
        // getAllCount still counts it.
        storage.deleteByIds(Collections.singletonList("10"));

        assertEquals(1, storage.getCount(null));
        assertEquals(2, storage.getAllCount(null));
    }

    @Test
    void aNewRunStartsFromThePreviousRunsLabelsAsDeleted() {
        LabelTaskStorageService first = new LabelTaskStorageService(policyId, "T1");
        first.createLabelIndex(true);
        first.batchSaveLabelResult(Arrays.asList(result(10L, 71L, "High")));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // Setting lasttasknumber to T1 makes T1 the previous run of the policy when T2 starts.
        DynamicObject policy = helper.loadDynamicObject(policyId);
        policy.set("lasttasknumber", "T1");
        helper.updateOne(policy);

        LabelTaskStorageService second = new LabelTaskStorageService(policyId, "T2");
        // Creating T2's index carries over T1's labels, but as deleted, into an index whose name
        // ends with the task number.
        second.createLabelIndex(true);

        assertEquals(0, second.getCount(null));
        assertEquals(1, second.getAllCount(null));
        assertTrue(second.getLabelIndexName().endsWith("_T2"));
    }
}
