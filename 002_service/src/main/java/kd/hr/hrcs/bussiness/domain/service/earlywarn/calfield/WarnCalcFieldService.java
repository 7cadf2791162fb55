/*
 * Reads and writes calculated-field records of the hrcs_warncalfield entity. Each record is tagged
 * with a sourceid and a source kind such as warnfield, warncondition or warnscheme. Loaders filter
 * on those two columns and return an empty array or list when anything throws. The ForBo methods
 * turn records into WarnCalFieldBo objects through CalFieldHelper, passing the parent level's Bos
 * (warning-object template, then scene) as the second argument. The save entry points load the
 * stored records for one source, key them by primary key, and hand them to
 * assembleAndSaveCalFields, which deletes records no Bo carries and saves the rest with their
 * reference entries.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * @description 计算字段服务
 */
@ExcludeFromJacocoGeneratedReport
public class WarnCalcFieldService implements WarnCalFieldConstants {

    private static final Log LOG = LogFactory.getLog(WarnCalcFieldService.class);

    /**
     * Helper bound to the calculated-field entity, shared by every loader and by
     * deleteSchemeAdConditionCalField; assembleAndSaveCalFields creates its own local helper for
     * the same entity instead.
     */
    private final HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper("hrcs_warncalfield");

    /**
     * Marked volatile so the double-checked locking in getInstance never publishes a partly
     * constructed instance to another thread.
     */
    private static volatile WarnCalcFieldService service = null;

    private WarnCalcFieldService() {
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both passed the first check from each creating an instance.
     */
    public static WarnCalcFieldService getInstance() {
        if (service == null) {
            synchronized (WarnCalcFieldService.class) {
                if (service == null) {
                    service = new WarnCalcFieldService();
                }
            }
        }
        return service;
    }

    /**
     * 获取预警对象下指定类型的计算字段
     *
     * @param sourceId 预警对象id
     * @param source   计算字段来源
     * @return 计算字段
     */
    public DynamicObject[] loadAllCalFieldsByType(Object sourceId, String... source) {
        // With no source kinds passed, only the sourceid filter applies, so every calculated field
        // of that source is returned whatever its kind.
        try {
            List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
            qFilters.add(new QFilter("sourceid", "=", sourceId)); // 预警对象
            if(source != null && source.length > 0) {
                qFilters.add(new QFilter("source", "in", Lists.newArrayList(source))); // 计算字段
            }
            return calFieldHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return new DynamicObject[0];
    }

    /**
     * 获取预警对象上所有预警项计算字段
     *
     * @return 计算字段
     */
    public DynamicObject[] loadAllFieldCalFieldsBySourceId(Object sourceId) {
        try {
            // Delegates with the single kind warnfield; failures are already caught by the callee,
            // so this catch is a second guard.
            return loadAllCalFieldsByType(sourceId, "warnfield");
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return new DynamicObject[0];
    }

    /**
     * 获取预警场景下所有的预警项计算字段
     *
     * @param sourceId 预警场景id
     * @return 计算字段
     */
    @Deprecated
    public DynamicObject[] loadCommonConditionCalFieldsBySourceId(Long sourceId) {
        // Uses an equality filter on the kind warncondition instead of delegating to
        // loadAllCalFieldsByType.
        try {
            QFilter[] qFilters = new QFilter[]{
                new QFilter("sourceid", "=", sourceId), // 预警对象
                new QFilter("source", "=", "warncondition") // 一般条件预警项的计算字段
            };
            return calFieldHelper.loadDynamicObjectArray(qFilters);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return new DynamicObject[0];
    }

    /**
     * 获取预警方案下的所有预警项计算字段
     *
     * @param schemeId 预警方案id
     * @return 计算字段
     */
    public DynamicObject[] loadSchemeCalFieldBySchemeId(Object schemeId) {
        try {
            // Same lookup as loadAllCalFieldsByType restricted to kind warnscheme, keyed by the
            // scheme id.
            return loadAllCalFieldsByType(schemeId, "warnscheme");
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return new DynamicObject[0];
    }

    /**
     * 获取预警方案下的所有预警项计算字段
     *
     * @param warnSchemeIds 预警方案id
     * @return 计算字段
     */
    public DynamicObject[] loadCalFieldByWarnSchemeIds(Object[] warnSchemeIds) {
        try {
            // An "in" filter fetches the warnscheme records of several schemes in one query.
            QFilter[] qFilters = new QFilter[]{
                new QFilter("sourceid", "in", warnSchemeIds), // 方案
                new QFilter("source", "=", "warnscheme")
            };
            return calFieldHelper.loadDynamicObjectArray(qFilters);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return new DynamicObject[0];
    }

    /************************以下field为实体字段，calField为计算字段************************/

    /**
     * 获取预警场景下所有的预警项计算字段，包含预警对象
     *
     * @param sceneDy 预警场景
     * @return 计算字段包装对象
     */
    public List<WarnCalFieldBo> loadSceneAllFieldCalFieldsBySourceIdForBo(DynamicObject sceneDy) {
        // Template fields are added before scene fields, so the list keeps that order; any
        // exception, including a scene without warnobjtpl, discards both parts and yields an empty
        // list.
        try {
            List<WarnCalFieldBo> allCalFields = Lists.newArrayListWithExpectedSize(10);
            DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
            allCalFields.addAll(loadAllFieldCalFieldsBySourceIdForBo(objTplDy.getPkValue()));
            allCalFields.addAll(loadAllFieldCalFieldsBySourceIdForBo(sceneDy.getPkValue()));
            return allCalFields;
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return Collections.emptyList();
    }

    /**
     * 获取预警场景/方案/预警对象下所有的预警项计算字段
     *
     * @param sourceId 预警场景/方案/预警对象ID
     * @return 计算字段包装对象
     */
    public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForBo(Object sourceId) {
        try {
            DynamicObject[] calFields = loadAllFieldCalFieldsBySourceId(sourceId);
            // Passes null as the parent Bo list, so the records are assembled with no parent-level
            // Bos supplied.
            return CalFieldHelper.assembleCalFields(calFields,null);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return Collections.emptyList();
    }


    /**
     * 获取预警场景下所有的预警项计算字段，包含预警对象
     *
     * @param sceneDy 预警场景
     * @return 计算字段包装对象
     */
    public List<WarnCalFieldBo> loadAllSceneFieldCalFieldsForBo(DynamicObject sceneDy) {
        try {
            // Scene records are assembled with the template Bos as the parent list, and the result
            // is appended to that same list, so template Bos come first.
            DynamicObject[] sceneFieldCalFields = loadAllFieldCalFieldsBySourceId(sceneDy.getPkValue());
            List<WarnCalFieldBo> objTplFieldCalFields = loadAllFieldCalFieldsBySourceIdForBo(sceneDy.getDynamicObject("warnobjtpl").getPkValue());
            objTplFieldCalFields.addAll(CalFieldHelper.assembleCalFields(sceneFieldCalFields,objTplFieldCalFields));
            return objTplFieldCalFields;
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return Collections.emptyList();
    }

    /**
     * 获取预警场景/方案下所有的预警项计算字段，包含预警对象
     *
     * @param sceneDy 预警场景
     * @param schemeDy 预警方案
     * @return 计算字段包装对象
     */
    public List<WarnCalFieldBo> loadAllSchemeCalFieldsForBo(DynamicObject sceneDy, DynamicObject schemeDy){
        try {
            // Builds the three levels in a chain: scheme records are assembled against the scene
            // Bos, which already include the template Bos.
            DynamicObject[] schemeCalFields = loadSchemeCalFieldBySchemeId(schemeDy.getPkValue());
            List<WarnCalFieldBo> sceneCalFieldBos = loadAllSceneFieldCalFieldsForBo(sceneDy);
            return CalFieldHelper.assembleCalFields(schemeCalFields,sceneCalFieldBos);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return Collections.emptyList();
    }


    /**
     * No try block here, but loadCalFieldByWarnSchemeIds already returns an empty array on
     * failure, so the result is then an empty set.
     */
    public Set<String> getSchemeCalFieldRefFieldAlias(Object[] schemeIds) {
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        DynamicObject[] calFieldDys = getInstance().loadCalFieldByWarnSchemeIds(schemeIds);
        for (DynamicObject calFieldDy : calFieldDys) {
            DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
            for (DynamicObject refFieldDy : refFieldEntry) {
                String refType = refFieldDy.getString("reftype");
                // Entity-field references contribute their alias; calculated-field references
                // contribute the referenced record's number; entries of any other reftype, or with
                // no referenced record, add nothing.
                if (HRStringUtils.equals(refType, "entityfield")) {
                    refFieldAlias.add(refFieldDy.getString("reffieldalias"));
                } else if (HRStringUtils.equals(refType, "calfield")) {
                    DynamicObject refCalFieldDy = refFieldDy.getDynamicObject("refcalfield");
                    if (refCalFieldDy != null) {
                        refFieldAlias.add(refCalFieldDy.getString("number"));
                    }
                }
            }
        }
        return refFieldAlias;
    }

    /**
     * 获取数据类别对应的控制类型
     *
     * @param valueType 数据类型字段
     * @return 控制类型
     */
    public String getControlTypeByValueType(String valueType) {
        try {
            // Control type defaults to text; only long, BigDecimal, integer and boolean data types
            // map to something else. If DataTypeEnum.of yields null, the switch throws, and the
            // catch returns an empty string.
            DataTypeEnum dataTypeEnum = DataTypeEnum.of(valueType);
            String controlType = FieldControlType.TEXT.getValue();
            switch (dataTypeEnum) {
                case LONG:
                    controlType = FieldControlType.BIGINT.getValue();
                    break;
                case BIGDECIMAL:
                    controlType = FieldControlType.DECIMAL.getValue();
                    break;
                case INTEGER:
                    controlType = FieldControlType.INTEGER.getValue();
                    break;
                case BOOLEAN:
                    controlType = FieldControlType.CHECKBOX.getValue();
                    break;
                default:
                    break;
            }
            return controlType;
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return "";
    }

    /**
     * 删除计算字段的校验
     *
     * @param deleteCalFieldNumber 删除的字段number
     * @param allCalFieldBos       所有字段的计算字段bo
     * @return 是否通过删除校验, true表示删除校验可以通过
     */
    public boolean deleteCalField(String deleteCalFieldNumber, List<WarnCalFieldBo> allCalFieldBos, StringBuilder errorMsg) {
        boolean deleteError;
        try {
            StringBuilder refCalFieldNames = new StringBuilder();
            for (WarnCalFieldBo calculateFieldBo : allCalFieldBos) {
                // Scans every Bo for one whose referenced calculated fields include the number
                // being deleted, collecting each referencing Bo's localized name followed by a
                // comma.
                if (calculateFieldBo.getRefCalculateFields().stream()
                    .anyMatch(field -> HRStringUtils.equals(deleteCalFieldNumber, field.getFieldNumber()))) {
                    refCalFieldNames.append(calculateFieldBo.getFieldName().getLocaleValue()).append(",");
                }
            }
            deleteError = refCalFieldNames.length() > 0;
            if (deleteError) {
                // The substring drops the trailing comma: Bos named A and B give "A,B," and the
                // message names "A,B".
                String msg = String.format(Locale.ROOT, ResManager.loadKDString("删除失败，该计算字段被%s计算字段引用。", "WarnExpFieldService_0", "hrmp-hrcs-warn-business", new Object[]{}),
                    refCalFieldNames.substring(0, refCalFieldNames.length() - 1));
                errorMsg.append(msg);
            } else {
                // Only when nothing refers to the field is it removed from the passed list, so the
                // caller's list must be mutable and is changed in place; every Bo with that number
                // is removed.
                allCalFieldBos.removeIf(field -> HRStringUtils.equals(deleteCalFieldNumber, field.getFieldNumber()));
            }
        } catch (Exception exception) {
            // Any exception counts as a failed check and returns false, leaving errorMsg possibly
            // empty.
            LOG.error("error:", exception);
            return false;
        }
        return !deleteError;
    }

    /**
     * 存储预警对象
     *
     * @param isWarnObjTplUpdate 是否预警对象修改
     * @param sourceId           预警对象id
     * @param calFields          计算字段bo
     */
    public void saveCalFieldsForWarnObjTpl(boolean isWarnObjTplUpdate, Long sourceId, List<WarnCalFieldBo> calFields) {
        try {
            DynamicObject[] calFieldLoads;
            // On creation the map stays empty, so every Bo is saved as a new record and no stored
            // record is deleted.
            Map<Object, DynamicObject> calFieldsLoadMap = Collections.emptyMap();
            // 下方是否主动同步的判断，如果预警场景没有引用，则不进行同步操作
            boolean warnObjRefByScene = false;
            if (isWarnObjTplUpdate) {
                calFieldLoads = loadAllFieldCalFieldsBySourceId(sourceId); // 获取当前已经存储的计算字段
                // Keys the stored records by primary key so assembleAndSaveCalFields can match
                // them to Bo ids; a repeated key would make toMap throw.
                calFieldsLoadMap = Arrays.stream(calFieldLoads).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
                // The reference flag is only looked up on update; on creation it stays false.
                warnObjRefByScene = WarnObjTplService.getInstance().isWarnObjRefByScene(sourceId);
            }
            // Exceptions from the save are logged and passed on, so the caller's save fails with
            // them.
            assembleAndSaveCalFields(sourceId, calFields, calFieldsLoadMap, warnObjRefByScene);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            throw exception;
        }
    }

    /**
     * 存储预警场景(预警项计算字段)
     * @param isSceneUpdate 是否预警场景修改
     * @param sourceId 预警场景id
     * @param calFields 计算字段
     */
    public void saveCalFieldsForScene(boolean isSceneUpdate, Object sourceId, List<WarnCalFieldBo> calFields) {
        try {
            DynamicObject[] calFieldLoads; // 所有计算字段的dy
            Map<Object, DynamicObject> calFieldsLoadMap = Collections.emptyMap(); // 所有计算字段的dyMap
            // 下方是否主动同步的判断，如果方案没有引用，则不进行同步操作
            boolean sceneRefByScheme = false;
            if (isSceneUpdate) {
                calFieldLoads = loadAllFieldCalFieldsBySourceId(sourceId); // 获取当前已经存储的计算字段
                calFieldsLoadMap = Arrays.stream(calFieldLoads).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
                // Whether a scheme refers to this scene becomes the isRef flag passed to
                // assembleAndSaveCalFields.
                sceneRefByScheme = WarningSceneService.getInstance().isWarnObjRefByScheme(sourceId);
            }
            assembleAndSaveCalFields(sourceId, calFields, calFieldsLoadMap, sceneRefByScheme);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            throw exception;
        }
    }

    /**
     * 存储预警方案(满足条件)的高级条件的计算字段
     *
     * @param warnSchemeId 预警方案id
     * @param calFields    计算字段
     */
    public void saveCalFieldForSchemeHighCondition(Long warnSchemeId, List<WarnCalFieldBo> calFields){
        try{
            // Unlike the other save methods, stored scheme records are always loaded, and isRef is
            // always false.
            DynamicObject[] calFieldLoads = loadSchemeCalFieldBySchemeId(warnSchemeId); // 所有计算字段
            Map<Object, DynamicObject> calFieldMap = Arrays.stream(calFieldLoads).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
            assembleAndSaveCalFields(warnSchemeId, calFields, calFieldMap,false);
        }catch (Exception exception){
            LOG.error("error:", exception);
            // Rethrown after logging so the caller's save fails instead of silently losing the
            // calculated fields.
            throw exception;
        }
    }

    /**
     * Works in two passes over the Bos: the first writes each record's columns and entity-field
     * references and gives new Bos ids, the second adds calculated-field references once every id
     * is known. Then records to drop are deleted and the collection is saved.
     */
    private void assembleAndSaveCalFields(Object sourceId, List<WarnCalFieldBo> calFields, Map<Object, DynamicObject> calFieldsLoadMap, boolean isRef) {
        HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper("hrcs_warncalfield");
        DynamicObjectCollection calFieldCol = new DynamicObjectCollection();
        // 原有计算字段，现在没有的删掉
        List<Object> deleteIds = Lists.newArrayListWithCapacity(10);
        if (isRef){
            for (WarnCalFieldBo calculatedField : calFields){
                String id = calculatedField.getId();
                if (HRStringUtils.isNotEmpty(id)){
                    DynamicObject calFieldDy = calFieldsLoadMap.get(Long.valueOf(id));
                    if (calFieldDy == null) {
                        continue;
                    }
                    boolean isSelected = calFieldDy.getBoolean("isselected");
                    if (isSelected && !calculatedField.getSelected()){
                        calculatedField.setSelected(false);
                    }
                    if (!isSelected && calculatedField.getSelected()){
                        calculatedField.setSelected(true);
                    }
                }
            }
        }
        // 原数据必须校验是否被引用，引用则不能删除，只能置为不可用
        Set<Long> ids = calFields.stream().filter(calFieldBo -> HRStringUtils.isNotEmpty(calFieldBo.getId())).map(calFieldBo -> Long.valueOf(calFieldBo.getId())).collect(Collectors.toSet());
        // Each stored record whose id no Bo carries is queued for deletion, which is how a field
        // removed in the editor disappears from storage.
        for (DynamicObject dy : calFieldsLoadMap.values()) {
            Long id = dy.getLong("id");
            if (!ids.contains(id)) {
                // 如果被引用，则不删除这个字段(只有预警项使用)
                Optional<WarnCalFieldBo> calFieldBo = calFields.stream().filter(field -> HRStringUtils.isNotEmpty(field.getId())).filter(field -> Objects.equals(Long.valueOf(field.getId()), id)).findAny();
                if (isRef && calFieldBo.isPresent() && calFieldBo.get().getSelected()) {
                    continue;
                }
                deleteIds.add(id);
            }
        }

        // 第一遍组装数据，插入新的ID
        long newDataCount = calFields.stream().filter(field -> HRStringUtils.isEmpty(field.getId())).count();
        long[] newIds = ORM.create().genLongIds("hrcs_warncalfield", (int) newDataCount);
        int index = 0;
        Map<String, Long> numberToIdMap = Maps.newHashMapWithExpectedSize(calFields.size());
        for (WarnCalFieldBo calField : calFields) {
            String fieldSourceId = calField.getSourceId();
            // A Bo whose sourceId is set and differs from this source belongs to another level. It
            // is neither written nor deleted, and its id is still in the ids set above.
            if (HRStringUtils.isNotEmpty(fieldSourceId) && !String.valueOf(sourceId).equals(fieldSourceId)) {
                continue;
            }
            long calFieldId = 0;
            if (HRStringUtils.isNotEmpty(calField.getId())) {
                calFieldId = Long.parseLong(calField.getId());
            }
            DynamicObject calFieldDy = calFieldsLoadMap.get(calFieldId);
            if (calFieldDy == null) {
                calFieldDy = calFieldHelper.generateEmptyDynamicObject();
                calFieldDy.set("id", newIds[index]);
                // Writing the new id back into the Bo lets the second pass find this record in
                // fieldDyMap by calField.getId().
                calField.setId(String.valueOf(newIds[index]));
                // Records number to id so references to a field created in this same save can be
                // resolved. For example, new field a gets id 1001, and a new field b referring to
                // an id-less a later resolves 1001 from this map.
                numberToIdMap.put(calField.getFieldNumber(), newIds[index]);
                index++;
            } else {
                if (HRStringUtils.isNotEmpty(calField.getId())) {
                    numberToIdMap.put(calField.getFieldNumber(), Long.valueOf(calField.getId()));
                }
            }
            calFieldDy.set("index", calField.getIndex());
            calFieldDy.set("number", calField.getFieldNumber());
            calFieldDy.set("name", calField.getFieldName());
            calFieldDy.set("type", calField.getType());
            calFieldDy.set("valuetype", calField.getValueType());
            calFieldDy.set("controltype", calField.getControlType());
            calFieldDy.set("expr", calField.getExpr());
            calFieldDy.set("viewexpr", calField.getViewExpr());
            calFieldDy.set("source", calField.getSource());
            calFieldDy.set("order", calField.getOrder());
            calFieldDy.set("isselected", calField.getSelected());
            calFieldDy.set("calmethod", calField.getCalMethod());
            calFieldDy.set("hidefield", calField.isHideField());
            calFieldDy.set("sourceid", sourceId);
            DynamicObjectCollection refFieldEntry;
            // Stored records keep their entry collection but it is cleared, so references are
            // fully rebuilt from the Bo instead of merged with old ones; new records get a fresh
            // empty collection.
            if (calFieldDy.getDataEntityState().getFromDatabase()) {
                refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
                refFieldEntry.clear();
            } else {
                refFieldEntry = calFieldHelper.generateEmptyEntryCollection(calFieldDy, "reffieldentry");
            }
            // 引用的实体字段
            for (String refEntityFieldAlias : calField.getRefEntityFields()) {
                DynamicObject refExpFieldDy = calFieldHelper.generateEmptyEntryDynamicObject("reffieldentry");
                refExpFieldDy.set("reftype", "entityfield");
                refExpFieldDy.set("reffieldalias", refEntityFieldAlias);
                refFieldEntry.add(refExpFieldDy);
            }
            calFieldCol.add(calFieldDy);
        }
        // Index of the records being saved by id. A second Bo carrying the same id would make
        // toMap throw.
        Map<Long, DynamicObject> fieldDyMap = calFieldCol.stream().collect(Collectors.toMap(field -> field.getLong("id"), field -> field));
        // 更新字段中的引用计算字段
        for (WarnCalFieldBo calField : calFields) {
            String refOwnerSourceId = calField.getSourceId();
            // The same ownership test as the first pass, so only records built above receive
            // calculated-field references.
            if (HRStringUtils.isNotEmpty(refOwnerSourceId) && !String.valueOf(sourceId).equals(refOwnerSourceId)) {
                continue;
            }
            List<WarnCalFieldBo> refCalculateFields = calField.getRefCalculateFields();
            for (WarnCalFieldBo refCalField : refCalculateFields) {
                DynamicObject refExpFieldDy = calFieldHelper.generateEmptyEntryDynamicObject("reffieldentry");
                refExpFieldDy.set("reftype", "calfield");
                Long refId;
                // An id on the referenced Bo wins; without one, the referenced field must have
                // been created in this save and is found by its number.
                if (HRStringUtils.isNotEmpty(refCalField.getId())) {
                    refId = Long.parseLong(refCalField.getId());
                } else {
                    refId = numberToIdMap.get(refCalField.getFieldNumber());
                }
                // 引用表达式中不存在该计算字段，若引用计算字段被删除后，没有及时同步预警方案，预警方案中保存的引用数据，可能已经不存在
                if (refId != null && refId != 0L) {
                    refExpFieldDy.set("refcalfield", refId);
                    DynamicObject fieldDy = fieldDyMap.get(Long.valueOf(calField.getId()));
                    DynamicObjectCollection refFieldDys = fieldDy.getDynamicObjectCollection("reffieldentry");
                    refFieldDys.add(refExpFieldDy);
                }
            }
        }
        // Deletion runs before the save, so ids dropped from the Bos are gone before the remaining
        // records are written.
        calFieldHelper.delete(deleteIds.toArray(new Object[0]));
        calFieldHelper.save(calFieldCol);
    }

    /**
     * 当预警条件改为一般条件时要删除方案下的高级条件计算字段
     * @param schemeId 预警方案Id
     */
    public void deleteSchemeAdConditionCalField(long schemeId){
        // Removes every warnscheme record under the scheme in one filtered delete; there is no try
        // block, so failures reach the caller.
        calFieldHelper.deleteByFilter(new QFilter[]{
            new QFilter("sourceid","=",schemeId),
            new QFilter("source","=","warnscheme")
        });
    }
    
}
