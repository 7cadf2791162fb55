/*
 * Loads and assembles the configuration of a warning scene. Join entities, entity relations and
 * query fields live in shared tables, where each row points through source/sourceid at either the
 * object template ("warnobjtpl") or the scene ("warnscene"). The query methods load the template
 * rows first and the scene rows second, then pass the merged list to a helper that builds business
 * objects. Other methods collect the field aliases that schemes reference, cache them per scene in
 * the "hrcs" app cache, and read query and calculation fields back from the form page cache. The
 * rest fill combo item JSON for enum and boolean fields, resolve a scheme's jump handler into a
 * remote call that returns the warning message, and list public account settings from a message
 * channel.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.warn.EarlyWarnContextApi;
import kd.hr.hbp.business.service.warn.EarlyWarnMsgInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.entityrel.EntityRelHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.joinentity.JoinEntityHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.YzjPublicNumInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.queryfield.QueryFieldHelper;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;

/**
 * Holds no mutable state apart from the lazily created singleton; the four helpers are final and
 * each is bound to one entity, so the single shared instance is used by all callers.
 */
@ExcludeFromJacocoGeneratedReport
public class WarningSceneService implements WarnSceneFieldConstants, WarningSceneConstants {

    private static final Log LOG = LogFactory.getLog(WarningSceneService.class);

    /**
     * Volatile so the double-checked locking in getInstance only ever publishes a fully
     * constructed instance to other threads.
     */
    private static volatile WarningSceneService service = null;

    public static WarningSceneService getInstance() {
        if (service == null) {
            synchronized (WarningSceneService.class) {
                // The second null check runs inside the lock, so two threads that both saw null
                // before locking still create only one instance.
                if (service == null) {
                    service = new WarningSceneService();
                }
            }
        }
        return service;
    }

    /**
     * The join entity, query field and entity relation tables each hold rows for templates and for
     * scenes; the source column tells them apart and sourceid holds the owning id.
     */
    private final HRBaseServiceHelper earlyWarnObjectHelper = new HRBaseServiceHelper("hrcs_warnscene");
    private final HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_warnscenejoinentity");
    private final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrcs_warnscenequeryfield");
    private final HRBaseServiceHelper entityRelationHelper = new HRBaseServiceHelper("hrcs_warnsceneentityrel");

    /**
     * @param sceneId 预警场景id
     * @Description 加载预警场景动态对象
     */
    public DynamicObject loadSceneDyById(Object sceneId) {
        return earlyWarnObjectHelper.loadSingle(sceneId);
    }

    /**
     * 获取云编码
     *
     * @param appNum 应用编码
     * @return 云编码
     */
    public String getCloudNmuByAppNum(String appNum) {
        // 应用编码获取应用id
        String appId = (String) DispatchServiceHelper.invokeBOSService("bos", "BizAppService", "getAppIdByAppNumber",
            new Object[] {appNum});
        // 应用id获取云对象
        DynamicObject dynamicObject = (DynamicObject) DispatchServiceHelper.invokeBOSService("bos", "BizCloudService",
            "getBizCloudByAppID", new Object[] {appId});
        // A null cloud object means the app id resolved to no cloud; the method then returns an
        // empty string rather than null.
        if (Objects.nonNull(dynamicObject)) {
            // Lower-cased with Locale.ROOT so the result does not depend on the server's default
            // locale.
            return dynamicObject.getString("number").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * @param warnObjTplId 预警对象模板id
     * @return 加载关联实体动态对象集合
     */
    public DynamicObject[] loadObjTplJoinEntities(Object warnObjTplId) {
        // Template-level join entities: source "warnobjtpl" with sourceid equal to the template
        // id, taken from the same table that loadSceneJoinEntities reads.
        QFilter[] qFilters = {new QFilter("source", "=", "warnobjtpl"), new QFilter("sourceid", "=",
            warnObjTplId)};
        return joinEntityHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * @param warnSceneId 预警场景id
     * @return 加载关联实体动态对象集合
     */
    public DynamicObject[] loadSceneJoinEntities(Object warnSceneId) {
        QFilter[] qFilters = {new QFilter("source", "=", "warnscene"), new QFilter("sourceid", "=",
            warnSceneId)};
        return joinEntityHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * @param warnObjTplId 预警对象模板id
     * @return 加载实体关系动态对象集合
     */
    public DynamicObject[] loadObjTplEntityRelations(Object warnObjTplId) {
        // Same source/sourceid scheme as the join entities, but read from the entity relation
        // table.
        QFilter[] qFilters = {new QFilter("source", "=", "warnobjtpl"), new QFilter("sourceid", "=",
            warnObjTplId)};
        return entityRelationHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * @param warnSceneId 预警场景id
     * @return 加载实体关系动态对象集合
     */
    public DynamicObject[] loadSceneEntityRelations(Object warnSceneId) {
        QFilter[] qFilters = {new QFilter("source", "=", "warnscene"), new QFilter("sourceid", "=",
            warnSceneId)};
        return entityRelationHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * @param sceneDy     预警场景
     * @param fieldAliasSet 字段别名
     * @return 查询字段集合
     */
    public List<DynamicObject> loadAllQueryFieldsByFieldAlias(DynamicObject sceneDy, Set<String> fieldAliasSet) {
        // The template's rows go first and the scene's own rows after them, so the assembled list
        // keeps template fields ahead of scene fields. The scene must reference a template,
        // because its pk is read directly.
        List<DynamicObject> allQueryFields = Lists.newArrayListWithExpectedSize(10);
        allQueryFields.addAll(Arrays.asList(
            loadObjTplQueryFieldsByFieldAlias(sceneDy.getDynamicObject("warnobjtpl").getPkValue(), fieldAliasSet)));
        allQueryFields
            .addAll(Arrays.asList(loadSceneQueryFieldsByFieldAlias(sceneDy.getPkValue(), fieldAliasSet)));
        return allQueryFields;
    }

    public DynamicObject[] loadObjTplQueryFieldsByFieldAlias(Object objTplId, Set<String> fieldAliasSet) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        qFilters.add(new QFilter("source", "=", "warnobjtpl"));
        qFilters.add(new QFilter("sourceid", "=", objTplId));
        // A null or empty alias set adds no alias filter, so every query field of the source is
        // loaded; loadAllQueryFields depends on this by passing null.
        if (fieldAliasSet != null && !fieldAliasSet.isEmpty()) {
            qFilters.add(new QFilter("fieldalias", "in", fieldAliasSet));
        }
        return queryFieldHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
    }

    public DynamicObject[] loadSceneQueryFieldsByFieldAlias(Object sceneId, Set<String> fieldAliasSet) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        qFilters.add(new QFilter("source", "=", "warnscene"));
        qFilters.add(new QFilter("sourceid", "=", sceneId));
        if (fieldAliasSet != null && !fieldAliasSet.isEmpty()) {
            qFilters.add(new QFilter("fieldalias", "in", fieldAliasSet));
        }
        return queryFieldHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
    }

    public List<DynamicObject> loadAllQueryFields(DynamicObject sceneDy) {
        // Passing null for the aliases removes the alias filter, so all template and scene query
        // fields are returned.
        return loadAllQueryFieldsByFieldAlias(sceneDy, null);
    }

    /**
     * @param sceneDy 预警场景
     * @return 加载对象模板和预警场景上关联实体列表
     */
    public List<WarnJoinEntityBo> queryAllJoinEntitiesAndAssemble(DynamicObject sceneDy) {
        // Template entities are added before scene entities, and JoinEntityHelper receives them in
        // that order.
        List<DynamicObject> allJoinEntityList = Lists.newArrayListWithExpectedSize(10);
        // 加载对象模板上实体
        allJoinEntityList
            .addAll(Arrays.asList(loadObjTplJoinEntities(sceneDy.getDynamicObject("warnobjtpl").getPkValue())));
        // 加载预警场景上实体
        allJoinEntityList.addAll(Arrays.asList(loadSceneJoinEntities(sceneDy.getPkValue())));
        return JoinEntityHelper.assembleJoinEntities(allJoinEntityList);
    }

    /**
     * @param sceneDy 预警场景
     * @return 加载对象模板和预警场景上实体关系列表
     */
    public List<WarnEntityRelationBo> queryAllEntityRelationsAndAssemble(DynamicObject sceneDy) {
        // Same template-then-scene order as the join entities, but for entity relations.
        List<DynamicObject> allEntityRelList = Lists.newArrayListWithExpectedSize(10);
        // 加载对象模板上实体关系
        allEntityRelList
            .addAll(Arrays.asList(loadObjTplEntityRelations(sceneDy.getDynamicObject("warnobjtpl").getPkValue())));
        // 加载预警场景上实体关系
        allEntityRelList.addAll(Arrays.asList(loadSceneEntityRelations(sceneDy.getPkValue())));
        return EntityRelHelper.assembleEntityRelations(allEntityRelList);
    }

    /**
     * @param sceneDy 预警场景
     * @return 加载对象模板和预警场景上查询字段列表
     */
    public List<WarnQueryFieldBo> queryAllQueryFieldsByFieldAliasAndAssemble(DynamicObject sceneDy, Set<String> fieldAliasSet) {
        return QueryFieldHelper.assembleQueryFields(loadAllQueryFieldsByFieldAlias(sceneDy, fieldAliasSet));
    }

    public List<WarnQueryFieldBo> queryAllQueryFieldsAndAssemble(DynamicObject sceneDy) {
        return QueryFieldHelper.assembleQueryFields(loadAllQueryFields(sceneDy));
    }

    public void removeRefBySchemeFieldAliasCache(Long warnSceneId) {
        // Null and 0 are treated as "no scene" and do nothing. Otherwise the key is
        // "WarnSceneFieldRefByScheme#" plus the id, e.g. 1001 gives
        // "WarnSceneFieldRefByScheme#1001". Removing it makes the next
        // getRefBySchemeFieldAliasCollection call rebuild the set.
        if (warnSceneId == null || warnSceneId == 0) {
            return;
        }
        IAppCache appCache = AppCache.get("hrcs");
        appCache.remove("WarnSceneFieldRefByScheme#" + warnSceneId);
    }

    public Set<String> getRefBySchemeFieldAliasCollection(Long warnSceneId) {
        Set<String> refFields= Sets.newHashSetWithExpectedSize(16);
        // A null or 0 id returns a new empty set without touching the cache.
        if (warnSceneId == null || warnSceneId == 0) {
            return refFields;
        }
        IAppCache appCache = AppCache.get("hrcs");
        // A cache miss yields null and falls through to a rebuild. The rebuilt set is stored even
        // when it is empty, so a scene with no schemes is also cached until
        // removeRefBySchemeFieldAliasCache clears it.
        refFields = (Set<String>) appCache.get("WarnSceneFieldRefByScheme#" + warnSceneId, Set.class);
        if (refFields != null)  {
            return refFields;
        }
        Set<String> refByReportFieldAliasList = getRefBySchemeFieldAliasList(warnSceneId);
        appCache.put("WarnSceneFieldRefByScheme#" + warnSceneId, refByReportFieldAliasList);
        return refByReportFieldAliasList;
    }

    /**
     * Gathers, uncached, every alias that any scheme of the scene uses, from two places: the base
     * conditions and the custom calculation fields. The result is a set, so an alias used several
     * times appears once.
     */
    public Set<String> getRefBySchemeFieldAliasList(Long warnSceneId) {
        Set<String> aliasSet = Sets.newHashSetWithExpectedSize(16);
        //获取依赖本场景的策略
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnscheme");
        // Only id, number and basecondition are loaded, since nothing else on the scheme is read
        // here.
        DynamicObject[] schemeDys = helper.query("id,number, basecondition", new QFilter[] {new QFilter("warnscene", "=", warnSceneId)});
        if (schemeDys == null || schemeDys.length == 0) {
            return aliasSet;
        }
        //收集策略基本条件上引用的预警对象字段
        for (DynamicObject dy : schemeDys) {
            String baseConditionStr = dy.getString("basecondition");
            if (StringUtils.isBlank(baseConditionStr)) {
                continue;
            }
            // basecondition holds JSON for a WarnBaseConditionReturnVo. Only conditions whose
            // source is "warnObject" contribute, and their rule value is taken as the alias.
            WarnBaseConditionReturnVo baseConditionInfo = SerializationUtils.fromJsonString(baseConditionStr, WarnBaseConditionReturnVo.class);
            List<WarnBaseConditionBo> baseConditionBos = baseConditionInfo.getBaseConditionBos();
            if (CollectionUtils.isEmpty(baseConditionBos)) {
                continue;
            }
            for (WarnBaseConditionBo conditionBo : baseConditionBos) {
                if (!"warnObject".equals(conditionBo.getSource())) {
                    continue;
                }
                aliasSet.add(conditionBo.getRuleValue());
            }
        }
        //收集策略自定义计算字段上引用的字段
        Object[] schemeIds = Arrays.stream(schemeDys).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] calFieldDys = WarnCalcFieldService.getInstance().loadCalFieldByWarnSchemeIds(schemeIds);
        for (DynamicObject calFieldDy : calFieldDys) {
            DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
            for (DynamicObject refFieldDy : refFieldEntry) {
                String refType = refFieldDy.getString("reftype");
                // An "entityfield" reference adds its reffieldalias, while a "calfield" reference
                // adds the number of the referenced calculation field; any other reftype is
                // ignored.
                if (HRStringUtils.equals(refType, "entityfield")) {
                    aliasSet.add(refFieldDy.getString("reffieldalias"));
                } else if (HRStringUtils.equals(refType, "calfield")) {
                    aliasSet.add(refFieldDy.getDynamicObject("refcalfield").getString("number"));
                }
            }
        }
        return aliasSet;
    }

    /**
     * @Description 是否存在场景引用策略
     */
    public boolean isWarnObjRefByScheme(Object warnSceneId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnscheme");
        // True as soon as at least one scheme points at this scene.
        return helper.isExists(new QFilter("warnscene", "=", warnSceneId));
    }

    public List<WarnQueryFieldBo> getCacheQueryFields(IFormView formView, boolean removeIdFields) {
        // The page cache stores the query fields as a JSON array under "queryFields". A missing or
        // empty value returns the immutable empty list, which callers must not modify.
        String queryFieldsStr = formView.getPageCache().get("queryFields");
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            //去除以id结尾的字段
            if (removeIdFields) {
                // Drops fields whose path ends in ".id"; for example "org.id" is removed and
                // "org.name" is kept.
                queryFields.removeIf(field -> field.getFieldPath().endsWith(".id"));
            }
        }
        return queryFields;
    }

    public List<WarnCalFieldBo> getCacheCalculateFields(IFormView formView, boolean removeUnSelected) {
        // Same pattern as getCacheQueryFields, reading the "calculateFields" page cache entry.
        String calculateFieldsStr = formView.getPageCache().get("calculateFields");
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
            calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
            //移除未选中的字段
            if (removeUnSelected) {
                // Keeps only the fields flagged as selected.
                calculateFields.removeIf(field -> !field.getSelected());
            }
        }
        return calculateFields;
    }

    public void setQueryFieldEnumComboItems(List<WarnQueryFieldBo> queryFieldBos) {
        // Mutates the given list in place. Base data id fields and numeric fields get no data. A
        // field found in the combo map gets its combo items as JSON, under the key entity number +
        // "_" + field number (entity "e1", field "status" give "e1_status"). Failing that, a
        // boolean checkbox gets the yes/no items.
        Map<String, String> entityFieldMap = entityFieldMap(queryFieldBos);
        for (WarnQueryFieldBo queryFieldBo : queryFieldBos) {
            if (!queryFieldBo.isBaseDataId() && !isIndex(queryFieldBo.getValueType())) {
                String key = queryFieldBo.getEntityNumber() + "_" + queryFieldBo.getFieldNumber();
                if (entityFieldMap.containsKey(key)) {
                    queryFieldBo.setData(entityFieldMap.get(key));
                } else {
                    //布尔复选框
                    if (FieldControlType.CHECKBOX.getValue().equals(queryFieldBo.getControlType())
                            && DataTypeEnum.BOOLEAN.getDataTypeKey().equals(queryFieldBo.getValueType())) {
                        queryFieldBo.setData(getBooleanData());
                    }
                }
            }
        }
    }

    /**
     * Groups the combo fields by entity so each entity's metadata is fetched once. Each ComboProp
     * found is stored under "entity_field" with its items serialized to JSON.
     */
    private Map<String, String> entityFieldMap(List<WarnQueryFieldBo> queryFields) {
        Map<String, List<String>> entityEnumMap = getEntityEnumMap(queryFields);

        Map<String, String> entityFieldMap = new HashMap<>(16);
        entityEnumMap.forEach((key, value) -> {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(key);
            for (String enumField : value) {
                IDataEntityProperty property = mainEntityType.findProperty(enumField);
                // findProperty may return null or a property that is not a combo; the instanceof
                // check skips both cases.
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    entityFieldMap.put(key + "_" + enumField, SerializationUtils.toJsonString(comboItems));
                }
            }
        });
        return entityFieldMap;
    }

    private Map<String, List<String>> getEntityEnumMap(List<WarnQueryFieldBo> queryFields) {
        Map<String, List<String>> entityEnumMap = new HashMap<>(16);
        for (WarnQueryFieldBo queryFieldBo : queryFields) {
            // Only non-virtual fields shown as a single or multi combo are collected. They are
            // grouped by their field entity number into lists of field names, created on the first
            // field of each entity.
            if (!queryFieldBo.isVirtualEntityField() && isComboControl(queryFieldBo.getControlType())) {
                String entityNumber = queryFieldBo._getFieldEntityNumber();
                if (!entityEnumMap.containsKey(entityNumber)) {
                    List<String> enumField = new ArrayList<>( 10);
                    enumField.add(queryFieldBo._getField());
                    entityEnumMap.put(entityNumber, enumField);
                } else {
                    entityEnumMap.get(entityNumber).add(queryFieldBo._getField());
                }
            }
        }
        return entityEnumMap;
    }

    private boolean isComboControl(String controlType) {
        return FieldControlType.COMBO.getValue().equals(controlType)
            || FieldControlType.MUL_COMBO.getValue().equals(controlType);
    }

    /**
     * Builds two items with values "1" and "0" and localized yes/no labels. They are serialized
     * the same way as combo items, so a boolean checkbox gets data in the same shape as an enum
     * field.
     */
    public String getBooleanData() {
        List<ValueMapItem> comboItems = new ArrayList<>();
        comboItems.add(new ValueMapItem("", "1",
            new LocaleString(ResManager.loadKDString("是", "WarningSceneService_0", "hrmp-hrcs-warn-business", new Object[0]))));
        comboItems.add(new ValueMapItem("", "0",
            new LocaleString(ResManager.loadKDString("否", "WarningSceneService_1", "hrmp-hrcs-warn-business", new Object[0]))));
        return SerializationUtils.toJsonString(comboItems);
    }

    /**
     * Integer, long and big decimal value types are numeric; setQueryFieldEnumComboItems gives
     * such fields no combo data.
     */
    private boolean isIndex(String valueType) {
        return DataTypeEnum.INTEGER.getDataTypeKey().equals(valueType)
            || DataTypeEnum.LONG.getDataTypeKey().equals(valueType)
            || DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(valueType);
    }

    /**
     * @return 调用策略配置的跳转处理服务获取预警消息信息
     */
    public EarlyWarnMsgInfo getJumpUrl(EarlyWarnContext earlyWarnContext) {
        String appId = "";
        String serviceName = "";
        DynamicObject schemeDy = earlyWarnContext.getWarnScheme();
        // Returns null, with no remote call, when the context has no scheme, the jump handle is
        // blank, it does not split into exactly two parts, or either part is blank.
        if (schemeDy == null) {
            return null;
        }
        LOG.info("WarningSceneService--getJumpUrl-schemeId:{}", schemeDy.getPkValue());
        String jumpHandle = schemeDy.getString("jumphandle");
        if (StringUtils.isBlank(jumpHandle)) {
            return null;
        }
        // 格式：应用编码.服务名
        String[] split = jumpHandle.split("\\.");
        if (split.length != 2)  {
            return null;
        }
        appId = split[0];
        serviceName = split[1];
        LOG.info("WarningSceneService--getJumpUrl-appId:{},serviceName:{}", appId, serviceName);
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(serviceName)) {
            return null;
        }
        // The cloud number is resolved from the app number and may be "" when no cloud is found.
        final String cloudNmuByAppNum = getCloudNmuByAppNum(appId);
        LOG.info("WarningSceneService--getJumpUrl-cloudNmuByAppNum:{}", cloudNmuByAppNum);

        // The scheme, scene, log id, entity list, query fields, body rows and total from the
        // context are packed into the object passed to the remote method.
        EarlyWarnContextApi earlyWarnContextApi = new EarlyWarnContextApi(schemeDy, earlyWarnContext.getWarnScene(),
            earlyWarnContext.getEarlyWarnLogId(), earlyWarnContext.getWarnEntityList(), earlyWarnContext.getQueryFieldList(),
            earlyWarnContext.getBodyList(), earlyWarnContext.getTotal());

        // 非金蝶isv应用走invokeService，金蝶应用走invokeBizService
        if (!isKingdeeIsv(appId)) {
            LOG.info("WarningSceneService--getJumpUrl-2k");
            // Both branches call "getEarlyWarnMsgInfo" on the configured service with the context
            // as the only argument, and cast the result to EarlyWarnMsgInfo.
            return (EarlyWarnMsgInfo) HRMServiceHelper.invokeService(cloudNmuByAppNum, appId, serviceName, "getEarlyWarnMsgInfo", new Object[]{earlyWarnContextApi});
        }
        return (EarlyWarnMsgInfo) HRMServiceHelper.invokeBizService(cloudNmuByAppNum, appId, serviceName, "getEarlyWarnMsgInfo", new Object[]{earlyWarnContextApi});
    }

    // 查不到应用或isv为kingdee时视为金蝶应用
    public boolean isKingdeeIsv(String bizAppId) {
        // Looks up the business app by number and reads only its isv column; the comparison
        // ignores case.
        DynamicObject bizAppDy = new HRBaseServiceHelper("bos_devportal_bizapp").queryOriginalOne("isv", new QFilter[] { new QFilter("number", "=", bizAppId) });
        return (bizAppDy == null || "kingdee".equalsIgnoreCase(bizAppDy.getString("isv")));
    }

    /**
     * getYZJPublicNumList(获取云之家公众号列表)
     * @return List<YzjPublicNumInfo> 公众号信息列表
     */
    public List<YzjPublicNumInfo> getYZJPublicNumList() {
        List<YzjPublicNumInfo> publicList = new ArrayList<>();
        // Loads the channel records matching the filter from the cache, reading only their
        // mobileappconfig field.
        Map<Object, DynamicObject> publicNumbers = BusinessDataServiceHelper.loadFromCache("msg_channel",
            "mobileappconfig", new QFilter[] {new QFilter("number", "=", "yunzhijia")});
        if (null == publicNumbers || publicNumbers.size() == 0) {
            return publicList;
        }
        JSONArray publicNumberArr = null;
        // Each pass overwrites publicNumberArr, so if several records match, only the array from
        // the last one iterated is used.
        for (Iterator<DynamicObject> iterator = publicNumbers.values().iterator(); iterator.hasNext(); ) {
            publicNumberArr = JSONArray
                .parseArray(iterator.next().getString("mobileappconfig"));
        }
        if (null != publicNumberArr) {
            for (int i = 0; i < publicNumberArr.size(); i++) {
                // Each array element becomes one YzjPublicNumInfo. A key missing from the element
                // leaves the matching field null.
                JSONObject publicNumber = publicNumberArr.getJSONObject(i);
                String pubName = publicNumber.getString("pubaccname");
                String pubNumber = publicNumber.getString("pubaccnumber");
                String pubAppId = publicNumber.getString("appid");
                String pubApiUrl = publicNumber.getString("pubaccapiurl");
                String pubAccessUrl = publicNumber.getString("accrediturl");
                String pubId = publicNumber.getString("pubaccid");
                publicList.add(new YzjPublicNumInfo(pubName, pubNumber, pubId, pubAppId, pubApiUrl, pubAccessUrl));
            }
        }
        return publicList;
    }
}
