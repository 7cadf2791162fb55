/*
 * Declares calls that read label results, policies, scenes and labels, and that save and delete
 * label results. Most inputs and outputs are loose maps.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;

/**
 * Micro-service interface of HRCSLabelService, as other apps call it by name.
 */
public interface IHRCSLabelService {

    Map<String, Object> getLabelResultInfo(Long policyId, Long sceneId, String policyTaskNo);

    /**
     * Pages by start and limit; getLabels and getLabelResult page by start and pageSize instead.
     */
    List<Map<String, Object>> getData(Long policyId, String policyTaskNo, int start, int limit);

    Map<String, Object> getLabelPolicyConfig(Long policyId);

    Map<String, Object> getLabelSceneConfig(Long sceneId);

    Map<String, Object> listPoliciesByScene(Map<String, Object> params);

    Map<String, Object> batchGetLabel(Map<String, Object> paramMap);

    Map<String, Object> getLabelBySceneIdAndBizObjId(Map<String, Object> paramMap);

    Map<String, Object> queryResults(Map<String, Object> paramMap);

    LabelSceneInfo getLabelSceneInfo(String sceneNumber);

    Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList, boolean isReplace);

    Map<String, Object> deleteResults(Map<String, Object> paramMap);

    Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber);

    /**
     * Each count call pairs with a page call that takes the same filters, so a caller can size the
     * pages first.
     */
    int getLabelsCount(String enable, String status, Map<String, Object> filters);

    Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize);

    int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters);

    Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize);

    /**
     * Overload of getLabelResult that also takes objSortValues.
     */
    Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize, Object[] objSortValues);
}
