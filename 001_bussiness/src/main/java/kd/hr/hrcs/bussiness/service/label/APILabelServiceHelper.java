/*
 * Reads, saves and deletes label results, and lists labels and label objects, all through static
 * entry points. The result methods look up a label policy record for a label object and label.
 * They then open a LabelTaskStorageService bound to that policy's id and last task number to read
 * or write result documents. Saving groups incoming BaseLabelResult entries by label id and
 * business id into LabelResultInfo records, and copies display fields onto them through
 * setDisplayFieldS before storage. Querying builds policy filters from scene, object, label, type
 * and group, then adds label metadata to each stored label entry. Deleting strips the named label
 * values from stored results, deletes documents left with no labels and saves the rest back.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelResultEntry;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;

/**
 * 人力标签服务
 */
@ExcludeFromJacocoGeneratedReport
public class APILabelServiceHelper {

    /**
     * Used only by batchSaveLabels, to log create times that fail to parse.
     */
    private static final Log logger = LogFactory.getLog(APILabelServiceHelper.class);
    /**
     * Page size passed with start offset 0 by batchSaveLabels, queryResults and deleteResults, so
     * each of those storage reads asks for one page of at most 1000 results.
     */
    private static final int QUERY_PAGE_SIZE = 1000;
    private static String[] BATCH_GET_LABEL_SELECT_FIELDS = new String[]{"labelObjectId", "policyId", "createTime", "creatorId", "id",
            "labels.labelValueId", "labels.labelValueName", "labels.createTime", "labels.labelId", "labels.from", "labels.labelBizValue"};
    /**
     * Field list requested by every storage read in this class. The nested labels.* paths are what
     * produce the "labels" list of maps that later code casts and walks, and queryResults,
     * getLabelResult and deleteResults read labels.labelId and labels.labelValueId from it.
     */
    private static String[] GET_LABEL_SELECT_FIELDS = new String[]{"labelObjectId", "policyId", "taskNumber", "labels.labelId",
            "createTime", "lastUpdateTime", "isDeleted", "id", "topBizId", "labels.labelValueId", "labels.labelValueName", "labels.labelBizValue",
            "labels.from", "labels.creatorId", "labels.createTime"};

    /**
     * 批量保存业务标签值
     *
     * @param sceneNumber     场景code
     * @param creator         创建人
     * @param labelResultList 业务标签值集合
     * @param isReplace       是否为覆盖
     * @return 业务标签值集合
     */
    public static Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList, boolean isReplace) {
        // The returned map holds "success" and "msg". In non-replace mode it also holds "labels",
        // a list of the stored results found for the submitted ids, which are reported back
        // instead of being overwritten.
        Map<String, Object> result = new HashMap<>(16);
        // One timestamp is shared by every LabelResultInfo and every label entry built in this
        // call, so all of them carry the same create time.
        Date curDate = new Date();
        // A null scene means the scene number is unknown, and the method stops before touching any
        // storage.
        DynamicObject labelScene = LabelSceneServiceHelper.getLabelSceneDyn(sceneNumber);
        if (labelScene == null) {
            result.put("success", Boolean.FALSE);
            result.put("msg", "sceneNumber is null.");
            return result;
        }
        // The label object comes from the scene's lblobjectids collection, and only element 0 is
        // used, so a scene bound to several label objects saves against the first one.
        DynamicObjectCollection dynLabelObjs = labelScene.getDynamicObjectCollection("lblobjectids");
        if (dynLabelObjs == null || dynLabelObjs.size() <= 0) {
            result.put("success", Boolean.FALSE);
            result.put("msg", "label object id is null.");
            return result;
        } else {
            Long labelObjectId = dynLabelObjs.get(0).getDynamicObject("fbasedataid").getLong("id");
            // Nested grouping of label id to business id to LabelResultInfo. Example: inputs A and
            // B that each carry labels 7 and 9 give {7:{A,B}, 9:{A,B}}, which is four infos with
            // one label entry each.
            Map<Long, Map<Object, LabelResultInfo>> labels = new HashMap<>(16);
            //区分标签分类处理
            for (BaseLabelResult labelResult : labelResultList) {
                for (LabelResultEntry labelResultEntry : labelResult.getLabelResult()) {
                    Long labelId = labelResultEntry.getLabelId();
                    if (!labels.containsKey(labelId)) {
                        Map<Object, LabelResultInfo> resultMap = new HashMap<>(16);
                        labels.put(labelId, resultMap);
                    }
                    // One info is kept per business id within each label, so repeated entries for
                    // the same id and label append to the same info through addModelLabel instead
                    // of creating a second record.
                    if (!labels.get(labelId).containsKey(labelResult.getId())) {
                        LabelResultInfo labelResultInfo = new LabelResultInfo();
                        labelResultInfo.setId(labelResult.getId());
                        labelResultInfo.setCreatorId(creator);
                        labelResultInfo.setCreateTime(curDate);
                        labelResultInfo.setLabelObjectId(labelObjectId);
                        labels.get(labelId).put(labelResult.getId(), labelResultInfo);
                    }
                    labels.get(labelId).get(labelResult.getId()).
                            addModelLabel(labelResultEntry.getLabelId(), labelResultEntry.getLabelValueId(), labelResultEntry.getLabelValueName(), curDate, creator);
                }
            }

            //依据标签策略new出不同Service处理
            for (Map.Entry<Long, Map<Object, LabelResultInfo>> entry : labels.entrySet()) {
                // Each label id gets its own policy lookup for this label object, and only the
                // first policy returned is used.
                DynamicObject[] labelPolicyArray = LabelPolicyServiceHelper.getPolicyDyns(labelObjectId, entry.getKey());
                // This return happens inside the loop over labels, so any labels handled earlier
                // in the HashMap iteration order have already been saved when it fires.
                if (labelPolicyArray == null || labelPolicyArray.length == 0
                ) {
                    result.put("success", Boolean.FALSE);
                    result.put("msg", "label policy not found.");
                    return result;
                } else {
                    // An enable value of "0" is treated as disabled and ends the call the same way
                    // a missing policy does.
                    if ("0".equals(labelPolicyArray[0].getString("enable"))) {
                        result.put("success", Boolean.FALSE);
                        result.put("msg", "label policy is not enable.");
                        return result;
                    } else {
                        // The storage service is bound to this policy's id and its last task
                        // number, so reads and writes below target that policy's current result
                        // set.
                        LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(labelPolicyArray[0].getLong("id"), labelPolicyArray[0].getString("lasttasknumber"));
                        List<LabelResultInfo> newLabelResultList = new ArrayList<>(16);
                        List<String> idList = new ArrayList<>(10);
                        //然后builder存入参数中
                        entry.getValue().forEach((itemKey, itemValue) -> {
                            idList.add(String.valueOf(itemValue.getId()));
                            itemValue.setPolicyId(labelPolicyArray[0].getLong("id"));
                            newLabelResultList.add(itemValue);
                        });
                        // Non-replace mode reads the stored results for these ids, reports them
                        // under "labels", and saves only the ids that have nothing stored yet.
                        if (!isReplace) {
                            // The "labels" list is created once and reused for every label id in
                            // the outer loop, so stored results found for different labels pile up
                            // in the same list.
                            if (!result.containsKey("labels")) {
                                List<BaseLabelResult> preLabels = new ArrayList<>(10);
                                result.put("labels", preLabels);
                            }
                            List<BaseLabelResult> preLabels = (List<BaseLabelResult>) result.get("labels");
                            List<QFilter> qFilters = new ArrayList<>();
                            qFilters.add(new QFilter("id", QCP.in, idList));
                            // One read of up to QUERY_PAGE_SIZE stored results, starting at offset
                            // 0, filtered to the submitted business ids.
                            List<Map<String, Object>> list = labelTaskStorageService.getResultList(GET_LABEL_SELECT_FIELDS, qFilters, 0, QUERY_PAGE_SIZE);
                            List<String> hasLabelIdList = new ArrayList<>(10);
                            for (Map<String, Object> stringObjectMap : list) {
                                BaseLabelResult labelResult = new BaseLabelResult();
                                // The stored id is recorded in string form so the filter below can
                                // compare it with String.valueOf of each info's id.
                                hasLabelIdList.add(String.valueOf(stringObjectMap.get("id")));
                                labelResult.setId(stringObjectMap.get("id"));
                                labelResult.setSceneNumber(sceneNumber);
                                // A null or empty stored createTime leaves the create time unset.
                                // A value that fails HRDateTimeUtils.parseDate is logged and also
                                // leaves it unset.
                                if (stringObjectMap.get("createTime") != null && !"".equals(stringObjectMap.get("createTime"))) {
                                    try {
                                        labelResult.setCreateTime(HRDateTimeUtils.parseDate(String.valueOf(stringObjectMap.get("createTime"))));
                                    } catch (ParseException e) {
                                        logger.error("date formate error {}", stringObjectMap.get("createTime"));
                                        logger.error(e);
                                    }
                                }
                                // creatorId is parsed as a long from its string form, so a
                                // non-numeric stored value raises NumberFormatException here.
                                if (stringObjectMap.get("creatorId") != null && !"".equals(stringObjectMap.get("creatorId"))) {
                                    labelResult.setCreatorId(Long.parseLong(String.valueOf(stringObjectMap.get("creatorId"))));
                                }
                                // Each stored label map becomes a LabelResultEntry built with a
                                // null fourth argument, and its "from" and createTime are copied
                                // separately afterwards.
                                if (stringObjectMap.get("labels") != null && stringObjectMap.get("labels") instanceof List) {
                                    List<Map<String, Object>> curValues = (List<Map<String, Object>>) stringObjectMap.get("labels");
                                    for (Map<String, Object> curValue : curValues) {
                                        // labelId and labelValueId are parsed from their string
                                        // forms. labelValueName goes through String.valueOf, so a
                                        // missing name becomes the text "null".
                                        LabelResultEntry lrEntry = new LabelResultEntry(Long.parseLong(String.valueOf(curValue.get("labelId"))),
                                                Long.parseLong(String.valueOf(curValue.get("labelValueId"))), String.valueOf(curValue.get("labelValueName")), null);
                                        lrEntry.setFrom(String.valueOf(curValue.get("from")));
                                        if (curValue.get("createTime") != null && !"".equals(curValue.get("createTime"))) {
                                            try {
                                                lrEntry.setCreateTime(HRDateTimeUtils.parseDate(String.valueOf(curValue.get("createTime"))));
                                            } catch (ParseException e) {
                                                logger.error("date formate error {}", curValue.get("createTime"));
                                                logger.error(e);
                                            }
                                        }
                                        labelResult.getLabelResult().add(lrEntry);
                                    }

                                }
                                // Every stored result read here is reported back to the caller,
                                // whether or not its labels match the submitted ones.
                                preLabels.add(labelResult);
                            }
                            // Only results whose id has no stored data yet are saved here. If
                            // none of the ids have stored data, the whole list is saved.
                            if (hasLabelIdList.size() > 0) {
                                List<LabelResultInfo> needSaveLabelResultList = newLabelResultList.stream().
                                        filter(lblResultInfo -> !hasLabelIdList.contains(String.valueOf(lblResultInfo.getId()))).collect(Collectors.toList());
                                // Display fields are attached before the save so the stored
                                // records carry them.
                                APILabelServiceHelper.setDisplayFieldS(labelObjectId, needSaveLabelResultList);
                                labelTaskStorageService.batchSaveLabelResult(needSaveLabelResultList, "API");
                            } else {
                                APILabelServiceHelper.setDisplayFieldS(labelObjectId, newLabelResultList);
                                labelTaskStorageService.batchSaveLabelResult(newLabelResultList, "API");
                            }
                        } else {
                            // Replace mode skips the read entirely and saves every grouped result
                            // for this label.
                            APILabelServiceHelper.setDisplayFieldS(labelObjectId, newLabelResultList);
                            labelTaskStorageService.batchSaveLabelResult(newLabelResultList, "API");
                        }
                    }
                }
            }
            // A non-empty "labels" list only changes msg. success is still set to TRUE below.
            if (result.containsKey("labels")) {
                List<BaseLabelResult> preLabels = (List<BaseLabelResult>) result.get("labels");
                if (preLabels.size() > 0) {
                    result.put("msg", "can not replace some labels");
                }
            }
            result.put("success", Boolean.TRUE);
            return result;
        }
    }


    /**
     * 查询标签结果
     *
     * @param paramMap 入参信息
     * @return 标签结果信息
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryResults(Map<String, Object> paramMap) {
        // Every parameter is optional. Each non-null one narrows either the policy query or the
        // query on stored result documents.
        Object sceneId = paramMap.get("sceneId");
        Object id = paramMap.get("id");
        Object ids = paramMap.get("ids");
        Object labelObjectId = paramMap.get("labelObjectId");
        Object labelId = paramMap.get("labelId");
        Object labelValueId = paramMap.get("labelValueId");
        Object labelType = paramMap.get("labelType");
        Object from = paramMap.get("from");
        Object groupId = paramMap.get("groupId");
        Object creatorId = paramMap.get("creatorId");
        Object lblPolicyId = paramMap.get("policyId");
        // Maps label id to the scene entry's bizindex. It is filled only when sceneId is given,
        // and is later copied to each label entry as bizIndex.
        Map<Long, Long> labelSortNos = new HashMap<>(16);
        // The result always has responseCode and responseDesc. Every return except the
        // ids-over-500 rejection also carries resultList.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        List<Map<String, Object>> resultList = new ArrayList<>();
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        // Policy filters are gathered from several parameters and passed together to the
        // hrcs_lblstrategy load.
        List<QFilter> policyQFilterList = Lists.newArrayListWithExpectedSize(8);
        if (lblPolicyId != null) {
            policyQFilterList.add(new QFilter("id", QCP.equals, lblPolicyId));
        }
        // A scene restricts policies to the scene's first label object and to the labels listed in
        // its entry rows. An unknown scene id returns an empty resultList.
        if (sceneId != null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelscene");
            DynamicObject scene = serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("id", QCP.equals, sceneId)});
            if (scene == null) {
                result.put("resultList", resultList);
                return result;
            }
            DynamicObjectCollection col = scene.getDynamicObjectCollection("lblobjectids");
            long lblObjId = col.get(0).getLong("fbasedataid.id");
            policyQFilterList.add(new QFilter("labelobject", QCP.equals, lblObjId));
            DynamicObjectCollection entry = scene.getDynamicObjectCollection("entryentity");
            List<Long> labelIdList = Lists.newArrayListWithExpectedSize(entry.size());
            for (DynamicObject dynamicObject : entry) {
                labelIdList.add(dynamicObject.getLong("label.id"));
                labelSortNos.put(dynamicObject.getLong("label.id"), dynamicObject.getLong("bizindex"));
            }
            policyQFilterList.add(new QFilter("label", QCP.in, labelIdList));
        }
        if (labelObjectId != null) {
            policyQFilterList.add(new QFilter("labelobject", QCP.equals, labelObjectId));
        }
        HRBaseServiceHelper labelServiceHelper = new HRBaseServiceHelper("hrcs_label");
        // Type and group are resolved to label ids first. If no label matches, an empty resultList
        // is returned without querying policies.
        if (labelType != null || groupId != null) {
            List<QFilter> labelQFilterList = Lists.newArrayListWithExpectedSize(8);
            if (labelType != null) {
                labelQFilterList.add(new QFilter("type", QCP.equals, labelType));
            }
            if (groupId != null) {
                labelQFilterList.add(new QFilter("group", QCP.equals, groupId));
            }
            DynamicObject[] labels = labelServiceHelper.queryOriginalArray("id", labelQFilterList.toArray(new QFilter[]{}));
            if (labels.length == 0) {
                result.put("resultList", resultList);
                return result;
            }
            List<Long> labelIdList = Lists.newArrayListWithExpectedSize(labels.length);
            for (DynamicObject label : labels) {
                labelIdList.add(label.getLong("id"));
            }
            policyQFilterList.add(new QFilter("label", QCP.in, labelIdList));
        }
        // An explicit labelId is added as a separate filter next to any label-id lists built from
        // the scene or from type and group.
        if (labelId != null) {
            policyQFilterList.add(new QFilter("label", QCP.equals, labelId));
        }
        // 查询所有的标签策略结果
        HRBaseServiceHelper policyServiceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        DynamicObject[] policyList = policyServiceHelper.loadDynamicObjectArray(policyQFilterList.toArray(new QFilter[]{}));
        if (policyList == null || policyList.length == 0) {
            result.put("resultList", resultList);
            return result;
        }
        // These filters apply to the stored result documents, not to the policy records.
        List<QFilter> qFilters = new ArrayList<>();
        if (ids != null) {
            // More than 500 ids are rejected with responseCode "400" and responseMsg set. For
            // example, 501 ids return at once with no resultList.
            if (((List<?>) ids).size() > 500) {
                result.put("responseCode", "400");//失败
                result.put("responseDesc", "fail");
                result.put("responseMsg", "ids size exceeds 500");
                return result;
            }
            // ids are converted with toString, the same string form used for a single id below.
            List<String> newIdList = ((List<?>) ids).stream().map(Object::toString).collect(Collectors.toList());
            qFilters.add(new QFilter("id", QCP.in, newIdList));
        } else if (id != null) {
            qFilters.add(new QFilter("id", QCP.equals, id.toString()));
        }
        if (labelValueId != null) {
            qFilters.add(new QFilter("labels.labelValueId", QCP.equals, labelValueId));
        }
        if (from != null) {
            // from is cast to String and lower-cased with Locale.ROOT, so "API" and "api" filter
            // on the same value.
            qFilters.add(new QFilter("labels.from", QCP.equals, ((String) from).toLowerCase(Locale.ROOT)));
        }
        if (creatorId != null) {
            qFilters.add(new QFilter("labels.creatorId", QCP.equals, creatorId.toString()));
        }
        // One storage service, built with the first policy's id and "hand", is reused for every
        // policy. Each read passes that policy's own id and last task number explicitly.
        LabelTaskStorageService taskStorageService = new LabelTaskStorageService(policyList[0].getLong("id"), "hand");
        Arrays.stream(policyList).forEach(policy -> {
            long policyId = policy.getLong("id");
            String taskNumber = policy.getString("lasttasknumber");
            // Policies with an empty last task number are skipped. Each remaining policy adds up
            // to QUERY_PAGE_SIZE results read from offset 0.
            if (StringUtils.isNotEmpty(taskNumber)) {
                List<Map<String, Object>> list = taskStorageService.getMultiResultList(policyId, taskNumber, GET_LABEL_SELECT_FIELDS, qFilters, 0, QUERY_PAGE_SIZE);
                resultList.addAll(list);
            }
        });
        // Label ids are gathered from every result's labels list so all label records load in one
        // query.
        List<Long> labelIdList = Lists.newArrayListWithExpectedSize(resultList.size());
        for (Map<String, Object> data : resultList) {
            List<Map<String, Object>> labelList = (List<Map<String, Object>>) data.get("labels");
            for (Map<String, Object> labelData : labelList) {
                labelIdList.add((Long) labelData.get("labelId"));
            }
        }
        DynamicObject[] labels = labelServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, labelIdList)});
        // Indexes the loaded labels by id so each stored label entry can find its label record.
        Map<Long, DynamicObject> labelMap = Arrays.stream(labels).collect(Collectors.toMap(lb -> lb.getLong("id"), lb -> lb));
        for (Map<String, Object> data : resultList) {
            List<Map<String, Object>> labelList = (List<Map<String, Object>>) data.get("labels");
            for (Map<String, Object> labelData : labelList) {
                // Each label entry gets number, name, group name, type and description from its
                // label record. bizIndex is added only when the scene supplied a sort number.
                DynamicObject label = labelMap.get(labelData.get("labelId"));
                labelData.put("labelNumber", label.getString("number"));
                labelData.put("labelName", label.getString("name"));
                labelData.put("groupName", label.getString("group.name"));
                labelData.put("type", label.getString("type"));
                if (labelSortNos.containsKey(labelData.get("labelId"))) {
                    labelData.put("bizIndex", labelSortNos.get(labelData.get("labelId")));
                }
                labelData.put("description", label.getString("description"));
                DynamicObjectCollection entry = label.getDynamicObjectCollection("entryentitylabelvalue");
                for (DynamicObject lblVal : entry) {
                    // Objects.equals compares the boxed values, so labelValueDesc is set only when
                    // the stored labelValueId and the value row id are equal values of the same
                    // boxed type.
                    if (Objects.equals(labelData.get("labelValueId"), lblVal.get("id"))) {
                        labelData.put("labelValueDesc", lblVal.getString("labelvaluedesc"));
                    }
                }
            }
        }
        result.put("resultList", resultList);
        return result;

    }

    /**
     * 删除标签结果
     *
     * @param paramMap 删除信息
     * @return 业务标签值集合
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, Object> deleteResults(Map<String, Object> paramMap) {
        // deleteData maps a scene id string to a map of label value id strings to business id
        // lists. For example, {"10": {"55": ["A","B"]}} asks to remove value 55 from results A and
        // B under scene 10.
        Map<String, Map<String, List<String>>> deleteData = (Map<String, Map<String, List<String>>>) paramMap.get("deleteData");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelscene");
        // Scene id keys are parsed with Long::parseLong, so a non-numeric key raises
        // NumberFormatException.
        Set<Long> sceneIdSet = deleteData.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
        DynamicObject[] scenes = serviceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", QCP.in, sceneIdSet)});
        // Re-keys the requested value lists by the label object id of each scene, because policies
        // are found by label object.
        Map<Long, Map<String, List<String>>> deleteMap = Maps.newHashMapWithExpectedSize(deleteData.size());
        Set<Long> lblValueIdSet = Sets.newHashSetWithExpectedSize(deleteMap.size());
        for (DynamicObject scene : scenes) {
            DynamicObjectCollection dynamicObjectCollection = scene.getDynamicObjectCollection("entryentity");
            // The per-scene request is looked up by the scene's id in string form, matching the
            // keys of deleteData.
            Map<String, List<String>> lblValueMap = deleteData.get(scene.getString("id"));
            for (DynamicObject labelEntry : dynamicObjectCollection) {
                DynamicObjectCollection lblValueCol = labelEntry.getDynamicObjectCollection("label.entryentitylabelvalue");
                // Only scene entries flagged bizlabel are considered. Values requested for other
                // labels are ignored.
                boolean bizLabel = labelEntry.getBoolean("bizlabel");
                if (bizLabel) {
                    for (DynamicObject lblVal : lblValueCol) {
                        Long labelValueId = lblVal.getLong("id");
                        // The loop walks the label's own value rows, so requested value ids that
                        // the label does not define are ignored.
                        List<String> bizIdSet = lblValueMap.get(labelValueId.toString());
                        if (!CollectionUtils.isEmpty(bizIdSet)) {
                            DynamicObjectCollection col = scene.getDynamicObjectCollection("lblobjectids");
                            // Uses the scene's first label object. Two scenes on the same object
                            // share one inner map, and a value id requested in both keeps the
                            // later scene's list.
                            long id = col.get(0).getLong("fbasedataid.id");
                            Map<String, List<String>> sonMap = deleteMap.getOrDefault(id, Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size()));
                            sonMap.put(labelValueId.toString(), bizIdSet);
                            deleteMap.put(id, sonMap);
                            lblValueIdSet.add(labelValueId);
                        }
                    }
                }
            }
        }
        // 查询所有的标签策略结果
        HRBaseServiceHelper serviceHelper1 = new HRBaseServiceHelper("hrcs_lblstrategy");
        // Loads the strategies whose label object had a request and whose label defines one of the
        // requested value ids.
        DynamicObject[] lblStrategy = serviceHelper1.loadDynamicObjectArray(
                new QFilter[]{new QFilter("labelobject", QCP.in, deleteMap.keySet()),
                        new QFilter("label.entryentitylabelvalue.id", QCP.in, lblValueIdSet)});
        // Maps a label value id string to the business ids it was actually removed from. It is
        // returned as successData.
        Map<String, Set<String>> successDeleteData = Maps.newHashMapWithExpectedSize(deleteData.size());
        for (DynamicObject dynamicObject : lblStrategy) {
            long labelObjectId = dynamicObject.getLong("labelobject.id");
            Map<String, List<String>> lblValueMap = deleteMap.get(labelObjectId);
            long id = dynamicObject.getLong("id");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("label.entryentitylabelvalue");
            // Turns the request around for this strategy's label into business id to value ids to
            // remove. For example, {"55":["A","B"],"56":["A"]} gives {A:{55,56}, B:{55}}.
            Map<String, Set<Long>> bizIdMap = Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size());
            for (DynamicObject lblValue : dynamicObjectCollection) {
                Long lblValueId = lblValue.getLong("id");
                // The request map is the one built for this strategy's label object above.
                List<String> bizIdSet = lblValueMap.get(lblValueId.toString());
                if (!CollectionUtils.isEmpty(bizIdSet)) {
                    for (String bizId : bizIdSet) {
                        Set<Long> lblValueSet = bizIdMap.getOrDefault(bizId, Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size()));
                        lblValueSet.add(lblValueId);
                        bizIdMap.put(bizId, lblValueSet);
                    }
                }
            }
            // Each strategy gets its own storage service bound to its id and last task number.
            LabelTaskStorageService service = new LabelTaskStorageService(id,
                    dynamicObject.getString("lasttasknumber"));
            List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(1);
            List<String> idQFilterList = Lists.newArrayList(bizIdMap.keySet());
            qFilterList.add(new QFilter("id", QCP.in, idQFilterList));
            // Reads up to QUERY_PAGE_SIZE stored results, from offset 0, for the business ids
            // named in the request.
            List<Map<String, Object>> resultList = service.getResultList(GET_LABEL_SELECT_FIELDS, qFilterList, 0, QUERY_PAGE_SIZE);
            List<Object> idList = Lists.newArrayListWithExpectedSize(resultList.size());
            for (Map<String, Object> data : resultList) {
                // The stored id is cast to String so it can look up the string keys of bizIdMap.
                String bizId = (String) data.get("id");
                Set<Long> lblValueSet = bizIdMap.get(bizId);
                List<Map<String, Object>> labelList = (List<Map<String, Object>>) data.get("labels");
                // Drops each label entry whose value id was requested for this business id, and
                // records the drop in successDeleteData. Entries with other values stay.
                labelList.removeIf(lbl -> {
                    Long labelValueId = (Long) lbl.get("labelValueId");
                    if (lblValueSet.contains(labelValueId)) {
                        Set<String> bizIdSet = successDeleteData.getOrDefault(labelValueId.toString(), Sets.newHashSetWithExpectedSize(8));
                        bizIdSet.add(bizId);
                        successDeleteData.put(labelValueId.toString(), bizIdSet);
                        return true;
                    }
                    return false;
                });
                // A document with no labels left is marked for deletion rather than saved back.
                if (labelList.isEmpty()) {
                    idList.add(data.get("id"));
                }
            }
            // 删除所有lblList为空的数据
            service.deleteByIds(idList);
            // 保存lblList不为空的数据
            resultList.removeIf(data -> idList.contains(data.get("id")));
            // Every document read for this strategy that was not deleted is saved back, including
            // any from which nothing was removed.
            service.batchSaveLabelResultByLabel(resultList);

        }
        // Only successData is returned. No success flag or message is set.
        Map<String, Object> result = new HashMap<>(16);
        result.put("successData", successDeleteData);
        return result;
    }


    /**
     * Copies every field of each business object's entry data onto the matching LabelResultInfo as
     * a display field, matching on String.valueOf of the id.
     */
    private static void setDisplayFieldS(Long labelObjectId, List<LabelResultInfo> labelResultList) {
        // A null or empty list returns at once without querying entry data.
        if (labelResultList == null || labelResultList.size() == 0) {
            return;
        }
        LabelDataService labelDataService = new LabelDataService(labelObjectId, true);
        List<Object> idList = labelResultList.stream().map(LabelResultInfo::getId).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        // One query fetches entry data for all result ids at once.
        List<Map<String, Object>> entryDataList = labelDataService.getEntryDataList(qFilter);

        if (entryDataList == null || entryDataList.size() == 0) {
            return;
        }
        // Collectors.toMap raises IllegalStateException if two entry rows share the same id
        // string.
        Map<String, Map<String, Object>> entryDataGroup = entryDataList.stream().collect(Collectors.toMap(ed -> String.valueOf(ed.get("id")), ed -> ed));
        for (LabelResultInfo labelResultInfo : labelResultList) {
            // Infos with no matching entry row are left without display fields.
            if (entryDataGroup.containsKey(String.valueOf(labelResultInfo.getId()))) {
                Map<String, Object> item = entryDataGroup.get(String.valueOf(labelResultInfo.getId()));
                item.entrySet().forEach(entry -> {
                    labelResultInfo.putDisplayField(entry.getKey(), entry.getValue());
                });
            }
        }
    }

    /**
     * 根据entityNumber查询其绑定的全部标签对象及其上全部标签
     *
     * @param mainEntityNumber entityNumber
     * @return 标签对象集合
     */
    public static Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber) {
        // Each main entity record may reference a label object. Records without one are skipped in
        // both passes below.
        DynamicObject[] mainEntities = LabelObjectServiceHelper.getMainEntities(mainEntityNumber);
        Map<String, Object> result = new HashMap<>(16);
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        result.put("success", Boolean.TRUE);
        result.put("resultList", resultList);
        result.put("msg", "");
        // No main entities still gives success TRUE, an empty resultList and an empty msg.
        if (mainEntities == null || mainEntities.length == 0) {
            return result;
        }
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        List<Long> labelObjectIds = new ArrayList<>(10);
        // Maps label object id to the ids of labels whose range includes that object. It is filled
        // while the labels are walked.
        Map<Long, List<Long>> labelObjectRelations = new HashMap<>(16);
        for (DynamicObject joinEntity : mainEntities) {
            if (joinEntity.getDynamicObject("labelobject") == null) {
                continue;
            }
            labelObjectIds.add(joinEntity.getDynamicObject("labelobject").getLong("id"));
            List<Long> labelIds = new ArrayList<>(10);
            labelObjectRelations.put(joinEntity.getDynamicObject("labelobject").getLong("id"), labelIds);
        }
        // All labels for the gathered label objects are loaded in one call.
        DynamicObject[] labelDyns = labelServiceHelper.getLabelsByLabelObjects(labelObjectIds);
        Map<Long, Map<String, Object>> labelsMap = new HashMap<>(16);

        for (DynamicObject labelDyn : labelDyns) {
            Map<String, Object> labelInfo = new HashMap<>(16);
            // Each label's info map is built once and stored by id, so it can be shared by every
            // label object that lists it.
            labelsMap.put(labelDyn.getLong("id"), labelInfo);
            labelInfo.put("labelId", labelDyn.getLong("id"));
            labelInfo.put("labelNumber", labelDyn.getString("number"));
            labelInfo.put("labelName", labelDyn.getLocaleString("name"));
            if (labelDyn.getDynamicObject("group") != null) {
                labelInfo.put("labelGroupId", labelDyn.getDynamicObject("group").getLong("id"));
                labelInfo.put("labelGroupName", labelDyn.getDynamicObject("group").getLocaleString("name"));
                labelInfo.put("labelGroupNumber", labelDyn.getDynamicObject("group").getString("number"));
            }
            labelInfo.put("labelType", labelDyn.getString("type"));
            labelInfo.put("labelDesc", labelDyn.getLocaleString("description"));
            labelInfo.put("status", labelDyn.getString("status"));
            labelInfo.put("enable", labelDyn.getString("enable"));
            // Label values here carry only name and description, while getLabels also includes
            // labelValueId.
            List<Map<String, Object>> labelValueList = new ArrayList<>(10);
            labelInfo.put("labelValues", labelValueList);
            for (DynamicObject labelValueDyn : labelDyn.getDynamicObjectCollection("entryentitylabelvalue")) {
                Map<String, Object> labelValueInfo = new HashMap<>(16);
                labelValueInfo.put("labelValueName", labelValueDyn.getLocaleString("labelvalue"));
                labelValueInfo.put("labelValueDesc", labelValueDyn.getLocaleString("labelvaluedesc"));
                labelValueList.add(labelValueInfo);
            }
            // Range rows link a label to label objects. Rows with no object, or with an object not
            // among the main entities, are skipped.
            for (DynamicObject labelObjDyn : labelDyn.getDynamicObjectCollection("entryentityrange")) {
                if (labelObjDyn.getDynamicObject("labelobject") == null
                        || !labelObjectRelations.containsKey(labelObjDyn.getDynamicObject("labelobject").getLong("id"))
                ) {
                    continue;
                }
                labelObjectRelations.get(labelObjDyn.getDynamicObject("labelobject").getLong("id")).add(labelDyn.getLong("id"));
            }
        }

        // Emits one entry per main entity that has a label object, in the order the main entities
        // were returned.
        for (DynamicObject joinEntity : mainEntities) {
            if (joinEntity.getDynamicObject("labelobject") == null) {
                continue;
            }
            Map<String, Object> labelObjectMap = new HashMap<>(16);
            labelObjectMap.put("labelObjectId", joinEntity.getDynamicObject("labelobject").get("id"));
            labelObjectMap.put("labelObjectNumber", joinEntity.getDynamicObject("labelobject").get("number"));
            labelObjectMap.put("labelObjectName", joinEntity.getDynamicObject("labelobject").getLocaleString("name"));
            List<Map<String, Object>> labelList = new ArrayList<>(10);
            labelObjectMap.put("labels", labelList);
            // The label maps are shared references from labelsMap, so a label on two objects
            // appears as the same map in both lists.
            for (Long labelId : labelObjectRelations.get(joinEntity.getDynamicObject("labelobject").get("id"))) {
                labelList.add(labelsMap.get(labelId));
            }
            resultList.add(labelObjectMap);
        }
        return result;
    }

    /**
     * 获取标签信息
     */
    public static Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize) {
        // Enable, status, filters and paging are passed unchanged to LabelServiceHelper.getLabels,
        // and each returned label is flattened into a map.
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        DynamicObject[] labelDyns = labelServiceHelper.getLabels(enable, status, filters, start, pageSize);
        Map<String, Object> result = new HashMap<>(16);
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        result.put("success", Boolean.TRUE);
        result.put("resultList", resultList);
        result.put("msg", "");
        // No labels still gives success TRUE and an empty resultList.
        if (labelDyns == null || labelDyns.length == 0) {
            return result;
        }
        for (DynamicObject labelDyn : labelDyns) {
            Map<String, Object> labelInfo = new HashMap<>(16);
            labelInfo.put("labelId", labelDyn.getLong("id"));
            labelInfo.put("labelNumber", labelDyn.getString("number"));
            labelInfo.put("labelName", labelDyn.getLocaleString("name"));
            if (labelDyn.getDynamicObject("group") != null) {
                labelInfo.put("labelGroupId", labelDyn.getDynamicObject("group").getLong("id"));
                labelInfo.put("labelGroupName", labelDyn.getDynamicObject("group").getLocaleString("name"));
                labelInfo.put("labelGroupNumber", labelDyn.getDynamicObject("group").getString("number"));
            }
            labelInfo.put("labelType", labelDyn.getString("type"));
            labelInfo.put("labelDesc", labelDyn.getLocaleString("description"));
            labelInfo.put("status", labelDyn.getString("status"));
            labelInfo.put("enable", labelDyn.getString("enable"));
            List<Map<String, Object>> labelValueList = new ArrayList<>(10);
            labelInfo.put("labelValues", labelValueList);
            for (DynamicObject labelValueDyn : labelDyn.getDynamicObjectCollection("entryentitylabelvalue")) {
                Map<String, Object> labelValueInfo = new HashMap<>(16);
                labelValueInfo.put("labelValueId", labelValueDyn.getLong("id"));
                labelValueInfo.put("labelValueName", labelValueDyn.getLocaleString("labelvalue"));
                labelValueInfo.put("labelValueDesc", labelValueDyn.getLocaleString("labelvaluedesc"));
                labelValueList.add(labelValueInfo);
            }
            List<Map<String, Object>> labelObjectList = new ArrayList<>(10);
            labelInfo.put("labelObjects", labelObjectList);
            // Label objects come from the label's range rows, and rows with no object are left
            // out.
            for (DynamicObject labelObjectDyn : labelDyn.getDynamicObjectCollection("entryentityrange")) {
                if (labelObjectDyn.getDynamicObject("labelobject") != null) {
                    Map<String, Object> labelObjectMap = new HashMap<>(16);
                    labelObjectMap.put("labelObjectId", labelObjectDyn.getDynamicObject("labelobject").get("id"));
                    labelObjectMap.put("labelObjectNumber", labelObjectDyn.getDynamicObject("labelobject").get("number"));
                    labelObjectMap.put("labelObjectName", labelObjectDyn.getDynamicObject("labelobject").getLocaleString("name"));
                    labelObjectList.add(labelObjectMap);
                }
            }
            resultList.add(labelInfo);
        }
        return result;
    }

    /**
     * 获取标签结果集数量
     */
    public static int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        // Returns 0 when no policy exists for this label object and label, or when the first
        // policy's enable is "0".
        DynamicObject[] labelPolicyArray = LabelPolicyServiceHelper.getPolicyDyns(labelObjectId, labelId);

        if (labelPolicyArray == null || labelPolicyArray.length == 0) {
            return 0;
        } else if ("0".equals(labelPolicyArray[0].getString("enable"))) {
            return 0;
        } else {
            LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(labelPolicyArray[0].getLong("id"), labelPolicyArray[0].getString("lasttasknumber"));
            // Counts stored results of the policy's last task that match the filters built by
            // getLabelResultQFilterList.
            return labelTaskStorageService.getAllCount(getLabelResultQFilterList(filters));
        }
    }

    /**
     * 获取labelResultList
     */
    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize, Object[] objSortValues) {
        Map<String, Object> result = new HashMap<>(16);
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        result.put("success", Boolean.TRUE);
        result.put("resultList", resultList);
        // objSortValues stays null unless storage returns data, and then it carries the storage's
        // sort values back to the caller.
        result.put("objSortValues", null);
        result.put("msg", "");
        // A missing or disabled policy leaves success TRUE with an empty resultList, and only msg
        // reports the reason.
        DynamicObject[] labelPolicyArray = LabelPolicyServiceHelper.getPolicyDyns(labelObjectId, labelId);
        if (labelPolicyArray == null || labelPolicyArray.length == 0) {
            result.put("msg", "label policy not exists.");
            return result;
        }
        if ("0".equals(labelPolicyArray[0].getString("enable"))) {
            result.put("msg", "label policy is not enable.");
            return result;
        }
        LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(labelPolicyArray[0].getLong("id"), labelPolicyArray[0].getString("lasttasknumber"));

        // Results are ordered by lastUpdateTime ascending. start, pageSize and objSortValues are
        // passed through to storage unchanged.
        EsResultVo labelResultVo = labelTaskStorageService.getAllResultList(GET_LABEL_SELECT_FIELDS, getLabelResultQFilterList(filters), "lastUpdateTime ASC", start, pageSize, objSortValues);

        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        // The label is loaded after the storage read. If it is missing, msg is set and an empty
        // resultList is returned with success still TRUE.
        DynamicObject label = labelServiceHelper.getLabel(labelId);

        if (label == null) {
            result.put("msg", "labelId is not exists.");
            return result;
        }
        // Every entry is decorated from the same label record, since all results come from one
        // label's policy. Descriptions here use locale strings.
        if (labelResultVo.getResultData() != null) {
            for (Map<String, Object> data : labelResultVo.getResultData()) {
                List<Map<String, Object>> labelList = (List<Map<String, Object>>) data.get("labels");
                for (Map<String, Object> labelData : labelList) {
                    labelData.put("labelNumber", label.getString("number"));
                    labelData.put("labelName", label.getLocaleString("name"));
                    labelData.put("groupName", label.getLocaleString("group.name"));
                    labelData.put("type", label.getString("type"));
                    labelData.put("description", label.getLocaleString("description"));
                    DynamicObjectCollection entry = label.getDynamicObjectCollection("entryentitylabelvalue");
                    for (DynamicObject lblVal : entry) {
                        if (Objects.equals(labelData.get("labelValueId"), lblVal.get("id"))) {
                            labelData.put("labelValueDesc", lblVal.getLocaleString("labelvaluedesc"));
                        }
                    }
                }
            }
            resultList.addAll(labelResultVo.getResultData());
            result.put("objSortValues", labelResultVo.getObjSortValues());
        }
        return result;

    }

    /**
     * 获取labelResultList
     */
    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize) {
        // Same as the six-argument form, with null sort values.
        return getLabelResult(labelObjectId, labelId, filters, start, pageSize, null);
    }

    /**
     * 获取labelResultQFilter
     */
    private static List<QFilter> getLabelResultQFilterList(Map<String, Object> filters) {
        // Null or empty filters give an empty list, so no isDeleted condition is applied at all.
        // For example, {} gives no filters, while {"pkIds": [...]} gives isDeleted = 0 plus an id
        // filter.
        List<QFilter> qFilters = new ArrayList<>(16);
        if (filters != null && filters.size() > 0) {
            if (filters.containsKey("isDeleted")) {
                // A value whose string form is "2" adds no isDeleted condition. Any other value is
                // matched exactly. When the key is absent, isDeleted = 0 is used.
                if (!"2".equals(String.valueOf(filters.get("isDeleted")))) {
                    qFilters.add(new QFilter("isDeleted", QCP.equals, filters.get("isDeleted")));
                }
            } else {
                qFilters.add(new QFilter("isDeleted", QCP.equals, 0));
            }
            if (filters.containsKey("lastUpdateTime")) {
                // large_equals keeps results whose lastUpdateTime is greater than or equal to the
                // given value.
                qFilters.add(new QFilter("lastUpdateTime", QCP.large_equals, filters.get("lastUpdateTime")));
            }
            if (filters.containsKey("pkIds")) {
                // pkIds is passed as-is to an in filter on the result id.
                qFilters.add(new QFilter("id", QCP.in, filters.get("pkIds")));
            }
        }
        return qFilters;
    }


}
