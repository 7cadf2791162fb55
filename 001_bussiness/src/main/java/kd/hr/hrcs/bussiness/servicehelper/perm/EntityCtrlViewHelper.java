/*
 * Builds and reads back the entry grid of a child form that lists, for one business function and
 * one dimension, each entity field that dimension controls under each app the entity is assigned
 * to. fillEntryentity reads the form's custom parameters and calls prepareData. prepareData calls
 * getEntityCtrl to load hrcs_entityctrl records, then doPrepareData turns them into a map keyed
 * entityType#propKey#appId. fillData then writes that map into entryentity rows.
 * returnDataToParent goes the other way: it collects the rows the user unticked, sends them with
 * card-level flags to the parent page and closes the form. prepareDataForJudgement runs the same
 * loading with a lighter fill that records only the app per key; the map and the page cache helper
 * are always passed in by the caller.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kingdee.bos.qing.util.MapUtils;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Stateless static helper: the only static field is the logger, so each method works solely on its
 * arguments, the form views they reach and its own database or service queries.
 */
@ExcludeFromJacocoGeneratedReport
public class EntityCtrlViewHelper {

    /**
     * Logger.
     */
    private static final Log LOGGER = LogFactory.getLog(EntityCtrlViewHelper.class);

    /**
     * 填充分录（把缓存中的数据所用到分录模型中）
     * @param formView 　窗体视图
     */
    public static void fillEntryentity(IFormView formView) {

        // prepareData never touches this model; only fillData writes rows into it.
        IDataModel model = formView.getModel();

        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();

        // dimId must arrive as a Long in the custom parameters, otherwise this cast throws.
        Long currentDimId = (Long) customParams.get("dimId"); // 当前选择的维度主键ID
        String mainPageId = (String) customParams.get("mainPageId"); // 主页主键标识
        String currentBuCaFuncId = (String) customParams.get("currentHRbuCaFunc"); // 当前选择的功能，本菜单下的某一条数据
        // roleDimRelat is a JSON array of strings, each being app + entity id + propkey with no
        // separator, the same form returnDataToParent sends back. A missing or empty string leaves
        // an empty set, so every row starts ticked when parentCard is true.
        String roleDimRelatStr = (String) customParams.get("roleDimRelat");
        Set<String> roleDimRelat = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(roleDimRelatStr)) {
            roleDimRelat = SerializationUtils.fromJsonString(roleDimRelatStr, Set.class);
        }
        // The cache helper is built on the main page found by its page id, so it reads what the
        // main page cached rather than this child form's cache.
        IFormView mainPageView = formView.getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        // A linked map keeps keys in the order doPrepareData inserts them, and fillData's stable
        // sort keeps that order within each app.
        Map<String, Map<String, String>> entityCtrlMap = Maps.newLinkedHashMapWithExpectedSize(16);

        // 准备数据
        prepareData(formView,currentBuCaFuncId,currentDimId,entityCtrlMap,permPageCacheUtil);

        // 填充数据
        fillData(formView,model,currentDimId,roleDimRelat,entityCtrlMap);
    }

    /**
     * Writes one entryentity row per key of entityCtrlMap, grouped by app, and sets each row's
     * enable tick and whether that tick can be changed. When the map is empty it returns at once,
     * so no rows are created and updateView is not called.
     */
    private static void fillData(IFormView formView, IDataModel model,Long currentDimId,Set<String> roleDimRelat,Map<String, Map<String, String>> entityCtrlMap) {

        if (entityCtrlMap.isEmpty()) {
            return;
        }

        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        // When parentCard is false, every row's enable value is written false whatever
        // roleDimRelat holds.
        Boolean parentCard = (Boolean) customParams.get("parentCard");
        String viewStatusStr = (String)customParams.get("viewstatus");
        // Only the string "1" means view status; any other value or a missing parameter leaves
        // non-mandatory rows editable.
        boolean viewStatus = HRStringUtils.equals("1",viewStatusStr);

        // beginInit and endInit bracket the row creation and filling, and updateView runs only
        // after endInit.
        model.beginInit();
        // All rows are created up front, so index in the loop maps each sorted key to row
        // positions 0 to size-1.
        model.batchCreateNewEntryRow("entryentity", entityCtrlMap.size());
        List<String> ids = entityCtrlMap.keySet()
                .stream()
                .sorted((o1,o2)->{
                    // Part [2] of an entityType#propKey#appId key is the app id, and keys are
                    // ordered by the descending hashCode of that id, which puts rows of one app
                    // next to each other. Stream.sorted is stable on this ordered stream, so rows
                    // of one app keep the map's insertion order. Example: if app A hashes to 5 and
                    // app B to 3, all A rows come first.
                    int o1Code = o1.split("#")[2].hashCode();// 应用id hashCode
                    int o2Code = o2.split("#")[2].hashCode();
                    if (o1Code > o2Code) {
                        return -1;
                    }else if (o1Code < o2Code) {
                        return 1;
                    }else {
                        return 0;
                    }
                })
                .collect(Collectors.toList());
        int index = 0;
        for (String key : ids) {
            // keyArray[0] is the entity type id and keyArray[1] the property key; both feed the
            // entitytype field and the roleDimRelat lookup.
            String[] keyArray = key.split("#");
            Map<String, String> dimEntry = entityCtrlMap.get(key);
            // Mandatory rows, or any row in view status, get only their enable column locked (see
            // setEnable below), so a mandatory control cannot be unticked.
            boolean enableRow = !viewStatus && !"1".equals(dimEntry.get("ismust")); // 不为必录控制项且不为查看状态，可编辑否则只读
            String app = dimEntry.get("app");
            // doPrepareData stored crossot and structproject as comma-joined ids. For example
            // "101,102" becomes {101L, 102L}, and an empty string becomes an empty array.
            Long[] crossOt = HRStringUtils.isEmpty(dimEntry.get("crossot")) ? new Long[0]
                    : Arrays.stream(dimEntry.get("crossot").split(",")).map(Long::parseLong).toArray(Long[]::new);
            Long[] structProject = HRStringUtils.isEmpty(dimEntry.get("structproject")) ? new Long[0]
                    : Arrays.stream(dimEntry.get("structproject").split(",")).map(Long::parseLong).toArray(Long[]::new);
            // 填入基础数据
            model.setValue("entitytype", keyArray[0], index);
            model.setValue("propname", dimEntry.get("propname"), index);
            model.setValue("propkey", dimEntry.get("propkey"), index);
            model.setValue("dimension", currentDimId, index);
            model.setValue("app", app, index);
            // The same app id is written to both the app field and the appbasedata field.
            model.setValue("appbasedata", app, index);
            // ismust and issyspreset hold the "1"/"0" strings built in doPrepareData.
            model.setValue("ismust", dimEntry.get("ismust"), index);
            model.setValue("issyspreset", dimEntry.get("issyspreset"), index);
            // The lookup string app + entity + propkey has the same format returnDataToParent puts
            // into resultSet, so rows unticked earlier come back unticked.
            model.setValue("enable", parentCard && !roleDimRelat.contains(app + keyArray[0] + keyArray[1]),
                index);
            model.setValue("description", dimEntry.get("description"), index);
            model.setValue("authrange", dimEntry.get("authrange"), index);
            model.setValue("crossot", crossOt, index);
            model.setValue("structproject", structProject, index);
            // Only the enable cell of this row is locked or unlocked; the other columns are not
            // touched here.
            formView.setEnable(enableRow, index, new String[] {"enable"});
            index++;
        }
        model.endInit();
        // Refreshes the grid so the rows filled during init are shown.
        formView.updateView("entryentity");
    }

    /**
     * 准备数据
     */
    private static void doPrepareData(IFormView formView, String currentBuCaFuncId, Long currentDimId,
        DynamicObject[] dims,
        Map<String, Map<String, String>> entityCtrlMap, PermPageCacheUtil permPageCacheUtil, String roleId,
        List<String> entityCtrlInfos) {

        // 角色维度控制
        Set<Long> roleDimensionIdSet = new HashSet<>();
        // roleDimensionIdSet holds the dimensions the role has role-dimension records for under
        // the current function. Without a role id it stays empty, which sends both filter rules
        // below down their default path.
        if(HRStringUtils.isNotEmpty(roleId)){
            HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
            roleDimensionIdSet.addAll(Arrays.stream( roleDimensionHelper.query("dimension",new QFilter[] {
                    new QFilter("role", "=", roleId),
                    new QFilter("bucafunc", "=", Long.valueOf(currentBuCaFuncId)) })).
                    map(it -> it.getLong("dimension.id")).collect(Collectors.toSet()));
        }

        // Maps entity type id to a map from app id to the business function id under which that
        // app was assigned the entity; one entity can appear under several apps.
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();
        HRBaseServiceHelper dynaFormCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl");

        // 从haos获取当前选择实体下的所有的结构化属性
        Map<String, Map<String, List<String>>> structProjectParam = Arrays.stream(dims)
                .collect(Collectors.toMap(dimObj -> dimObj.getString("entitytype.id"), dimObj -> {
                    Map<String, List<String>> properKeyMap = new HashMap<>(16);
                    // 先填充propKey
                    DynamicObjectCollection dimensionColl1 = dimObj.getDynamicObjectCollection("entryentity");
                    List<String> properKeys = dimensionColl1.stream().filter(dimensionItem -> {
                        // 在具备角色维度控制项（角色维度设置中有值，且当前维度id包含在内）情况下
                        // 其他情况都应走到原有逻辑（剔除维度设置失效的数据）
                        if (HRStringUtils.isNotEmpty(roleId) && !roleDimensionIdSet.isEmpty()
                            && roleDimensionIdSet.contains(currentDimId)) {
                            return currentDimId.equals(dimensionItem.getLong("dimension.id"));
                        }
                        return currentDimId.equals(dimensionItem.getLong("dimension.id"))
                                && !SaveRoleServiceHelper.checkDimDisable(dimensionItem);
                    })
                            .map(dimensionItem -> dimensionItem.getString("propkey"))
                            .collect(Collectors.toList());
                    properKeyMap.put("propkey", properKeys);
                    // 动态表单或者报表获取其baseDataType
                    String modelType1 = dimObj.getString("entitytype.modeltype");
                    if (HRStringUtils.equals("DynamicFormModel", modelType1) || HRStringUtils.equals("ReportFormModel", modelType1)) {
                        // For dynamic and report forms, the basedata type numbers of the selected
                        // keys come from hrcs_dynaformctrl entry rows. The stream keeps only rows
                        // of those keys, skips null bdtype numbers and removes duplicates.
                        List<String> dataTypes = Arrays.stream(dynaFormCtrl.query("entryentity.propkey,entryentity.bdtype", new QFilter[] {
                                        new QFilter("entitytype.id", "=", dimObj.getString("entitytype.id")),
                                        new QFilter("entryentity.propkey", "in", properKeys) }))
                                .flatMap(dyItems -> dyItems.getDynamicObjectCollection("entryentity").stream())
                                .filter(dyItem -> properKeys.contains(dyItem.getString("propkey")))
                                .map(dyItem -> dyItem.getString("bdtype.number"))
                                .filter(Objects::nonNull)
                                .distinct()
                                .collect(Collectors.toList());
                        properKeyMap.put("baseDataType", dataTypes);
                    }
                    return properKeyMap;
                }, (oldValue, newValue) -> {
                    // merge
                    List<String> newValues = Lists.newArrayList(
                            Iterables.concat(
                                    oldValue.getOrDefault("propkey",new ArrayList<>()),
                                    newValue.getOrDefault("propkey",new ArrayList<>())
                            ));
                    // Merging two records of one entity concatenates their propkey lists without
                    // removing duplicates. baseDataType is concatenated and deduplicated, and it
                    // is added only when either side had it.
                    Map<String, List<String>> properKeyMap = new HashMap<>(16);
                    properKeyMap.put("propkey",newValues);
                    if (oldValue.containsKey("baseDataType") || newValue.containsKey("baseDataType")) {
                        List<String> newDataTypes = Lists.newArrayList(
                                Iterables.concat(
                                        oldValue.getOrDefault("baseDataType",new ArrayList<>()),
                                        newValue.getOrDefault("baseDataType",new ArrayList<>())
                                )).stream().distinct().collect(Collectors.toList());
                        properKeyMap.put("baseDataType",newDataTypes);
                    }
                    return properKeyMap;
                }));

        // 返回每个实体类型下的每个字段的所有结构化属性id
        List<Map<String, Object>> structProjectInfos = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(
                "haos", "IHAOSStructProjectService", "batchQueryStructProConfig", new Object[]{structProjectParam});

        LOGGER.info("Got struct project params: [{}].",structProjectParam);
        LOGGER.info("Got struct project result: [{}].",structProjectInfos);

        //映射每个实体每个字段的结构化属性(排序)
        Map<String, List<String>> structProjectMap =
            structProjectInfos.stream().collect(Collectors.toMap(it -> it.get("entitytype").toString() + "," + it.get("propkey").toString(),
                    it -> DynamicControlHelper.sortStructProjects(
                                    ((List<Map<String, Object>>) Optional.ofNullable(it.get("structproject"))
                                            .orElseGet(ArrayList::new))
                                            .stream()
                                            .filter(sp -> null != sp.get("id"))
                                            .map(sp -> Long.parseLong(sp.get("id").toString()))
                                            .collect(Collectors.toSet())).stream()
                            .map(dy -> dy.getString("id"))
                            .collect(Collectors.toList()),
                    (oldValue, newValue) -> oldValue));

        // This second pass over the same records adds one entityCtrlMap entry per field of the
        // current dimension and per assigned app of the current function.
        for (DynamicObject dimObj : dims) {
            String entityType = dimObj.getString("entitytype.id");
            String modelType = dimObj.getString("entitytype.modeltype");
            // Dynamic and report form models take field labels from hrcs_dynaformctrl; every other
            // model type takes them from parsed entity metadata.
            boolean isDynamicForm =
                HRStringUtils.equals(modelType, "DynamicFormModel") || HRStringUtils.equals(modelType, "ReportFormModel");

            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            dimensionColl.forEach(dimensionItem -> {
                long dimensionId = dimensionItem.getLong("dimension.id");
                if (!currentDimId.equals(dimensionId)) {
                    return;
                }
                // 当维度在维度设置中失效，并有角色维度控制项（角色维度设置中有值，但是当前维度id没有包含在内），是不需要这一条维度设置数据的，不应该出现在角色维度设置中
                if (SaveRoleServiceHelper.checkDimDisable(dimensionItem) && HRStringUtils.isNotEmpty(roleId) && !roleDimensionIdSet.isEmpty() && !roleDimensionIdSet.contains(currentDimId)) {
                    return;
                }

                String propKey = dimensionItem.getString("propkey");
                boolean isMust = dimensionItem.getBoolean("ismust");
                boolean isSysPreSet = dimensionItem.getBoolean("issyspreset");
                // description is read from the entity control header, so every row of one entity
                // gets the same text.
                String description = dimObj.getString("description");
                String authRange = dimensionItem.getString("authrange");
                // Cross-org ids are gathered into a set, so duplicates collapse and their joined
                // order is not fixed.
                Set<String> crossOtIds =
                    dimensionItem.getDynamicObjectCollection("crossot")
                        .stream()
                        .map(it -> it.getString("fbasedataid.id"))
                        .collect(Collectors.toSet());
                Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
                // An entity assigned to no app, or an entry without a property key, produces no
                // row.
                if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
                    return;
                }
                // 例如：人员-基础信息 分配给了基础和核心人力云，两套业务套可能同分类
                appBuMap.forEach((appId, buCaFuncId) -> {
                    // 不在当前功能
                    if (!currentBuCaFuncId.equals(buCaFuncId)) {
                        // Inside forEach this return skips only this app; other apps of the same
                        // entity are still checked.
                        return;
                    }

                    // localeValue becomes the field's display name and falls back to the property
                    // key when no name is found.
                    String localeValue = "";
                    if (isDynamicForm) {
                        // The hrcs_dynaformctrl record of this entity is queried again for each
                        // entry and app; the first entry row with a matching propkey supplies the
                        // name.
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
                        DynamicObject entity = serviceHelper.queryOne("entryentity.propkey,entryentity.propname",
                            new QFilter[] {new QFilter("entitytype", "=", entityType)});

                        if (null != entity) {
                            for (DynamicObject row : entity.getDynamicObjectCollection("entryentity")) {
                                if (HRStringUtils.equals(row.getString("propkey"), propKey)) {
                                    localeValue = row.getString("propname");
                                    break;
                                }
                            }
                        }
                    } else {
                        // For other entities, the field list is parsed from the entity type's
                        // metadata, and propInfo keeps the fields whose field_id equals the
                        // property key.
                        MainEntityType MainEntityType = EntityMetadataCache.getDataEntityType(entityType);
                        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
                        Map<String, Object> formViewCustomParam = formView.getFormShowParameter().getCustomParams();
                        formViewCustomParam.remove("isJoinEntity"); // 为保证功能配置的字段来源和高级配置界面字段来源统一，去除标识
                        formViewCustomParam.remove("isQueryEntityType"); // 为保证功能配置的字段来源和高级配置界面字段来源统一，去除标识
                        // 需要获取分录的字段
                        List<Map<String, String>> propertyList =
                            customQuery.parsePropertySub(MainEntityType, null, formViewCustomParam, null,
                                new ArrayList<>(10));
                        List<Map<String, String>> propInfo =
                            propertyList.stream()
                                .filter(it -> it.get("field_id").equals(propKey))
                                .collect(Collectors.toList());

                        // With no match the label stays empty and falls back to propKey below.
                        if (propInfo.size() > 0) {
                            localeValue = propInfo.get(0).get("field_name");
                        }
                    }
                    localeValue = HRStringUtils.isEmpty(localeValue) ? propKey : localeValue;
                    // Example: entity e1, property name and app a1 give "e1#name#a1", the format
                    // fillData splits on #.
                    String rowKey = entityType + "#" + propKey + "#" + appId;
                    // entityCtrlInfos acts as a whitelist only when it has items. getEntityCtrl
                    // fills it from the role's saved entries in view status; when it is empty,
                    // every key is accepted.
                    if ((org.apache.commons.collections.CollectionUtils.isNotEmpty(entityCtrlInfos)
                            && entityCtrlInfos.contains(rowKey))
                        || org.apache.commons.collections.CollectionUtils.isEmpty(entityCtrlInfos)) {
                        // computeIfAbsent reuses an existing entry, so a key produced again has
                        // its values overwritten by the later pass.
                        Map<String, String> dimEntry=entityCtrlMap.computeIfAbsent(rowKey, k -> Maps.newHashMapWithExpectedSize(16));
                        dimEntry.put("propname", localeValue);
                        dimEntry.put("propkey", propKey);
                        dimEntry.put("app", appId);
                        dimEntry.put("ismust", isMust ? "1" : "0");
                        dimEntry.put("issyspreset", isSysPreSet ? "1" : "0");
                        dimEntry.put("description", description);
                        dimEntry.put("authrange", authRange);
                        dimEntry.put("crossot", String.join(",", crossOtIds));
                        // Struct projects are looked up by "entityType,propKey"; a field the
                        // service returned nothing for gets an empty string.
                        dimEntry.put("structproject", String.join(",",structProjectMap.getOrDefault(entityType + "," +propKey,new ArrayList<>())));
                    }

                });
            });
        }
    }

    /**
     * 准备数据
     */
    private static void doPrepareDataForJudgement(String currentBuCaFuncId, Long currentDimId,
                                                  DynamicObject[] dims,
                                                  Map<String, Map<String, String>> entityCtrlMap, PermPageCacheUtil permPageCacheUtil, String roleId) {
        // 角色维度控制
        Set<Long> roleDimensionIdSet = new HashSet<>();
        // Uses the same role-dimension lookup and skip rules as doPrepareData, but builds no
        // labels, struct projects or whitelist. Each accepted entityType#propKey#appId key only
        // gets its app id.
        if(HRStringUtils.isNotEmpty(roleId)){
            HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
            roleDimensionIdSet.addAll(Arrays.stream( roleDimensionHelper.query("dimension",new QFilter[] {
                    new QFilter("role", "=", roleId),
                    new QFilter("bucafunc", "=", Long.valueOf(currentBuCaFuncId)) })).
                    map(it -> it.getLong("dimension.id")).collect(Collectors.toSet()));
        }
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();

        for (DynamicObject dimObj : dims) {
            String entityType = dimObj.getString("entitytype.id");
            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            dimensionColl.forEach(dimensionItem -> {
                long dimensionId = dimensionItem.getLong("dimension.id");
                if (!currentDimId.equals(dimensionId)) {
                    return;
                }
                // 当维度在分配维度中失效，并有角色维度控制项（角色维度设置中有值，但是当前维度id没有包含在内），是不需要这一条维度设置数据的，不应该出现在角色维度设置中
                if (SaveRoleServiceHelper.checkDimDisable(dimensionItem) && HRStringUtils.isNotEmpty(roleId) && !roleDimensionIdSet.isEmpty() && !roleDimensionIdSet.contains(currentDimId)) {
                    return;
                }
                String propKey = dimensionItem.getString("propkey");
                Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
                if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
                    return;
                }
                // 例如：人员-基础信息 分配给了基础和核心人力云，两套业务套可能同分类
                appBuMap.forEach((appId, buCaFuncId) -> {
                    // 不在当前功能
                    if (!currentBuCaFuncId.equals(buCaFuncId)) {
                        return;
                    }
                    // An existing entry for the key keeps its other fields; only its app value is
                    // rewritten.
                    Map<String, String> dimEntry = entityCtrlMap.computeIfAbsent(entityType + "#" + propKey + "#" + appId, k -> Maps.newHashMapWithExpectedSize(16));
                    dimEntry.put("app", appId);
                });
            });
        }
    }

    /**
     * 传给父页面
     * @param formView 　窗体视图
     */
    public static void returnDataToParent(IFormView formView) {
        // Only unticked rows are reported. Each is recorded as app + entity id + propkey with no
        // separator, the format fillEntryentity later reads from roleDimRelat.
        Map<String, Object> resultMap = new HashMap<>(16);
        Long currentDimId = (Long)formView.getFormShowParameter().getCustomParam("dimId");
        // rowIndex must be present as an Integer; it is returned unchanged in the result map.
        int rowIndex = (Integer)formView.getFormShowParameter().getCustomParam("rowIndex");
        Set<String> roleDimEntityDisableSet = new HashSet<>(16);//禁用单据体
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : entryEntity) {
           if(row.getBoolean("enable")){
               continue;
           }
           roleDimEntityDisableSet.add(
                   row.getString("app") + row.getString("entitytype.id") + row.getString("propkey"));
        }
        //主卡是否启用
        boolean enableCard = roleDimEntityDisableSet.size() == entryEntity.size()? false:true;
        //是否级联禁用
        boolean cascade = enableCard ? roleDimEntityDisableSet.isEmpty() : true;
        // 填充基本信息
        resultMap.put("actionId", "1");
        // With 3 rows and 1 unticked, enableCard is true and cascade false. With all 3 unticked,
        // enableCard is false and cascade true. With none unticked, both are true. An empty grid
        // counts as all unticked because 0 equals 0, so enableCard is false.
        resultMap.put("dimId",currentDimId.toString());
        resultMap.put("resultSet",roleDimEntityDisableSet);
        resultMap.put("rowIndex",rowIndex);
        resultMap.put("enableCard", enableCard);
        resultMap.put("cascade", cascade);
        // 关闭数据传递
        formView.returnDataToParent(resultMap);
        // The form closes right after handing the map to its parent.
        formView.close();
    }

    /**
     * Overload that passes a throwaway list, so any role entity keys getEntityCtrl collects are
     * discarded.
     */
    private static DynamicObject[] getEntityCtrl(Long currentDimId, PermPageCacheUtil permPageCacheUtil,
        String currentBuCaFuncId, String roleId){
        return getEntityCtrl(currentDimId, permPageCacheUtil, currentBuCaFuncId, roleId, Lists.newArrayListWithExpectedSize(0));
    }

    /**
     * Loads the hrcs_entityctrl records for the current dimension, limited to the entities the
     * function covers, and can trim their entries to what the role already saved. entityCtrlInfos
     * is an output parameter, appended to only in view status with a role id and a saved
     * role-dimension record.
     */
    private static DynamicObject[] getEntityCtrl(Long currentDimId, PermPageCacheUtil permPageCacheUtil,
        String currentBuCaFuncId, String roleId, List<String> entityCtrlInfos) {
        List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
        // By default the candidate entities are the entityNumber values of the function's
        // permission data in the page cache.
        Set<String> entityList =
            funcPermDataList.stream().map(item -> item.get("entityNumber")).collect(Collectors.toSet());

        // 查询当前功能是否在访问状态，如果是则进一步判别当前功能是否分配给审批实体
        String viewStatus = permPageCacheUtil.get("viewStatus");
        Map<String, List<String>> entityPropMap = Maps.newHashMapWithExpectedSize(16);
        List<String> entityCtrlInfoTemp = Lists.newArrayListWithExpectedSize(10);
        // In view status with a role, the role's saved record for this dimension and function
        // replaces the entity list. It also yields the allowed property keys per entity and the
        // entityType#propKey#appId keys later used as a whitelist.
        if (HRStringUtils.equals("1", viewStatus) && HRStringUtils.isNotEmpty(roleId)) {
            HRBaseServiceHelper roleDimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
            DynamicObject roleDimension = roleDimensionHelper.queryOne("entry.entitytype,entry.propkey,entry.app",
                new QFilter[] {new QFilter("role", "=", roleId).and("dimension", "=", currentDimId)
                    .and("bucafunc", "=", Long.valueOf(currentBuCaFuncId))});
            if (null != roleDimension) {
                DynamicObjectCollection entry = roleDimension.getDynamicObjectCollection("entry");
                entityList = entry.stream().map(it -> it.getString("entitytype.id")).collect(Collectors.toSet());
                entityPropMap = Maps.newHashMapWithExpectedSize(entry.size());
                for (DynamicObject row : entry) {
                    String entity = row.getString("entitytype.id");
                    String propKey = row.getString("propkey");
                    List<String> props =
                        entityPropMap.computeIfAbsent(entity, key -> Lists.newArrayListWithExpectedSize(10));
                    props.add(propKey);
                    entityCtrlInfoTemp.add(entity + "#" + propKey + "#" + row.getString("app.id"));
                }
                entityCtrlInfos.addAll(entityCtrlInfoTemp);
            } else {
                // 当该功能没有分配至审批实体时，依据原有逻辑处理，治理掉脏数据
                List<Map<String, String>> roleFuncPermDataList = permPageCacheUtil.getRoleFuncPermDataList();
                // With no saved record, the entities come from the role's function permission data
                // instead of the function's.
                entityList = roleFuncPermDataList.stream().map(item -> item.get("entityNumber")).collect(Collectors.toSet());
            }
        }


        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Records are selected by entity type and by having an entry of the current dimension.
        // They are ordered by bizapp descending, which is the order doPrepareData walks them.
        QFilter[] filters = new QFilter[] {new QFilter("entitytype", "in", entityList),
            new QFilter("entryentity.dimension", "=", currentDimId),};
        DynamicObject[] entityCtrls = entityCtrlHelper.query("bizapp,entitytype,"
            + "entryentity.propkey,entryentity.dimension,entryentity.ismust,entryentity.issyspreset,"
            + "entryentity.authrange,entryentity.crossot,entryentity.crossot.fbasedataid,description", filters, "bizapp desc");

        /*过滤分录*/
        if(MapUtils.isNotEmpty(entityPropMap)){//如果存在审批实体定义的字段需要过滤
            // Entries whose property key the role record does not list are removed from the loaded
            // objects in place; entities absent from entityPropMap keep all their entries.
            for (DynamicObject entityCtrl : entityCtrls) {
                String entity = entityCtrl.getString("entitytype.id");
                if (entityPropMap.containsKey(entity)){
                    List<String> props = entityPropMap.get(entity);
                    entityCtrl.getDynamicObjectCollection("entryentity").removeIf(it->!props.contains(it.getString("propkey")));
                }
            }
        }

        return entityCtrls;
    }


    /**
     * 准备数据
     */
    public static void prepareData(IFormView formView, String currentBuCaFuncId, Long currentDimId,
        Map<String, Map<String, String>> entityCtrlMap, PermPageCacheUtil permPageCacheUtil) {
        // roleId may be missing; getEntityCtrl then uses only the function's entities and leaves
        // entityCtrlInfos empty, so no whitelist applies.
        String roleId = (String)formView.getFormShowParameter().getCustomParam("roleId");
        List<String> entityCtrlInfos= Lists.newArrayListWithExpectedSize(10);

        // 准备数据
        DynamicObject[] items = getEntityCtrl(currentDimId, permPageCacheUtil, currentBuCaFuncId, roleId, entityCtrlInfos);
        // With no records the map is left untouched, and fillData then returns without creating
        // rows.
        if (items == null || items.length == 0) {
            return;
        }
        doPrepareData(formView, currentBuCaFuncId, currentDimId, items, entityCtrlMap, permPageCacheUtil, roleId, entityCtrlInfos);
    }
    /**
     * prepareData包含审批字段
     * */
    public static void prepareDataForJudgement(String currentBuCaFuncId, Long currentDimId,
                                               Map<String, Map<String, String>> entityCtrlMap, PermPageCacheUtil permPageCacheUtil, String roleId) {

        // 准备数据
        DynamicObject[] items = getEntityCtrl(currentDimId, permPageCacheUtil, currentBuCaFuncId, null);
        if (items == null || items.length == 0) {
            return;
        }
        // getEntityCtrl was called with a null role, so its view-status role branch is never taken
        // and no entries are trimmed. roleId only feeds the skip rule inside
        // doPrepareDataForJudgement.
        doPrepareDataForJudgement(currentBuCaFuncId, currentDimId, items, entityCtrlMap, permPageCacheUtil, roleId);
    }
}
