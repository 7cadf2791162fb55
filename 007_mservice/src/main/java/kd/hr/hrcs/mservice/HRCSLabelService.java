/*
 * Serves label policies, label scenes and label results, answering with plain maps that carry a
 * responseCode and responseDesc pair, or by handing the call to label helper classes. Each entry
 * point that takes a parameter map first runs a private validator. The validator returns an empty
 * map when the input passes, or a map holding code 417 and a localized message, which goes
 * straight back to the caller. Policy lookups build a QFilter array and all end in
 * getSuccessPolicies, which queries the policy entity and turns each row into a map. Paging of
 * task results goes to LabelTaskStorageService, and most other methods pass their arguments
 * unchanged to APILabelServiceHelper, LabelSceneServiceHelper or LabelServiceHelper.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.bussiness.service.label.APILabelServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelSceneServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelTaskStorageService;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;
import kd.hr.hrcs.mservice.api.IHRCSLabelService;

public class HRCSLabelService implements IHRCSLabelService {

    /**
     * Resource module name given to every ResManager.loadKDString call here, so each localized
     * error message is looked up within that module.
     */
    private static final String CURREN_MODULE = "hrmp-hrcs-mservice";

    private static final int QUERY_PAGE_SIZE = 1000;

    /**
     * Columns read for each stored task-result row in batchGetLabel; the entries with the
     * "labels." prefix come from the nested label entries of that row.
     */
    private static String[] BATCH_GET_LABEL_SELECT_FIELDS = new String[]{
            "labelObjectId", "policyId", "taskNumber", "labels.labelId",
            "createTime", "id", "topBizId", "labels.labelValueId", "labels.labelValueName",
            "labels.labelBizValue", "labels.from"};

    @Override
    public Map<String, Object> getLabelResultInfo(Long policyId, Long sceneId, String policyTaskNo) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("policyId", policyId);
        resultMap.put("sceneId", (sceneId == null) ? Long.valueOf(1L) : sceneId);
        resultMap.put("total", 500L);
        resultMap.put("policyTaskNo", ((policyTaskNo == null) ? "202212011111001" : policyTaskNo));
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> getData(Long policyId, String policyTaskNo, int start, int limit) {

        List<Map<String, Object>> resultList = new ArrayList<>(10);

        for (int idx = start; idx < limit + start; idx++) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("id", idx);
            resultMap.put("policyId", policyId);
            resultMap.put("sceneId", 1L);
            resultMap.put("policyTaskNo", 1L);
            resultMap.put("labelObjectId", 1L);
            resultMap.put("labelDimensionId", 1L);
            resultMap.put("labelId", 1L);
            resultMap.put("labelValueId", 1L);
            resultMap.put("lavelValueString", "Label Value " + idx);
            resultMap.put("labelObjId", idx);
            resultList.add(resultMap);
        }
        return resultList;
    }

    @Override
    public Map<String, Object> getLabelPolicyConfig(Long policyId) {
        // A null id returns an error map at once instead of running a query with a null filter
        // value.
        if (null == policyId) {
            Map<String, Object> result = new HashMap<>(2);
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        QFilter[] filters = new QFilter[1];
        // Filters on the policy primary key, so the policies list in the answer holds at most one
        // entry.
        QFilter policySceneFilter = new QFilter("id", "=", policyId);
        filters[0] = policySceneFilter;
        return getSuccessPolicies(filters);
    }

    @Override
    public Map<String, Object> getLabelSceneConfig(Long sceneId) {
        if (null == sceneId) {
            Map<String, Object> result = new HashMap<>(16);
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        QFilter[] filters = new QFilter[1];
        // Matches any policy whose multi-valued labelscene field contains this scene id, so a
        // policy linked to several scenes appears under each of them.
        QFilter policySceneFilter = new QFilter("labelscene.fbasedataid.id", "=", sceneId);
        filters[0] = policySceneFilter;
        return getSuccessPolicies(filters);
    }

    @Override
    public Map<String, Object> listPoliciesByScene(Map<String, Object> params) {
        // An empty map here means the parameters passed every check.
        Map<String, Object> result = validateListPoliciesBySceneParam(params);
        if (!result.isEmpty()) {
            return result;
        }
        // Success codes are set before the lookups so the early returns below still report 200;
        // for example, an unknown sceneNumber gives 200 with an empty policies list rather than an
        // error.
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        String sceneNumber = (String) params.get("sceneNumber");
        String bizApp = (String) params.get("bizApp");
        // step1 查询应用标识与场景编码
        QFilter sceneFilter = new QFilter("number", "=", sceneNumber);
        // Loads only the bizappid field of scenes with this number; only the first returned row is
        // used.
        DynamicObject[] sceneDys = LblHelperConstants.lblSceneServiceHelper.query("bizappid", new QFilter[]{sceneFilter});
        if (sceneDys == null || sceneDys.length == 0) {
            result.put("policies", new ArrayList<>());
            return result;
        }
        DynamicObject sceneDy = sceneDys[0];
        String appNumber = sceneDy.getString("bizappid.number");
        // bizApp has already been checked to be a non-empty String, so equals cannot throw; a
        // scene that belongs to another app is treated like a missing scene and yields an empty
        // policies list.
        if (!bizApp.equals(appNumber)) {
            result.put("policies", new ArrayList<>());
            return result;
        }
        //查询标签策略
        QFilter[] filters = new QFilter[1];
        // Matches by the scene primary key found above; when policyIds is non-empty, an id
        // in-filter is joined with and() to narrow the result to those policies.
        QFilter policySceneFilter = new QFilter("labelscene.fbasedataid.id", "=", sceneDy.getPkValue());
        List<Long> policyIds = (List<Long>) params.get("policyIds");
        if (!CollectionUtils.isEmpty(policyIds)) {
            policySceneFilter.and(new QFilter("id", "in", policyIds));
        }
        filters[0] = policySceneFilter;
        // The map built above is not used on this path; getSuccessPolicies builds and returns its
        // own map with the same success codes.
        return getSuccessPolicies(filters);
    }

    /**
     * 获取返回的成功策略信息
     */
    private Map<String, Object> getSuccessPolicies(QFilter[] filters) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        HRBaseServiceHelper policyServiceHelper = LblHelperConstants.lblPolicyServiceHelper;
        // Loads only these six fields; lblstrategyorg is a multi-basedata field read further down
        // as a collection.
        DynamicObject[] policyDys = policyServiceHelper.query("id,number,startdate,enddate,publishtype,lblstrategyorg", filters);
        if (policyDys == null || policyDys.length == 0) {
            result.put("policies", new ArrayList<>());
            return result;
        }
        int size = policyDys.length;
        List<Map<String, Object>> policies = new ArrayList<>(size);
        Map<String, Object> map;
        for (DynamicObject dy : policyDys) {
            map = new HashMap<>(8);
            map.put("policyId", dy.getLong("id"));
            map.put("policyNumber", dy.getString("number"));
            map.put("startTime", dy.getDate("startdate"));
            map.put("endTime", dy.getDate("enddate"));
            String publishType = dy.getString("publishtype");
            map.put("publishType", publishType);
            // Each entry of the multi-basedata collection holds the referenced org under
            // fbasedataid, and that org's id is collected; a null or empty collection gives an
            // empty list, so publishOrgs is always a list.
            MulBasedataDynamicObjectCollection publicOrgs = (MulBasedataDynamicObjectCollection) dy.get("lblstrategyorg");
            if (publicOrgs != null && publicOrgs.size() > 0) {
                List<Long> orgIds = publicOrgs.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                map.put("publishOrgs", orgIds);
            } else {
                map.put("publishOrgs", new ArrayList<>());
            }
            policies.add(map);
        }
        result.put("policies", policies);
        return result;
    }

    /**
     * 查询标签策略初步验证使用
     */
    private Map<String, Object> validateListPoliciesBySceneParam(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        // A null or empty map is rejected before any key is read.
        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        Object bizApp = params.get("bizApp");
        Object sceneNumber = params.get("sceneNumber");
        Object policyIds = params.get("policyIds");
        // Presence is checked before type, so a missing key reports the required-field message and
        // not a type error.
        if (bizApp == null || sceneNumber == null) {
            String errMsg = ResManager.loadKDString("应用标识及场景编码，为必输项", "HRCSLabelService_1", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        if (!(bizApp instanceof String)) {
            String errMsg = ResManager.loadKDString("应用标识类型错误，应为字符串类型", "HRCSLabelService_2", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        } else {
            String bizAppStr = (String) bizApp;
            if (!(sceneNumber instanceof String)) {
                String errMsg = ResManager.loadKDString("场景编码类型错误，应为字符串类型", "HRCSLabelService_3", CURREN_MODULE);
                fillErrorResult(result, errMsg);
                return result;
            } else {
                String sceneNumberStr = (String) sceneNumber;
                // After the type checks, empty strings are rejected, and then any code longer than
                // 50 characters; for example, a 51-character scene number fails here.
                if (StringUtils.isEmpty(bizAppStr) || StringUtils.isEmpty(sceneNumberStr)) {
                    String errMsg = ResManager.loadKDString("应用标识及场景编码，不允许为空串", "HRCSLabelService_4", CURREN_MODULE);
                    fillErrorResult(result, errMsg);
                    return result;
                }
                if (bizAppStr.length() > 50 || sceneNumberStr.length() > 50) {
                    String errMsg = ResManager.loadKDString("编码长度最长为50位", "HRCSLabelService_5", CURREN_MODULE);
                    fillErrorResult(result, errMsg);
                    return result;
                }
            }
        }
        // policyIds is optional; when present it must be a List, and only its first element is
        // checked to be a Long, so a list starting with the String "1" is rejected while an empty
        // list passes.
        if (policyIds != null) {
            if (!(policyIds instanceof List<?>)) {
                String errMsg = ResManager.loadKDString("策略id集合应为列表类型， 请检查", "HRCSLabelService_6", CURREN_MODULE);
                fillErrorResult(result, errMsg);
                return result;
            }
            List<Object> policyIdList = (List<Object>) policyIds;
            if (!CollectionUtils.isEmpty(policyIdList)) {
                Object policyId = policyIdList.get(0);
                if (!(policyId instanceof Long)) {
                    String errMsg = ResManager.loadKDString("单个策略id应为长整类型， 请检查", "HRCSLabelService_7", CURREN_MODULE);
                    fillErrorResult(result, errMsg);
                    return result;
                }
            }
        }
        // Callers test isEmpty on this map, so it must stay empty when every check passes.
        return result;
    }

    /**
     * 填充错误的结果信息
     */
    private void fillErrorResult(Map<String, Object> result, String errMsg) {
        // Callers tell failure from success only by the map being non-empty, so both keys are
        // always written here.
        result.put("responseCode", "417");
        result.put("responseDesc", errMsg);
    }

    /**
     * 策略任务标签结果分页查询方法
     */
    @Override
    public Map<String, Object> batchGetLabel(Map<String, Object> paramMap) {
        Map<String, Object> result = validateBatchGetLabelParam(paramMap);
        if (!result.isEmpty()) {
            return result;
        }
        // Values are read through toString, so both numbers and numeric strings are accepted; for
        // example, "10" and 10 both give start 10, while a non-numeric value throws
        // NumberFormatException, because the validator checks only presence.
        Long policyId = Long.parseLong(paramMap.get("policyId").toString());
        String taskNumber = paramMap.get("taskNumber").toString();
        int start = Integer.parseInt(paramMap.get("start").toString());
        int limit = Integer.parseInt(paramMap.get("limit").toString());
        // The storage service is bound to this policy and task number, which pick the task whose
        // results are paged.
        LabelTaskStorageService taskStorageService = new LabelTaskStorageService(policyId, taskNumber);
        List<QFilter> qFilters = new ArrayList<>();
        // No extra filters are passed; start and limit go straight through to the storage service
        // for paging.
        List<Map<String, Object>> resultList = taskStorageService.getResultList(BATCH_GET_LABEL_SELECT_FIELDS, qFilters, start, limit);
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        result.put("resultList", resultList);
        return result;
    }

    /**
     * 获取多维标签数据 根据场景id和业务事物id
     *
     * @param paramMap 参数
     */
    @Override
    public Map<String, Object> getLabelBySceneIdAndBizObjId(Map<String, Object> paramMap) {
        // Requires sceneId and id; when both are present the whole map is passed on unchanged to
        // queryResults.
        Map<String, Object> result = validateGetLabelBySceneIdAndBizObjId(paramMap);
        if (!result.isEmpty()) {
            return result;
        }
        return this.queryResults(paramMap);
    }

    @Override
    public Map<String, Object> queryResults(Map<String, Object> paramMap) {
        return APILabelServiceHelper.queryResults(paramMap);
    }

    /**
     * 策略结果查询方法参数校验
     */
    private Map<String, Object> validateBatchGetLabelParam(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        Object policyId = params.get("policyId");
        Object taskNumber = params.get("taskNumber");
        Object start = params.get("start");
        Object limit = params.get("limit");
        // All four keys must be present, but their types and values are not checked here.
        if (policyId == null || taskNumber == null || start == null || limit == null) {
            String errMsg = ResManager.loadKDString("policyId,taskNumber,start,limit为必填项", "HRCSLabelService_11", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        return result;
    }

    /**
     * 核心标签获取数据方法参数校验
     *
     * @param params 参数
     */
    private Map<String, Object> validateGetLabelBySceneIdAndBizObjId(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        Object sceneId = params.get("sceneId");
        // The main business object id is read from the key "id", not from a key named bizObjId.
        Object bizObjId = params.get("id");
        if (sceneId == null || bizObjId == null) {
            String errMsg = ResManager.loadKDString("场景id和主业务对象id均为必填项", "HRCSLabelService_12", CURREN_MODULE);
            fillErrorResult(result, errMsg);
            return result;
        }
        return result;
    }

    /**
     * @description:根据标签场景编码获取场景信息
     * @param: sceneNumber：场景编码
     */
    @Override
    public LabelSceneInfo getLabelSceneInfo(String sceneNumber) {
        return LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);
    }

    /**
     * 新增或修改标签值
     *
     * @param sceneNumber     标签场景编码
     * @param creator         创建人
     * @param labelResultList 新增或修改的标签值
     * @return 新增或修改结果
     */
    @Override
    public Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList, boolean isReplace) {
        return APILabelServiceHelper.batchSaveLabels(sceneNumber, creator, labelResultList, isReplace);
    }

    @Override
    public Map<String, Object> deleteResults(Map<String, Object> paramMap) {
        return APILabelServiceHelper.deleteResults(paramMap);
    }

    @Override
    public Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber) {
        return APILabelServiceHelper.queryLabelObjectsByEntityNumber(mainEntityNumber);
    }

    @Override
    public int getLabelsCount(String enable, String status, Map<String, Object> filters) {
        // Builds a new LabelServiceHelper for each call, unlike the other methods, which call
        // static helper methods.
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        return labelServiceHelper.getLabelsCount(enable, status, filters);
    }

    @Override
    public Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize) {
        return APILabelServiceHelper.getLabels(enable, status, filters, start, pageSize);
    }

    @Override
    public int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        return APILabelServiceHelper.getLabelResultCount(labelObjectId, labelId, filters);
    }

    @Override
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize) {
        return APILabelServiceHelper.getLabelResult(labelObjectId, labelId, filters, start, pageSize);
    }

    /**
     * Same as the overload above, but also passes objSortValues to the helper.
     */
    @Override
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize, Object[] objSortValues) {
        return APILabelServiceHelper.getLabelResult(labelObjectId, labelId, filters, start, pageSize, objSortValues);
    }

}
