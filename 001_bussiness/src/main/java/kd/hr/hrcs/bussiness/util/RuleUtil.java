/*
 * Brings the display values in a serialized rule-condition JSON up to date with current data. Both
 * public methods parse the JSON into a RuleConditionInfo and walk its conditions. For base-data
 * conditions with value type "2", they find the referenced entity from the dotted param path, look
 * up record names by id and write them back. For value type "3", they look up names in brm_target.
 * getNewestConditionValue writes one comma-joined name string, while
 * getNewestConditionValueForSave writes a JSON map of language to joined names and also fills enum
 * and boolean conditions. The result is re-serialized JSON, or the input itself when it is empty
 * or any step throws.
 */
package kd.hr.hrcs.bussiness.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Stateless static helpers; the only shared field is the logger, so calls need no ordering and
 * each call works on its own parsed copy of the JSON.
 */
public class RuleUtil {

    /**
     * Used for the empty-display-value warnings and for logging the exception that makes a public
     * method fall back to its input.
     */
    private static Log LOGGER = LogFactory.getLog(RuleUtil.class);


    // 根据实体和属性名获取字段引用的真实实体编码
    private static String getEntityNumber(String entityNumber, String field) {
        // Resolves field on entityNumber: an org, base-data or multi-base-data field yields the
        // entity it references. A field not found in getAllFields gives null, which fails every
        // instanceof test, so the input entity number is returned unchanged.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DynamicProperty prop = (DynamicProperty) mainEntityType.getAllFields().get(field);
        if (prop instanceof OrgProp) {
            OrgProp orgProp = (OrgProp) prop;
            orgProp.getOrgViewScheme();
            return orgProp.getBaseEntityId();
        } else if (prop instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) prop;
            return basedataProp.getBaseEntityId();
        } else if (prop instanceof MulBasedataProp) {
            MulBasedataProp basedataProp = (MulBasedataProp) prop;
            return basedataProp.getBaseEntityId();
        } else {
            return entityNumber;
        }
    }


    /**
     * Rewrites each qualifying condition's display value as a comma-joined list of current names
     * in one language. Conditions that match neither the value-type "2" base-data branch nor the
     * target branch pass through untouched.
     */
    public static String getNewestConditionValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            // Malformed JSON throws here and ends in the catch below, which hands back the
            // caller's string unchanged.
            RuleConditionInfo info = SerializationUtils.fromJsonString(value, RuleConditionInfo.class);
            List<ConditionInfo> conditionInfoList = info.getConditionList();
            if (null != conditionInfoList && conditionInfoList.size() > 0) {
                for (ConditionInfo conditionInfo : conditionInfoList) {
                    boolean isDynamicObject = ParamTypeEnum.DYNAMICOBJECT.getValue().equals(conditionInfo.getParamType());
                    boolean isBasedata = ParamTypeEnum.BASEDATA.getValue().equals(conditionInfo.getParamType());
                    // Value type "2" selects lookup by record id and "3" selects lookup in
                    // brm_target; any other value type leaves the condition as it is.
                    boolean isValue = "2".equals(conditionInfo.getValueType());
                    boolean isTarget = "3".equals(conditionInfo.getValueType());
                    String conditionValue = conditionInfo.getValue();
                    if ((isDynamicObject || isBasedata) && isValue) {
                        String objectId = conditionInfo.getObjectId();
                        // objectId takes precedence over value as the id source, so value is only
                        // split when objectId is empty; for example objectId "101,102" yields two
                        // ids whatever value holds.
                        String[] ids = null;
                        if (StringUtils.isNotEmpty(objectId)) {
                            ids = objectId.split(",");
                        } else if (StringUtils.isNotEmpty(conditionValue)) {
                            ids = conditionValue.split(",");
                        }
                        // Besides both sources being empty, a string of only commas such as ","
                        // splits to a zero-length array; either way the condition is skipped
                        // without being cleared.
                        if (null == ids || ids.length == 0) {
                            continue;
                        }
                        String entityNumber = conditionInfo.getParam();
                        // The number of dot-separated segments in param decides where the entity
                        // number comes from, unless an explicit base-data number is set, which
                        // wins over the path.
                        String[] entitys = entityNumber.split("\\.");
                        if (StringUtils.isNotEmpty(conditionInfo.getBaseDataNumber())) {
                            entityNumber = conditionInfo.getBaseDataNumber();
                        } else if (entitys.length == 6) {
                            // Six segments: segments 3 and 4 are an entity and one of its fields,
                            // and the field's referenced entity is used.
                            entityNumber = getEntityNumber(entitys[3], entitys[4]);
                        } else if (entitys.length == 5) {
                            //  根据实体编码查询到字段上的真实实体
                            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitys[1]);
                            // Five segments: the field in segment 2 of entity segment 1 is
                            // followed to its base-data entity, and field segment 3 is then
                            // resolved on that entity.
                            DynamicProperty prop = (DynamicProperty) mainEntityType.getAllFields().get(entitys[2]);
                            if (prop instanceof BasedataProp) {
                                entityNumber = ((BasedataProp) prop).getBaseEntityId();
                            } else if (prop instanceof MulBasedataProp) {
                                entityNumber = ((MulBasedataProp) prop).getBaseEntityId();
                            }
                            entityNumber = getEntityNumber(entityNumber, entitys[3]);
                        } else if (entitys.length == 4) {
                            //  取字段引用的基础资料实体
                            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitys[1]);
                            // Four segments: a missing field or one that is not a BasedataProp
                            // throws here, so the whole call falls back to the original string.
                            BasedataProp prop = (BasedataProp) mainEntityType.getAllFields().get(entitys[2]);
                            entityNumber = prop.getBaseEntityId();
                        } else if (entitys.length == 3) {
                            // Three segments take the middle one, for example "x.bd_entity.y"
                            // gives bd_entity; one, two or more than six segments use the first
                            // segment.
                            entityNumber = entitys[1];
                        } else {
                            entityNumber = entitys[0];
                        }
                        // The resolved entity must be a base-data type; any other metadata type
                        // fails the cast and ends in the catch.
                        BasedataEntityType mainEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
                        QFilter filter;
                        // The primary key type decides whether the string ids are parsed to Long;
                        // a non-numeric id with a Long key throws NumberFormatException and the
                        // original input is returned.
                        if (mainEntityType.getPrimaryKey() instanceof LongProp) {
                            List<Long> longIds = Arrays.stream(ids).map(Long::parseLong).collect(Collectors.toList());
                            filter = new QFilter("id", "in", longIds);
                        } else {
                            filter = new QFilter("id", "in", ids);
                        }
                        String name = mainEntityType.getNameProperty();
                        // Only the entity's name property is selected, so each returned row
                        // carries just the display name.
                        DynamicObjectCollection colls = QueryServiceHelper.query(entityNumber, name, new QFilter[]{filter});
                        if (null != colls && !colls.isEmpty()) {
                            // Names are joined in query-result order, not id order, and ids with
                            // no record are dropped silently; for ids "1,2" where only 1 exists,
                            // one name is written.
                            String displayValue = Joiner.on(",")
                                    .join(colls.stream().map(dy -> dy.getString(name)).collect(Collectors.toList()));
                            if (StringUtils.isEmpty(displayValue)) {
                                LOGGER.warn("displayValue is empty! {}", conditionInfo.toString());
                            }
                            conditionInfo.setDisplayValue(displayValue);
                        } else {
                            // 此处查不到，则清除原有条件值
                            conditionInfo.setDisplayValue("");
                            // When none of the ids exist any more, value, objectId and
                            // objectNumber are cleared as well, so the condition no longer points
                            // at deleted data.
                            conditionInfo.setValue("");
                            conditionInfo.setObjectId("");
                            conditionInfo.setObjectNumber("");
                        }

                    } else if (isTarget) {
                        // Each comma-separated entry keeps only the part after its last underscore
                        // as the target id, for example "t_15" gives 15; an entry with no
                        // underscore is parsed whole. A null value throws and falls back to the
                        // input.
                        String[] ids = conditionValue.split(",");
                        List<Long> targetIds = Arrays.stream(ids)
                                .map(id -> Long.parseLong(id.substring(id.lastIndexOf("_") + 1)))
                                .collect(Collectors.toList());
                        DynamicObjectCollection colls = QueryServiceHelper.query("brm_target", "name", new QFilter[]{
                                new QFilter("id", "in", targetIds)});
                        String displayValue = Joiner.on(",")
                                .join(colls.stream().map(dy -> dy.getString("name"))
                                        .collect(Collectors.toList()));
                        conditionInfo.setDisplayValue(displayValue);
                    }
                }
            }
            // The whole info is re-serialized, including conditions that were skipped or left
            // unchanged.
            return SerializationUtils.toJsonString(info);
        } catch (Exception exception) {
            // Edits already made to earlier conditions are discarded with the parsed object, so a
            // failure in one condition leaves the caller's JSON entirely as it was.
            LOGGER.error("parse error!", exception);
            return value;
        }
    }

    /**
     * 字段描述：补齐条件显示值的多语言
     * @return 补齐后的条件json，解析失败时返回原值
     */
    public static String getNewestConditionValueForSave(String value) {
        // An empty input is returned as is, without parsing.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            RuleConditionInfo info = SerializationUtils.fromJsonString(value, RuleConditionInfo.class);
            List<ConditionInfo> conditionInfoList = info.getConditionList();
            if (null != conditionInfoList && conditionInfoList.size() > 0) {
                // Enum and multi-enum conditions are chosen by valueDataType, not paramType, and
                // their displayParam numbers drive a single query for all options. Boolean texts
                // are also built once here, before the loop.
                List<String> enumParamNums = conditionInfoList.stream().filter(it -> HRStringUtils.equals(ParamTypeEnum.MUL_ENUM.getValue(), it.getValueDataType())
                        || HRStringUtils.equals(ParamTypeEnum.ENUM.getValue(), it.getValueDataType())).map(it -> it.getDisplayParam()).collect(Collectors.toList());
                // 枚举的paramNums
                Map<String, Map<String, Map<String, String>>> allEnumParamInfo = queryEnumParamInfo(enumParamNums);
                // 获取布尔的多语言
                Map<String, Map<String, String>> booleanMul = getBooleanMul();
                for (ConditionInfo conditionInfo : conditionInfoList) {
                    boolean isDynamicObject = ParamTypeEnum.DYNAMICOBJECT.getValue().equals(conditionInfo.getParamType());
                    boolean isBasedata = ParamTypeEnum.BASEDATA.getValue().equals(conditionInfo.getParamType());
                    boolean isValue = "2".equals(conditionInfo.getValueType());
                    boolean isTarget = "3".equals(conditionInfo.getValueType());
                    String conditionValue = conditionInfo.getValue();
                    String displayParam = conditionInfo.getDisplayParam();
                    String valueDataType = conditionInfo.getValueDataType();
                    // Same path resolution and id rules as in getNewestConditionValue; only the
                    // display-value format differs.
                    if ((isDynamicObject || isBasedata) && isValue) {
                        String objectId = conditionInfo.getObjectId();
                        String[] ids = null;
                        if (StringUtils.isNotEmpty(objectId)) {
                            ids = objectId.split(",");
                        } else if (StringUtils.isNotEmpty(conditionValue)) {
                            ids = conditionValue.split(",");
                        }
                        if (null == ids || ids.length == 0) {
                            continue;
                        }
                        String entityNumber = conditionInfo.getParam();
                        String[] entitys = entityNumber.split("\\.");
                        if (StringUtils.isNotEmpty(conditionInfo.getBaseDataNumber())) {
                            entityNumber = conditionInfo.getBaseDataNumber();
                        } else if (entitys.length == 6) {
                            entityNumber = getEntityNumber(entitys[3], entitys[4]);
                        } else if (entitys.length == 5) {
                            //  根据实体编码查询到字段上的真实实体
                            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitys[1]);
                            DynamicProperty prop = (DynamicProperty) mainEntityType.getAllFields().get(entitys[2]);
                            if (prop instanceof BasedataProp) {
                                entityNumber = ((BasedataProp) prop).getBaseEntityId();
                            } else if (prop instanceof MulBasedataProp) {
                                entityNumber = ((MulBasedataProp) prop).getBaseEntityId();
                            }
                            entityNumber = getEntityNumber(entityNumber, entitys[3]);
                        } else if (entitys.length == 4) {
                            //  取字段引用的基础资料实体
                            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitys[1]);
                            BasedataProp prop = (BasedataProp) mainEntityType.getAllFields().get(entitys[2]);
                            entityNumber = prop.getBaseEntityId();
                        } else if (entitys.length == 3) {
                            entityNumber = entitys[1];
                        } else {
                            entityNumber = entitys[0];
                        }
                        BasedataEntityType mainEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
                        QFilter filter;
                        if (mainEntityType.getPrimaryKey() instanceof LongProp) {
                            List<Long> longIds = Arrays.stream(ids).map(Long::parseLong).collect(Collectors.toList());
                            filter = new QFilter("id", "in", longIds);
                        } else {
                            filter = new QFilter("id", "in", ids);
                        }
                        String name = mainEntityType.getNameProperty();
                        // Full objects are loaded rather than queried so the name property is
                        // available as a locale string with every language.
                        DynamicObject[] colls = BusinessDataServiceHelper.load(entityNumber, name, new QFilter[]{filter});
                        if (null != colls && colls.length != 0) {
                            // 获取所有的多语言
                            Map<String, String> mulDisplayValueMap = getMulDisplayValueMap(colls, name);
                            if (MapUtils.isEmpty(mulDisplayValueMap)) {
                                LOGGER.warn("displayValue is empty! {}", conditionInfo.toString());
                            }
                            // The display value becomes a JSON object of language to joined names,
                            // for example two records give {"zh_CN":"A,B","en_US":"A1,B1"}.
                            conditionInfo.setDisplayValue(JSONArray.toJSONString(mulDisplayValueMap));
                        } else {
                            // 此处查不到，则清除原有条件值
                            conditionInfo.setDisplayValue("");
                            // As in the single-language method, ids that no longer resolve clear
                            // the stored value and references.
                            conditionInfo.setValue("");
                            conditionInfo.setObjectId("");
                            conditionInfo.setObjectNumber("");
                        }
                    } else if (isTarget) {
                        String[] ids = conditionValue.split(",");
                        List<Long> targetIds = Arrays.stream(ids).map(id -> Long.parseLong(id.substring(id.lastIndexOf("_") + 1)))
                                .collect(Collectors.toList());
                        DynamicObject[] colls = BusinessDataServiceHelper.load("brm_target", "name", new QFilter[]{
                                new QFilter("id", "in", targetIds)});
                        // Target names are gathered per language the same way as base-data names.
                        Map<String, String> mulDisplayValueMap = getMulDisplayValueMap(colls, "name");
                        conditionInfo.setDisplayValue(JSONArray.toJSONString(mulDisplayValueMap));
                    } else {
                        // 枚举逻辑
                        if (enumParamNums.contains(displayParam)) {
                            // A displayParam that has no hrcs_dynaruleparam record gives a null
                            // enumMap here, the next line throws, and the original input is
                            // returned.
                            Map<String, Map<String, String>> enumMap = allEnumParamInfo.get(displayParam);
                            // The whole value is tried first as a single option key; only when
                            // that misses and the value contains a comma is it split into several
                            // options, for example "1,3" merges the texts of options 1 and 3.
                            Map<String, String> map = enumMap.get(conditionValue);
                            if (map == null && conditionValue != null && conditionValue.contains(",")) {
                                map = getMulEnumDisplayValueMap(enumMap, conditionValue.split(","));
                            }
                            conditionInfo.setDisplayValue(JSONArray.toJSONString(map));
                        }
                        else if (HRStringUtils.equals(ParamTypeEnum.BOOLEAN.getValue(), valueDataType)) {
                            // 如果是布尔类型的，按条件值取布尔的多语言
                            Map<String, String> map = booleanMul.get(conditionValue);
                            conditionInfo.setDisplayValue(JSONArray.toJSONString(map));
                        }
                    }
                }
            }
            return SerializationUtils.toJsonString(info);
        } catch (Exception exception) {
            LOGGER.error("parse error!", exception);
            return value;
        }
    }

    /**
     * 按语言汇总各数据的多语言名称，同一语言的值以逗号拼接
     * @param colls 数据
     * @param name 多语言名称属性
     * @return 语言 -> 拼接后的显示值
     */
    private static Map<String,String> getMulDisplayValueMap(DynamicObject[] colls,String name){
        // Groups the names of all records by language, keeping record order within each language.
        // A record that lacks a language adds nothing for it, so languages can end up with
        // different counts; for example records {zh:A,en:A1} and {zh:B} give zh "A,B" and en "A1".
        Map<String, List<String>> mulDisplayValueListMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject coll : colls) {
            ILocaleString localeString = coll.getLocaleString(name);
            for (Map.Entry<String, String> entry : localeString.entrySet()) {
                String langType = entry.getKey();
                String langValue = entry.getValue();
                List<String> valueList = mulDisplayValueListMap.computeIfAbsent(langType, it -> Lists.newArrayListWithExpectedSize(10));
                valueList.add(langValue);
            }
        }
        Map<String,String> mulDisplayValueMap = Maps.newHashMapWithExpectedSize(mulDisplayValueListMap.size());
        for (Map.Entry<String, List<String>> entry : mulDisplayValueListMap.entrySet()) {
            // Values in each language are comma-joined without escaping, so a name that itself
            // contains a comma cannot be told apart from two names.
            String value = entry.getValue().stream().collect(Collectors.joining(","));
            mulDisplayValueMap.put(entry.getKey(),value);
        }

        return mulDisplayValueMap;
    }
    /**
     * 按语言拼接多选枚举各选项的显示值，同一语言的值以逗号拼接
     */
    private static Map<String,String> getMulEnumDisplayValueMap(Map<String, Map<String,String>> enumMap, String[] values){
        // Option values with no entry in enumMap are skipped; for values ["1","9"] where only 1 is
        // defined, only option 1's texts appear.
        Map<String, List<String>> listMap = Maps.newHashMapWithExpectedSize(16);
        for (String value : values) {
            Map<String, String> option = enumMap.get(value);
            if (option == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : option.entrySet()) {
                listMap.computeIfAbsent(entry.getKey(), it -> Lists.newArrayListWithExpectedSize(10)).add(entry.getValue());
            }
        }
        Map<String,String> result = Maps.newHashMapWithExpectedSize(listMap.size());
        for (Map.Entry<String, List<String>> entry : listMap.entrySet()) {
            // Each language's option texts are joined in the order the values were given.
            result.put(entry.getKey(), String.join(",", entry.getValue()));
        }
        return result;
    }
    /**
     * 字段描述：返回布尔类型的多语言
     * @return "true"/"false" -> 语言 -> 显示值
     */
    private static Map<String,Map<String,String>> getBooleanMul(){
        // Yes and no texts come from the resource bundle with all their languages and are copied
        // into plain maps for JSON output.
        LocaleString yesMul = ResManager.getLocaleString("是", "RuleUtil_1","hrmp-hrcs-business");
        LocaleString noMul = ResManager.getLocaleString("否", "RuleUtil_2","hrmp-hrcs-business");
        Map<String, Map<String, String>> booleanMulMap = Maps.newHashMapWithExpectedSize(2);
        Map<String,String> yesMap = Maps.newHashMapWithExpectedSize(yesMul.size());
        for (Map.Entry<String, String> entry : yesMul.entrySet()) {
            yesMap.put(entry.getKey(),entry.getValue());
        }
        // The "true" and "false" keys match the string form of boolean condition values looked up
        // in the save method.
        booleanMulMap.put("true",yesMap);
        Map<String,String> noMap = Maps.newHashMapWithExpectedSize(noMul.size());
        for (Map.Entry<String, String> entry : noMul.entrySet()) {
            noMap.put(entry.getKey(),entry.getValue());
        }
        booleanMulMap.put("false",noMap);
        return booleanMulMap;
    }
    /**
     * 字段描述：查询规则条件中枚举或多选枚举的值以及多语言
     * @param enumParamNums
     */
    private static Map<String,Map<String, Map<String,String>>> queryEnumParamInfo(List<String> enumParamNums){
        // Loads the dynamic rule parameters whose numbers are in enumParamNums, with each one's
        // option rows from entryentity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleparam");
        DynamicObject[] ruleParamArr = serviceHelper.query("number,entryentity.value,entryentity.displayvalue", new QFilter[]{
                new QFilter("number", "in", enumParamNums)});
        // Result shape is parameter number -> option value -> language -> display text; a number
        // returned twice keeps the later record's options.
        Map<String, Map<String, Map<String,String>>> enumInfos = Maps.newLinkedHashMapWithExpectedSize(enumParamNums.size());
        for (DynamicObject ruleParam : ruleParamArr) {
            // 获取到所有的规则参数number
            String ruleNumber = ruleParam.getString("number");
            DynamicObjectCollection coll = ruleParam.getDynamicObjectCollection("entryentity");
            Map<String, Map<String,String>>  enumMulMap = Maps.newHashMapWithExpectedSize(coll.size());
            for (DynamicObject entryRow : coll) {
                String value = entryRow.getString("value");
                // Each option's display value is copied per language, so the map can be looked up
                // by option value and serialized directly.
                ILocaleString displayValue = entryRow.getLocaleString("displayvalue");
                Map<String,String> displayValueMul = Maps.newHashMapWithExpectedSize(displayValue.size());
                for (Map.Entry<String, String> entry : displayValue.entrySet()) {
                    displayValueMul.put(entry.getKey(),entry.getValue());
                }
                enumMulMap.put(value,displayValueMul);
            }
            enumInfos.put(ruleNumber,enumMulMap);
        }

        return enumInfos;
    }
}
