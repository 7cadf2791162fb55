/*
 * Runs a label control policy through the rule engine's batchCallRuleEngine service and turns the
 * scene results into LabelResultInfo objects, one per data record. The constructor loads the
 * policy, its rule scene, the label object, the input-parameter fields, the label value texts and
 * the display fields. For label objects with a parent entity, it also builds a join query that
 * maps sub ids to top-level ids. getRuleResult handles one record's rows, while getRuleResultList
 * groups many records into batches of about 500 rows and serves single-row records from a cache
 * keyed by their parameter values. finish marks the task done and stamps the policy.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.HRLabelObjectConfigServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

/**
 * brm规则处理
 */
@ExcludeFromJacocoGeneratedReport
public class LabelTaskProcessService implements ILabelTaskProcessService {

    /**
     * Used only on the batch path, to log request sizes and failed scene responses.
     */
    private static final Log logger = LogFactory.getLog(LabelTaskProcessService.class);

    /**
     * Id of the control policy: init uses it to load the policy, every result is tagged with it,
     * and finish uses it to update the task and the policy.
     */
    private final Long policyId;
    /**
     * Label object type codes read from the label object's "type" column: a main object is its own
     * top-level record, while a sub object needs the join query to find its top-level record.
     */
    private static final String LABELOBJECT_TYPE_MAIN = "0";
    private static final String LABELOBJECT_TYPE_SUB = "1";
    /**
     * Batch number of this run, written back to the task and to the policy in finish.
     */
    private final String taskNumber;
    /**
     * Policy loaded in init; when the id matches no policy this stays null, getRuleResult returns
     * null and batches skip the engine call.
     */
    private DynamicObject labelPolicy;
    /**
     * Rule scene bound to the policy's label and label object; it supplies the app and scene
     * numbers of every request and the list of input parameters.
     */
    private DynamicObject brmRuleScene;

    /**
     * Maps a request parameter key such as "p12" or "pl12" to the label object field row it reads;
     * insertion order fixes the order of values in cache keys.
     */
    private final Map<String, DynamicObject> paramsMap = new LinkedHashMap<>(16);
    /**
     * Cache from field alias to base data entity id, filled by getBaseDataDyn only for fields
     * whose property is a BasedataProp.
     */
    private final Map<String, String> baseDataEntityMap = new LinkedHashMap<>(16);
    /**
     * Cache from field alias to combo items, filled by getComboName only for ComboProp fields.
     */
    private final Map<String, List<ValueMapItem>> comboMap = new LinkedHashMap<>(16);
    /**
     * Maps each label value id of the policy's label to its "value" text, used to fill the text of
     * every matched label result.
     */
    private final Map<Long, String> labelValueMap = new LinkedHashMap<>(16);

    /**
     * Field id to scene input number for parameters named "p" plus digits; for combo and base data
     * name or number fields, these receive stored values rather than display names.
     */
    private final Map<Long, String> inputNumberMapping = new LinkedHashMap<>(16);
    /**
     * Field id to scene input number for parameters named "pl" plus digits; combo fields get the
     * item name, and base data name or number fields get the stored text.
     */
    private final Map<Long, String> lableInputNumberMapping = new LinkedHashMap<>(16);

    /**
     * Display field entries of the label object config whose isdefault flag is not 1.
     */
    private final List<DynamicObject> displayFields = new ArrayList<>(16);
    /**
     * Created only when a label object was found; on the batch path it reads record data for the
     * display fields.
     */
    private LabelDataService labelDataService;

    /**
     * Label object of the policy, the first match by id; its "type" decides how the top-level id
     * is found.
     */
    private DynamicObject labelObject;
    /**
     * Query context that joins the parent entity to the label object's entity. It is built only
     * when a parent entity exists, and each top-level id lookup overwrites its filter list.
     */
    private HRComplexObjContext context;
    /**
     * Column alias of the label object's own id in the join query, in the form "<entityalias>.id".
     */
    private String subIdKey;
    /**
     * Number of the HR root org, sent as buNumber on every request.
     */
    private String rootOrgNumber;

    /**
     * 构造函数
     *
     * @param policyId 控制策略ID
     * @param taskNumber 任务批号
     */
    public LabelTaskProcessService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        // init must run first, because it sets labelObject, and labelObject decides whether the
        // data service and the parent query are built.
        init();
        if (labelObject != null) {
            // Bound to the label object id; this instance is the only reader of entry data for
            // display fields.
            labelDataService = new LabelDataService(labelObject.getLong("id"), true);
            initParentIdQuery();
        }
    }

    /**
     * 初始化顶层对象ID查询（比如：人员ID、人员信息ID、员工ID）
     */
    private void initParentIdQuery() {
        // Both lookups use the label object id. A null parent means the label object has no
        // top-level entity, so context stays null and sub-type top-level lookups are skipped.
        DynamicObject parentMainEntity = LabelPolicyServiceHelper.getParentByObjectId(labelObject.getLong("id"));
        DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(labelObject.getLong("id"));
        if (parentMainEntity != null) {
            // Names the id column of the label object's own entity in the join result (for
            // example, alias "cert" gives "cert.id"); it serves as the filter column and as the
            // map key in the top-level lookups.
            subIdKey = mainEntity.getString("entityalias") + "." + "id";

            String mainEntityNumber = parentMainEntity.getString("entitynumber");
            String mainEntityAlias = parentMainEntity.getString("entityalias");
            // The query starts from the parent entity and selects two long columns, the parent
            // "id" and the sub id, so each row pairs a sub record with its top-level record.
            context = new HRComplexObjContext();
            context.setEntityNumber(mainEntityNumber);
            context.setEntityTable(HREntityHelper.getTableName(mainEntityNumber));
            List<HRComplexObjFieldInfo> queryFieldsInfoList = Lists.newArrayListWithExpectedSize(10);
            HRComplexObjFieldInfo parentFieldInfo = new HRComplexObjFieldInfo("id", "1", "id");
            parentFieldInfo.setDataType(DataTypeEnum.LONG);
            queryFieldsInfoList.add(parentFieldInfo);

            HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(subIdKey, "1", subIdKey);
            fieldInfo.setDataType(DataTypeEnum.LONG);
            queryFieldsInfoList.add(fieldInfo);
            context.setComplexObjFieldInfoList(queryFieldsInfoList);

            List<HRComplexObjJoinRelation> joinRelationList = Lists.newArrayListWithExpectedSize(10);
            // Each stored relation becomes one join from the parent entity to a related entity,
            // using the join type as stored.
            DynamicObject[] entityRelations = LabelPolicyServiceHelper.getMainEntityRelation(labelObject.getLong("id"), mainEntityNumber);
            for (DynamicObject entityRelation : entityRelations) {
                HRComplexObjJoinRelation relationInfo = new HRComplexObjJoinRelation(mainEntityNumber,
                        mainEntityAlias,
                        entityRelation.getString("joinentityid.entitynumber"),
                        entityRelation.getString("joinentityid.entityalias"),
                        entityRelation.getString("jointype"));

                // Conditions keep their stored compare and logic operators and their stored order.
                DynamicObjectCollection joinConditions = entityRelation.getDynamicObjectCollection("joinconditions");
                // 关联条件
                List<HRComplexObjConditionRow> joinConditionBoList = Lists.newArrayListWithExpectedSize(joinConditions.size());
                for (DynamicObject joinCondition : joinConditions) {
                    HRComplexObjConditionRow condition = new HRComplexObjConditionRow(joinCondition.getString("leftprop"), joinCondition.getString(
                            "rightprop"));
                    condition.setCompareOp(joinCondition.getString("comparetype"));
                    condition.setLogicOp(joinCondition.getString("logictype"));
                    // The right side is treated as a field reference only when its stored type is
                    // "field"; any other type passes false.
                    condition.setRightFieldItem("field".equals(joinCondition.getString("rightproptype")));
                    joinConditionBoList.add(condition);
                }
                relationInfo.setCondition(joinConditionBoList);
                joinRelationList.add(relationInfo);
            }

            context.setJoinRelationList(joinRelationList);
        }
    }

    /**
     * Loads everything the request builders need and must run before any request is built. The
     * policy alone yields the label object, while parameters, label values and display fields need
     * both the policy and a scene.
     */
    private void init() {
        //根据策略id获取策略
        this.labelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        if (labelPolicy != null) {
            // The scene is looked up by the policy's label id and label object id.
            this.brmRuleScene = LblStrategyServiceHelper.getRuleScene(labelPolicy.getLong("label.id"), labelPolicy.getLong("labelobject.id"));
            // 获取标签对象
            DynamicObject[] labelObjects = LabelObjectServiceHelper.getLabelObjectsByFilter(new QFilter("id", "=", labelPolicy.getLong("labelobject.id")));
            if (labelObjects != null && labelObjects.length > 0) {
                labelObject = labelObjects[0];
            }
        }

        if (labelPolicy != null && brmRuleScene != null) {
            // With no scene input parameters, paramsMap stays empty and requests carry no
            // inputParams at all.
            DynamicObjectCollection paramDynCol = brmRuleScene.getDynamicObjectCollection(("brmscene.sceneinputparams"));
            if (paramDynCol != null && paramDynCol.size() > 0) {
                for (DynamicObject dynamicObject : paramDynCol) {
                    // The "pl" test must come first because every "pl" number also starts with
                    // "p". For example, "pl15" maps field 15 into the "pl" map and "p15" maps
                    // field 15 into the other map; numbers with any other prefix are ignored.
                    if (dynamicObject.getString("inputnumber").startsWith("pl")) {
                        Long tempInputNum = Long.parseLong(dynamicObject.getString("inputnumber").replace("pl", ""));
                        lableInputNumberMapping.put(tempInputNum, dynamicObject.getString("inputnumber"));
                    } else if (dynamicObject.getString("inputnumber").startsWith("p")) {
                        Long tempInputNum = Long.parseLong(dynamicObject.getString("inputnumber").replace("p", ""));
                        inputNumberMapping.put(tempInputNum, dynamicObject.getString("inputnumber"));
                    }
                }
                // A single query fetches the fields of both maps; a field id present in both maps
                // yields two paramsMap entries, one per input number.
                Set<Long> tempSet = new HashSet<>(16);
                tempSet.addAll(inputNumberMapping.keySet());
                tempSet.addAll(lableInputNumberMapping.keySet());
                DynamicObject[] dynFields = getFields(tempSet);
                for (DynamicObject field : dynFields) {
                    if (inputNumberMapping.containsKey(field.getLong("id"))) {
                        paramsMap.put(inputNumberMapping.get(field.getLong("id")), field);
                    }
                    if (lableInputNumberMapping.containsKey(field.getLong("id"))) {
                        paramsMap.put(lableInputNumberMapping.get(field.getLong("id")), field);
                    }
                }
            }

            // 获取标签值缓存
            DynamicObject[] labelValues = LblStrategyServiceHelper.getLabelValues(labelPolicy.getLong("label.id"));
            // All label values of the policy's label are cached up front, so parsing results needs
            // no further lookups.
            for (DynamicObject dynamicObject : labelValues) {
                labelValueMap.put(dynamicObject.getLong("id"), dynamicObject.getString("value"));
            }

            // 获取展示字段
            DynamicObject labelObjectConfig = HRLabelObjectConfigServiceHelper.getDisplayFields(brmRuleScene.getLong("labelobject.id"));
            // Display fields come from the label object config of the scene's label object, and
            // default entries (isdefault 1) are skipped.
            if (labelObjectConfig != null) {
                DynamicObjectCollection displayFieldCol = labelObjectConfig.getDynamicObjectCollection("displayentryentity");
                if (displayFieldCol != null && displayFieldCol.size() > 0) {
                    for (DynamicObject dynamicObject : displayFieldCol) {
                        if (dynamicObject.getInt("isdefault") != 1) {
                            displayFields.add(dynamicObject);
                        }
                    }
                }
            }
        }
        // Computed even when no policy or scene was found.
        rootOrgNumber = HRLabelObjectConfigServiceHelper.getOrgNumber(OrgServiceUtil.getHRRootOrgId());
    }

    /**
     * 调用规则引擎获取单个对象的标签结果
     *
     * @param paramsList 参数行
     * @param cacheMap 规则结果缓存
     * @return 标签结果
     */
    @Override
    public LabelResultInfo getRuleResult(List<Map<String, Object>> paramsList, Map<String, Object> cacheMap) {
        // Returns null when the policy or scene is missing or no rows are given; cacheMap must be
        // non-null, since it is both read and written below.
        if (brmRuleScene == null || labelPolicy == null || paramsList == null || paramsList.size() <= 0) {
            return null;
        }

        LabelResultInfo resultInfo = new LabelResultInfo();
        resultInfo.setCreateTime(new Date());
        resultInfo.setLabelObjectId(brmRuleScene.getLong("labelobject.id"));
        resultInfo.setPolicyId(policyId);
        List<Map<String, Object>> reqParamsList = new ArrayList<>(8);
        StringBuilder cacheKey = new StringBuilder();
        for (Map<String, Object> row : paramsList) {
            Map<String, Object> reqParamMap = new HashMap<>(8);
            // Each row's "id" becomes both the result id and the request serial number; with
            // several rows, the last row's id wins.
            Object pkid = row.get("id");
            if (pkid != null) {
                resultInfo.setId(pkid);
                // 存pkid
                reqParamMap.put("serialNumber", String.valueOf(pkid));
            }

            reqParamMap.put("bizApp", brmRuleScene.getString("brmscene.bizappid.number"));//业务应用编码
            reqParamMap.put("sceneNumber", brmRuleScene.getString("brmscene.number"));//场景编码
            reqParamMap.put("buNumber", rootOrgNumber);
            // 设置参数
            if (paramsMap.size() > 0) {
                Map<String, Object> inputParams = new HashMap<>(paramsMap.size());
                for (Map.Entry<String, DynamicObject> param : paramsMap.entrySet()) {
                    DynamicObject dynField = param.getValue();
                    // The cache key is built only for single-row calls: each parameter's value in
                    // paramsMap order, each followed by ';', so values 5 and "x" give "5;x;".
                    if (paramsList.size() == 1) {
                        cacheKey.append(row.get(dynField.getString("fieldalias"))).append(';');
                    }
                    // Base data id columns are sent as an entity object that carries only the
                    // primary key, built by getBaseDataDyn.
                    if (AnalyseObjectUtil.isBaseDataType(dynField.getString("complextype")) && dynField.getString("fieldalias").endsWith(".id")) {
                        DynamicObject baseDataDyn = getBaseDataDyn(dynField.getString("entitynumber"), dynField.getString("fieldpath"), dynField.getString(
                                "fieldalias"), row.get(dynField.getString("fieldalias")));
                        inputParams.put(param.getKey(), baseDataDyn);
                    } else if (FieldControlType.CHECKBOX.getValue().equals(dynField.getString("controltype"))) {
                        // Checkbox values "1" or "true" become true and "0" or "false" become
                        // false; anything else, including null, is passed through unchanged.
                        if ("1".equals(row.get(dynField.getString("fieldalias"))) || "0".equals(row.get(dynField.getString("fieldalias"))) || "true".equals(row
                                .get(dynField.getString("fieldalias"))) || "false".equals(row.get(dynField.getString("fieldalias")))) {
                            inputParams.put(param.getKey(), "1".equals(row.get(dynField.getString("fieldalias"))) || "true".equals(row.get(dynField.getString(
                                    "fieldalias"))));
                        } else {
                            inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                        }
                    } else {
                        inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                    }
                }
                reqParamMap.put("inputParams", inputParams);
            }
            reqParamsList.add(reqParamMap);
        }
        // The top-level id is taken from the result id chosen above, before the engine is called.
        setTopBizId(resultInfo);

        List<Map<String, Object>> sceneResultList;
        //一人一标签才有缓存
        Object cacheObject = cacheMap.get(cacheKey.toString());
        // A cached list is reused only for single-row calls; otherwise one engine call carries all
        // rows and its list is stored in cacheMap.
        if (paramsList.size() == 1 && cacheObject != null) {
            sceneResultList = (List<Map<String, Object>>) cacheObject;
        } else {
            sceneResultList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                    "batchCallRuleEngine", new Object[]{reqParamsList});
            cacheMap.put(cacheKey.toString(), sceneResultList);
        }
        if (sceneResultList != null) {
            // 解析规则结果，添加标签值
            for (Map<String, Object> resultMap : sceneResultList) {
                SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(resultMap);
                // Any response code other than "200" aborts the whole call with the engine's error
                // message.
                if ("200".equals(sceneResult.getResponseCode())) {
                    for (PolicyResult policyResult : sceneResult.getPolicyResults()) {
                        for (RuleResult ruleResult : policyResult.getRuleResults()) {
                            Map<String, Object> matchResults = ruleResult.getMatchResults();
                            // Each matched rule adds one label value; its text comes from the
                            // cached label values, and bizLabelValue is an optional extra output
                            // that stays null when absent.
                            DynamicObject labelValue = (DynamicObject) matchResults.get("labelValue");
                            String bizLabelValue = null;
                            Object lvalue = matchResults.get("bizLabelValue");
                            if (lvalue != null) {
                                bizLabelValue = (String) lvalue;
                            }
                            resultInfo.addLabelResult(labelPolicy.getLong("label.id"), labelValue.getLong("id"), labelValueMap
                                    .get(labelValue.getLong("id")), bizLabelValue);
                        }
                    }
                } else {
                    throw new KDBizException(sceneResult.getErrorMsg());
                }
            }
            // 标签对象设置展示字段
            setDisplayField(resultInfo, paramsList);
            return resultInfo;
        } else {
            // A null response from the engine yields a null result.
            return null;
        }
    }

    /**
     * 给记录结果对象添加展示字段值
     *
     * @param resultList 标签结果列表
     */
    private void setDisplayFields(List<LabelResultInfo> resultList) {
        // Loads the data of all results in one query and copies every returned column onto the
        // matching result; an empty list or an empty query result leaves the results untouched.
        if (resultList == null || resultList.size() == 0) {
            return;
        }

        List<Object> idList = resultList.stream().map(labelResultInfo -> {
            return labelResultInfo.getId();
        }).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", idList);
        List<Map<String, Object>> entryDataList = this.labelDataService.getEntryDataList(qFilter);
        if (entryDataList == null || entryDataList.size() == 0) {
            return;
        }

        // Rows are keyed by the string form of their id, so ids of different numeric types still
        // match; Collectors.toMap throws IllegalStateException if two rows share an id.
        Map<String, Map<String, Object>> entryDataGroup = entryDataList.stream().collect(Collectors.toMap((ed) -> {
            return String.valueOf(ed.get("id"));
        }, (ed) -> {
            return ed;
        }));

        for (LabelResultInfo labelResultInfo : resultList) {
            if (entryDataGroup.containsKey(String.valueOf(labelResultInfo.getId()))) {
                Map<String, Object> item = entryDataGroup.get(String.valueOf(labelResultInfo.getId()));
                item.entrySet().forEach((entry) -> {
                    // Every "_dm6h7z_" in a column key is replaced by "@" before storing; the
                    // pattern contains no regex metacharacters, so replaceAll matches it
                    // literally.
                    labelResultInfo.putDisplayField(entry.getKey().replaceAll("_dm6h7z_", "@"), entry.getValue());
                });
            }
        }

    }

    /**
     * 按第一行参数设置展示字段
     *
     * @param resultInfo 标签结果
     * @param paramsList 参数行
     */
    private void setDisplayField(LabelResultInfo resultInfo, List<Map<String, Object>> paramsList) {
        // Uses the first row only, so with several rows the display values reflect that row alone.
        if (displayFields != null && displayFields.size() > 0 && paramsList != null && paramsList.size() > 0) {
            Map<String, Object> params = paramsList.get(0);
            for (DynamicObject field : displayFields) {
                String fieldKey = null;
                // The key is the display field number alone when the entity alias is empty,
                // otherwise "alias.number", so alias "per" and field "name" give "per.name"; a row
                // without that key stores null.
                if (HRStringUtils.isEmpty(field.getString("displayentitynumberalias"))) {
                    fieldKey = field.getString("displayfieldnumber");
                } else {
                    fieldKey = field.getString("displayentitynumberalias") + "." + field.getString("displayfieldnumber");
                }
                resultInfo.putDisplayField(fieldKey, params.get(fieldKey));
            }
        }
    }

    /**
     * 设置有头标签对象的顶层ID
     *
     * @param resultInfo 标签结果
     */
    private void setTopBizId(LabelResultInfo resultInfo) {
        // A main object is its own top level. A sub object looks up its parent through the join
        // query filtered on this id and takes the first row's parent id; other types, or a missing
        // context, leave the top-level id unset.
        if (labelObject != null) {
            if (LABELOBJECT_TYPE_MAIN.equals(labelObject.getString("type"))) {
                resultInfo.setTopBizId(resultInfo.getId());
            } else if (context != null && LABELOBJECT_TYPE_SUB.equals(labelObject.getString("type"))) {
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(subIdKey, "=", resultInfo.getId()));
                // Overwrites the filter list of the shared context, which every lookup reuses.
                context.setQfilterList(qFilters);
                ReportQueryService reportQueryService = new ReportQueryService(context);
                List<Map<String, Object>> dataList = reportQueryService.queryMap();
                if (dataList != null && dataList.size() > 0) {
                    resultInfo.setTopBizId(dataList.get(0).get("id"));
                }
            }
        }
    }

    /**
     * Called once processing ends: it sets the task status to "2" and writes the task number and
     * one shared timestamp into lasttasktime and modifytime of a freshly loaded policy.
     */
    @Override
    public void finish() {
        Date nowDate = new Date();
        // 完成任务，更新任务状态为2
        LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, "2", null);
        // 更新控制策略 最后任务批号
        HRBaseServiceHelper labelPolicyHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        // The policy is read again here, so the update starts from the stored values rather than
        // from the copy loaded in init.
        DynamicObject tempLabelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        tempLabelPolicy.set("lasttasknumber", taskNumber);
        tempLabelPolicy.set("lasttasktime", nowDate);
        tempLabelPolicy.set("modifytime", nowDate);
        labelPolicyHelper.updateOne(tempLabelPolicy);
    }

    /**
     * 获取规则参数
     *
     * @param ids 字段ID
     * @return 字段对象
     */
    private DynamicObject[] getFields(Set<Long> ids) {
        // Selects the columns the request builders read later, such as fieldalias, complextype,
        // controltype, valuetype, entitynumber and fieldpath.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        return serviceHelper.query("id,fieldname,entitynumber,valuetype,labelobjectid,fieldalias,fieldpath,complextype,controltype", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 获取基础数据
     *
     * @param entityNumber 实体编码
     * @param fieldPath 字段路径
     * @param fieldAlias 字段别名
     * @param pkid 主键
     * @return 基础数据对象
     */
    private DynamicObject getBaseDataDyn(String entityNumber, String fieldPath, String fieldAlias, Object pkid) {
        // Resolves the field's property once per alias, but only BasedataProp results are cached;
        // other fields resolve again on each call and fall back to entityNumber itself as the
        // entity.
        if (!baseDataEntityMap.containsKey(fieldAlias)) {
            DynamicProperty dynamicProperty = LabelService.getFieldDynamicProperty(entityNumber, fieldPath);
            if (dynamicProperty instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) dynamicProperty;
                baseDataEntityMap.put(fieldAlias, basedataProp.getBaseEntityId());
                return getDynamicObject(baseDataEntityMap.get(fieldAlias), pkid);
            } else {
                return getDynamicObject(entityNumber, pkid);
            }
        } else {
            return getDynamicObject(baseDataEntityMap.get(fieldAlias), pkid);
        }
    }

    /**
     * 带缓存获取名称
     *
     * @param entityNumber 实体编码
     * @param fieldPath 字段路径
     * @param fieldAlias 字段别名
     * @param key 下拉值
     * @return 下拉名称
     */
    private String getComboName(String entityNumber, String fieldPath, String fieldAlias, Object key) {
        // A null key gives null. Only ComboProp fields cache their items; for other fields the key
        // is returned as text and the property is resolved again next time.
        if (key == null) {
            return null;
        }
        if (!comboMap.containsKey(fieldAlias)) {
            DynamicProperty dynamicProperty = LabelService.getFieldDynamicProperty(entityNumber, fieldPath);
            if (dynamicProperty instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) dynamicProperty;
                List<ValueMapItem> itemList = comboProp.getComboItems();
                comboMap.put(fieldAlias, itemList);
                return getComboName(key, comboMap.get(fieldAlias));
            }
            return key == null ? null : String.valueOf(key);
        } else {
            return getComboName(key, comboMap.get(fieldAlias));
        }
    }

    /**
     * Returns the localized name of the item whose value equals the key; matching uses equals, so
     * a key whose type differs from the item values never matches, and the key's text is returned
     * instead.
     */
    private String getComboName(Object key, List<ValueMapItem> itemList) {
        for (ValueMapItem item : itemList) {
            if (key.equals(item.getValue())) {
                return item.getName().getLocaleValue();
            }
        }
        return key == null ? null : String.valueOf(key);
    }

    /**
     * 获取基础数据对象
     *
     * @param entityName 实体编码
     * @param pkid 主键
     * @return 基础数据对象
     */
    private DynamicObject getDynamicObject(String entityName, Object pkid) {
        // Builds a new, unsaved object of the entity type that carries only the key in both its
        // primary key property and "id", without reading the record itself.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, pkid);
        dynamicObject.set("id", pkid);
        return dynamicObject;
    }

    /**
     * Sends every row of the given records in one engine call and groups the scene results back by
     * serial number, which is the row id, so each row's "id" must equal its record's key in
     * paramMap. A null or empty map, or a missing policy or scene, yields an empty list.
     */
    private List<LabelResultInfo> getRuleResultListFromBrm(Map<Long, List<Map<String, Object>>> paramMap, Map<String, List<PolicyResult>> lruCacheMap) {
        List<LabelResultInfo> resultList = new ArrayList<>(10);
        Map<Long, LabelResultInfo> resultInfoMap = new HashMap<>(16);
        if (brmRuleScene != null && labelPolicy != null && paramMap != null && paramMap.size() > 0) {
            List<Map<String, Object>> reqParamsList = getBrmReqParamsList(paramMap);
            logger.info("executeLabelPolicyTask getRuleResultListFromBrm size:{}", reqParamsList.size());
            List<Map<String, Object>> sceneResultList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                    "batchCallRuleEngine", new Object[]{reqParamsList});
            if (sceneResultList != null) {
                for (Map<String, Object> resultMap : sceneResultList) {
                    SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(resultMap);
                    if ("200".equals(sceneResult.getResponseCode())) {
                        // 已经存在，则在规则输出参数上增加，不存在，则创建
                        LabelResultInfo resultInfo;
                        // Several rows of one record return several scene results with the same
                        // serial number, and all of them add to one result object.
                        if (resultInfoMap.containsKey(Long.valueOf(sceneResult.getSerialNumber()))) {
                            resultInfo = resultInfoMap.get(Long.valueOf(sceneResult.getSerialNumber()));
                        } else {
                            resultInfo = createLabelResultInfo(Long.valueOf(sceneResult.getSerialNumber()), paramMap.get(Long.valueOf(sceneResult.getSerialNumber())));
                            resultInfoMap.put(Long.valueOf(sceneResult.getSerialNumber()), resultInfo);
                        }
                        // Caching happens per scene result; only records with exactly one row are
                        // stored.
                        setResultCache(sceneResult, paramMap, lruCacheMap);
                        setLabelResultValues(resultInfo, sceneResult.getPolicyResults());
                    } else {
                        // A failing scene aborts the whole batch, including results already
                        // gathered.
                        logger.error("executeLabelPolicyTask getRuleResultListFromBrm error:{}", sceneResult);
                        throw new KDBizException(sceneResult.getErrorMsg());
                    }
                }
            }
        }
        // Every grouped id is queried for its top-level id, even ids later dropped for having no
        // labels; each value starts as null.
        Map<Long, Long> parentIdMap = new HashMap<>(16);
        for (Map.Entry<Long, LabelResultInfo> entry : resultInfoMap.entrySet()) {
            parentIdMap.put((Long) entry.getValue().getId(), null);
            addResult2List(entry.getValue(), resultList);
        }
        setTopBizId(parentIdMap, resultList);
        return resultList;
    }

    /**
     * 仅当控制策略中的标签对象类型为子数据为，获取顶层对象ID（比如：人员ID、人员信息ID、员工ID）
     *
     * @param parentIdMap 子数据ID与顶层ID的映射
     * @param resultList 标签结果列表
     */
    private void setTopBizId(Map<Long, Long> parentIdMap, List<LabelResultInfo> resultList) {
        // Handles only sub-type label objects that have a join context; ids the join query does
        // not return keep a null top-level id. Main-type objects get no top-level id on this path.
        if (labelObject != null && context != null && LABELOBJECT_TYPE_SUB.equals(labelObject.getString("type")) && parentIdMap.size() > 0) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter(subIdKey, "in", Arrays.asList(parentIdMap.keySet().toArray(new Long[0]))));
            context.setQfilterList(qFilters);
            ReportQueryService reportQueryService = new ReportQueryService(context);
            List<Map<String, Object>> dataList = reportQueryService.queryMap();
            if (dataList != null && dataList.size() > 0) {
                for (Map<String, Object> row : dataList) {
                    // The casts rely on both columns being declared LONG in the query fields.
                    parentIdMap.put((Long) row.get(subIdKey), (Long) row.get("id"));
                }
            }
            for (LabelResultInfo labelResultInfo : resultList) {
                labelResultInfo.setTopBizId(parentIdMap.get(labelResultInfo.getId()));
            }
        }
    }

    /**
     * 有标签值输出才加入列表中
     *
     * @param resultInfo 标签结果
     * @param resultList 标签结果列表
     */
    private void addResult2List(LabelResultInfo resultInfo, List<LabelResultInfo> resultList) {
        // Results whose label result collection is null or empty are skipped, so records that
        // match no rule never reach the caller.
        if (resultInfo != null && resultInfo.getLabelResult() != null && resultInfo.getLabelResult().size() > 0) {
            resultList.add(resultInfo);
        }
    }

    /**
     * Adds one label result per matched rule across all policy results, using the policy's label
     * id and the cached value text; each match must carry a "labelValue" object.
     */
    private void setLabelResultValues(LabelResultInfo resultInfo, List<PolicyResult> policyResultList) {
        for (PolicyResult policyResult : policyResultList) {
            for (RuleResult ruleResult : policyResult.getRuleResults()) {
                Map<String, Object> matchResults = ruleResult.getMatchResults();
                DynamicObject labelValue = (DynamicObject) matchResults.get("labelValue");
                String bizLabelValue = null;
                Object lvalue = matchResults.get("bizLabelValue");
                if (lvalue != null) {
                    bizLabelValue = (String) lvalue;
                }
                resultInfo.addLabelResult(labelPolicy.getLong("label.id"), labelValue.getLong("id"), labelValueMap.get(labelValue
                        .getLong("id")), bizLabelValue);
            }
        }
    }

    /**
     * Stores the policy results of a record with exactly one row under getCacheKey of that row, so
     * getRuleResultList can answer later records with identical parameter values without calling
     * the engine.
     */
    private void setResultCache(SceneResult sceneResult, Map<Long, List<Map<String, Object>>> paramMap, Map<String, List<PolicyResult>> lruCacheMap) {
        Long pkId = Long.valueOf(sceneResult.getSerialNumber());
        if (paramMap.containsKey(pkId) && paramMap.get(pkId).size() == 1) {
            String cacheKey = getCacheKey(paramMap.get(pkId).get(0));
            lruCacheMap.put(cacheKey, sceneResult.getPolicyResults());
        }
    }

    /**
     * Sets only the id, time, label object and policy; label values are added afterwards.
     */
    private LabelResultInfo createLabelResultInfo(Long id, List<Map<String, Object>> paramsList) {
        LabelResultInfo resultInfo = new LabelResultInfo();
        resultInfo.setId(id);
        resultInfo.setCreateTime(new Date());
        resultInfo.setLabelObjectId(brmRuleScene.getLong("labelobject.id"));
        resultInfo.setPolicyId(policyId);
        return resultInfo;
    }

    /**
     * Builds one request per row across all records, in map iteration order, each tagged with the
     * row id as serial number, the scene's app and scene numbers and the root org number.
     */
    private List<Map<String, Object>> getBrmReqParamsList(Map<Long, List<Map<String, Object>>> paramMap) {
        List<Map<String, Object>> reqParamsList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : paramMap.entrySet()) {
            for (Map<String, Object> row : entry.getValue()) {
                Map<String, Object> reqParamMap = new HashMap<>(16);
                // 存pkid
                reqParamMap.put("serialNumber", String.valueOf(row.get("id")));
                reqParamMap.put("bizApp", brmRuleScene.getString("brmscene.bizappid.number"));//业务应用编码
                reqParamMap.put("sceneNumber", brmRuleScene.getString("brmscene.number"));//场景编码
                reqParamMap.put("buNumber", rootOrgNumber);
                if (paramsMap.size() > 0) {
                    Map<String, Object> inputParams = new HashMap<>(paramsMap.size());
                    for (Map.Entry<String, DynamicObject> param : paramsMap.entrySet()) {
                        DynamicObject dynField = param.getValue();
                        // For base data fields addressed by id, name or number, "pl" parameters on
                        // name or number columns get the stored text, and all other parameters get
                        // an entity object keyed by the id column of the same path.
                        if (AnalyseObjectUtil.isBaseDataType(dynField.getString("complextype")) && (dynField.getString("fieldalias").endsWith(".id")
                                || dynField.getString("fieldalias").endsWith(".name") || dynField.getString("fieldalias").endsWith(".number"))) {
                            // 名称、编码字段按同一路径下的 id 取基础数据
                            if (param.getKey().startsWith("pl") && !dynField.getString("fieldalias").endsWith(".id")) {
                                inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                            } else {
                                Object tempPKid = null;
                                if (dynField.getString("fieldalias").endsWith(".id")) {
                                    tempPKid = row.get(dynField.getString("fieldalias"));
                                } else if (dynField.getString("fieldalias").endsWith(".name")) {
                                    // Trimming the four letters of "name" keeps the dot, so
                                    // "org.name" reads "org.id"; ".number" trims six letters the
                                    // same way, so "dept.number" reads "dept.id".
                                    tempPKid = row.get(dynField.getString("fieldalias").substring(0, dynField.getString("fieldalias").length() - 4) + "id");
                                } else if (dynField.getString("fieldalias").endsWith(".number")) {
                                    tempPKid = row.get(dynField.getString("fieldalias").substring(0, dynField.getString("fieldalias").length() - 6) + "id");
                                }

                                DynamicObject baseDataDyn = getBaseDataDyn(dynField.getString("entitynumber"), dynField.getString("fieldpath"), dynField
                                        .getString("fieldalias"), tempPKid);
                                inputParams.put(param.getKey(), baseDataDyn);
                            }
                        } else if (FieldControlType.COMBO.getValue().equals(dynField.getString("controltype"))) {
                            // 若是下拉框，则 pl 参数获取名称
                            if (param.getKey().startsWith("pl")) {
                                // For "pl" parameters the stored combo key is replaced by the
                                // item's localized name; a key with no matching item is sent as
                                // its text, and a null key as null.
                                inputParams.put(param.getKey(), getComboName(dynField.getString("entitynumber"), dynField.getString("fieldpath"), dynField
                                        .getString("fieldalias"), row.get(dynField.getString("fieldalias"))));
                            } else {
                                inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                            }

                        } else if (FieldControlType.CHECKBOX.getValue().equals(dynField.getString("controltype"))) { // 若是复选框，则数据库是0/1需要转换成true/false
                            // Same true/false normalization as in getRuleResult.
                            if ("1".equals(row.get(dynField.getString("fieldalias"))) || "0".equals(row.get(dynField.getString("fieldalias"))) || "true".equals(row
                                    .get(dynField.getString("fieldalias"))) || "false".equals(row.get(dynField.getString("fieldalias")))) {
                                inputParams.put(param.getKey(), "1".equals(row.get(dynField.getString("fieldalias"))) || "true".equals(row.get(dynField
                                        .getString("fieldalias"))));
                            } else {
                                inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                            }
                        } else if (FieldControlType.MUL_COMBO.getValue().equals(dynField.getString("controltype"))) {
                            // For non-string value types, an empty string or "null" in any case is
                            // sent as null, and nothing more is done for that field.
                            if (!"string".equals(dynField.getString("valuetype"))) {
                                if (row.get(dynField.getString("fieldalias")) instanceof String && ("".equals(row.get(dynField.getString("fieldalias"))) || "null"
                                        .equalsIgnoreCase((String) row.get(dynField.getString("fieldalias"))))) {
                                    inputParams.put(param.getKey(), null);
                                    continue;
                                }
                            }
                            // Other values are sent as text with one leading and one trailing
                            // comma removed, so ",3,5," becomes "3,5"; a null value becomes the
                            // text "null".
                            String tempValue = String.valueOf(row.get(dynField.getString("fieldalias")));
                            if (tempValue.startsWith(",")) {
                                tempValue = tempValue.substring(1, tempValue.length());
                            }
                            if (tempValue.endsWith(",")) {
                                tempValue = tempValue.substring(0, tempValue.length() - 1);
                            }
                            inputParams.put(param.getKey(), tempValue);
                        } else {
                            // Other fields follow the same empty-or-"null" to null rule for
                            // non-string types and otherwise pass the row value unchanged.
                            if (!"string".equals(dynField.getString("valuetype"))) {
                                if (row.get(dynField.getString("fieldalias")) instanceof String && ("".equals(row.get(dynField.getString("fieldalias"))) || "null"
                                        .equalsIgnoreCase((String) row.get(dynField.getString("fieldalias"))))) {
                                    inputParams.put(param.getKey(), null);
                                    continue;
                                }
                            }
                            inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                        }
                    }
                    reqParamMap.put("inputParams", inputParams);
                }
                reqParamsList.add(reqParamMap);
            }
        }
        return reqParamsList;
    }

    /**
     * Joins each parameter's row value in paramsMap order, the same order getRuleResult uses, each
     * followed by ';', so values 1 and "x" give "1;x;". A null appears as "null", and a field
     * mapped by both a p key and a pl key appears twice.
     */
    private String getCacheKey(Map<String, Object> row) {
        StringBuilder cacheKey = new StringBuilder();
        for (Map.Entry<String, DynamicObject> param : paramsMap.entrySet()) {
            DynamicObject dynField = param.getValue();
            cacheKey.append(row.get(dynField.getString("fieldalias"))).append(';');
        }
        return cacheKey.toString();
    }

    /**
     * Rebuilds a result from cached policy results without calling the engine.
     */
    private LabelResultInfo getLabelResultInfo(Long pkId, List<Map<String, Object>> paramList, List<PolicyResult> policyResultList) {
        LabelResultInfo labelResultInfo = createLabelResultInfo(pkId, paramList);
        setLabelResultValues(labelResultInfo, policyResultList);
        return labelResultInfo;
    }

    /**
     * 获取规则处理结果，
     *
     * @param paramMap key是PK,value是参数行
     * @param lruCacheMap 规则结果缓存
     * @return 标签结果列表
     */
    @Override
    public List<LabelResultInfo> getRuleResultList(Map<Long, List<Map<String, Object>>> paramMap, Map<String, List<PolicyResult>> lruCacheMap) {
        // A record is served from lruCacheMap when it has one row and a cached key; the rest are
        // sent in batches, flushed before the pending row count would pass 500.
        int totalIdCount = paramMap.size();
        int rowCount = 0;
        int idx = 0;
        int brmMaxRowCount = 500;
        Map<Long, List<Map<String, Object>>> tempParamMap = new HashMap<>(16);
        List<LabelResultInfo> resultList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : paramMap.entrySet()) {
            idx++;
            boolean needQueryFromBrm = true;
            // Multi-row records never use the cache. The cache is filled only when a batch is
            // flushed, so two identical records waiting in the same batch both go to the engine.
            if (entry.getValue() != null && entry.getValue().size() == 1) {
                String cacheKey = getCacheKey(entry.getValue().get(0));
                if (lruCacheMap.containsKey(cacheKey)) {
                    addResult2List(getLabelResultInfo(entry.getKey(), entry.getValue(), lruCacheMap.get(cacheKey)), resultList);
                    needQueryFromBrm = false;
                }
            }
            if (needQueryFromBrm) {
                // For example, with 480 rows pending, a record of 30 rows gives 510 > 500, so the
                // 480 are sent and the 30 start a new batch; a single record above 500 rows is
                // still sent alone, and a flush of an empty map returns nothing.
                if (rowCount + entry.getValue().size() > brmMaxRowCount) {
                    resultList.addAll(getRuleResultListFromBrm(tempParamMap, lruCacheMap));
                    tempParamMap.clear();
                    rowCount = 0;
                }
                tempParamMap.put(entry.getKey(), entry.getValue());
                rowCount += entry.getValue().size();
            }
            // The last entry triggers the final flush, and this check also runs after a cache hit,
            // so pending records are sent even when the last record came from the cache.
            if (idx == totalIdCount && tempParamMap.size() > 0) {
                resultList.addAll(getRuleResultListFromBrm(tempParamMap, lruCacheMap));
            }
        }
        // Display fields are filled once for all results, whether cached or fresh.
        setDisplayFields(resultList);
        return resultList;
    }
}
