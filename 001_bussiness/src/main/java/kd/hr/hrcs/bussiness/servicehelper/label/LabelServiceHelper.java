/*
 * Keeps labels and their rule-engine counterparts in step. Label, label-value, label-object
 * relation, value-rule and parameter records are read through the HRBaseServiceHelper instances
 * below, and each label value on each labelled object is mirrored as a target inside a remote
 * "brm" scene through HRMServiceHelper.invokeHRMPService. A save runs in stages: handleScene works
 * out which field parameters each object's scene gains or loses and adds the new ones at once.
 * addLabelValueRule or updateLabelValueRule then create or modify targets and save value-rule and
 * parameter rows. deleteSceneParam applies the recorded removals. If a target call fails,
 * rollBackByTarget deletes the targets created so far and strips the added parameters from the
 * scenes, using the add map that handleScene returned. Other methods cascade deletes, page through
 * label lists and read tagging results from task storage.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.bussiness.service.label.LabelTaskStorageService;
import kd.hr.hrcs.common.constants.label.LabelManageConstants;
import kd.hr.hrcs.common.constants.label.LabelRuleEngineConstants;
import kd.hr.hrcs.common.model.label.LabelSaveSceneBO;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 标签辅助类
 */
public class LabelServiceHelper implements LabelRuleEngineConstants, LabelManageConstants {
    /**
     * Used by getGroupExprMap to log expression parse errors; the lowercase logger field below
     * serves the hit-result and count methods.
     */
    private static final Log LOGGER = LogFactory.getLog(LabelServiceHelper.class);
    /**
     * Entity keys of the local tables; each one backs one of the HRBaseServiceHelper instances
     * declared after them.
     */
    private static final String LABEL_ENTITY = "hrcs_label";
    private static final String LABEL_OBJECT_ENTITY = "hrcs_labelobject";
    private static final String LABEL_OBJECT_REL_ENTITY = "hrcs_labelobjectrel";
    private static final String LABEL_VALUE_ENTITY = "hrcs_labelvalue";
    private static final String LABEL_VALUE_RULE_ENTITY = "hrcs_labelvaluerule";
    private static final String LABEL_PARAM_ENTITY = "hrcs_labelparam";
    private static final String OBJECT_FIELD_ENTRY = "hrcs_lblobjectfield";
    private static final String STRATEGY_ENTRY = "hrcs_lblstrategy";
    private static final String POLICY_TASK_ENTRY = "hrcs_labelpolicytask";
    private static final String OBJECT_CONFIG_ENTRY = "hrcs_lblobjconfig";
    /**
     * Prefix put in front of scene names, scene numbers, target names and target numbers built
     * here; it counts toward the 50-character cut in geneTargetName and geneSceneName.
     */
    private static final String LABEL_PREFIX = "Label_";
    private static final HRBaseServiceHelper labelEntryServiceHelper = new HRBaseServiceHelper(LABEL_ENTITY);
    private static final HRBaseServiceHelper labelObjectEntryServiceHelper = new HRBaseServiceHelper(LABEL_OBJECT_ENTITY);
    private static final HRBaseServiceHelper labelObjectRelServiceHelper = new HRBaseServiceHelper(LABEL_OBJECT_REL_ENTITY);
    private static final HRBaseServiceHelper labelValueServiceHelper = new HRBaseServiceHelper(LABEL_VALUE_ENTITY);
    private static final HRBaseServiceHelper labelValueRuleServiceHelper = new HRBaseServiceHelper(LABEL_VALUE_RULE_ENTITY);
    private static final HRBaseServiceHelper labelParamServiceHelper = new HRBaseServiceHelper(LABEL_PARAM_ENTITY);
    private static final HRBaseServiceHelper objectFiledServiceHelper = new HRBaseServiceHelper(OBJECT_FIELD_ENTRY);
    private static final HRBaseServiceHelper strategyServiceHelper = new HRBaseServiceHelper(STRATEGY_ENTRY);
    private static final HRBaseServiceHelper policyTaskServiceHelper = new HRBaseServiceHelper(POLICY_TASK_ENTRY);
    private static final HRBaseServiceHelper objectConfigServiceHelper = new HRBaseServiceHelper(OBJECT_CONFIG_ENTRY);
    /**
     * Business-app id passed unchanged in the scene create and modify requests and the target
     * create and modify requests; the delete calls do not send it.
     */
    private static final String HRCS_BIZAPP = "15NPDX/GJFOO";
    /**
     * Reads brm_scene records locally so fullLabelParam can map a scene's input numbers to its
     * input-param row ids.
     */
    private static final HRBaseServiceHelper sceneServiceHelper = new HRBaseServiceHelper("brm_scene");
    private static final Log logger = LogFactory.getLog(LabelServiceHelper.class);
    /**
     * Instance field, not static like the helpers; getInputParamMaps uses it to turn object fields
     * into scene input-parameter maps.
     */
    LabelService labelService = new LabelService();

    /**
     * 查询数据库获取标签记录
     *
     * @param ids id集合
     * @return 记录数据包
     */
    public DynamicObject[] getLabels(List<Long> ids) {
        // Loads full records for every id in one call; the list is turned into an Object array as
        // the helper expects.
        return labelEntryServiceHelper.loadDynamicObjectArray(ids.toArray());
    }
    /**
     * @param objectId id
     * @return 打标对象
     */
    public DynamicObject loadObject(long objectId) {
        return labelObjectEntryServiceHelper.loadSingle(objectId);
    }

    /**
     * 新增标签取值维度, 创建target,保存labelValue
     *
     * @param dynamicObjectCollection ;
     * @param HEntity                 ;
     * @param groupExprMap            ;
     * @param addParamMap             ;
     */
    public void addLabelValueFact(DynamicObjectCollection dynamicObjectCollection, DynamicObject HEntity,
                                  Map<Integer, Map<String, Map<String, Object>>> groupExprMap, Map<Long, List<Map<String, Object>>> addParamMap) {

        // An empty collection returns before any remote call, so no target or rule is created.
        if (dynamicObjectCollection.isEmpty()) {
            return;
        }
        // 自动创建target和valueRule
        addLabelValueRule(dynamicObjectCollection, HEntity, groupExprMap, addParamMap);
    }

    /**
     * 更新标签取值维度,创建和更新target, 根据是否有labelValueRule标识来更新labelValueRule
     *
     * @param dynamicObjectCollection ;
     * @param HEntity                 ;
     * @param groupExprMap            ;
     * @param addParamMap             ;
     */
    public void updateLabelValueFact(DynamicObjectCollection dynamicObjectCollection, DynamicObject HEntity,
                                     Map<Integer, Map<String, Map<String, Object>>> groupExprMap, Map<Long, List<Map<String, Object>>> addParamMap) {

        if (dynamicObjectCollection.isEmpty()) {
            return;
        }
        // Same guard as in addLabelValueFact; updateLabelValueRule itself does not check for an
        // empty collection.
        updateLabelValueRule(dynamicObjectCollection, HEntity, groupExprMap, addParamMap);
    }

    /**
     * 删除labelValueRule数据,手工删除
     * @param delLabelValueIdList ;
     * @param lblId labelId
     */
    public void deleteLabelValue(List<Long> delLabelValueIdList, Long lblId) {
        // A null or empty list is a no-op, so no rules, targets or params are touched.
        if (CollectionUtils.isEmpty(delLabelValueIdList)) {
            return;
        }
        // The rules are loaded before anything is deleted, because they are the only link from a
        // label value to its target ids; deleting them first would leave those targets
        // unreachable.
        DynamicObject[] rulesByLabelValue = getRulesByLabelValue(delLabelValueIdList);
        List<Long> labelVRIdList = Lists.newArrayListWithExpectedSize(rulesByLabelValue.length);
        for (DynamicObject labelVR : rulesByLabelValue) {
            labelVRIdList.add(labelVR.getLong("id"));
        }
        // Targets and scene parameters go first and the value-rule rows last; a failing remote
        // call in deleteParams throws before the rule rows are deleted.
        deleteTargetAndParams(delLabelValueIdList, rulesByLabelValue, lblId);
        //删除valueRule
        labelValueRuleServiceHelper.delete(labelVRIdList.toArray());
    }

    /**
     * 删除target和删除对应param
     * @param delLabelValueIdList ;
     * @param rulesByLabelValue ;
     */
    public void deleteTargetAndParams(List<Long> delLabelValueIdList, DynamicObject[] rulesByLabelValue, Long lblId) {
        //删除labelvariate对应的target
        if (rulesByLabelValue.length == 0) {
            // With no rules there is nothing to delete: neither targets nor parameters are
            // touched, even for the listed values.
            return;
        }
        // Collects the target id of each rule so all targets go to the brm service in one delete
        // request.
        List<Long> targetIdList = Lists.newArrayListWithExpectedSize(rulesByLabelValue.length);
        for (DynamicObject labelVR : rulesByLabelValue) {
            long id = labelVR.getLong("brmtarget.id");
            // A rule whose target reference is 0 has no target yet, for example after a failed
            // create, so it is skipped rather than sent for deletion.
            if (id != 0) {
                targetIdList.add(id);
            }
        }
        //删除target
        deleteBrmTarget(targetIdList);
        //删除scene的输入参数
        List<Long> paramIdList = deleteParams(lblId, delLabelValueIdList);
        //删除param
        labelParamServiceHelper.delete(paramIdList.toArray());
    }

    /**
     * 删除scene的输入参数
     *
     */
    private List<Long> deleteParams(Long lblId, List<Long> delLabelValueIdList) {
        //删除param
        DynamicObject[] paramsByLabelValue = getParamsByLabel(lblId);
        // Decides which of the label's source-"10" params to delete locally, and which brm input
        // params to remove from their scenes. A brm input param is removed from a scene only if no
        // surviving label value still uses it. Params of deleted values, or params with no value,
        // all go into the returned id list. Example: values A (deleted) and B (kept) both use
        // input param 7. Whatever their order, B either fails the set add or removes A's entry
        // from filterParams, so 7 stays in the scene while A's row id is still returned.
        DynamicObjectCollection filterParams = new DynamicObjectCollection();
        Set<Long> duplicateParam = Sets.newHashSetWithExpectedSize(paramsByLabelValue.length);
        List<Long> paramIdList = Lists.newArrayListWithExpectedSize(paramsByLabelValue.length);
        for (DynamicObject param : paramsByLabelValue) {
            long labelValueId = param.getLong("labelvalue.id");
            long brmInputParamId = param.getLong("brmiputparam.id");
            // A surviving param claims its brm input param id; if a deleted param claimed it
            // first, the add fails and that entry is taken back out of filterParams.
            if (labelValueId != 0L && !delLabelValueIdList.contains(labelValueId)) {
                //添加失败说明已有相同的brm输入参数,从filterParams中删除
                if (!duplicateParam.add(brmInputParamId)) {
                    filterParams.removeIf(filterParam -> Objects.equals(brmInputParamId,filterParam.getLong("brmiputparam.id")));
                }
            } else {
                paramIdList.add(param.getLong("id"));
                // Only the first deleted param per brm input param is queued, so each scene gets
                // one delete entry per input param.
                if (duplicateParam.add(brmInputParamId)) {
                    filterParams.add(param);
                }
            }
        }
        //修改params
        Map<Long, List<DynamicObject>> groupParams = Maps.newHashMapWithExpectedSize(paramsByLabelValue.length);
        for (DynamicObject param : filterParams) {
            long sceneId = param.getLong("brmscene.id");
            // getOrDefault hands back a new list for a scene seen for the first time; the put
            // stores it, so later params of the same scene add to the same list.
            List<DynamicObject> groupList = groupParams.getOrDefault(sceneId, Lists.newArrayListWithExpectedSize(paramsByLabelValue.length));
            groupList.add(param);
            groupParams.put(sceneId, groupList);
        }
        groupParams.forEach((key, value) -> {
            Map<String, Object> requestMap = new HashMap<>();
            // The modify request sends the scene's current name, taken from the first param of the
            // group, together with the id and the fixed bizapp and status.
            String sceneName = value.get(0).getString("brmscene.name");
            requestMap.put("name", sceneName);
            requestMap.put("bizappid", HRCS_BIZAPP);
            requestMap.put("status", "C");
            requestMap.put("id", key);

            List<Map<String, Object>> inputList = Lists.newArrayListWithExpectedSize(value.size());
            // Each queued input param becomes one entry carrying its id and number, with
            // modifystatus set to delete.
            value.forEach(param -> {
                Map<String, Object> map = new HashMap<>();
                map.put("id", param.get("brmiputparam.id"));
                map.put("inputnumber", param.get("brmiputparam.number"));
                map.put("modifystatus", "delete");
                inputList.add(map);
            });
            requestMap.put("inputparams", inputList);

            Map<String, Object> brmSceneResult = (Map<String, Object>) HRMServiceHelper
                    .invokeHRMPService("brm", "IBRMSceneService", "modifyScene", new Object[]{requestMap});
            // Any resultCode other than the string "200" throws with the service's errorMsg.
            // Scenes not yet visited stay unchanged, and the caller never reaches the local param
            // delete.
            if (!"200".equals(brmSceneResult.get("resultCode").toString())) {
                throw new KDBizException(brmSceneResult.get("errorMsg").toString());
            }
        });
        return paramIdList;
    }

    /**
     * 根据标签id查询标签的取值集合
     *
     * @param labelId 标签id
     * @return
     */
    public DynamicObject[] getLabelValueCollection(long labelId) {
        // Loads full label-value records whose label reference equals the id.
        QFilter qFilter = new QFilter("label", "=", labelId);
        return labelValueServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * List form of the lookup above, using an IN filter over the label ids.
     */
    public DynamicObject[] getLabelValueCollection(List<Long> labelId) {
        QFilter qFilter = new QFilter("label", "in", labelId);
        return labelValueServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Loads every label-object relation row of one label; getGroupExprMap reads each row's object
     * and scene ids from them.
     */
    public DynamicObject[] getLabelObjectRelCollection(long labelId) {
        QFilter qFilter = new QFilter("label", "=", labelId);
        return labelObjectRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Returns null when the label does not exist; otherwise it returns the entryentityrange rows
     * of the fully loaded label, not the separate relation table.
     */
    public DynamicObjectCollection queryLabelObjectRelCollection(long labelId) {
        if (labelEntryServiceHelper.isExists(labelId)) {
            DynamicObject label = this.getLabel(labelId);
            return label.getDynamicObjectCollection("entryentityrange");
        } else {
            return null;
        }
    }

    /**
     * List form of getLabelObjectRelCollection, using an IN filter over label ids.
     */
    public DynamicObject[] getLabelObjectRelCollection(List<Long> labelId) {
        QFilter qFilter = new QFilter("label", "in", labelId);
        return labelObjectRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 查询数据库获取标签记录
     *
     * @param labelId 标签id
     * @return 标签
     */
    public DynamicObject getLabel(long labelId) {
        return labelEntryServiceHelper.loadSingle(labelId);
    }

    /**
     * 根据策略id查询标签命中结果
     *
     * @param policyId ;
     */
    public List<Map<String, Object>> getLabelHitResult(Long policyId, String[] selects, List<QFilter> qfilterStr, int page, int start) {
        // Passes a null task number, so the overload below falls back to the policy's view task
        // number.
        return getLabelHitResult(policyId, selects, qfilterStr, page, start, null);
    }

    /**
     * Reads one page of hit results from the task storage of a policy. The caller's filters are
     * flattened and stripped of nesting before the read.
     */
    public List<Map<String, Object>> getLabelHitResult(Long policyId, String[] selects, List<QFilter> qfilterStr, int page, int start, String taskNo) {
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        // A null or empty task number means the task number comes from
        // LabelPolicyServiceHelper.getViewTaskNumber for the policy.
        String taskNumber = HRStringUtils.isEmpty(taskNo) ? LabelPolicyServiceHelper.getViewTaskNumber(policyId) : taskNo;
        try{
            logger.info("label result->policy:{},tasknumber:{},selects:{},qfilter:{}",policyId,taskNumber,selects,qfilterStr);
            // Flattening has to come before clearNests: clearing first would drop the nested
            // conditions before they are copied into the flat list.
            List<QFilter> qFilterList = qFilterTrans(qfilterStr);
            for(QFilter filter : qFilterList){
                // clearNests changes the caller's own QFilter objects, so after this call they no
                // longer carry their nested conditions.
                filter.clearNests();
            }
            // The storage service is built for one policy and task number pair, and getResultList
            // passes on the selected columns, flat filters, page and start.
            LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(policyId, taskNumber);
            resultList = labelTaskStorageService.getResultList(selects,qFilterList,page,start);
            logger.info("label result->resultList:{}",resultList);
            return resultList;
        }catch(Exception e){
            logger.error(e);
            return resultList;
        }
    }
    /**
     * 将各列qfilter展开为一维qfilter列表
     *
     * @param qFilters ;
     */
    private List<QFilter> qFilterTrans(List<QFilter> qFilters) {
        // Every filter of the list is read, and at each level only the first nested filter is
        // followed.
        List<QFilter> list = new ArrayList<>();
        // A null or empty input gives an empty list.
        if(qFilters != null && !qFilters.isEmpty()){
            for(QFilter top : qFilters){
                QFilter qFilter = top;
                list.add(qFilter);
                // Example: top filter A nests [B, C] and B nests [D]; the list becomes [A, B, D]
                // and C is never visited. The same walk is repeated for each top-level filter.
                while(!qFilter.getNests(true).isEmpty()){
                    qFilter = qFilter.getNests(true).get(0).getFilter();
                    list.add(qFilter);
                }
            }
            return list;
        }
        return list;
    }

    /**
     * 获取标签命中结果数量
     *
     * @param policyId  标签策略id
     * @param qFilterStr ;
     */
    public int countResult(long policyId, List<QFilter> qFilterStr) {
        // Always uses the policy's view task number, unlike getLabelHitResult. The filters are
        // passed unflattened, and any exception is logged and counted as 0.
        int result = 0;
        String taskNumber = LabelPolicyServiceHelper.getViewTaskNumber(policyId);
        try{
            LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(policyId, taskNumber);
            result = labelTaskStorageService.getCount(qFilterStr);
            return result;
        }catch(Exception e){
            logger.error(e);
            return result;
        }
    }

    //根据labelId获取到下面的labelvalueId
    public List<Long> listLabelValueByLabelIdList(List<Long> labelIdList) {
        // Uses a field-limited query, not a full load, and maps each row to its id. An empty label
        // list yields whatever the IN filter returns for no values.
        return Arrays.stream(labelValueServiceHelper.query(new QFilter[]{new QFilter("label", "in", labelIdList)}))
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 创建brm场景
     * @param label 句柄
     * @param objectId 打标对象id
     * @param objectName 打标对象名称
     * @param inputMaps 输入参数
     * @param outputMaps 输出参数
     * @return 结果Map
     */
    public Map<String, Object> createBrmScene(DynamicObject label, long objectId, String objectName, List<Map<String, Object>> inputMaps, List<Map<String, Object>> outputMaps) {
        // Builds an addScene request for one label and labelled object. The number is "Label_" +
        // labelId + "_" + objectId, so label 5 on object 9 gives "Label_5_9". The edit flags go as
        // the strings "false". The raw result map is returned unchecked, so the caller must test
        // resultCode.
        Map<String, Object> requestMap = new HashMap<>();
        long labelId = label.getLong("id");
        String sceneName = geneSceneName(label.getString("name"), objectName);
        requestMap.put("name", sceneName);
        requestMap.put("number", LABEL_PREFIX + labelId + "_" + objectId);
        requestMap.put("bizappid", HRCS_BIZAPP);
        requestMap.put("description", "");
        requestMap.put("status", "C");
        requestMap.put("inputparams", inputMaps);
        requestMap.put("outputparams", outputMaps);
        requestMap.put("iseditscene", Boolean.FALSE.toString());
        requestMap.put("iseditrule", Boolean.FALSE.toString());
        return (Map<String, Object>) HRMServiceHelper
                .invokeHRMPService("brm", "IBRMSceneService", "addScene", new Object[]{requestMap});
    }

    /**
     * 目标名称长度限制50
     * @param labelName labelName
     * @param objectName objectName
     * @param labelValueName labelValueName
     * @return labelName+objectName+labelValueName 超过50截取
     */
    public String geneTargetName(String labelName, String objectName, String labelValueName) {
        // Over 50 characters, the label-and-object prefix is cut so the whole name is exactly 50
        // and the value name stays whole. Example: a 10-character value name cuts the prefix to 39
        // characters, and 39 + 1 + 10 = 50. The value name must be at most 49 characters, or the
        // substring end turns negative and it throws.
        String targetName = LABEL_PREFIX + labelName + "_" + objectName + "_" + labelValueName;
        if (targetName.length() > 50) {
            String targetPrefix = LABEL_PREFIX + labelName + "_" + objectName;
            targetPrefix = targetPrefix.substring(0 ,50 - labelValueName.length() - 1);
            targetName = targetPrefix + "_" + labelValueName;
        }
        return targetName;
    }

    /**
     * labelName+objectName
     * @param labelName
     * @param objectName
     * @return labelName+objectName 超过50截取
     */
    private String geneSceneName(String labelName, String objectName) {
        // A name over 50 characters keeps only its first 50, so a long label name can cut into or
        // drop the object name. Example: a 57-character name loses its last 7 characters.
        String sceneName = LABEL_PREFIX + labelName + "_" + objectName;
        if (sceneName.length() > 50) {
            sceneName = sceneName.substring(0,50);
        }
        return sceneName;
    }

    /**
     * 更新brm场景
     * @param sceneId sceneid
     * @param objectName 打标对象名称
     * @param label 句柄
     * @param inputMaps 输入参数
     * @param outputMaps 输出参数
     * @return 结果
     */
    public Map<String, Object> updateBrmScene(Long sceneId, String objectName, DynamicObject label,
                                              List<Map<String, Object>> inputMaps, List<Map<String, Object>> outputMaps) {
        // Unlike createBrmScene, this sends the scene id instead of a number and no edit flags.
        // The name is rebuilt from the label's current name, and the input and output lists are
        // sent as given.
        Map<String, Object> requestMap = new HashMap<>();
        String sceneName = geneSceneName(label.getString("name"), objectName);
        requestMap.put("name", sceneName);
        requestMap.put("bizappid", HRCS_BIZAPP);
        requestMap.put("description", "");
        requestMap.put("id", sceneId);
        requestMap.put("status", "C");
        requestMap.put("inputparams", inputMaps);
        requestMap.put("outputparams", outputMaps);
        return (Map<String, Object>) HRMServiceHelper
                .invokeHRMPService("brm", "IBRMSceneService", "modifyScene", new Object[]{requestMap});
    }

    /**
     * 删除scene
     * @param sceneIds sceneid包
     * @return 返回结果
     */
    public Map<String, Object> deleteBrmScene(List<Long> sceneIds) {
        // The whole id list goes as the single argument of deleteScene; the result map is returned
        // for the caller to check.
        return (Map<String, Object>) HRMServiceHelper
                .invokeHRMPService("brm", "IBRMSceneService", "deleteScene", new Object[]{sceneIds});
    }

    /**
     * 调用brm接口创建规则target
     * @param name target名字
     * @param number target number--无特殊限制
     * @param expression displayexpr
     * @param analysisExpression expr
     * @param brmSceneId brmSceneid
     * @return 创建target结果
     */
    private Map<String, Object> createBrmTarget(String name, String number, String expression, String analysisExpression, Long brmSceneId) {
        // Builds an addTarget request. bu is the HR root org id, status is fixed at "C", enable at
        // "1" and return type at "string". The display text and the parsed conditions come from
        // the caller's expression map.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("bu", OrgServiceUtil.getHRRootOrgId());
        requestMap.put("name", name);
        requestMap.put("number", number);
        requestMap.put("bizapp", HRCS_BIZAPP);
        requestMap.put("scene", brmSceneId);
        requestMap.put("returntype", "string");
        requestMap.put("status", "C");
        requestMap.put("enable", "1");
        requestMap.put("targettypegroup", "function");
        requestMap.put("displayfunctiontext", expression);
        requestMap.put("conditions", analysisExpression);
        return (Map<String, Object>)
                HRMServiceHelper.invokeHRMPService("brm", "IBRMTargetService", "addTarget", new Object[]{requestMap});
    }

    /**
     * 更新target
     * @param targetId targetid
     * @param name target name
     * @param number target number --无需唯一
     * @param expression displayexpr
     * @param analysisExpression expr
     * @param brmSceneId brmSceneid
     * @param status 状态
     * @return 结果
     */
    public Map<String, Object> updateBrmTarget(long targetId, String name, String number, String expression, String analysisExpression, Long brmSceneId, String status) {
        // Same payload as createBrmTarget plus the target id, except that status comes from the
        // caller; updateLabelValueRule passes the label's own status here.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("id", targetId);
        requestMap.put("bu", OrgServiceUtil.getHRRootOrgId());
        requestMap.put("name", name);
        requestMap.put("number", number);
        requestMap.put("bizapp", HRCS_BIZAPP);
        requestMap.put("scene", brmSceneId);
        requestMap.put("returntype", "string");
        requestMap.put("enable", "1");
        requestMap.put("status", status);
        requestMap.put("targettypegroup", "function");
        requestMap.put("displayfunctiontext", expression);
        requestMap.put("conditions", analysisExpression);
        return (Map<String, Object>)
                HRMServiceHelper.invokeHRMPService("brm", "IBRMTargetService", "modifyTarget", new Object[]{requestMap});
    }

    /**
     * 调用brm删除target
     *
     * @param targetIdList ;
     * @return ;
     */
    private Map<String, Object> deleteBrmTarget(List<Long> targetIdList) {
        // The id list is sent as one argument to deleteTarget.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMTargetService", "deleteTarget",
                new Object[]{targetIdList});
    }

    /**
     * 标签值创建,采取标签关联的打标对象场景,只创建计算表达式目标,并保存labelvalueRule值
     * @param labelValueCol ;
     * @param label ;
     * @param groupExprMap ;
     * @param addParamMap ;
     */
    public void addLabelValueRule(DynamicObjectCollection labelValueCol, DynamicObject label,
                                  Map<Integer, Map<String, Map<String, Object>>> groupExprMap, Map<Long, List<Map<String, Object>>> addParamMap) {
        // Creates one target per label value per labelled object in that object's scene, and
        // collects a value-rule row and its param rows for each. Nothing is saved locally until
        // every remote call has succeeded.
        long labelId = label.getLong("id");
        DynamicObjectCollection labelValueRuleCollection = new DynamicObjectCollection();
        DynamicObjectCollection labelParamCollection = new DynamicObjectCollection();
        // 打标对象分组,根据取值批量创建目标
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");
        // Snapshot of each scene's input number to input-param id, taken before any target is
        // created; rollBackByTarget uses it to find the ids of params to remove.
        Map<Long, Map<String, Long>> inputParamMap = getInputParamMap(range);
        // Keyed by object id and rewritten with the same scene and name pair for each value, so it
        // ends with one entry per range object.
        Map<Long, Pair<Long, String>> successSceneIdMap = Maps.newHashMapWithExpectedSize(labelValueCol.size());
        // Grows as each target is created; rollBackByTarget deletes exactly these ids.
        List<Long> successTargetIdList = Lists.newArrayListWithExpectedSize(labelValueCol.size());
        // Position i of labelValueCol pairs with Integer key i of groupExprMap, so both must list
        // the values in the same order.
        for (int i = 0; i < labelValueCol.size(); i++) {
            DynamicObject newLabelValue = labelValueCol.get(i);
            long labelValueId = newLabelValue.getLong("id");
            // Every index must have an entry, and each entry must hold a key per range object;
            // otherwise value is null and the value.get calls below throw.
            Map<String, Map<String, Object>> exprMap = groupExprMap.get(i);
            for (DynamicObject row : range) {
                DynamicObject object = row.getDynamicObject("labelobject");
                String objectName = object.getString("name");
                long objectId = object.getLong("id");
                // The scene comes from the range row itself, through getSceneId's two-step read.
                long brmSceneId = getSceneId(row);
                successSceneIdMap.put(objectId, Pair.of(brmSceneId, objectName));
                // Object ids are string keys here, so object 1234 is looked up as "1234".
                Map<String, Object> value = exprMap.get(objectId + "");
                Map<String, Object> brmTargetResult;
                try {
                    // The target number is "Label_" + sceneId + "_" + labelValueId, e.g. scene 3
                    // and value 8 give "Label_3_8"; the name comes from geneTargetName.
                    brmTargetResult = createBrmTarget(geneTargetName(label.getString("name"), objectName, newLabelValue.getString("labelvalue")),
                                    LABEL_PREFIX + brmSceneId + "_" + labelValueId,
                                    (String) value.get("displayfunctiontext"),
                                    (String) value.get("expr"),
                                    brmSceneId);
                } catch (Exception e) {
                     // 回滚
                    rollBackByTarget(addParamMap, successSceneIdMap, label, inputParamMap, successTargetIdList);
                    // Nothing local has been saved at this point, so after the rollback only the
                    // exception message is carried on.
                    throw new KDBizException(e.getMessage());
                }

                // Success is only the string "200"; the target id is recorded before the rule is
                // built so a later failure also deletes it.
                if ("200".equals(brmTargetResult.get("resultCode").toString())) {
                    Long targetId = (Long) brmTargetResult.get("targetId");
                    successTargetIdList.add(targetId);
                    DynamicObject labelValueRule = labelValueRuleServiceHelper.generateEmptyDynamicObject();
                    labelValueRule.set("brmtarget", targetId);
                    labelValueRule.set("labelvalue", newLabelValue.getLong("id"));
                    labelValueRule.set("labelobject", objectId);
                    labelValueRuleCollection.add(labelValueRule);
                } else {
                    // A non-200 answer rolls back the same way as a thrown call, then fails with
                    // the service's errorMsg.
                    rollBackByTarget(addParamMap, successSceneIdMap, label, inputParamMap, successTargetIdList);
                    throw new KDBizException(brmTargetResult.get("errorMsg").toString());
                }

                // 创建标签输入参数信息里的引用参数和自定义参数
                Set<Long> selectField = getSelectField(value);
                // One param row per field the expression references, each tied to the matching
                // input of this scene.
                labelParamCollection.addAll(fullLabelParam(labelId, labelValueId, objectId, brmSceneId, selectField));
            }
        }
        // Rules and params are saved in two batches only after the loop has finished without
        // throwing.
        labelValueRuleServiceHelper.save(labelValueRuleCollection);
        labelParamServiceHelper.save(labelParamCollection);
    }

    /**
     * 1.打标维度新增: 为创建的取值创建新目标, 并更新labelValueRule
     * 2.打标维度更新: 根据vriable是否有labelValueRule决定需要创建还是需要更新目标,更新labelValueRule防错
     *
     * @param updateLabelValueCol ;
     * @param label               ;
     * @param groupExprMap              ;
     * @param addParamMap         ;
     */
    public void updateLabelValueRule(DynamicObjectCollection updateLabelValueCol, DynamicObject label,
                                     Map<Integer, Map<String, Map<String, Object>>> groupExprMap, Map<Long, List<Map<String, Object>>> addParamMap) {
        // Brings each label value's targets in line with its expression for every labelled object.
        // Depending on what already exists, it creates a target with a new rule, creates a target
        // for an existing rule, or modifies the existing target. Param rows are then replaced per
        // value and object.
        long labelId = label.getLong("id");
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");
        DynamicObjectCollection labelParamCollection = new DynamicObjectCollection();
        DynamicObjectCollection addLabelValueRuleCollection = new DynamicObjectCollection();
        DynamicObjectCollection updateLabelValueRuleCollection = new DynamicObjectCollection();
        List<Long> lblValueIdList = Lists.newArrayListWithExpectedSize(updateLabelValueCol.size());
        for (DynamicObject dynamicObject : updateLabelValueCol) {
            lblValueIdList.add(dynamicObject.getLong("id"));
        }
        // All rules of the given values are loaded once and grouped by value id, so no query runs
        // per value.
        DynamicObject[] rulesByLabelValue = getRulesByLabelValue(lblValueIdList);
        Map<Long, List<DynamicObject>> lblVRGroupMap = Arrays.stream(rulesByLabelValue).collect(Collectors.groupingBy(target -> target.getLong("labelvalue.id")));

        Map<Long, Map<String, Long>> inputParamMap = getInputParamMap(range);
        Map<Long, Pair<Long, String>> successSceneIdMap = Maps.newHashMapWithExpectedSize(updateLabelValueCol.size());
        List<Long> successTargetIdList = Lists.newArrayListWithExpectedSize(updateLabelValueCol.size());


        for (int i = 0; i < updateLabelValueCol.size(); i++) {
            DynamicObject updateLabelValue = updateLabelValueCol.get(i);
            String labelValueStr = updateLabelValue.getString("labelvalue");
            long labelValueId = updateLabelValue.getLong("id");
            // A null list means the value has no rules yet, and the empty map sends every object
            // down the create branch.
            List<DynamicObject> lblVRList = lblVRGroupMap.get(labelValueId);
            Map<Long, DynamicObject> lblObjGroupVR;
            if (lblVRList == null) {
                lblObjGroupVR = Maps.newHashMapWithExpectedSize(1);
            } else {
                // toMap throws on two rules with the same object for one value, so at most one
                // rule per value and object is expected.
                lblObjGroupVR = lblVRList.stream().collect(Collectors.toMap(lv -> lv.getLong("labelobject.id"), lv -> lv));
            }
            // Integer key i again pairs with the position in updateLabelValueCol.
            Map<String, Map<String, Object>> exprMap = groupExprMap.get(i);
            for (DynamicObject row : range) {
                DynamicObject object = row.getDynamicObject("labelobject");
                long objectId = object.getLong("id");
                String objectName = object.getString("name");
                long brmSceneId = getSceneId(row);
                successSceneIdMap.put(objectId, Pair.of(brmSceneId, objectName));
                // Must not be null for any range object, or the reads of displayfunctiontext and
                // expr throw.
                Map<String, Object> resultMap = exprMap.get(objectId + "");
                String displayExpr = (String) resultMap.get("displayfunctiontext");
                String expr = (String) resultMap.get("expr");
                Map<String, Object> brmTargetResult;
                DynamicObject vr = lblObjGroupVR.get(objectId);
                // No rule, or a rule whose target id is 0, means a new target. With vr null a new
                // rule is added; otherwise the existing rule gets the new target.
                if (vr == null || vr.getLong("brmtarget.id") == 0) {
                    try {
                        brmTargetResult =
                                createBrmTarget(geneTargetName(label.getString("name"), objectName, updateLabelValue.getString("labelvalue")),
                                        LABEL_PREFIX + brmSceneId +"_" + labelValueId,
                                        displayExpr,
                                        expr,
                                        brmSceneId);
                    } catch (Exception e) {
                        // 回滚
                        rollBackByTarget(addParamMap, successSceneIdMap, label, inputParamMap, successTargetIdList);
                        throw new KDBizException(e.getMessage());
                    }

                    // The target id is taken before the resultCode check below; that check then
                    // decides between continuing and rolling back.
                    Long targetId = (Long) brmTargetResult.get("targetId");
                    successTargetIdList.add(targetId);
                    // A missing rule means the object or value is new to this label, so a fresh
                    // rule row is queued for insert.
                    if (vr == null) {
                        // 属于维度更新 需要新增VR
                        DynamicObject labelValueRule = labelValueRuleServiceHelper.generateEmptyDynamicObject();
                        labelValueRule.set("brmtarget", targetId);
                        labelValueRule.set("labelvalue", labelValueId);
                        labelValueRule.set("labelobject", objectId);
                        addLabelValueRuleCollection.add(labelValueRule);
                    } else {
                        // 属于条件更新
                        vr.set("brmtarget", targetId);
                        // 清空service字段
                        vr.set("service",null);
                        // The existing rule, now holding the new target and an empty service
                        // field, is queued for the update save.
                        updateLabelValueRuleCollection.add(vr);
                    }
                } else {
                    // 更新已存在的target
                    try {
                        // Modifies the target in place with a rebuilt name and number and the
                        // label's status. On failure only targets created in this call are rolled
                        // back; targets already modified keep their new content.
                        brmTargetResult =
                                updateBrmTarget(vr.getLong("brmtarget.id"), geneTargetName(label.getString("name"),
                                        objectName, labelValueStr),
                                        LABEL_PREFIX + brmSceneId + "_" + labelValueId,
                                        displayExpr, expr, brmSceneId, label.getString("status"));
                    } catch (Exception e) {
                        // 回滚
                        rollBackByTarget(addParamMap, successSceneIdMap, label, inputParamMap, successTargetIdList);
                        throw new KDBizException(e.getMessage());
                    }
                }
                // This one check covers both the create and the modify results.
                if (!"200".equals(brmTargetResult.get("resultCode").toString())) {
                    rollBackByTarget(addParamMap, successSceneIdMap, label, inputParamMap, successTargetIdList);
                    throw new KDBizException(brmTargetResult.get("errorMsg").toString());
                }

                // Together these filters pick this label, value and object's source-"10" params;
                // the deleteByFilter call removes them at once, before the new set is built, so a
                // field dropped from the expression loses its row.
                QFilter labelFilter = new QFilter("label","=",labelId);
                QFilter labelValueFilter = new QFilter("labelvalue", "=", labelValueId);
                QFilter objectFilter = new QFilter("labelobject", "=", objectId);
                QFilter sourceFilter = new QFilter("source", "=", "10");
                //删除原有标签参数
                labelParamServiceHelper.deleteByFilter(new QFilter[] {labelFilter, labelValueFilter, objectFilter, sourceFilter});

                // Fields referenced by this object's expression, parsed from refFieldNums into
                // field ids.
                Set<Long> selectField = getSelectField(resultMap);
                // 创建标签输入参数信息里的引用参数和自定义参数
                labelParamCollection.addAll(fullLabelParam(labelId, labelValueId, objectId, brmSceneId, selectField));
            }
        }
        // 批量保存新增、更新的labelValueRule
        labelValueRuleServiceHelper.save(addLabelValueRuleCollection);
        // New and changed rules are saved in separate batches, followed by the rebuilt params, all
        // after the loop.
        labelValueRuleServiceHelper.save(updateLabelValueRuleCollection);
        labelParamServiceHelper.save(labelParamCollection);
    }

    // 根据旧的输入参数,过滤新字段,继续添加新字段的输入参数
    private List<Map<String, Object>> getInputParamMaps(Set<Long> SelectedParam, Set<Long> paramSetFromDB) {
        // Keeps only selected field ids not yet stored as params. Example: selected {1, 2, 3} and
        // stored {2} load fields 1 and 3, and each becomes a scene input-param map.
        List<Long> newFieldIdList = Lists.newArrayListWithExpectedSize(SelectedParam.size());
        for (Long fieldId : SelectedParam) {
            if (!paramSetFromDB.contains(fieldId)) {
                newFieldIdList.add(fieldId);
            }
        }
        DynamicObject[] fields = objectFiledServiceHelper.loadDynamicObjectArray(newFieldIdList.toArray());
        List<Map<String, Object>> inputList = Lists.newArrayListWithExpectedSize(fields.length);
        for (DynamicObject field : fields) {
            inputList.add(labelService.buildBrmSceneParamMap(field, true));
        }
        return inputList;
    }

    /**
     * 获取保存时需要添加的输入参数
     *
     * @param labelId ;
     * @param objectId ;
     * @param selectFieldSet ;
     */
    private List<Map<String, Object>> geneAddBrmSceneInputParam(long labelId, long objectId, Set<Long> selectFieldSet) {
        //获取旧param
        DynamicObject[] paramsByUniqueIds = getParamsByUniqueIds(labelId, objectId, "10");
        // Field ids already stored as source-"10" params of this label and object; only the
        // selected ids missing from this set are added.
        Set<Long> paramSetFromDb = new HashSet<>(16);
        for (DynamicObject params : paramsByUniqueIds) {
            paramSetFromDb.add(params.getLong("param.id"));
        }
        return getInputParamMaps(selectFieldSet, paramSetFromDb);
    }

    /**
     * 获取保存时需要删除的输入参数
     *
     * @param labelId ;
     * @param objectId ;
     * @param selectFieldSet ;
     */
    private List<Map<String, Object>> geneDelBrmSceneInputParam(long labelId, long objectId, Set<Long> selectFieldSet) {
        // For each stored param whose field is no longer selected, builds a delete entry with its
        // brm input-param id and the number "pl" + field id. Each such field is loaded once more
        // to read that id.
        List<Map<String, Object>> inputList = new ArrayList<>();
        DynamicObject[] paramsByUniqueIds = getParamsByUniqueIds(labelId, objectId, "10");

        for (DynamicObject params : paramsByUniqueIds) {
            // 该record对应的场景中输入参数的ID和编码
            long fieldId = params.getLong("param.id");
            if (!selectFieldSet.contains(fieldId)) {
                DynamicObject paramDy = objectFiledServiceHelper.loadSingle(fieldId);
                String paramId = paramDy.getString("id");
                Map<String, Object> map = new HashMap<>();
                map.put("id", params.getLong("brmiputparam.id"));
                map.put("inputnumber", "pl" + paramId);
                map.put("modifystatus", "delete");
                inputList.add(map);
            }
        }
        return inputList;
    }

    // 创建标签输入参数信息里的引用参数和自定义参数
    private DynamicObjectCollection fullLabelParam(Long labelId, Long labelValueId, Long labelObjectId, long brmSceneId,
                                      Set<Long> selectField) {
        // Builds unsaved source-"10" param rows linking each field to the input of the given scene
        // whose number is "pl" + field id.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        DynamicObject brmScene = sceneServiceHelper.loadSingle(brmSceneId);
        // 该场景对应的输入参数的number与brmSceneParamId
        DynamicObjectCollection sceneInputParams = brmScene.getDynamicObjectCollection("sceneinputparams");
        // toMap throws if two scene inputs share a number, so input numbers must be unique within
        // a scene.
        Map<String, DynamicObject> inputParamMap = sceneInputParams.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("inputnumber"), dy -> dy));

        for (Long fieldId : selectField) {
            DynamicObject labelParam = labelParamServiceHelper.generateEmptyDynamicObject();
            labelParam.set("param", fieldId);
            labelParam.set("label", labelId);
            labelParam.set("labelvalue", labelValueId);
            labelParam.set("labelobject", labelObjectId);
            labelParam.set("brmscene", brmSceneId);
            // The scene must already contain input "pl" + fieldId, which handleScene adds; if it
            // does not, get returns null and getLong throws.
            labelParam.set("brmiputparam", inputParamMap.get("pl" + fieldId).getLong("id"));
            labelParam.set("source", "10");
            dynamicObjectCollection.add(labelParam);
        }
        return dynamicObjectCollection;
    }

    /**
     * 获取标签id
     *
     * @return
     */
    public Long getLabelId() {
        // Only reserves a new long id for the label entity; nothing is saved.
        return ORM.create().genLongId(LABEL_ENTITY);
    }

    /**
     * 获取标签应用的策略集合
     *
     * @param labelId 标签id
     * @return
     */
    public DynamicObject[] listLabelStrategyList(Long labelId) {
        // Field-limited query of the strategy rows that reference the label.
        QFilter qFilter = new QFilter("label", "=", labelId);
        return strategyServiceHelper.query(new QFilter[]{qFilter});
    }

    /**
     * 获取标签取值下的labelvalueRule记录集合
     *
     * @param labelValueId 标签取值id
     * @return
     */
    public List<DynamicObject> listLabelValueRuleByLabelValueId(Long labelValueId) {
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(labelValueRuleServiceHelper
                .loadDynamicObjectArray(new QFilter[]{new QFilter("labelvalue", "=", labelValueId)}));
    }

    /**
     * 删除标签参数表对应标签的数据
     *
     * @param labelIdList ;
     */
    public void deleteLabelParam(List<Long> labelIdList) {
        // Only source-"10" param rows of the labels are removed; rows with other source codes
        // stay.
        QFilter qFilter = new QFilter("label", "in", labelIdList);
        QFilter sourceFilter = new QFilter("source", "=", "10");
        labelParamServiceHelper.deleteByFilter(new QFilter[] {qFilter, sourceFilter});
    }

    /**
     * 删除标签条件时, 调用brm接口删除对应规则
     *
     * @param deleteInfoList ;
     */
    @ExcludeFromJacocoGeneratedReport
    public void deleteTargetAndScene(List<Map<String, Long>> deleteInfoList) {
        // An empty list returns at once; each entry must carry the keys label, labelobject and
        // scene.
        if (deleteInfoList.isEmpty()) {
            return;
        }
        List<Long> targetIdList = Lists.newArrayListWithExpectedSize(10);
        List<Long> deleteSceneList = Lists.newArrayListWithExpectedSize(deleteInfoList.size());
        List<Long> labelObjectIdList = Lists.newArrayListWithExpectedSize(deleteInfoList.size());
        List<Long> labelIdList = Lists.newArrayListWithExpectedSize(deleteInfoList.size());

        // 根据labelId和打标对象获取target
        if (!CollectionUtils.isEmpty(deleteInfoList)) {
            // Splits the entries into three lists in the same order; the scene list is later sent
            // to deleteScene as is.
            deleteInfoList.forEach(deleteInfo -> {
                labelIdList.add(deleteInfo.get("label"));
                labelObjectIdList.add(deleteInfo.get("labelobject"));
                deleteSceneList.add(deleteInfo.get("scene"));
            });
            // The label-value list and the object list are applied as two independent IN filters,
            // so entries (L1, O1) and (L2, O2) also match rules of L1 on O2.
            targetIdList.addAll(listTargetByLabelIdAndObjectId(labelIdList, labelObjectIdList));
        }
        // 删除target
        if (targetIdList.isEmpty()) {
            // 无target时只删除场景
            Map<String, Object> sceneMap = deleteBrmScene(deleteSceneList);
            // With no targets the scenes are deleted, but local rules and params are not cleaned
            // up on this path.
            if (!"200".equals(sceneMap.get("resultCode").toString())) {
                throw new KDBizException(sceneMap.get("errorMsg").toString());
            }
        } else {
            // Targets are deleted before their scenes, and each call stops the method with a
            // KDBizException unless it returns "200".
            Map<String, Object> map = deleteBrmTarget(targetIdList);
            if (!"200".equals(map.get("resultCode").toString())) {
                throw new KDBizException(map.get("errorMsg").toString());
            }
            // 删除场景后清理对应的规则和参数
            Map<String, Object> sceneMap = deleteBrmScene(deleteSceneList);
            if (!"200".equals(sceneMap.get("resultCode").toString())) {
                throw new KDBizException(sceneMap.get("errorMsg").toString());
            }
            // Local rules and params are removed only after both remote deletes have succeeded.
            deleteRuleAndParam(labelObjectIdList, labelIdList);
        }
    }

    /**
     * 删除标签时, 级联删除标签取值和规则,同步删除规则引擎中target
     */
    @ExcludeFromJacocoGeneratedReport
    public void deleteLabelValueAndRule(List<Long> labelIdList) {
        // Deletes label values and value rules of the given labels locally, then deletes their
        // targets remotely.
        QFilter qFilter = new QFilter("label", "in", labelIdList);
        // 删除原规则引擎target
        List<Long> targetList = listTargetByLabelIdList(labelIdList);
        // Both the target ids and the value ids are read before any delete, since the label-value
        // rows are the only path from a label to its rules.
        List<Long> labelValueIdList = listLabelValueByLabelIdList(labelIdList);
        labelValueServiceHelper.deleteByFilter(new QFilter[] {qFilter});
        QFilter labelValueIdFilter = new QFilter("labelvalue", "in", labelValueIdList);
        // Rules are removed by value id, using the list collected before the values were deleted.
        labelValueRuleServiceHelper.deleteByFilter(new QFilter[] {labelValueIdFilter});
        if (!CollectionUtils.isEmpty(targetList)) {
            Map<String, Object> map = deleteBrmTarget(targetList);
            // A null result map is accepted here; any other answer except "200" throws, after the
            // local deletes have already run.
            if (map != null && !"200".equals(map.get("resultCode").toString())) {
                throw new KDBizException(map.get("errorMsg").toString());
            }
        }
    }

    private DynamicObject[] getRules(List<Long> lblObjIdList) {
        // Only id and labelvalue are read; deleteRuleAndParam needs nothing more.
        return labelValueRuleServiceHelper.query("id,labelvalue", new QFilter[]{new QFilter("labelobject", "in", lblObjIdList)});
    }

    public DynamicObject[] getRulesByLabelValue(List<Long> lblValueIdList) {
        // Full rule records, including the brmtarget, labelobject and labelvalue references the
        // save and delete paths read.
        return labelValueRuleServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("labelvalue", "in", lblValueIdList)});
    }

    /**
     * Takes two queries: the label's value ids first, then rules limited to those values and the
     * one object.
     */
    public DynamicObject[] getRulesByLabelAndLabelObject(Long labelId, Long labelObjectId) {
        List<Long> labelIdList = new ArrayList<>();
        labelIdList.add(labelId);
        List<Long> lblValueIdList = listLabelValueByLabelIdList(labelIdList);
        return labelValueRuleServiceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("labelvalue", "in", lblValueIdList),
                new QFilter("labelobject", "=", labelObjectId)});

    }

    private DynamicObject[] getParams(List<Long> lblObjIdList) {
        // Only source-"10" params, with id and labelvalue, filtered by labelled object.
        return labelParamServiceHelper.query("id,labelvalue", new QFilter[]{new QFilter("labelobject", "in", lblObjIdList), new QFilter("source", "=", "10")});
    }

    private DynamicObject[] getParamsByLabelValue(List<Long> lblValueIdList) {
        // Selects scene name and input-param number along with the ids, the fields deleteParams
        // needs for its modify request.
        return labelParamServiceHelper.query("id,labelvalue,brmscene,brmscene.name,brmiputparam,brmiputparam.number", new QFilter[]{new QFilter("labelvalue", "in", lblValueIdList), new QFilter("source", "=", "10")});
    }

    private DynamicObject[] getParamsByLabel(Long lblId) {
        // Same columns as getParamsByLabelValue but filtered by label, so deleteParams sees the
        // params of values that survive as well as those being deleted.
        return labelParamServiceHelper.query("id,labelvalue,brmscene,brmscene.name,brmiputparam,brmiputparam.number", new QFilter[]{new QFilter("label", "=", lblId), new QFilter("source", "=", "10")});
    }

    /**
     * 根据打标对象查询标签
     * @return DynamicObject[]
     */
    public DynamicObject[] getLabelsByLabelObjects(List<Long> labelObjectIds) {
        // Returns header and entry fields of every label whose range holds any of the object ids.
        QFilter[] filters = {new QFilter("entryentityrange.labelobject.id", "in", labelObjectIds)};
        return labelEntryServiceHelper.query("id,number,name,status,enable,group,group.id,group.name,group.number,description,entryentityrange,entryentityrange.labelobject,entryentityrange.labelobject.id,type,entryentitylabelvalue.labelvalue,entryentitylabelvalue.labelvalue,entryentitylabelvalue.labelvaluedesc",
                filters);
    }

    public int getLabelsCount(String enable, String status, Map<String, Object> filters) {
        // Same filters as getLabels, so a count and a page use matching conditions.
        List<QFilter> filterList = getQFilterList(enable, status, filters);

        return labelEntryServiceHelper.count(LABEL_ENTITY, filterList.toArray(new QFilter[0]));
    }

    public DynamicObject[] getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize) {

        List<QFilter> filterList = getQFilterList(enable, status, filters);
        // The query takes the first start + pageSize rows (page size capped at 10000) ordered by
        // id, and the first start rows are dropped in memory. Example: start 20 and pageSize 10
        // query 30 rows and return rows 20 to 29.
        int top = (pageSize > 10000 ? 10000 : pageSize) + start;
        DynamicObject[] result =  labelEntryServiceHelper.query(
                "id,number,name,status,enable,group,group.id,group.name,group.number,description,entryentityrange,entryentityrange.labelobject,entryentityrange.labelobject.id,type,entryentitylabelvalue.labelvalue,entryentitylabelvalue.labelvalue,entryentitylabelvalue.labelvaluedesc",
                filterList.toArray(new QFilter[0]), "id asc", top);
        if (result.length > start) {
            return Arrays.copyOfRange(result, start, result.length);
        }
        // Returns null rather than an empty array when there are no more than start rows.
        return null;
    }

    /**
     * enable and status are split on ";", so "1;0" becomes an IN over "1" and "0"; null or empty
     * skips the filter. Filter keys match without regard to case and unknown keys are ignored.
     * labelTypes is split on ";" as well, while the other values go into the IN filter unchanged.
     */
    private List<QFilter> getQFilterList(String enable, String status, Map<String, Object> filters) {
        List<QFilter> filterList = new ArrayList<>(10);
        if (!(enable == null || "".equals(enable))) {
            String[] values = enable.split(";");
            filterList.add(new QFilter("enable", "in", values));
        }
        if (!(status == null || "".equals(status))) {
            String[] values = status.split(";");
            filterList.add(new QFilter("status", "in", values));
        }

        if (filters != null) {
            for (Map.Entry<String, Object> entry : filters.entrySet()) {
                if ("labelIds".equalsIgnoreCase(entry.getKey())) {
                    filterList.add(new QFilter("id", "in", entry.getValue()));
                } else if ("labelObjects".equalsIgnoreCase(entry.getKey())) {
                    filterList.add(new QFilter("entryentityrange.labelobject.id", "in", entry.getValue()));
                } else if ("labelGroups".equalsIgnoreCase(entry.getKey())) {
                    filterList.add(new QFilter("group.id", "in", entry.getValue()));
                } else if ("labelTypes".equalsIgnoreCase(entry.getKey())
                        && !(entry.getValue() == null || "".equals(entry.getValue()))) {
                    filterList.add(new QFilter("type", "in", entry.getValue().toString().split(";")));
                }
            }
        }
        return filterList;
    }

    /**
     * 根据场景获取参数集合
     * @param sceneId ;
     * @return DynamicObject[]
     */
    private static DynamicObject[] getParamsByScene(Long sceneId) {
        // Static so the static getTypeMap can use it; reads source-"10" params of one scene with
        // each field's value type.
        return labelParamServiceHelper.query("id,labelvalue,labelobject,param,param.valuetype,brmscene", new QFilter[]{new QFilter("brmscene", "=", sceneId), new QFilter("source", "=", "10")});
    }

    /**
     * 删除scene同时,级联删除规则和参数
     * @param labelObjectIdList lablObjectId包
     * @param labelIdList labelId包
     */
    @ExcludeFromJacocoGeneratedReport
    private void deleteRuleAndParam(List<Long> labelObjectIdList, List<Long> labelIdList) {
        // Deletes the given objects' rules and params that belong to values of the given labels.
        // Both id lists are used as independent sets, not as label and object pairs.
        DynamicObject[] rules = getRules(labelObjectIdList);
        DynamicObject[] params = getParams(labelObjectIdList);
        List<Long> labelValueIdList = listLabelValueByLabelIdList(labelIdList);
        Object[] ruleIds = Arrays.stream(rules)
                .filter(rule -> labelValueIdList.contains(rule.getLong("labelvalue.id")))
                .map(rule -> rule.getLong("id"))
                .toArray();
        Object[] paramIds = Arrays.stream(params)
                .filter(param -> labelValueIdList.contains(param.getLong("labelvalue.id")))
                .map(param -> param.getLong("id"))
                .toArray();
        labelValueRuleServiceHelper.delete(ruleIds);
        labelParamServiceHelper.delete(paramIds);
    }

    /**
     * Returns only the brmtarget field of rules that match both IN lists.
     */
    public DynamicObject[] listTargetByLabelValueIdListAndObjectId(List<Long> labelValueIdList, List<Long> objectIdList) {
        QFilter qFilter = new QFilter("labelvalue", "in", labelValueIdList);
        QFilter qFilterObject = new QFilter("labelobject", "in", objectIdList);
        return labelValueRuleServiceHelper.query("brmtarget", new QFilter[]{qFilter, qFilterObject});
    }

    /**
     * Reads target, object and value of the rules of one value on the listed objects.
     */
    public DynamicObject[] listVRByLabelValueIdAndObjectIdList(Long labelValueId, List<Long> objectIdList) {
        QFilter qFilter = new QFilter("labelvalue", "=", labelValueId);
        QFilter qFilterObject = new QFilter("labelobject", "in", objectIdList);
        return labelValueRuleServiceHelper.query("brmtarget,labelobject,labelvalue", new QFilter[]{qFilter, qFilterObject});
    }

    /**
     * Maps rules to target ids and skips 0, which marks a rule with no target.
     */
    public List<Long> listTargetByLabelIdAndObjectId(List<Long> labelIdList, List<Long> objectIdList) {
        List<Long> labelValueIdList = listLabelValueByLabelIdList(labelIdList);
        DynamicObject[] targetDyArr = listTargetByLabelValueIdListAndObjectId(labelValueIdList, objectIdList);
        List<Long> targetIdList = Lists.newArrayListWithExpectedSize(targetDyArr.length);
        for (DynamicObject dynamicObject : targetDyArr) {
            long targetId = dynamicObject.getLong("brmtarget.id");
            if (targetId != 0L) {
                targetIdList.add(targetId);
            }
        }
        return targetIdList;
    }

    private DynamicObject[] getTargetByLabelValueId(Long labelValueId) {
        QFilter qFilter = new QFilter("labelvalue", "=", labelValueId);
        return labelValueRuleServiceHelper.query("brmtarget,labelobject", new QFilter[]{qFilter});
    }

    /**
     * Walks label values, then their rules, and returns the nonzero target ids; each empty step
     * returns an empty list.
     */
    public List<Long> listTargetByLabelIdList(List<Long> labelIdList) {
        List<Long> targetList = new ArrayList<>();
        QFilter qFilter = new QFilter("label", "in", labelIdList);
        DynamicObject[] labelValueArr = labelValueServiceHelper.query(new QFilter[]{qFilter});
        if (labelValueArr == null || labelValueArr.length == 0) {
            return targetList;
        }
        List<Long> labelValueIdList = Arrays.stream(labelValueArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        QFilter qFilterRule = new QFilter("labelvalue", "in", labelValueIdList);
        DynamicObject[] brmTargets = labelValueRuleServiceHelper.query("brmtarget", new QFilter[]{qFilterRule});
        if (brmTargets == null || brmTargets.length == 0) {
            return targetList;
        }
        // The query rows expose the target id as brmtarget_id.
        return Arrays.stream(brmTargets)
                .filter(dynamicObject -> dynamicObject.getLong("brmtarget_id") != 0L)
                .map(dynamicObject -> dynamicObject.getLong("brmtarget_id")).collect(Collectors.toList());
    }

    /**
     * The scene id of each relation row of the given labels; a label related to several objects
     * gives several ids.
     */
    public List<Long> listBrmSceneByLabelIdList(List<Long> labelIdList) {
        QFilter labelFilter = new QFilter("label", "in", labelIdList);
        DynamicObject[] brmSceneArr = labelObjectRelServiceHelper.query("brmscene", new QFilter[]{labelFilter});
        if (brmSceneArr == null || brmSceneArr.length == 0) {
            return new ArrayList<>();
        }
        return Arrays
            .stream(brmSceneArr).map(dynamicObject -> dynamicObject.getLong("brmscene_id"))
            .collect(Collectors.toList());
    }

    /**
     * True when at least one policy-task row references one of the label's strategy ids; the
     * task's state is not checked.
     */
    public boolean labelHaveFinishPolicyTask(Long labelId) {
        DynamicObject[] strategyList = listLabelStrategyList(labelId);
        if (strategyList == null || strategyList.length == 0) {
            return false;
        }
        List<Long> policyIdList =
                Arrays.stream(strategyList).map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        QFilter policy = new QFilter("labelpolicy", "in", policyIdList);
        DynamicObject[] result = policyTaskServiceHelper.query("id", new QFilter[]{policy});
        return result != null && result.length != 0;
    }

    public boolean isExistStrategy(Long labelId, List<Long> lblObjIds) {
        QFilter label = new QFilter("label", "=", labelId);
        QFilter lblObj = new QFilter("labelobject", "in", lblObjIds);
        // True when any strategy of the label covers any of the listed objects.
        return strategyServiceHelper.isExists(new QFilter[]{label, lblObj});
    }

    /**
     * Selects the field name and the brm input param; callers read param.id and brmiputparam.id
     * from these rows.
     */
    public DynamicObject[] getParamsByUniqueIds(long labelId, long objectId, String sourceCode) {
        QFilter labelFilter = new QFilter("label", "=", labelId);
        QFilter objectFilter = new QFilter("labelobject", "=", objectId);
        QFilter sourceFilter = new QFilter("source", "=", sourceCode);
        return labelParamServiceHelper
            .query("param.fieldname,brmiputparam", new QFilter[] {labelFilter, objectFilter, sourceFilter});
    }

    /**
     * A missing object config gives an empty collection instead of null.
     */
    public DynamicObjectCollection listLabelShowDy(Long objectId) {
        DynamicObject dynamicObject = objectConfigServiceHelper
            .loadDynamicObject(new QFilter[] {new QFilter("labelobjectid", "=", objectId)});
        if (dynamicObject == null) {
            return new DynamicObjectCollection();
        }
        return dynamicObject.getDynamicObjectCollection("displayentryentity");
    }

    /**
     * 获取LabelId-labelvalue-labelobjectId-expr
     * @param labelId labelId
     * @return 结果集合
     */
    public Map<String, Map<String, Map<String, Object>>> getGroupExprMap(Long labelId) {
        // 获取保存结构
        DynamicObject[] labelRel = getLabelObjectRelCollection(labelId);
        // Maps each labelled object to its scene; toMap throws if two relation rows share an
        // object.
        Map<Long, Long> sceneIdMap = Arrays.stream(labelRel).collect(Collectors.toMap(rel -> rel.getLong("labelobject.id"), rel -> rel.getLong("brmscene.id")));
        Map<String, Map<String, Map<String, Object>>> groupExprMap = Maps.newHashMapWithExpectedSize(labelRel.length);
        //逻辑保存表达式
        DynamicObject[] labelValues = getLabelValueCollection(labelId);
        // Keys of the result are the string positions "0", "1" and so on in this load order.
        // handleScene reads them by position in its own value collection, so both orders must
        // agree.
        for (int i = 0; i < labelValues.length; i++) {
            DynamicObject labelValue = labelValues[i];
            List<DynamicObject> lblVRList = listLabelValueRuleByLabelValueId(labelValue.getLong("id"));
            // A new service per value; each one parses every rule expression of that value.
            FunctionSubPageService functionSubPageService = new FunctionSubPageService();
            Map<String, Map<String, Object>> exprMap = Maps.newHashMapWithExpectedSize(labelValues.length);
            for (DynamicObject lblVR : lblVRList) {
                long lblObjId = lblVR.getLong("labelobject.id");
                // A null scene id, for an object with no relation row, makes getFieldList return
                // the object's own fields only.
                Long sceneId = sceneIdMap.get(lblObjId);
                // 解析获取选中字段对应的id
                StringBuilder errMsg = new StringBuilder();
                // 场景输入参数加上标签的选中自定义参数,保证一致
                String exprParsed = lblVR.getString("brmtarget.conditions");
                // The field list is built per rule from the scene's inputs plus the object's
                // fields, so expressions resolve against the same parameters the scene has.
                List<Map<String, Object>> fieldList = getFieldList(lblObjId, sceneId);
                // expr->displayexpr
                exprParsed = functionSubPageService.replaceFieldName(exprParsed, fieldList);
                // The lookup map is passed as JSON keyed by bracketed localized field name.
                Map<String, Object> resultMap =
                        functionSubPageService.parseFunctionExpr(errMsg, exprParsed, SerializationUtils.toJsonString(getFieldMap(fieldList)));
                // A parse error is logged and this object is skipped, so exprMap has no key for it
                // and later lookups return null.
                if (errMsg.length() != 0) {
                    LOGGER.error("parseFunctionExpr_error:{}",errMsg.toString());
                    continue;
                }
                // 去掉字段名两侧的方括号
                exprParsed = exprParsed.replaceAll("\\[", "").replaceAll("]","");
                // Brackets are stripped from the replaced text, so text holding [Age] is stored as
                // Age.
                resultMap.put("displayfunctiontext", exprParsed);
                exprMap.put(lblObjId + "",resultMap);
            }
            groupExprMap.put(i + "", exprMap);
        }
        return groupExprMap;
    }

    /**
     * 根据人员和场景信息获取引用字段和输出字段,剔除固定引用字段
     * 需要剔除标签选择的/自定义的字段，确保取值规则配置在标签之前之后保证参数的完整性
     * @param lblObjId labelObjectId
     * @param sceneId sceneId
     * @return key->fieldNumber,fieldName,valueType
     */
    public static List<Map<String, Object>> getFieldList(Long lblObjId, Long sceneId) {
        // Scene inputs that came from label params come first, with the scene's names; the
        // object's other fields follow, using their own names and types.
        DynamicObject[] fields = LabelObjectServiceHelper.getFields(lblObjId);
        List<Map<String, Object>> fieldMapList = Lists.newArrayListWithExpectedSize(fields.length);
        Set<String> inputParamSet = Sets.newHashSetWithExpectedSize(fields.length);
        // A null or 0 scene id skips the scene inputs entirely.
        if (sceneId != null && sceneId != 0L) {
            //所选输入字段
            Map<Long, String> typeMap = getTypeMap(sceneId);
            List<Map<String, String>> inputParamData = ParamsUtil.getInputParamData(sceneId);
            inputParamData.forEach(ip -> {
                String number = ip.get("number");
                //使用标签模块添加的自定义字段
                Optional<Long> first = typeMap.keySet().stream().filter(fieldId -> number.contains(fieldId.toString())).findFirst();
                // Only inputs numbered with "pl" whose number contains a label-param field id are
                // taken, and their type comes from that field's value type.
                if (number.startsWith("pl") && first.isPresent()) {
                    String type = typeMap.get(first.get());
                    fieldMapList.add(buildFieldMap(ip.get("number"), new LocaleString(ip.get("name")), type));
                    inputParamSet.add(ip.get("number"));
                }
            });
        }
        // 补充场景输入参数中未包含的打标对象字段
        for (DynamicObject field : fields) {
            // The field's input number is "pl" + field id, e.g. field 42 gives "pl42"; it is added
            // only if no scene input number taken above contains it.
            String number = "pl" + field.getLong("id");
            boolean hasAdd = false;
            for (String ip : inputParamSet) {
                if (ip.contains(number)) {
                    hasAdd = true;
                    break;
                }
            }
            if (!hasAdd) {
                ILocaleString name = field.getLocaleString("fieldname");
                String type = field.getString("valuetype");
                fieldMapList.add(buildFieldMap(number,name,type));
            }
        }
        return fieldMapList;
    }

    /**
     * 获取场景输入参数对应的类型
     * @param sceneId sceneId
     * @return 结果集合
     */
    private static Map<Long, String> getTypeMap(Long sceneId) {
        // Field id to value type for the scene's source-"10" params; repeated field ids overwrite
        // one another.
        DynamicObject[] paramsByScene = getParamsByScene(sceneId);
        Map<Long, String> typeMap = Maps.newHashMapWithExpectedSize(paramsByScene.length);
        for (DynamicObject param : paramsByScene) {
            typeMap.put(param.getLong("param.id"), param.getString("param.valuetype"));
        }
        return typeMap;
    }
    private static Map<String, String> getFieldMap(List<Map<String, Object>> fieldList) {
        Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fieldList.size());
        for (Map<String, Object> map : fieldList) {
            // Keyed by "[" + localized name + "]" and mapped to the input number; two fields with
            // the same localized name keep only the last.
            String name = ((ILocaleString)map.get("fieldName")).getLocaleValue();
            String number = (String) map.get("fieldNumber");
            fieldsMap.put("["+name+"]", number);
        }
        return fieldsMap;
    }

    /**
     * 构建含有number/name/type的Map
     * @param number ;
     * @param name ;
     * @param type ;
     * @return ;
     */
    private static Map<String, Object> buildFieldMap(String number, ILocaleString name, String type) {
        // The keys fieldNumber, fieldName and valueType are the names getFieldMap reads back.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("fieldNumber", number);
        map.put("fieldName", name);
        map.put("valueType", type);
        return map;
    }

    /**
     * 根据expr结果获取起选择的字段
     * @param resultMap ;
     * @return 返回选择的字段集合
     */
    private Set<Long> getSelectField(Map<String, Object> resultMap) {
        // refFieldNums must be present. The first two characters are dropped without being
        // checked, and the id ends at the first dot; a non-numeric id throws
        // NumberFormatException, and repeats collapse in the set.
        List<String> refFieldNumSet = (List<String>) resultMap.get("refFieldNums");
        Set<Long> selectFieldSet = Sets.newHashSetWithExpectedSize(refFieldNumSet.size());
        for (String fieldNum : refFieldNumSet) {
            String id;
            int index = fieldNum.indexOf('.');
            if (index != -1) {
                // pl1271134027509834752.employee.id
                id = fieldNum.substring(2, index);
            } else {
                // pl1271134027509834752
                id = fieldNum.substring(2);
            }
            selectFieldSet.add(Long.parseLong(id));

        }
        return selectFieldSet;
    }

    /**
     * Merges the referenced fields of every value per object id. Example: value 0 on object "7"
     * uses {1, 2} and value 1 uses {2, 3}, giving 7 → {1, 2, 3}.
     */
    private Map<Long, Set<Long>> getSelectField(DynamicObjectCollection labelValueCol, Map<String,
            Map<String, Map<String, Object>>> groupExprMap) {
        Map<Long, Set<Long>> selectFieldMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < labelValueCol.size(); i++) {
            Map<String, Map<String, Object>> exprMap = groupExprMap.get(i + "");
            exprMap.forEach((key, value) -> {
                Long lblObjId = Long.parseLong(key);
                Set<Long> selectFieldSet = selectFieldMap.get(lblObjId);
                Set<Long> selectField = getSelectField(value);
                if (selectFieldSet == null) {
                    selectFieldMap.put(lblObjId, selectField);
                } else {
                    selectFieldSet.addAll(selectField);
                }
            });
        }
        return selectFieldMap;
    }


    /**
     * Sends an empty output list and throws with errorMsg unless the result is "200".
     */
    private void updateBrmScene(Long brmSceneId, String objectName, DynamicObject label, List<Map<String, Object>> inputMaps) {
        Map<String, Object> brmSceneResult = updateBrmScene(brmSceneId, objectName, label, inputMaps, new ArrayList<>());
        if (!"200".equals(brmSceneResult.get("resultCode").toString())) {
            throw new KDBizException(brmSceneResult.get("errorMsg").toString());
        }
    }

    private long getSceneId(DynamicObject row) {
        // If the id path gives 0, brmscene itself is read as a long; 0 from both reads is returned
        // as 0.
        long brmSceneId = row.getLong("brmscene.id");
        if (brmSceneId == 0L) {
            brmSceneId = row.getLong("brmscene");
        }
        return brmSceneId;
    }

    /**
     * 获取待删除和新增的字段集合
     * @param label ;
     * @param entryEntityLabelValue ;
     * @param groupExprMap ;
     * @return LabelSaveSceneBO ;
     */
    public LabelSaveSceneBO handleScene(DynamicObject label, DynamicObjectCollection entryEntityLabelValue, Map<String, Map<String, Map<String, Object>>> groupExprMap) {
        // Adds newly referenced fields to each object's scene straight away and only records the
        // fields to remove. Both lists come back in a LabelSaveSceneBO keyed by object id.
        long labelId = label.getLong("id");
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");
        Map<Long, Set<Long>> selectFieldMap = getSelectField(entryEntityLabelValue, groupExprMap);
        Map<Long, List<Map<String, Object>>> delParamMap = Maps.newHashMapWithExpectedSize(range.size());
        Map<Long, List<Map<String, Object>>> addParamMap = Maps.newHashMapWithExpectedSize(range.size());
        for (DynamicObject row : range) {
            DynamicObject object = row.getDynamicObject("labelobject");
            if (object == null) {
                // A range row without an object stops the whole save with a localized message.
                throw new KDBizException(ResManager.loadKDString("打标对象不存在","LabelServiceHelper_0",
                    "hrmp-hrcs-business",new Object[0]));
            }

            String objectName = object.getString("name");
            long objectId = object.getLong("id");
            long brmSceneId = getSceneId(row);

            // 自动添加label标签时,同时同步更新新建字段
            List<Map<String, Object>> addParamList =
                    Lists.newArrayListWithExpectedSize(entryEntityLabelValue.size());
            // The add and remove lists are both computed from the params stored before this save.
            List<Map<String, Object>> delParamList =
                    Lists.newArrayListWithExpectedSize(entryEntityLabelValue.size());
            // Null when groupExprMap has no entry for this object, which the two
            // geneBrmSceneInputParam calls do not allow.
            Set<Long> selectField = selectFieldMap.get(objectId);
            addParamList.addAll(geneAddBrmSceneInputParam(labelId, objectId, selectField));
            delParamList.addAll(geneDelBrmSceneInputParam(labelId, objectId, selectField));
            if (!addParamList.isEmpty()) {
                addParamMap.put(objectId, addParamList);
                // The scene is modified here, before any target exists; the same list is what
                // rollBackByTarget later removes.
                updateBrmScene(brmSceneId, objectName, label, addParamList);
            }
            // Every object gets an entry, even an empty one; deleteSceneParam skips empty lists.
            delParamMap.put(objectId, delParamList);
        }
        return new LabelSaveSceneBO(delParamMap, addParamMap);
    }

    /**
     * 删除当前标签所有的场景字段
     * @param delParamMap ;
     * @param label ;
     */
    public void deleteSceneParam(Map<Long, List<Map<String, Object>>> delParamMap, DynamicObject label) {
        // Applies the recorded removals scene by scene; the first non-200 answer throws, and
        // scenes already processed keep the change.
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");
        for (DynamicObject row : range) {
            DynamicObject object = row.getDynamicObject("labelobject");
            long objectId = object.getLong("id");
            String objectName = object.getString("name");
            List<Map<String, Object>> delList = delParamMap.get(objectId);
            long brmSceneId = getSceneId(row);
            if (!CollectionUtils.isEmpty(delList)) {
                updateBrmScene(brmSceneId, objectName, label, delList);
            }
        }
    }

    /**
     * Deletes the targets created so far and then undoes the scene parameters added for each
     * object, using the snapshot ids.
     */
    private void rollBackByTarget(Map<Long, List<Map<String, Object>>> addParamMap, Map<Long, Pair<Long, String>> successSceneIdMap,
                                  DynamicObject label, Map<Long, Map<String, Long>> inputParamMap, List<Long> successTargetIdList) {
        deleteBrmTarget(successTargetIdList);
        for (Map.Entry<Long, Pair<Long, String>> entry : successSceneIdMap.entrySet()) {
            Long objectId = entry.getKey();
            Pair<Long, String> value = entry.getValue();
            List<Map<String, Object>> delList = addParamMap.get(objectId);
            // inputParamMap is keyed by scene id, so the lookup goes through the scene id of the
            // pair.
            Map<String, Long> inputNumMap = inputParamMap.get(value.getLeft());
            Long brmSceneId = value.getLeft();
            // Objects with nothing added, or whose scene was missing from the snapshot, are
            // skipped.
            if (!CollectionUtils.isEmpty(delList) && inputNumMap != null) {
                // 新增的字段覆盖场景全部输入参数时删除场景,否则只删除新增的参数
                int count = 0;
                for (Map<String, Object> map : delList) {
                    // The add maps are changed in place: each gets its snapshot id when the number
                    // is found and is marked for deletion.
                    Long id = inputNumMap.get(map.get("inputnumber"));
                    if (id != null) {
                        map.put("id", id);
                        count++;
                    }
                    map.put("modifystatus", "delete");
                }
                // If the matched inputs equal all inputs in the snapshot, the whole scene is
                // deleted instead. Example: a snapshot of pl1 and pl2 with both in the list gives
                // count 2 == 2.
                if (count == inputNumMap.size() && count > 0) {
                    deleteBrmScene(Lists.newArrayList(brmSceneId));
                    continue;
                }
                // updateBrmScene throws on a non-200 answer, so that error replaces the caller's
                // own exception.
                updateBrmScene(brmSceneId, value.getRight(), label, delList);
            }
        }
    }

    /**
     * Builds scene id → (input number → input-param row id) for every scene in the range.
     */
    private Map<Long, Map<String, Long>> getInputParamMap(DynamicObjectCollection range) {

        List<Long> brmSceneIdList = Lists.newArrayListWithExpectedSize(range.size());
        for (DynamicObject row : range) {
            long brmSceneId = getSceneId(row);
            brmSceneIdList.add(brmSceneId);
        }
        // A separate helper on the same brm_scene entity as sceneServiceHelper.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject[] scenes = serviceHelper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("id", "in", brmSceneIdList)
        });
        Map<Long, Map<String, Long>> inputParamMap = Maps.newHashMapWithExpectedSize(scenes.length);
        for (DynamicObject scene : scenes) {
            long sceneId = scene.getLong("id");
            // Each scene id is loaded once, so getOrDefault always yields a new map here.
            Map<String, Long> inputParamIdMap = inputParamMap.getOrDefault(sceneId, Maps.newHashMapWithExpectedSize(6));
            DynamicObjectCollection params = scene.getDynamicObjectCollection("sceneinputparams");
            for (DynamicObject param : params) {
                // The input number, e.g. "pl42", maps to the scene's input-param row id that
                // delete requests need.
                inputParamIdMap.put(param.getString("inputnumber"), param.getLong("id"));
            }
            inputParamMap.put(sceneId, inputParamIdMap);
        }

        return inputParamMap;
    }

}
