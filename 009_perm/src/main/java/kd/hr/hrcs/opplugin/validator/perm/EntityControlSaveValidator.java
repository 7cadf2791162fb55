/*
 * Checks entity permission-control records when they are saved through an import. It batch-loads
 * disabled dimensions, the existing control rows, entity model types and dynamic-form field lists
 * for all records first. Each record's entry rows are then checked against the fields allowed for
 * its entity. Any failures are collected into one message per record. Records that pass feed
 * dimension sync maps, business-unit ids and before/after log models. These are written to the
 * operation options as JSON strings once every record has been processed.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlEntryRowModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlModel;
import kd.hr.hrcs.common.constants.perm.log.PermLogConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Description: 业务对象控权配置-导入数据校验
 *
 */
@ExcludeFromJacocoGeneratedReport
public class EntityControlSaveValidator extends HRDataBaseValidator {

    /**
     * Runs only when the operation key is "save" and the "importtype" option variable is
     * non-empty; any other save gets no checks from this method.
     */
    @Override
    public void validate() {
        String importType = getOption().getVariableValue("importtype", null);
        String operateKey = getOperateKey();
        if (HRStringUtils.equals(operateKey, "save") && HRStringUtils.isNotEmpty(importType)) {
            // 导入保存校验
            importValidate(getDataEntities(), importType);
        }
    }

    /**
     * 导入数据校验
     *
     * @param dataEntities 实体数据
     * @param importType 导入类型
     */
    private void importValidate(ExtendedDataEntity[] dataEntities, String importType) {
        // 维度是否被禁用
        List<String> disableDimensions = queryDisableDimension();
        // 导入数据涉及的业务对象编码
        List<String> entityNumbers = Arrays.stream(dataEntities)
            .map(it -> it.getDataEntity().getDynamicObject("entitytype").getString("number")).collect(
                Collectors.toList());
        // 已存在的数据
        Map<String, List<String>> entityProps = new HashMap<>(16);
        // Besides returning the existing rows keyed "entity#entryId", this fills entityProps with
        // every field key already configured per entity, which the duplicate check reads later.
        Map<String, Map<String, String>> existEntityCtrl = queryExistEntityCtrl(entityNumbers, entityProps);
        // 实体对象模型类型
        Map<String, Boolean> entityModelTypes = queryEntityModelType(entityNumbers);
        // 获取已维护的属性信息（动态表单）
        Map<String, List<String>> allDynaFormCtrl = queryAllDynaFormCtrl(entityNumbers);
        // 获取业务对象的字段
        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
        // One empty parameter map is shared by every call to parsePropertySub in the loop.
        Map<String, Object> customParams = new HashMap<>(0);
        // 业务对象-业务单元功能id映射
        Map<String, Long> entityBuCaMap = new HashMap<>(16);
        // 同步信息（控制字段必录Map）
        // 格式: {维度ID : {实体编码#appId : [字段编码列表] }
        Map<Long, Map<String, List<String>>> syncMustDims = new HashMap<>(16);
        // 同步信息（控制字段非必录Map）
        Map<Long, Map<String, List<String>>> syncUnMustDims = new HashMap<>(16);
        // Receives only the entity numbers of records that passed every check.
        List<String> entityIds = new ArrayList<>(dataEntities.length);
        // 记录操作前后的对比，用于记录操作日志
        List<EntityCtrlModel> entityCtrlModels = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObject entityType = dataEntity.getDynamicObject("entitytype");
            String entity = entityType.getString("number");
            String appId = entityType.getString("bizappid.id");
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // 允许维护的属性
            List<String> allProps = new ArrayList<>(10);
            // 非数据库字段
            List<String> noDBProps = new ArrayList<>(10);
            // 获取可维护的字段（根据模型区分）
            getEntityFields(entity, entityModelTypes.get(entity), allDynaFormCtrl, customQuery, customParams,
                extDataEntity, allProps, noDBProps);
            // getEntityFields leaves allProps empty when it fails; such a record is skipped
            // entirely, contributing no row checks, sync entries or log model.
            if (CollectionUtils.isEmpty(allProps)) {
                continue;
            }
            List<String> propKeys = new ArrayList<>(entryEntity.size());
            boolean errorFlag = false;
            StringBuilder errMsg = new StringBuilder();
            // The message always starts with the entity prefix, so it is never empty; errorFlag,
            // not the message length, decides whether it is reported.
            errMsg.append(ResManager.loadKDString("【%s】", "EntityControlSaveValidator_12", "hrmp-hrcs-opplugin",
                entity));
            List<EntityCtrlEntryRowModel> beforeOpData =
                Lists.newArrayListWithExpectedSize(entryEntity.size());
            List<EntityCtrlEntryRowModel> afterOpData = Lists.newArrayListWithExpectedSize(entryEntity.size());
            // 操作类型
            long logType = PermLogConstants.TYPE_ENTITYCTRL_ADD;
            for (DynamicObject entryRow : entryEntity) {
                long entryId = entryRow.getLong("id");

                DynamicObject dimension = entryRow.getDynamicObject("dimension");
                String dimNumber = dimension.getString("number");

                String propKey = entryRow.getString("propkey");
                String authRange = entryRow.getString("authrange");
                // The checks do not stop at the first failure, so one row can append several
                // messages to the same record's error text.
                if (disableDimensions.contains(dimNumber)) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("维度编码“%s”已经禁用，不允许导入\n",
                        "EntityControlSaveValidator_10", "hrmp-hrcs-opplugin", dimNumber));
                }
                // A field key that is missing from the allowed list fails the row.
                if (!allProps.contains(propKey)) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("字段不存在：字段=%s\n", "EntityControlSaveValidator_2",
                        "hrmp-hrcs-opplugin",
                        propKey));
                }
                // Field keys already saved for this entity; null or empty when the entity has no
                // saved configuration.
                List<String> props = entityProps.get(entity);
                // 导入的数据中，业务对象字段不能重复
                if (propKeys.contains(propKey) || (HRStringUtils.equals(importType, "new")
                    && CollectionUtils.isNotEmpty(props) && props.contains(propKey))) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString("存在重复的业务对象字段“%s”，请检查\n",
                        "EntityControlSaveValidator_11", "hrmp-hrcs-opplugin", propKey));
                }
                // 非数据库字段的控制范围，必须是【基础资料选择范围】
                if (noDBProps.contains(propKey) && !HRStringUtils.equals(authRange, "2")) {
                    errorFlag = true;
                    errMsg.append(ResManager.loadKDString(
                        "字段“%s”的【控权范围】须设置为“基础资料选择范围”\n",
                        "EntityControlSaveValidator_7", "hrmp-hrcs-opplugin", propKey));
                }
                // The key is recorded even for rows that failed, so later repeats of it are still
                // caught.
                propKeys.add(propKey);
                EntityCtrlEntryRowModel afterOpRow =
                    new EntityCtrlEntryRowModel(propKey, dimension.getString("name"), authRange,
                        entryRow.getBoolean("ismust"));
                // Every row goes into the after-image, whether it is new or updates an existing
                // row.
                afterOpData.add(afterOpRow);
                // An entry id of 0 means a new row, which has nothing to compare against and adds
                // no before-image.
                if (0L == entryId) {
                    continue;
                }

                // Built in the same "entity#entryId" form that queryExistEntityCtrl uses for its
                // keys.
                String entityEntryKey = entity + "#" + entryId;
                // 单据内码不为空表示在更新维护情况
                Map<String, String> existRow = existEntityCtrl.get(entityEntryKey);
                // A non-zero id with no matching saved row gets no before-image and leaves the log
                // type unchanged.
                if (MapUtils.isNotEmpty(existRow)) {
                    logType = PermLogConstants.TYPE_ENTITYCTRL_MODIFY;
                    StringBuilder fields = new StringBuilder();
                    // On an existing row the field key and dimension cannot change; auth range and
                    // the must flag may.
                    if (!HRStringUtils.equals(propKey, existRow.get("propkey"))) {
                        errorFlag = true;
                        fields.append(ResManager.loadKDString("字段、", "EntityControlSaveValidator_13",
                            "hrmp-hrcs-opplugin"));
                    }
                    if (!HRStringUtils.equals(dimNumber, existRow.get("dimension"))) {
                        errorFlag = true;
                        fields.append(ResManager.loadKDString("维度、", "EntityControlSaveValidator_14",
                            "hrmp-hrcs-opplugin"));
                    }
                    // Drops the trailing separator. Example: if both values changed, "字段、维度、"
                    // becomes "字段、维度" in the message.
                    if (fields.length() > 0) {
                        errMsg.append(
                            String.format(ResManager.loadKDString(
                                "不允许更新内码“%1$s”的%2$s。如需更改，请在系统删除记录后再更新。\n",
                                "EntityControlSaveValidator_4", "hrmp-hrcs-opplugin"), entryId,
                                fields.deleteCharAt(fields.length() - 1)));
                    }
                    // The saved must flag is held as a string, so only the exact text "true"
                    // yields TRUE.
                    EntityCtrlEntryRowModel beforeOpRow = new EntityCtrlEntryRowModel(existRow.get("propkey"),
                        existRow.get("dimensionName"), existRow.get("authrange"),
                        HRStringUtils.equals("true", existRow.get("ismust")) ? Boolean.TRUE : Boolean.FALSE);
                    beforeOpData.add(beforeOpRow);
                }
            }
            // A failed record adds nothing to the business-unit map, entity list, log models or
            // sync maps.
            if (errorFlag) {
                addErrorMessage(extDataEntity, errMsg.toString());
            } else {
                // 查询业务对象对应的业务单元功能id
                Long buId = Long.valueOf(HRBuCaServiceHelper.getBuCaFunc(entity, appId));
                entityBuCaMap.put(entity, buId);
                entityIds.add(entity);
                // Compares the rows ignoring order. For a record that only adds rows the
                // before-image is empty, so any rows at all produce a log model; a record with no
                // rows produces none.
                if (!CollectionUtils.isEqualCollection(beforeOpData, afterOpData)) {
                    EntityCtrlModel entityCtrlModel = new EntityCtrlModel(entity);
                    entityCtrlModel.setBeforeEntryRows(beforeOpData);
                    entityCtrlModel.setAfterEntryRows(afterOpData);
                    entityCtrlModel.setLogType(logType);
                    entityCtrlModels.add(entityCtrlModel);
                }
                // 必录的维度
                Set<Long> mustDimIds = entryEntity.stream()
                    .filter(it -> it.getBoolean("ismust"))
                    .map(it -> it.getLong("dimension.id")).collect(
                        Collectors.toSet());
                // Example: rows (d1,a,must), (d1,b,not), (d2,c,not) give syncMustDims
                // {d1:{entity#app:[a,b]}} and syncUnMustDims {d2:{entity#app:[c]}}.
                for (DynamicObject entryRow : entryEntity) {
                    boolean isMust = entryRow.getBoolean("ismust");
                    long dimId = entryRow.getLong("dimension.id");
                    String propKey = entryRow.getString("propkey");
                    // 如果本身就是必录的，那么记录到同步信息中，反之则记录至非必录的Map中
                    if (isMust) {
                        addSyncInfo(syncMustDims, dimId, entity, appId, propKey);
                    } else if (mustDimIds.contains(dimId)) {
                        // 如果维度在当前行是非必录但在其他行是必录的，也是记录至必录的Map中
                        addSyncInfo(syncMustDims, dimId, entity, appId, propKey);
                    } else {
                        // 维度在所有行都非必录，记录至非必录的Map中
                        addSyncInfo(syncUnMustDims, dimId, entity, appId, propKey);
                    }
                }
            }
        }
        // These are written even when every record failed; the collections are then empty.
        getOption().setVariableValue("entityIds", SerializationUtils.toJsonString(entityIds));
        getOption().setVariableValue("syncMustDims", SerializationUtils.toJsonString(syncMustDims));
        getOption().setVariableValue("syncUnMustDims", SerializationUtils.toJsonString(syncUnMustDims));
        getOption().setVariableValue("entityBuCaMap", SerializationUtils.toJsonString(entityBuCaMap));
        // The log models are serialized with fastjson rather than SerializationUtils.
        getOption().setVariableValue("entityCtrlModels", JSONArray.toJSONString(entityCtrlModels));
    }

    /**
     * 构造同步需要使用的字段(维度ID:{实体编码#应用标识：[字段1,字段2...]})
     *
     * @param toSyncMap 同步入参
     * @param dimId 维度
     * @param entity 实体编码
     * @param appId 应用标识
     * @param propKey 字段编码
     */
    private void addSyncInfo(Map<Long, Map<String, List<String>>> toSyncMap, long dimId, String entity,
        String appId, String propKey) {
        // 维度下的实体字段信息
        Map<String, List<String>> entityProps = toSyncMap.computeIfAbsent(dimId, (key) -> new HashMap<>(16));
        // 字段信息
        List<String> properties = entityProps.computeIfAbsent(entity + "#" + appId, (key) -> new ArrayList<>(10));
        // Keys are appended without de-duplication, so a field repeated under the same dimension
        // appears twice.
        properties.add(propKey);
    }

    /**
     * Fills allProps (and for ordinary models noDBProps) as output lists. On failure it adds an
     * error and returns with allProps still empty.
     */
    private void getEntityFields(String entity, Boolean modelType,
        Map<String, List<String>> allDynaFormCtrl,
        ChoiceFieldPageCustomQueryService customQuery,
        Map<String, Object> customParams,
        ExtendedDataEntity extDataEntity,
        List<String> allProps,
        List<String> noDBProps) {
        // True for dynamic-form and report-form models, as set in queryEntityModelType.
        if (modelType) {
            // 如果是动态模型
            List<String> props = allDynaFormCtrl.get(entity);
            // Dynamic models have no stored fields, so their fields come only from the
            // dynamic-form control configuration.
            if (CollectionUtils.isEmpty(props)) {
                addErrorMessage(extDataEntity, ResManager.loadKDString(
                    "无可配置的属性，请在动态表单控权配置中维护相关数据。", "EntityControlSaveValidator_5",
                    "hrmp-hrcs-opplugin", entity));
                return;
            }
            allProps.addAll(props);
        } else {
            // 如果是普通模型，从元数据中解析字段
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
            // An entity number with no metadata is reported and the record gets no allowed fields.
            if (ObjectUtils.isEmpty(dataEntityType)) {
                addErrorMessage(extDataEntity, ResManager.loadKDString(
                    "不存在业务对象.编码=?的业务对象。", "EntityControlSaveValidator_6", "hrmp-hrcs-opplugin", entity));
                return;
            }
            // The "1=1" filter is passed with a null second argument; each returned map's
            // "field_id" becomes an allowed field, and noDBProps is filled by the call.
            List<String> list = customQuery
                .parsePropertySub(dataEntityType, null, customParams, "1=1", noDBProps).stream()
                .map(it -> it.get("field_id")).collect(
                    Collectors.toList());
            allProps.addAll(list);
        }
    }

    /**
     * 已存在的实体控权配置
     */
    private Map<String, Map<String, String>> queryExistEntityCtrl(List<String> entityNumbers,
        Map<String, List<String>> entityProps) {
        // Loads the saved configurations for all imported entities in one query, so the loop needs
        // no per-row lookups.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] entityCtrls = serviceHelper.query("entitytype,"
                + "entryentity.id,"
                + "entryentity.ismust,"
                + "entryentity.dimension,"
                + "entryentity.propkey,"
                + "entryentity.authrange,"
                + "entryentity.desc,"
                + "entryentity.issyspreset",
            new QFilter[] {new QFilter("entitytype", "in", entityNumbers)});
        // Example key: entity "x" with entry id 123 is stored as "x#123".
        Map<String, Map<String, String>> existEntityCtrl = new HashMap<>(entityCtrls.length);
        Map<String, List<String>> entityPropsTemp = new HashMap<>(16);
        for (DynamicObject entityCtrl : entityCtrls) {
            String entity = entityCtrl.getString("entitytype.id");
            // A list is created for every configuration found, even one with no entry rows.
            List<String> props = entityPropsTemp.computeIfAbsent(entity, (key) -> new ArrayList<>(10));
            for (DynamicObject row : entityCtrl.getDynamicObjectCollection("entryentity")) {
                String entryId = row.getString("id");
                String propKey = row.getString("propkey");
                Map<String, String> rowInfo = new HashMap<>(5);
                // The per-entity list is not de-duplicated.
                props.add(propKey);
                rowInfo.put("propkey", propKey);
                rowInfo.put("dimension", row.getString("dimension.number"));
                rowInfo.put("dimensionName", row.getString("dimension.name"));
                rowInfo.put("authrange", row.getString("authrange"));
                rowInfo.put("ismust", row.getString("ismust"));
                existEntityCtrl.put(entity + "#" + entryId, rowInfo);
            }
        }
        // Copied into the caller's map only after the whole result has been built.
        entityProps.putAll(entityPropsTemp);
        return existEntityCtrl;
    }

    /**
     * 查询实体对象模型
     */
    private Map<String, Boolean> queryEntityModelType(List<String> entityNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
        // A model counts as dynamic when its modeltype is DynamicFormModel or ReportFormModel. If
        // an id appears twice, the merge function returns its second argument, so the later
        // record's value is kept.
        return serviceHelper.queryOriginalCollection("id,number,modeltype",
                new QFilter[] {new QFilter("id", "in", entityNumbers)}).stream()
            .collect(Collectors.toMap(it -> it.getString("id"),
                it -> HRStringUtils.equals(it.getString("modeltype"), "DynamicFormModel")
                    || HRStringUtils.equals(it.getString("modeltype"), "ReportFormModel"),
                (newVal, oldVal) -> oldVal));
    }

    /**
     * 获取实体对象维护的字段信息
     */
    private Map<String, List<String>> queryAllDynaFormCtrl(List<String> entityNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        DynamicObject[] dynaForms = serviceHelper.query("entitytype.id,entryentity.propkey",
            new QFilter[] {new QFilter("entitytype", "in", entityNumbers)});

        // Maps each entity to the field keys of its dynamic-form control record. If an entity has
        // several records, only the later one's list is kept, not a union.
        return Arrays.stream(dynaForms)
            .collect(Collectors.toMap(it -> it.getString("entitytype.id"),
                it -> it.getDynamicObjectCollection("entryentity").stream()
                    .map(rs -> rs.getString("propkey")).collect(Collectors.toList()),
                (newVal, oldVal) -> oldVal));
    }

    /**
     * 已禁用的维度编码
     */
    private List<String> queryDisableDimension() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        // A dimension counts as disabled when its enable value is "0"; only its number is
        // returned, for the contains check in the row loop.
        DynamicObjectCollection dimensionCol = serviceHelper.queryOriginalCollection("number,enable",
            new QFilter[] {new QFilter("enable", "=", "0")});
        return dimensionCol.stream().map(it -> it.getString("number"))
            .collect(
                Collectors.toList());
    }
}
