/*
 * Loads the stored join entities, entity relations and query fields of a warning object template
 * by source id and turns them into business objects for the early-warning pages. It adds entity
 * display names and field metadata on the way. The public load methods fetch raw rows through four
 * helpers bound to their entity forms, and the queryAndAssemble methods call them and fill the
 * business objects. Form-side helpers read query and calculated fields from a view's page cache,
 * find the next tab, and attach combo or yes/no option lists as JSON to query fields. An app cache
 * keyed by template id holds the set of referenced field aliases.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * The helpers are fixed at construction and nothing else is stored per call, so one instance can
 * serve concurrent callers.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplService implements WarnObjTplConstants {
    private static final Log LOG = LogFactory.getLog(WarnObjTplService.class);
    /**
     * Volatile is needed for the double-checked locking below, so a thread that sees a non-null
     * value also sees a fully constructed instance.
     */
    private static volatile WarnObjTplService service = null;
    private final HRBaseServiceHelper warnObjTplHelper;
    private final HRBaseServiceHelper joinEntityHelper;
    private final HRBaseServiceHelper queryFieldHelper;
    private final HRBaseServiceHelper entityRelationHelper;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static WarnObjTplService getInstance() {
        if (service == null) {
            synchronized (WarnObjTplService.class) {
                if (service == null) {
                    service = new WarnObjTplService();
                }
            }
        }
        return service;
    }

    /**
     * Each helper is bound to one entity form. The load methods below read through them.
     */
    public WarnObjTplService() {
        this.warnObjTplHelper = new HRBaseServiceHelper("hrcs_warnobjtpl");
        this.joinEntityHelper = new HRBaseServiceHelper("hrcs_warnscenejoinentity");
        this.queryFieldHelper = new HRBaseServiceHelper("hrcs_warnscenequeryfield");
        this.entityRelationHelper = new HRBaseServiceHelper("hrcs_warnsceneentityrel");
    }

    /**
     * Resolves the app number to an app id, then the app id to its business cloud. The cloud
     * number is lowercased with Locale.ROOT so the result does not depend on the server's default
     * locale. An empty string comes back when no cloud is found.
     */
    public String getCloudNmuByAppNum(String appNum) {
        String appId = (String) DispatchServiceHelper.invokeBOSService("bos", "BizAppService", "getAppIdByAppNumber", new Object[]{appNum});
        DynamicObject dynamicObject = (DynamicObject) DispatchServiceHelper.invokeBOSService("bos", "BizCloudService", "getBizCloudByAppID", new Object[]{appId});
        if (Objects.nonNull(dynamicObject)) {
            return dynamicObject.getString("number").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Returns every join-entity row whose sourceid matches, in no particular order.
     * queryAndAssembleJoinEntities sorts them afterwards.
     */
    public DynamicObject[] loadJoinEntities(Long sourceId) {
        QFilter[] qFilters = {new QFilter("sourceid", "=", sourceId)};
        return this.joinEntityHelper.loadDynamicObjectArray(qFilters);
    }

    public DynamicObject[] loadEntityRelations(Long sourceId) {
        QFilter[] qFilters = {new QFilter("sourceid", "=", sourceId)};
        return this.entityRelationHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Both filters apply, so only rows of this source whose alias is in the given set are
     * returned.
     */
    public DynamicObject[] loadQueryFieldsByFieldAlias(Long sourceId, Set<String> fieldAliasSet) {
        QFilter[] qFilters = {new QFilter("sourceid", "=", sourceId), new QFilter("fieldalias", "in", fieldAliasSet)};
        return this.queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    public DynamicObject[] loadQueryFields(Long sourceId) {
        QFilter[] qFilters = {new QFilter("sourceid", "=", sourceId)};
        return this.queryFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Builds one join-entity object per stored row and fills in its long number, parent long
     * number, level and display name. The result is sorted by long number.
     */
    public List<WarnJoinEntityBo> queryAndAssembleJoinEntities(Long sourceId) {
        DynamicObject[] joinEntityCol = loadJoinEntities(sourceId);
        List<WarnJoinEntityBo> joinEntities = Lists.newArrayListWithCapacity(joinEntityCol.length);
        // Entity numbers are gathered into a set so that all names come from a single query on
        // bos_entityobject rather than one query per row.
        Set<String> entityNums = Arrays.stream(joinEntityCol).map(dy -> {
            return dy.getString("entitynumber");
        }).collect(Collectors.toSet());
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name", new QFilter[]{new QFilter("number", "in", entityNums)});
        Map<String, String> entityNumMap = (Map) entityDys.stream().collect(Collectors.toMap((dy) -> {
            return dy.getString("number");
        }, (dy) -> {
            return dy.getString("name");
        }));

        for (DynamicObject joinEntityDy : joinEntityCol) {
            WarnJoinEntityBo joinEntity = new WarnJoinEntityBo();
            joinEntity.setId(joinEntityDy.getString("id"));
            joinEntity.setSource(joinEntityDy.getString("source"));
            joinEntity.setSourceId(joinEntityDy.getString("sourceid"));
            String type = joinEntityDy.getString("type");
            String longNumber = joinEntityDy.getString("longnumber");
            // When no long number is stored, the main entity becomes the root "0" and any other
            // entity becomes "0!" plus its index. For example, index 3 gives "0!3".
            if (HRStringUtils.isEmpty(longNumber)) {
                if (HRStringUtils.equals(type, "main")) {
                    joinEntity.setLongNumber("0");
                } else {
                    int index = joinEntityDy.getInt("index");
                    joinEntity.setLongNumber("0!" + index);
                }
            } else {
                joinEntity.setLongNumber(joinEntityDy.getString("longnumber"));
            }

            // The long number is re-read from the object so that stored and derived values go
            // through the same parent and level logic.
            longNumber = joinEntity.getLongNumber();
            // The parent is everything before the last "!". For example, "0!3!1" has parent "0!3",
            // while the root "0" has no "!" and gets a null parent.
            if (longNumber.contains("!")) {
                joinEntity.setParentLongNumber(longNumber.substring(0, longNumber.lastIndexOf("!")));
            } else {
                joinEntity.setParentLongNumber((String) null);
            }

            // The level is the segment count minus one. "0!3!1" has three segments and so level 2,
            // and the root "0" is level 0.
            if (HRStringUtils.equals(longNumber, "0")) {
                joinEntity.setLevel(0);
            } else {
                String[] longNumberSp = longNumber.split("!");
                joinEntity.setLevel(longNumberSp.length - 1);
            }

            joinEntity.setEntityNumber(joinEntityDy.getString("entitynumber"));
            joinEntity.setEntityAlias(joinEntityDy.getString("entityalias"));
            joinEntity.setType(joinEntityDy.getString("type"));
            joinEntity.setCore(joinEntityDy.getBoolean("iscore"));
            String entityName = entityNumMap.get(joinEntity.getEntityNumber());
            // the part of the alias after "δ" distinguishes repeated joins of the same entity
            String[] split = joinEntity.getEntityAlias().split("δ");
            // For example, an alias "xδ2" whose entity is named "Person" is shown as "Person2". An
            // alias without δ shows only the entity name.
            if (split.length > 1) {
                joinEntity.setDisplayName(entityName + split[1]);
            } else {
                joinEntity.setDisplayName(entityName);
            }

            joinEntities.add(joinEntity);
        }

        // The sort compares strings, so "0!10" comes before "0!2". A parent always sorts before
        // its children because a prefix sorts first.
        return joinEntities.stream().sorted(Comparator.comparing(JoinEntityCommonBo::getLongNumber)).collect(Collectors.toList());
    }

    /**
     * Builds one relation object per stored row. The numbers and aliases on both sides are read
     * from the two join-entity rows that the relation references, not from the relation row
     * itself.
     */
    public List<WarnEntityRelationBo> queryAndAssembleEntityRelations(Long sourceId) {
        DynamicObject[] entityRelationCol = loadEntityRelations(sourceId);
        List<WarnEntityRelationBo> entityRelations = Lists.newArrayListWithCapacity(entityRelationCol.length);

        for (DynamicObject entityRelationDy : entityRelationCol) {
            WarnEntityRelationBo entityRelation = new WarnEntityRelationBo();
            // Both references are read without a null check, so every relation row is expected to
            // point at two existing join-entity rows.
            DynamicObject entityDy = entityRelationDy.getDynamicObject("entityid");
            DynamicObject joinEntityDy = entityRelationDy.getDynamicObject("joinentityid");
            entityRelation.setId(entityRelationDy.getString("id"));
            entityRelation.setSource(entityRelationDy.getString("source"));
            entityRelation.setSourceId(entityRelationDy.getString("sourceid"));
            entityRelation.setEntityId(entityDy.getString("id"));
            entityRelation.setEntityNumber(entityDy.getString("entitynumber"));
            entityRelation.setEntityAlias(entityDy.getString("entityalias"));
            entityRelation.setJoinType(entityRelationDy.getString("jointype"));
            entityRelation.setJoinEntityId(joinEntityDy.getString("id"));
            entityRelation.setJoinEntityNumber(joinEntityDy.getString("entitynumber"));
            entityRelation.setJoinEntityAlias(joinEntityDy.getString("entityalias"));
            DynamicObjectCollection joinConditionCol = entityRelationDy.getDynamicObjectCollection("joinconditions");
            List<JoinConditionBo> joinConditions = Lists.newArrayListWithCapacity(joinConditionCol.size());

            for (DynamicObject joinConditionDy : joinConditionCol) {
                JoinConditionBo joinCondition = new JoinConditionBo();
                joinCondition.setId(joinConditionDy.getString("id"));
                joinCondition.setLeftProp(joinConditionDy.getString("leftprop"));
                joinCondition.setCompareType(joinConditionDy.getString("comparetype"));
                String rightPropType = joinConditionDy.getString("rightproptype");
                joinCondition.setRightPropType(rightPropType);
                // A right side of type "field" compares against another property, so only
                // rightprop is set. Any other type compares against a constant, so only
                // rightpropval is set.
                if (HRStringUtils.equals(rightPropType, "field")) {
                    joinCondition.setRightProp(joinConditionDy.getString("rightprop"));
                } else {
                    joinCondition.setRightPropVal(joinConditionDy.getString("rightpropval"));
                }

                joinCondition.setLogicType(joinConditionDy.getString("logictype"));
                joinConditions.add(joinCondition);
            }

            entityRelation.setConditions(joinConditions);
            entityRelations.add(entityRelation);
        }

        return entityRelations;
    }

    /**
     * Same as queryAndAssembleQueryFields, but only for the aliases in the set. The template id is
     * used as the sourceid filter.
     */
    public List<WarnQueryFieldBo> queryAndAssembleQueryFieldsByFieldAlias(Long warnObjTplId, Set<String> fieldAliasSet) {
        DynamicObject[] queryFieldCol = loadQueryFieldsByFieldAlias(warnObjTplId, fieldAliasSet);
        return this.assembleQueryFields(queryFieldCol);
    }

    public List<WarnQueryFieldBo> queryAndAssembleQueryFields(Long sourceId) {
        DynamicObject[] queryFieldCol = loadQueryFields(sourceId);
        return this.assembleQueryFields(queryFieldCol);
    }

    /**
     * Shared assembly used by both query-field loaders. Entity names are fetched in one query,
     * then each row becomes a query field object.
     */
    private List<WarnQueryFieldBo> assembleQueryFields(DynamicObject[] queryFieldCol) {
        List<WarnQueryFieldBo> queryFields = Lists.newArrayListWithCapacity(queryFieldCol.length);
        // One utility instance is reused for every base-data lookup in the loop below.
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        Set<String> entityNums = Arrays.stream(queryFieldCol).map(dy -> {
            return dy.getString("entitynumber");
        }).collect(Collectors.toSet());
        DynamicObjectCollection entityDys = entityHelper.queryOriginalCollection("number, name", new QFilter[]{new QFilter("number", "in", entityNums)});
        Map<String, String> entityNumMap = (Map) entityDys.stream().collect(Collectors.toMap((dy) -> {
            return dy.getString("number");
        }, (dy) -> {
            return dy.getString("name");
        }));

        for (DynamicObject queryFieldDy : queryFieldCol) {
            WarnQueryFieldBo queryField = new WarnQueryFieldBo();
            queryField.setId(queryFieldDy.getString("id"));
            queryField.setSource(queryFieldDy.getString("source"));
            queryField.setSourceId(queryFieldDy.getString("sourceid"));
            String entityNumber = queryFieldDy.getString("entitynumber");
            queryField.setEntityNumber(entityNumber);
            String fieldAlias = queryFieldDy.getString("fieldalias");
            // Virtual entity fields get no entity name. Whether a field counts as virtual is
            // decided by the business object from the values set so far.
            if (!queryField.isVirtualEntityField()) {
                String nameSuffix = "";
                if (fieldAlias.contains("δ")) {
                    // The suffix runs from the δ up to, but not including, the first dot, and it
                    // keeps the δ itself. For example,
                    // "hrpi_personδ2.name" gives "δ2". This relies on the δ coming before the
                    // first dot; otherwise substring throws. The join-entity display name, by
                    // contrast, drops the δ.
                    nameSuffix = fieldAlias.substring(fieldAlias.indexOf('δ'), fieldAlias.indexOf('.'));
                }

                String entityName = entityNumMap.get(entityNumber);
                // For example, a name "Person" with suffix "δ2" becomes "Personδ2".
                entityName = entityName + nameSuffix;
                queryField.setEntityName(entityName);
            }

            OrmLocaleValue fieldName = (OrmLocaleValue) queryFieldDy.getLocaleString("fieldname");
            queryField.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryField.setFieldAlias(fieldAlias);
            queryField.setFieldPath(queryFieldDy.getString("fieldpath"));
            String complexType = queryFieldDy.getString("complextype");
            queryField.setComplexType(complexType);
            Map<String, String> baseDataNumAndPkType;
            // For virtual fields the alias doubles as the field number, and the base data number
            // comes from the first segment of the field path. For example, path "a.b.c" gives "a".
            // Base-data types instead parse both the number and the key type from the full path,
            // using that first segment as the entity.
            if (queryField.isVirtualEntityField()) {
                queryField.setFieldNumber(queryField.getFieldAlias());
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                    baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(queryField.getFieldPath().split("\\.")[0], queryField.getFieldPath(), entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                } else {
                    queryField.setBaseDataNum(queryField.getFieldPath().split("\\.")[0]);
                }
            } else {
                // Non-virtual fields get a shortened number from the alias. Base-data fields also
                // parse their base data number and key type from the alias against the field's
                // entity.
                queryField.setFieldNumber(getFieldShortNumber(entityNumber, fieldAlias, complexType));
                if (AnalyseObjectUtil.isBaseDataType(complexType)) {
                    baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias, entityTypeUtil);
                    queryField.setBaseDataNum(baseDataNumAndPkType.get("baseDataNum"));
                    queryField.setBaseDataIdType(baseDataNumAndPkType.get("pkType"));
                }
            }

            queryField.setValueType(queryFieldDy.getString("valuetype"));
            queryField.setControlType(queryFieldDy.getString("controltype"));
            // Every assembled field is marked as selected.
            queryField.setSelectedField(Boolean.TRUE);
            queryFields.add(queryField);
        }

        return queryFields;
    }

    /**
     * Shortens a field alias to the part used as a field number. Non-base-data fields keep the
     * text after the last dot, so "e.name" gives "name", and an alias with no dot is returned
     * whole. Base-data fields keep the last two segments, so "e.org.name" gives "org.name". Three
     * segments are kept when the third-from-last is a base-data property of the entity:
     * "e.org.parent.name" gives "org.parent.name" if "org" is one.
     */
    private String getFieldShortNumber(String entityNumber, String fieldAlias, String fieldComplexType) {
        if (AnalyseObjectUtil.isBaseDataType(fieldComplexType) && fieldAlias.contains(".")) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String[] aliasArr = fieldAlias.split("\\.");
            if (aliasArr.length > 2) {
                String parentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
                if (parentProp instanceof BasedataProp) {
                    return aliasArr[aliasArr.length - 3] + "." + aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
                }
            }

            return aliasArr[aliasArr.length - 2] + "." + aliasArr[aliasArr.length - 1];
        } else {
            return fieldAlias.substring(fieldAlias.lastIndexOf('.') + 1);
        }
    }

    /**
     * Nothing is removed for a null or zero id. The key, for example "WarnObjTplFieldRefBy#123"
     * for id 123, must match the one used in getRefByFieldAliasCollection.
     */
    public void removeRefByFieldAliasCache(Long warnObjTplId) {
        if (warnObjTplId != null && warnObjTplId != 0L) {
            IAppCache appCache = AppCache.get("hrcs");
            appCache.remove("WarnObjTplFieldRefBy#" + warnObjTplId);
        }

    }

    /**
     * Reads from the cache first. On a miss it computes the set through getRefByFieldAliasList and
     * stores it under the same key. A null or zero id skips the cache and returns a new empty set.
     */
    public Set<String> getRefByFieldAliasCollection(Long warnObjTplId) {
        Set<String> refFields = Sets.newHashSetWithExpectedSize(16);
        if (warnObjTplId != null && warnObjTplId != 0L) {
            IAppCache appCache = AppCache.get("hrcs");
            refFields = appCache.get("WarnObjTplFieldRefBy#" + warnObjTplId, Set.class);
            if (refFields != null) {
                return refFields;
            } else {
                Set<String> refByFieldAliasList = this.getRefByFieldAliasList(warnObjTplId);
                appCache.put("WarnObjTplFieldRefBy#" + warnObjTplId, refByFieldAliasList);
                return refByFieldAliasList;
            }
        } else {
            return refFields;
        }
    }

    public Set<String> getRefByFieldAliasList(Long warnObjTplId) {
        return Sets.newHashSetWithExpectedSize(16);
    }

    /**
     * True when at least one warning scene points at this template through its warnobjtpl field.
     */
    public boolean isWarnObjRefByScene(Long warnObjTplId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnscene");
        return helper.isExists(new QFilter("warnobjtpl", "=", warnObjTplId));
    }

    /**
     * Returns the key of the item after the current tab, so tabs a, b, c with b current give c.
     * Null comes back when the current tab is last or is not among the items.
     */
    public String getNextTab(Tab tab) {
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        String nextTab = null;
        boolean foundCurrent = false;

        // The flag is set on the matching item, so the next pass of the loop takes the following
        // key and stops.
        for (Control item : items) {
            if (foundCurrent) {
                nextTab = item.getKey();
                break;
            }

            if (HRStringUtils.equals(currentTab, item.getKey())) {
                foundCurrent = true;
            }
        }

        return nextTab;
    }

    /**
     * Parses the JSON stored under "queryFields" in the page cache. A missing or empty value
     * yields an empty list. When asked, fields whose path ends in ".id" are dropped.
     */
    public List<WarnQueryFieldBo> getCacheQueryFields(IFormView formView, boolean removeIdFields) {
        String queryFieldsStr = formView.getPageCache().get("queryFields");
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            if (removeIdFields) {
                queryFields.removeIf((field) -> {
                    return field.getFieldPath().endsWith(".id");
                });
            }
        }

        return queryFields;
    }

    /**
     * Parses the JSON stored under "calculateFields" in the page cache. A missing or empty value
     * yields an empty list. When asked, fields not marked as selected are dropped.
     */
    public List<WarnCalFieldBo> getCacheCalculateFields(IFormView formView, boolean removeUnSelected) {
        String calculateFieldsStr = formView.getPageCache().get("calculateFields");
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
            calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
            if (removeUnSelected) {
                calculateFields.removeIf((field) -> {
                    return !field.getSelected();
                });
            }
        }

        return calculateFields;
    }

    /**
     * Attaches a JSON option list to each field that is neither a base-data id nor numeric. Combo
     * items from entity metadata take priority. Otherwise a boolean checkbox field gets the yes/no
     * list, and any other field keeps its data unchanged.
     */
    public void setQueryFieldEnumComboItems(List<WarnQueryFieldBo> queryFieldBos) {
        Map<String, String> entityFieldMap = this.entityFieldMap(queryFieldBos);

        for (WarnQueryFieldBo queryFieldBo : queryFieldBos) {
            if (queryFieldBo.isBaseDataId() || this.isIndex(queryFieldBo.getValueType())) {
                continue;
            }

            // The key must have the same "entity_field" form that entityFieldMap builds. Its parts
            // come from getEntityNumber and getFieldNumber here, but from _getFieldEntityNumber
            // and _getField there, so a match needs those pairs to agree.
            String key = queryFieldBo.getEntityNumber() + "_" + queryFieldBo.getFieldNumber();
            if (entityFieldMap.containsKey(key)) {
                queryFieldBo.setData(entityFieldMap.get(key));
            } else if (FieldControlType.CHECKBOX.getValue().equals(queryFieldBo.getControlType()) && DataTypeEnum.BOOLEAN.getDataTypeKey().equals(queryFieldBo.getValueType())) {
                queryFieldBo.setData(this.getBooleanData());
            }
        }
    }

    /**
     * Loads each entity's metadata once and looks up each listed field. Only combo properties
     * produce an entry, which maps "entity_field" to the serialized combo items.
     */
    private Map<String, String> entityFieldMap(List<WarnQueryFieldBo> queryFields) {
        Map<String, List<String>> entityEnumMap = this.getEntityEnumMap(queryFields);
        Map<String, String> entityFieldMap = new HashMap<>(16);
        entityEnumMap.forEach((key, value) -> {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(key);

            for (String enumField : value) {
                IDataEntityProperty property = mainEntityType.findProperty(enumField);
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    entityFieldMap.put(key + "_" + enumField, SerializationUtils.toJsonString(comboItems));
                }
            }

        });
        return entityFieldMap;
    }

    /**
     * Groups the fields of non-virtual combo and multi-combo query fields by the entity that owns
     * them. A field listed twice is added twice.
     */
    private Map<String, List<String>> getEntityEnumMap(List<WarnQueryFieldBo> queryFields) {
        Map<String, List<String>> entityEnumMap = new HashMap<>(16);

        for (WarnQueryFieldBo queryFieldBo : queryFields) {
            if (queryFieldBo.isVirtualEntityField() || !this.isComboControl(queryFieldBo.getControlType())) {
                continue;
            }

            String entityNumber = queryFieldBo._getFieldEntityNumber();
            // The first field seen for an entity creates its list, and later fields are appended
            // to it.
            if (!entityEnumMap.containsKey(entityNumber)) {
                List<String> enumField = new ArrayList<>(10);
                enumField.add(queryFieldBo._getField());
                entityEnumMap.put(entityNumber, enumField);
            } else {
                entityEnumMap.get(entityNumber).add(queryFieldBo._getField());
            }
        }

        return entityEnumMap;
    }

    private boolean isComboControl(String controlType) {
        return FieldControlType.COMBO.getValue().equals(controlType) || FieldControlType.MUL_COMBO.getValue().equals(controlType);
    }

    /**
     * Builds two items: value "1" for yes and "0" for no. The labels are loaded from resource
     * strings, with the given text as fallback.
     */
    public String getBooleanData() {
        List<ValueMapItem> comboItems = new ArrayList<>();
        comboItems.add(new ValueMapItem("", "1", new LocaleString(ResManager.loadKDString("是", "WarningSceneService_0", "hrmp-hrcs-warn-business", new Object[0]))));
        comboItems.add(new ValueMapItem("", "0", new LocaleString(ResManager.loadKDString("否", "WarningSceneService_1", "hrmp-hrcs-warn-business", new Object[0]))));
        return SerializationUtils.toJsonString(comboItems);
    }

    /**
     * Integer, long and decimal value types count as numeric here and so get no option list.
     */
    private boolean isIndex(String valueType) {
        return DataTypeEnum.INTEGER.getDataTypeKey().equals(valueType) || DataTypeEnum.LONG.getDataTypeKey().equals(valueType) || DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(valueType);
    }
}
