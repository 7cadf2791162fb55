/*
 * Turns contract-template keyword mappings into the text that replaces each keyword, and keeps
 * those mappings in step with template versions and common variables. A mapping record carries an
 * "entryentity" collection in which each row ties a word to an entity number and dotted field
 * path, or else to a customize key. getKeyWordReplacedMap and getKeyWordRepMapWithCust pass the
 * rows to processEntityFieldMapping. That method reads root-entity keywords straight from the
 * supplied records through getFieldMap. For other keywords it first walks the template-variable
 * configuration tree with getRelateEntity and getCurrentField to load the related records. Values
 * are then read along the field path by getMappingFiledValue, entryEntity and baseDataEntity, and
 * formatted by getObject2String, whose time masks live in a static cache shared by every instance
 * and thread.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContractServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.utils.HRCSListUtils;
import kd.hr.hrcs.mservice.api.IHRCSKeywordMappingService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class keeps no per-instance state; each call builds its own helpers and caches, and only
 * fieldCache outlives a call.
 */
public class HRCSKeywordMappingService implements IHRCSKeywordMappingService {

    private static final Log LOGGER = LogFactory.getLog(HRCSKeywordMappingService.class);
    /**
     * Time-mask cache keyed by "entityNumber.fieldName", filled lazily by getObject2String and
     * never cleared; every read and write is wrapped in synchronized (fieldCache) because the map
     * is static and shared across threads.
     */
    private static HashMap<String, String> fieldCache = Maps.newHashMapWithExpectedSize(16);

    @Override
    public int deleteKeywordMapping(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.deleteKeywordMapping(formNumber, contempDyId);
    }

    @Override
    public DynamicObject selectKeywordMapping(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.selectKeywordMapping(formNumber, contempDyId);
    }

    @Override
    public DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempDyId) {
        return KeywordMappingServiceHelper.selectKeywordMappingWithCondition(formNumber, contempDyId);
    }

    /**
     * 更新关键字配置
     *
     * @param newFieldSet
     * @param formNumber  主实体编码
     * @param contempDyId
     */
    @Override
    public void updateKeywordMapping(Set<String> newFieldSet, String formNumber, Long contempDyId) {

        // The loaded mapping is dereferenced without a null check, so a mapping for this form
        // number and template id must already exist.
        DynamicObject dynamicObject = KeywordMappingServiceHelper.loadKeywordMapping(formNumber, contempDyId);
        DynamicObjectCollection entityColl = dynamicObject.getDynamicObjectCollection("entryentity");
        // The compared entry collection replaces the old "entryentity" wholesale before the record
        // is written back with update.
        DynamicObjectCollection dynamicObjects = KeywordMappingServiceHelper.compareKeyword(newFieldSet, entityColl, false);
        dynamicObject.set("entryentity", dynamicObjects);
        KeywordMappingServiceHelper.update(dynamicObject);
    }

    /**
     * 从旧模板文本复制关键字配置到新模板文本
     *
     * @param newFieldSet
     * @param formNumber  主实体编码
     * @param contempDyId 旧模板文本的id
     * @param contempNewId 新模板文本的id
     */
    @Override
    public void copyKeywordMappingFromOldToNew(Set<String> newFieldSet, String formNumber, Long contempDyId, Long contempNewId) {
        // The source mapping is loaded by the old template id and, like in updateKeywordMapping,
        // must exist.
        DynamicObject dynamicObject = KeywordMappingServiceHelper.loadKeywordMapping(formNumber, contempDyId);
        DynamicObjectCollection entityColl = dynamicObject.getDynamicObjectCollection("entryentity");
        // Same comparison as in updateKeywordMapping, but called with the flag set to true.
        DynamicObjectCollection dynamicObjects = KeywordMappingServiceHelper.compareKeyword(newFieldSet, entityColl, true);

        // A fresh object of the same type is filled by copying every property of the source, and
        // then the entries, template id and id are overwritten, so saving it makes a second record
        // and leaves the old template's mapping untouched.
        DynamicObject newDy = new DynamicObject(dynamicObject.getDynamicObjectType());
        HRDynamicObjectUtils.copy(dynamicObject, newDy);
        //子表赋值
        newDy.set("entryentity", dynamicObjects);

        //修改模板id
        newDy.set("contempid",contempNewId);
        //生成新的id
        Long newId = DBServiceHelper.genGlobalLongId();
        // Without a new global id the copy would carry the source id and saveOne would target the
        // existing record.
        newDy.set("id",newId);
        KeywordMappingServiceHelper.saveOne(newDy);
    }

    /**
     * 获取关键字配置的map字段
     *
     * @param dynamicObject
     * @return
     */
    @Override
    public Map<String, String> getEntitySelectFieldMap(DynamicObject dynamicObject) {
        // Stays null when no mapping object is passed in, so callers must handle a null map as
        // well as an empty one.
        Map<String, String> map = null;
        if (!Objects.isNull(dynamicObject)) {
            DynamicObjectCollection dyColl = dynamicObject.getDynamicObjectCollection("entryentity");
            map = KeywordMappingServiceHelper.getMapFromKeywordMapping(dyColl);
        }
        return map;
    }

    /**
     * 检查关键字配置
     * @param formNumber
     * @param contempDyId
     * @return
     */
    @Override
    public List<String> checkKeywordMapping(String formNumber, Long contempDyId) {
        // Null means no mapping record was found; an empty list means a record exists and every
        // row is either bound to an entity field or customized.
        List<String> list = null;
        DynamicObject dynamicObject = KeywordMappingServiceHelper.selectKeywordMapping(formNumber, contempDyId);
        if(!Objects.isNull(dynamicObject)){
            list = Lists.newArrayListWithExpectedSize(10);
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject dy : collection){
                String wordField = dy.getString("wordfield");
                String entityField = dy.getString("entityfield");

                String isCustomize = dy.getString("iscustomize");
                // A row counts as unconfigured only when it has no entity field and is not a
                // customized ("1") keyword, because customized keywords take their value from
                // caller-supplied key/value pairs instead.
                if (HRStringUtils.isEmpty(entityField) && !HRStringUtils.equals("1", isCustomize)) {
                    list.add(wordField);
                }
            }
        }
        return list;
    }

    /**
     * 获取关键字及对应主表实体的字段
     * 废弃方法，请使用getKeyWordReplacedMap
     *
     * @return
     */
    @Override
    @Deprecated
    public Map<String, String> getMapFromKeywordMappingConfig() {
        // Always returns null.
        return null;
    }

    /**
     * 获取关键字替换后实体对应的值
     *
     * @param dyList
     * @param keywordMappingDyColl
     * @return
     */
    @Override
    public Map<String, String> getRealReplacedMap(List<DynamicObject> dyList, DynamicObjectCollection keywordMappingDyColl) {

        // For each keyword row, the value comes from the first record in dyList whose entity name
        // equals the row's entity number; keywords with no matching record are left out of the map
        // rather than set to an empty string.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());

        for (DynamicObject keywordDy : keywordMappingDyColl) {
            String wordField = keywordDy.getString("wordfield");
            String entityNumber = keywordDy.getString("entitynumber");
            String entityField = keywordDy.getString("entityfield");

            for (DynamicObject dy : dyList) {
                // Matching is on the runtime entity name of each record, so dyList may mix records
                // of several entity types.
                String entityNumberByDy = dy.getDataEntityType().getName();
                if (HRStringUtils.equals(entityNumber, entityNumberByDy)) {
                    String valueStr = transFieldTypeToStr(dy, entityField);
                    map.put(wordField, valueStr);
                    // Only the first matching record is used, so later records of the same entity
                    // type never override the value.
                    break;
                }
            }
        }
        LOGGER.info("关键字map"+ JSON.toJSONString(map));
        return map;
    }

    /**
     * 生成新的中间表对象，并保存
     *
     * @param formDy
     * @param conTemplateId
     * @return
     */
    private DynamicObject generateNewEntity(DynamicObject formDy, Object conTemplateId) {
        LOGGER.info("generateNewEntity contempDyId={},contempNewId={}", conTemplateId);
        // Builds an "hrcs_relateentity" record from formDy, rebinds it to the given template id
        // and saves it; the saved object returned by saveOne is cast back to DynamicObject.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(formDy, dynamicObject);
        dynamicObject.set("contempid", conTemplateId);
        Object object = serviceHelper.saveOne(dynamicObject);
        return (DynamicObject) object;
    }

    private String transFieldTypeToStr(DynamicObject dy, String entityField) {

        // Simpler formatter than getObject2String: dates always use yyyy-MM-dd, decimals always
        // two places, and no language or time-mask handling applies.
        Object fieldValue = dy.get(entityField);
        String fieldValueStr = "";
        //需要按类型进行转换
        if (fieldValue instanceof DynamicObject) {
            //1.实体对象类型
            fieldValueStr = ((DynamicObject) fieldValue).getString("name");
        } else if (fieldValue instanceof DynamicObjectCollection) {
            fieldValueStr = (((DynamicObjectCollection) fieldValue).toString());
        } else if (fieldValue instanceof Date) {
            String pattern = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            fieldValueStr = simpleDateFormat.format((Date) fieldValue);
        } else if (fieldValue instanceof OrmLocaleValue) {
            fieldValueStr = ((OrmLocaleValue) fieldValue).getLocaleValue();
        } else if (fieldValue instanceof Boolean) {
            fieldValueStr = Boolean.toString((Boolean) fieldValue);
        } else if (fieldValue instanceof Integer) {
            fieldValueStr = ((Integer) fieldValue).toString();
        } else if (fieldValue instanceof Long) {
            fieldValueStr = ((Long) fieldValue).toString();
        } else if (fieldValue instanceof BigDecimal) {
            // HALF_DOWN to two places, then trailing zeros dropped: 12.345 gives 12.34, 12.50
            // gives 12.5, and 100.00 gives 100 because toPlainString avoids the 1E+2 form.
            fieldValueStr = ((BigDecimal) fieldValue).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
        } else {//2.其他类型按字符串处理
            // A null field value passes through this cast as null and is turned into an empty
            // string just below.
            fieldValueStr = (String) fieldValue;
        }
        // Covers both a missing value and a value whose text is literally "null".
        if (null == fieldValueStr || "null".equals(fieldValueStr)) {
            fieldValueStr = "";
        }
        DynamicProperty property=null;
        try {
            //处理下拉类型
            property = dy.getDynamicObjectType().getProperty(entityField);
            // For a drop-down field the stored value is swapped for the display name of the
            // matching combo item; when no item matches, the raw value is kept.
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                String tmpValue = fieldValueStr;
                ValueMapItem mapItem = comboProp.getComboItems().stream().filter(item -> tmpValue.equals(item.getValue())).findFirst().orElse(null);
                fieldValueStr = mapItem == null ? fieldValueStr : mapItem.getName().getLocaleValue();
            }
        }catch(Exception exception){
            LOGGER.error("transFieldTypeToStr exception:",exception);
            if(property != null){
                LOGGER.info("transFieldTypeToStr exception:{}",property.getClass().getName());
            }
        }

        return fieldValueStr;
    }

    /**
     * 处理实体字段映射关键字
     *
     * @param dyList
     * @param keywordMappingDyColl
     * @param map
     * @param paramsMap
     * @param mainentity
     */
    private void processEntityFieldMapping(List<DynamicObject> dyList, DynamicObjectCollection keywordMappingDyColl, Map<String, String> map, Map<String, Object> paramsMap, String mainentity) {
        //预热增加缓存
        HashMap<Long, String> cachEntityFieldMap = Maps.newHashMapWithExpectedSize(16);
        // Both caches live for one call only: cachEntityFieldMap holds the field list already
        // built for each configuration node id, and cachEntityDynamicObjects is passed down to
        // getRelateEntity, which checks it before querying a node.
        HashMap<Long, List<DynamicObject>> cachEntityDynamicObjects = Maps.newHashMapWithExpectedSize(16);
        // Configuration nodes grouped by parent node id, loaded once here so the tree walk in
        // getRelateEntity needs no further queries to find a node's children.
        Map<Long, List<DynamicObject>> groupTplConfigByParentId = KeywordMappingServiceHelper.groupTplvariableByParentId();
        // Computed once per call from the keyword rows and handed to every getRelateEntity call.
        Map<Long, String> entityIdFilterConditionMap = KeywordMappingServiceHelper.getEntityIdFilterConditionMap(keywordMappingDyColl);
        //循环处理
        for (DynamicObject keywordDy : keywordMappingDyColl) {
            String wordField = keywordDy.getString("wordfield");
            String entityNumber = keywordDy.getString("entitynumber");
            // Rows without an entity number, such as customized keywords, get no value here;
            // getKeyWordRepMapWithCust fills those beforehand.
            if(HRStringUtils.isEmpty(entityNumber)){
                continue;
            }
            Long relateEntityId = keywordDy.getLong("relateentityid");
            String entityField = keywordDy.getString("entityfield");

            String filterCondition = keywordDy.getString("filtercondition");
            String multilang = keywordDy.getString("multlang");
            //相关字段值集合
            ArrayList<String> resultValues = Lists.newArrayListWithCapacity(16);
            // The root node id is looked up from the main entity number for every keyword and
            // parsed as a Long in the comparison below, so it must be numeric.
            String rootId = KeywordMappingServiceHelper.getRootId(mainentity);
            // Keywords bound to the root node, and every keyword on the contract-apply base
            // entity, are read from dyList directly with flag "1"; all others need the related
            // records loaded first and are read with flag "2".
            if (relateEntityId.equals(Long.valueOf(rootId)) || "hlcm_contractapplybase".equals(entityNumber)) {
                getFieldMap(dyList, map, paramsMap, wordField, entityNumber, entityField, filterCondition, resultValues, "1", rootId, multilang);
            } else {
                ArrayList<DynamicObject> resultList = Lists.newArrayListWithCapacity(16);
                long start = System.currentTimeMillis();
                // resultList starts empty for each keyword and receives only the records of the
                // target node, found by walking down from the root node.
                getRelateEntity(dyList, Long.valueOf(rootId), relateEntityId, resultList, filterCondition, keywordMappingDyColl, cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                long end = System.currentTimeMillis();
                LOGGER.info("getRelateEntity task cost: {}.", end - start);
                long start2 = System.currentTimeMillis();
                // Flag "2" makes getFieldValue read straight along the field path, without the
                // per-record filter query used for the main entity.
                getFieldMap(resultList, map, paramsMap, wordField, entityNumber, entityField, filterCondition, resultValues, "2", rootId, multilang);
                long end2 = System.currentTimeMillis();
                LOGGER.info("getFieldMap task cost: {}.", end2 - start2);
            }
        }
        //删除多值标记末尾的分隔符
        String muchflag = map.get("muchflag");
        // setWordFieldMapValue appends each multi-valued keyword followed by a separator, so
        // "w1、w2、" is trimmed at its last separator to "w1、w2"; a marker without a separator is
        // left as it is.
        if (HRStringUtils.isNotEmpty(muchflag) && muchflag.contains("、")) {
            String substring = muchflag.substring(0, muchflag.lastIndexOf("、"));
            map.put("muchflag", substring);
        }
    }

    /**
     * 获取关键字及对应实体的字段(关键字根据实体展开后各值)
     *
     * @param dyList
     * @param keywordMappingDy
     * @param mainentity
     * @return
     */
    @Override
    public Map<String, String> getKeyWordReplacedMap(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String mainentity) {
        try {
            long start = System.currentTimeMillis();
            // keywordMappingDy itself must not be null; a null object throws here, and the catch
            // below turns that into a KDBizException.
            DynamicObjectCollection keywordMappingDyColl = keywordMappingDy.getDynamicObjectCollection("entryentity");
            if (keywordMappingDyColl == null) {
                return new HashMap<>();
            }
            //初始化返回
            Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
            //查询系统参数配置值
            Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId()));
            //判断合同模版id
            Object contempid = keywordMappingDy.get("contempid");
            // Without a template id the map is returned empty and no keyword is resolved.
            if (Objects.isNull(contempid)) {
                return map;
            }
            // The map is filled in place; the parameter map supplies the "replaceconfig" switch
            // that setWordFieldMapValue uses for multi-valued keywords.
            processEntityFieldMapping(dyList, keywordMappingDyColl, map, paramsMap, mainentity);
            long end = System.currentTimeMillis();
            LOGGER.info("getKeyWordReplacedMap task coast: {}.", end - start);
            return map;
        } catch (Exception exception) {
            LOGGER.error("getKeyWordReplacedMap error", exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 获取关键字及对应实体的字段(关键字根据实体展开后各值)
     *
     * @param dyList
     * @param keywordMappingDy
     * @param formNumber
     * @param customizeKVs
     * @return
     */
    @Override
    public Map<String, String> getKeyWordRepMapWithCust(List<DynamicObject> dyList, DynamicObject keywordMappingDy, String formNumber, Map<String, String> customizeKVs) {
        try {
            long start = System.currentTimeMillis();
            // The mapping is reloaded and its rows are refreshed from their common variables and
            // saved before any value is resolved; null comes back when the mapping has no rows,
            // and then the result is empty.
            keywordMappingDy = updateWordMappingCommonVariable(keywordMappingDy);
            if (keywordMappingDy == null) {
                return new HashMap<>();
            }
            DynamicObjectCollection keywordMappingDyColl = keywordMappingDy.getDynamicObjectCollection("entryentity");
            if (keywordMappingDyColl == null) {
                return new HashMap<>();
            }
            //初始化返回
            Map<String, String> map = Maps.newHashMapWithExpectedSize(keywordMappingDyColl.size());
            //查询系统参数配置值
            Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", RequestContext.get().getOrgId()));
            //判断合同模版id
            Object contempid = keywordMappingDy.get("contempid");
            if (Objects.isNull(contempid)) {
                return map;
            }
            DynamicObjectCollection entityFieldCollect = new DynamicObjectCollection();
            DynamicObjectCollection customizeKeyCollect = new DynamicObjectCollection();
            // Customized rows go to one list and rows with an entity number to the other; rows
            // that are neither are not resolved at all and stay absent from the map.
            keywordMappingDyColl.forEach(keywordEntry -> {
                String isCustomize = keywordEntry.getString("iscustomize");
                if (HRStringUtils.equals("1", isCustomize)) {
                    customizeKeyCollect.add(keywordEntry);
                } else if (HRStringUtils.isNotEmpty(keywordEntry.getString("entitynumber"))) {
                    entityFieldCollect.add(keywordEntry);
                }
            });
            //处理自定义关键字的值、在遍历实体关键字前处理，防止重复赋值
            customizeKeyCollect.forEach(customizeDy -> {
                String wordField = customizeDy.getString("wordfield");
                String customizeKey = customizeDy.getString("customizekey");
                // A customize key missing from customizeKVs yields an empty string, not an absent
                // entry; customizeKVs itself must be non-null whenever a customized row exists.
                String customizeValue = customizeKVs.getOrDefault(customizeKey, "");
                map.put(wordField, customizeValue);
            });
            // Only the entity-bound rows are passed on, so customized values written above cannot
            // be overwritten by the entity lookup.
            processEntityFieldMapping(dyList, entityFieldCollect, map, paramsMap, formNumber);
            long end = System.currentTimeMillis();
            LOGGER.info("getKeyWordRepMapWithCust task cost: {}.", end - start);
            return map;
        } catch (Exception exception) {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 将常用变量赋值到词条上并保存
     *
     * @param keywordMappingDy
     */
    private DynamicObject updateWordMappingCommonVariable(DynamicObject keywordMappingDy) {
        // Runs in its own new transaction, so the save or rollback here does not depend on the
        // caller's transaction; every exit passes through the finally block that closes the
        // handle.
        TXHandle txHandle = TX.requiresNew();
        HRBaseServiceHelper mappingService = new HRBaseServiceHelper("hrcs_keywordmapping");
        // The mapping is reloaded by primary key, so the rows worked on come from the database
        // rather than from the object the caller passed in.
        DynamicObject keywordMappingDyNew = mappingService.loadSingle(keywordMappingDy.getPkValue());
        try {
            try {
                // A failure of this global filter-condition refresh is only logged and does not
                // stop the per-row update.
                KeywordMappingServiceHelper.updateMainEntityFilterConditionNew();
            } catch (Exception exception) {
                LOGGER.error("updateMainEntityFilterConditionNew error", exception);
            }

            String mainEntity = keywordMappingDyNew.getString("formnumber");
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
            DynamicObjectCollection keywordMappingDyColl = keywordMappingDyNew.getDynamicObjectCollection("entryentity");
            ArrayList<String> tipList = Lists.newArrayListWithCapacity(16);

            // With no rows, null is returned and the handle is closed in finally without a
            // rollback mark or a save.
            if (keywordMappingDyColl == null || keywordMappingDyColl.size() == 0) {
                return null;
            }
            for (DynamicObject entryDynamicObject : keywordMappingDyColl) {
                DynamicObject dynamicObject = entryDynamicObject.getDynamicObject("variableid");
                String wordField = entryDynamicObject.getString("wordfield");
                // A row with no linked common variable is an error for every main entity except
                // the contract template; for the contract template such rows are skipped silently.
                if (!"hlcm_contracttemplate".equals(mainEntity) && dynamicObject == null) {
                    tipList.add(wordField);
                    continue;
                }else if(dynamicObject == null){
                    continue;
                }
                // getvalueway "1" means the variable takes its value from an entity field, so
                // entity number, field, related node and filter are copied and the row is marked
                // non-customized; any other way copies the custom key and marks the row customized
                // ("1").
                DynamicObject commonVarById = KeywordMappingServiceHelper.getCommonVarById(dynamicObject.getPkValue());
                String getValueWay = commonVarById.getString("getvalueway");
                if (HRStringUtils.equals("1", getValueWay)) {
                    entryDynamicObject.set("entitynumber", commonVarById.get("entitynumber"));
                    entryDynamicObject.set("entityfield", commonVarById.get("entityfield"));
                    entryDynamicObject.set("relateentityid", commonVarById.get("relateentityid"));
                    entryDynamicObject.set("iscustomize", "0");
                    entryDynamicObject.set("filtercondition", commonVarById.get("filtercondition"));
                } else {
                    entryDynamicObject.set("customizekey", commonVarById.get("custkey"));
                    entryDynamicObject.set("iscustomize", "1");
                }
            }
            // All unlinked keywords are collected first and reported in one exception, joined by
            // "、", which the KDBizException catch then rolls back and rethrows.
            if (!CollectionUtils.isEmpty(tipList)) {
                throw new KDBizException(ResManager.loadKDString("%s模板变量未关联常用变量，请设置。", "HRCSKeywordMappingService_3", "hrmp-hrcs-mservice",
                        String.join("、", tipList)));
            }
            // The refreshed rows are saved only when every row passed the check above.
            baseServiceHelper.updateOne(keywordMappingDyNew);
        } catch (KDBizException exception) {
            // The unlinked-variable error is rolled back and reported to the caller.
            txHandle.markRollback();
            throw exception;
        } catch (Exception exception) {
            LOGGER.error("updateWordMappingCommonVariable error", exception);
            // Any other error is logged and rolled back, and the reloaded mapping is still
            // returned, so the caller goes on with its unsaved values.
            txHandle.markRollback();
            return keywordMappingDyNew;
        } finally {
            txHandle.close();
        }
        return keywordMappingDyNew;
    }

    @Override
    public CheckVariableResp keyWordCheck(String url, boolean isTempFile) {
        return KeywordMappingServiceHelper.keyWordCheck(url, isTempFile);
    }

    @Override
    public KeyWordMappingParam matchingVariable(List<String> keywords, String mainEntityNumber) {
        LOGGER.info("matchingVariable keywords={},mainEntityNumber={}", keywords, mainEntityNumber);
        return KeywordMappingServiceHelper.matchingVariable(keywords, mainEntityNumber);
    }

    @Override
    public KeyWordMappingParam getKeyWordMapping(String mainEntityNumber, Long mainContempId, Long contempId) {
        LOGGER.info("getKeyWordMapping mainEntityNumber={},mainContempId={},contempId={}", mainEntityNumber, mainContempId, contempId);
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        // Up to three lookups are tried: the exact form, main template and template version; then
        // the template version alone; and, only when no version id was given (null or 0), the
        // newest mapping for the form and main template, ordered by creation time descending.
        DynamicObject[] query = baseServiceHelper.query("formnumber,contempmainid,contempid,entryentity.wordfield,entryentity.multlang,entryentity.variableid",
                new QFilter[]{
                        new QFilter("formnumber", "=", mainEntityNumber),
                        new QFilter("contempmainid", "=", mainContempId),
                        new QFilter("contempid", "=", contempId)
                });
        if (query.length == 0) {
            query = baseServiceHelper.query("formnumber,contempmainid,contempid,entryentity.wordfield,entryentity.multlang,entryentity.variableid",
                    new QFilter[]{new QFilter("contempid", "=", contempId)});
            // The last fallback is not attempted when a real version id was given, so an unknown
            // version id yields an empty result.
            if (query.length == 0 && (contempId == null || contempId == 0)) {
                query = baseServiceHelper.query("formnumber,contempmainid,contempid,entryentity,entryentity.wordfield,entryentity.multlang,entryentity.variableid",
                        new QFilter[]{
                                new QFilter("formnumber", "=", mainEntityNumber),
                                new QFilter("contempmainid", "=", mainContempId)
                        },
                        "createtime desc");
            }
        }

        KeyWordMappingParam keyWordMappingParam = new KeyWordMappingParam();
        // No matching mapping yields a param with an empty entry list, and main entity number and
        // template ids left unset.
        if (query == null || query.length == 0) {
            keyWordMappingParam.setEntryParam(new ArrayList<>());
            return keyWordMappingParam;
        }

        // Only the first record is used; for the two unordered lookups that is whichever record
        // the query returns first.
        DynamicObject dataEntity = query[0];
        String formnumber = dataEntity.getString("formnumber");
        Long contempMainId = dataEntity.getLong("contempmainid");
        Long contempVid = dataEntity.getLong("contempid");
        keyWordMappingParam.setMainEntityNumber(formnumber);
        keyWordMappingParam.setContempVid(contempVid);
        keyWordMappingParam.setMainContempId(contempMainId);
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        ArrayList<KeyWordMappingEntryParam> arrayList = Lists.newArrayListWithCapacity(16);
        for (DynamicObject dynamicObject : entryentity) {
            KeyWordMappingEntryParam wordMappingEntryParam = new KeyWordMappingEntryParam();
            String keyWord = dynamicObject.getString("wordfield");
            DynamicObject variable = dynamicObject.getDynamicObject("variableid");
            // A row with no linked common variable is reported with variable id 0.
            Long variableId = 0L;
            if (variable != null) {
                variableId = variable.getLong("id");
            }
            String lang = dynamicObject.getString("multlang");
            wordMappingEntryParam.setWordField(keyWord);
            wordMappingEntryParam.setCommonVarId(variableId);
            wordMappingEntryParam.setLang(lang);
            arrayList.add(wordMappingEntryParam);
        }
        keyWordMappingParam.setEntryParam(arrayList);
        return keyWordMappingParam;
    }

    @Override
    public Object saveContempMapping(KeyWordMappingParam keyWordMappingParam) {
        // The main entity is saved first through the helper, before the mapping record is built.
        KeywordMappingServiceHelper.saveMainEntity(keyWordMappingParam.getMainEntityNumber());
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        DynamicObject dynamicObject = baseServiceHelper.generateEmptyDynamicObject();
        dynamicObject.set("formnumber", keyWordMappingParam.getMainEntityNumber());
        dynamicObject.set("contempmainid", keyWordMappingParam.getMainContempId());
        dynamicObject.set("contempid", keyWordMappingParam.getContempVid());
        List<KeyWordMappingEntryParam> entryParam = keyWordMappingParam.getEntryParam();
        DynamicObjectCollection dynamicObjectCollection = baseServiceHelper.generateEmptyEntryCollection(dynamicObject, "entryentity");
        // getEntryParam must not be null; each entry becomes one row linked to its common
        // variable.
        for (KeyWordMappingEntryParam mappingEntryParam : entryParam) {
            DynamicObject entryDynamicObject = baseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            entryDynamicObject.set("wordfield", mappingEntryParam.getWordField());
            entryDynamicObject.set("multlang", mappingEntryParam.getLang());
            entryDynamicObject.set("variableid", mappingEntryParam.getCommonVarId());
            // The common variable is looked up for every entry and dereferenced directly, so each
            // commonVarId must refer to an existing variable.
            DynamicObject commonVarById = KeywordMappingServiceHelper.getCommonVarById(mappingEntryParam.getCommonVarId());
            String getValueWay = commonVarById.getString("getvalueway");
            // Same split as in updateWordMappingCommonVariable: value way "1" copies the entity
            // binding, anything else copies the custom key and marks the row customized.
            if (HRStringUtils.equals("1", getValueWay)) {
                entryDynamicObject.set("entitynumber", commonVarById.get("entitynumber"));
                entryDynamicObject.set("entityfield", commonVarById.get("entityfield"));
                entryDynamicObject.set("relateentityid", commonVarById.get("relateentityid"));
                entryDynamicObject.set("iscustomize", "0");
                entryDynamicObject.set("filtercondition", commonVarById.get("filtercondition"));
            } else {
                entryDynamicObject.set("customizekey", commonVarById.get("custkey"));
                entryDynamicObject.set("iscustomize", "1");
            }
            dynamicObjectCollection.add(entryDynamicObject);
        }

        // Returns whatever saveOne returns for the new mapping.
        return baseServiceHelper.saveOne(dynamicObject);
    }

    @Override
    public int deleteContempMapping(String mainEntityNumber, Long mainContempId, Long contempId) {
        LOGGER.info("deleteContempMapping mainEntityNumber={},mainContempId={},contempId={}", mainEntityNumber, mainContempId, contempId);
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
        // Without a version id (null or 0), every mapping of the form and main template is
        // deleted; with one, only the mappings of that form and version are deleted and the main
        // template id is ignored.
        if (contempId == null || contempId == 0) {
            return baseServiceHelper.deleteByFilter(
                    new QFilter[]{
                            new QFilter("formnumber", "=", mainEntityNumber),
                            new QFilter("contempmainid", "=", mainContempId)
                    }
            );
        }
        return baseServiceHelper.deleteByFilter(
                new QFilter[]{
                        new QFilter("formnumber", "=", mainEntityNumber),
                        new QFilter("contempid", "=", contempId)
                });
    }

    /**
     * 关键字应用实体不为主实体或主实体的子实体时，逐个实体查询，待多个实体的数据都查询完毕后，通过循环判断，将多值标记更新
     * 非多值时，关键字根据主实体查询一次即可，无需循环遍历
     *
     * @param dyList
     * @param map
     * @param paramsMap
     * @param wordField
     * @param entityNumber
     * @param entityField
     * @param filterCondition
     * @param resultValues
     * @param maingEntityFlag
     * @param rootId
     * @param multLang
     */
    private void getFieldMap(List<DynamicObject> dyList, Map<String, String> map, Map<String, Object> paramsMap, String wordField, String entityNumber, String entityField, String filterCondition, ArrayList<String> resultValues, String maingEntityFlag, String rootId, String multLang) {
        //关键字对应多个相关字段
        for (int i = 0; i < dyList.size(); i++) {
            // Every record in dyList adds its values to the shared resultValues list, so one
            // keyword can gather values from many records.
            getFieldValue(entityNumber, dyList.get(i), entityField, filterCondition,
                    entityField.split("\\."), i, resultValues, maingEntityFlag, rootId, multLang);
        }
        // 如果多值的临时容器集合是空，则直接塞空串进去
        if (resultValues.size() == 0) {
            // An empty string is stored rather than leaving the keyword out, so every processed
            // keyword appears in the map.
            map.put(wordField, "");
            return;
        }
        // Multi-value handling and the multi-value marker are left to setWordFieldMapValue.
        setWordFieldMapValue(map, paramsMap, wordField, resultValues);
    }

    /**
     * 给词条的map赋值
     *
     * @param map          基于主实体展开的设置了json配置的 或 设置了entity或entityfield的 关键字的Map
     * @param paramsMap    配置名称为：replaceconfig
     * @param wordField    关于字段名称(别名)
     * @param resultValues 获取到的 可能具有多个值的 字段
     */
    private void setWordFieldMapValue(Map<String, String> map, Map<String, Object> paramsMap, String wordField, ArrayList<String> resultValues) {
        // 移除空值
        resultValues.removeIf(HRStringUtils::isEmpty);
        // "muchflag" is a reserved map key that lists the multi-valued keywords; it shares the map
        // with the keyword values.
        String muchflag = map.getOrDefault("muchflag", "");
        // Example: values ["A", "", "B"] become ["A", "B"] after empty values are removed; with
        // "replaceconfig" set to "1" the keyword maps to "A、B", with any other setting or no
        // parameters it maps to "", and in both cases the keyword plus "、" is appended to
        // "muchflag".
        if (resultValues.size() > 1) {
            //判断系统参数是否开启
            if (paramsMap != null && ObjectUtils.isNotEmpty(paramsMap.get("replaceconfig"))) {
                String replaceconfig = (String) paramsMap.get("replaceconfig");
                if (HRStringUtils.equals("1", replaceconfig)) {
                    map.put(wordField, StringUtils.join(resultValues, "、"));
                } else {
                    map.put(wordField, "");
                }
            } else {
                map.put(wordField, "");
            }
            //打上多值标记
            map.put("muchflag", muchflag + wordField + "、");
        } else if (resultValues.size() == 1) {
            map.put(wordField, resultValues.get(0));
        } else {
            map.put(wordField, "");
        }
    }

    /**
     * 根据 主实体数据 及 相关实体id 循环解析出 相关实体的所有数据
     *
     * @param dyList         主实体数据
     * @param relateEntityDy 中间表数据
     * @param mainentity     主实体Number
     * @param entityNumber   相关实体Number
     * @param resultList     查询到的结果集
     * @return
     */
    private List<DynamicObject> getRelateEntity2(List<DynamicObject> dyList, DynamicObject relateEntityDy, String mainentity, String entityNumber,
                                                 List<DynamicObject> resultList) {
        // Walks the "entitymappingconfig" rows, following only rows whose parent entity number
        // equals mainentity, which is the entity of the records at this level.
        DynamicObjectCollection entityMappingConfig = relateEntityDy.getDynamicObjectCollection("entitymappingconfig");
        for (DynamicObject dy : entityMappingConfig) {
            if (dy.getDynamicObject("parententity").getString("number").equals(mainentity)) {
                //获取实体
                String number = dy.getDynamicObject("entity").getString("number");
                //获取过滤条件子表
                DynamicObjectCollection subentryentity = dy.getDynamicObjectCollection("subentryentity");
                ArrayList<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
                //过滤出下级实体
                ArrayList<DynamicObject> leftEntitys = Lists.newArrayListWithCapacity(16);
                // For each current record, filters are built from the configured parent/child
                // field pairs, and the matching child records are loaded, first by id and then one
                // by one in full.
                for (DynamicObject dyEntity : dyList) {
                    for (DynamicObject relateEntityField : subentryentity) {
                        String parentField = relateEntityField.getString("parententityfield");
                        String field = relateEntityField.getString("entityfield");
                        qFilters.add(new QFilter(field, "=", dyEntity.get(parentField)));
                    }
                    //获取所有的id
                    DynamicObject[] ids = BusinessDataServiceHelper.load(number, "id", qFilters.toArray(new QFilter[qFilters.size()]));
                    ArrayList<DynamicObject> arrayList = Lists.newArrayListWithExpectedSize(10);
                    for (DynamicObject id : ids) {
                        arrayList.add(BusinessDataServiceHelper.loadSingle(id.get("id"), number));
                    }
                    leftEntitys.addAll(arrayList);
                }
                // When the child entity is the target, its records are added to resultList and the
                // walk stops; otherwise it goes one level deeper with the child records and the
                // child entity number.
                if (number.equals(entityNumber)) {
                    resultList.addAll(leftEntitys);
                    return resultList;
                }
                getRelateEntity2(leftEntitys, relateEntityDy, number, entityNumber, resultList);
            }

        }
        return resultList;

    }

    /**
     * 从主节点往下 通过中间表数据 逐级循环查询
     *
     * @return
     */
    private List<DynamicObject> getRelateEntity(List<DynamicObject> dyList, Long parentId, long entityId, List<DynamicObject> resultList, String filterCondition,
                                                DynamicObjectCollection keywordMappingDyColl, HashMap<Long, String> cachEntityFieldMap, HashMap<Long, List<DynamicObject>> cachEntityDynamicObjects,
                                                Map<Long, List<DynamicObject>> groupTplConfigByParentId, Map<Long, String> entityIdFilterConditionMap) {
        LOGGER.info("parentId:{},entityId:{}", parentId, entityId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
        // The children of parentId come from the map prepared in processEntityFieldMapping; a node
        // without children ends this branch with resultList unchanged.
        List<DynamicObject> relateEntity = groupTplConfigByParentId.get(parentId);
        if (CollectionUtils.isEmpty(relateEntity)) {
            return resultList;
        }
        int i = 0;
        for (DynamicObject dynamicObject : relateEntity) {
            try {
                // The node's primary key is cast to Long, so configuration node ids must be long
                // values.
                long pkValue = (Long) dynamicObject.getPkValue();
                // A node already loaded in this call reuses its records: it either finishes the
                // search when it is the target or continues the walk below it.
                if (cachEntityDynamicObjects.containsKey(pkValue)) {
                    List<DynamicObject> leftEntitys = cachEntityDynamicObjects.get(pkValue);
                    if (pkValue == entityId) {
                        resultList.addAll(leftEntitys);
                        return resultList;
                    }
                    getRelateEntity(leftEntitys, (Long) dynamicObject.getPkValue(), entityId,
                            resultList, filterCondition, keywordMappingDyColl, cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                    continue;
                }
                ArrayList<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
                String isEntry = dynamicObject.getString("isentry");
                // filterCondition is JSON whose keys are configuration node ids as strings; only
                // the entry for this node is turned into a QFilter, built against the parent
                // entity for entry nodes and against the child entity otherwise.
                if (HRStringUtils.isNotEmpty(filterCondition)) {
                    Map<String, String> conditionMap = (Map<String, String>) SerializationUtils.fromJsonString(filterCondition, Map.class);
                    for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
                        String key = entry.getKey(); //相关实体id
                        String value = SerializationUtils.toJsonString(entry.getValue());
                        // Long.parseLong throws on a non-numeric key; the catch at the end of the
                        // loop body then logs the error and moves on to the next sibling node.
                        if (pkValue == Long.parseLong(key)) {
                            QFilter qFilter;
                            if (HRStringUtils.equals("1", isEntry)) {
                                qFilter = convertJsonToQFilter(dynamicObject.getDynamicObject("parententity").getString("number"), value);
                            } else {
                                qFilter = convertJsonToQFilter(dynamicObject.getDynamicObject("sonentity").getString("number"), value);
                            }
                            qFilters.add(qFilter);
                        }
                    }
                }
                //此实体关于主实体的映射关系
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                //相关实体
                String rule = dynamicObject.getString("rule");
                ArrayList<DynamicObject> leftEntitys = Lists.newArrayListWithCapacity(16);
                //分录
                if (HRStringUtils.equals("1", isEntry)) {
                    String number = dynamicObject.getDynamicObject("parententity").getString("number");
                    String entryNumber = dynamicObject.getString("entrynumber");
                    // "entrynumber" needs at least one dot, since the part after the first dot is
                    // used as the entry field; for "parent.entries" the entry field is "entries".
                    String[] split = entryNumber.split("\\.");
                    String entryField = split[1];
                    QFilter qFilter = null;
                    if (HRStringUtils.isNotEmpty(rule)) {
                        qFilter = convertJsonToQFilter(number, rule);
                        qFilters.add(qFilter);
                    }
                    // The query is limited to the current parent records by their primary keys,
                    // combined with the filter and rule conditions.
                    List<Object> collect = dyList.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
                    QFilter entityQfilter = new QFilter("id", "in", collect);
                    qFilters.add(entityQfilter);

                    //查询分录数据
                    ArrayList<Long> entryIds = Lists.newArrayListWithCapacity(16);
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(number);
                    LOGGER.info("queryDataSet1 qFilters{}", qFilters.toString());
                    // The node counter i is appended to the data set name so that each query in
                    // this loop gets a distinct name; the data set is closed in finally even when
                    // reading fails.
                    DataSet filterEntity = hrBaseServiceHelper.queryDataSet(number + i, "id," + entryField, qFilters.toArray(new QFilter[qFilters.size()]));
                    try {
                        while (filterEntity.hasNext()) {
                            Row next = filterEntity.next();
                            long entryId = (Long) next.get(entryField);
                            entryIds.add(entryId);
                        }
                    } finally {
                        filterEntity.close();
                    }
                    //过滤分录数据,过滤后的数据作为下级实体初始入参
                    long start = System.currentTimeMillis();
                    // Entry rows whose id is not among the queried ids are removed in place, so
                    // the objects in dyList themselves lose those rows, and later keywords in the
                    // same processEntityFieldMapping loop see the filtered entries.
                    for (DynamicObject dyEntity : dyList) {
                        DynamicObjectCollection entryColl = dyEntity.getDynamicObjectCollection(entryField);
                        Iterator<DynamicObject> iterator = entryColl.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            long id = (Long) next.getPkValue();
                            LOGGER.info("Row next ID1:{},number1:{}", id, number);
                            if (!entryIds.contains(id)) {
                                iterator.remove();
                            }
                        }
                        leftEntitys.add(dyEntity);
                    }
                    long end = System.currentTimeMillis();
                    LOGGER.info("loop filterEntry task coast: {}.", end - start);

                } else {
                    //基础资料 基础信息
                    String number = dynamicObject.getDynamicObject("sonentity").getString("number");
                    // Base data or basic information: each configured parent/child field pair adds
                    // an "in" filter with the parent field values of all current records.
                    QFilter qFilter = null;
                    if (HRStringUtils.isNotEmpty(rule)) {
                        qFilter = convertJsonToQFilter(number, rule);
                        qFilters.add(qFilter);
                    }
                    for (DynamicObject object : dynamicObjectCollection) {
                        String parentField = object.getString("parentfield");
                        String field = object.getString("sonfield");
                        // Parent records with an empty parent field contribute null to the "in"
                        // list.
                        List<Object> collect = dyList.stream().map(item -> item.get(parentField)).collect(Collectors.toList());
                        qFilters.add(new QFilter(field, "in", collect));
                    }
                    //查询基础资料结果集
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(number);
                    Set<String> currentFields = Sets.newHashSetWithExpectedSize(16);
                    // getCurrentField picks the fields to select and appends the loaded child
                    // records to leftEntitys.
                    getCurrentField(keywordMappingDyColl, serviceHelper, dynamicObject, qFilters, leftEntitys, hrBaseServiceHelper, currentFields, cachEntityFieldMap, groupTplConfigByParentId);

                }
                // i counts only nodes that were queried; cached nodes continue before reaching
                // this line.
                i++;
                // The target node's records are the result; any other node is searched below with
                // its own records as the new parents.
                if (pkValue != entityId) {
                    getRelateEntity(leftEntitys, (Long) dynamicObject.getPkValue(), entityId,
                            resultList, filterCondition, keywordMappingDyColl, cachEntityFieldMap, cachEntityDynamicObjects, groupTplConfigByParentId, entityIdFilterConditionMap);
                } else {
                    resultList.addAll(leftEntitys);
                    return resultList;
                }
            } catch (Exception exception) {
                // A failure on one node is logged and the walk goes on with its siblings, so the
                // keyword may resolve with fewer or no values instead of failing.
                LOGGER.error("getRelateEntity error", exception);
            }
        }
        return resultList;
    }

    /**
     * 获取下一个相关实体的必要字段
     *
     * @param keywordMappingDyColl
     * @param serviceHelper
     * @param dynamicObject
     * @param qFilters
     * @param leftEntitys
     * @param hrBaseServiceHelper
     * @param currentFields
     * @param cachEntityFieldMap
     * @param groupTplConfigByParentId
     */
    private void getCurrentField(DynamicObjectCollection keywordMappingDyColl, HRBaseServiceHelper serviceHelper, DynamicObject dynamicObject, ArrayList<QFilter> qFilters, ArrayList<DynamicObject> leftEntitys, HRBaseServiceHelper hrBaseServiceHelper, Set<String> currentFields, HashMap<Long, String> cachEntityFieldMap, Map<Long, List<DynamicObject>> groupTplConfigByParentId) {
        //当前查询的实体中应查询的字段（下级实体的关联字段 合并其所有关键字引用字段）
        String fieldStr = "";
        // The field list for a node is built once per processEntityFieldMapping call and then
        // reused from cachEntityFieldMap.
        if (!cachEntityFieldMap.containsKey(dynamicObject.getPkValue())) {

            // The join fields of the node's children must be selected, otherwise the next level
            // could not build its "in" filters or find its entry collection.
            List<DynamicObject> currentSonEntityArr = groupTplConfigByParentId.get((Long) dynamicObject.getPkValue());
            if (currentSonEntityArr != null && currentSonEntityArr.size() > 0) {
                for (DynamicObject currentSonEntity : currentSonEntityArr) {// 当前实体的下一个实体
                    String isEntry = currentSonEntity.getString("isentry");
                    // For an entry child, the entry field after the first dot of "entrynumber" is
                    // selected so the entry rows are loaded.
                    if (HRStringUtils.equals("1", isEntry)) {//当前实体的下级分录
                        String entryNumber = currentSonEntity.getString("entrynumber");
                        String[] split = entryNumber.split("\\.");
                        String entryField = split[1];
                        currentFields.add(entryField);
                    }
                    DynamicObjectCollection currentSonEntityFieldColl = currentSonEntity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject currentSonEntityField : currentSonEntityFieldColl) {
                        String currSonEntityParentField = currentSonEntityField.getString("parentfield");
                        currentFields.add(currSonEntityParentField);
                    }
                }
            }
            // Keyword rows without a related node (0) are skipped; rows bound to this node add
            // their own field path.
            for (DynamicObject keywordMapping : keywordMappingDyColl) {// 关键字涉及到的字段
                long relateEntityId = keywordMapping.getLong("relateentityid");
                if (relateEntityId == 0) {
                    continue;
                }
                String entityField = keywordMapping.getString("entityfield");
                if (relateEntityId == (Long) dynamicObject.getPkValue()) {
                    currentFields.add(entityField);
                }
                // Each remaining keyword's node is queried one at a time here, which is why the
                // resulting field list is cached per node.
                DynamicObject relateDy = serviceHelper.queryOne(Long.valueOf(relateEntityId));
                if (relateDy != null) {
                    String isEntry = relateDy.getString("isentry");
                    long parentid = relateDy.getLong("parentid");
                    // A keyword on an entry child of this node is read from this node's records,
                    // so its path must be selected here too.
                    if (parentid == (Long) dynamicObject.getPkValue() && HRStringUtils.equals("1", isEntry)) {// 当前实体的下级分录实体的关键字字段
                        String[] split = entityField.split("\\.");
                        // For a path of three or more parts, such as "a.b.c", both "a.b" and
                        // "a.b.c" are added to the selected fields.
                        if (split.length >= 3) {
                            currentFields.add(split[0] + "." + split[1]);
                        }
                        currentFields.add(entityField);
                    }
                }
            }
            // The Set drops duplicates, so a field needed both for a join and for a keyword is
            // selected once.
            fieldStr = HRCSListUtils.join(currentFields, ",");
            cachEntityFieldMap.put((Long) dynamicObject.getPkValue(), fieldStr);
        } else {
            fieldStr = cachEntityFieldMap.get(dynamicObject.getPkValue());
        }
        LOGGER.info("queryDataSet2 join={}", fieldStr);
        LOGGER.info("queryDataSet2 qFilters={}", qFilters.toString());

        // The records come back with only the selected fields loaded, so reading any other field
        // from them later is not supported by this query.
        DynamicObject[] query = hrBaseServiceHelper.query(fieldStr, qFilters.toArray(new QFilter[0]));
        leftEntitys.addAll(Arrays.asList(query));
    }

    /**
     * 从字段对应的类型获取值
     *
     * @param dy
     * @param entityField
     * @param fieldValue
     * @param targetField
     * @return
     */
    private String getObject2String(DynamicObject dy, String entityField, Object fieldValue, String targetField, String multLang) {
        //需要按类型进行转换
        String fieldValueStr = "";
        // Turns one field value into replacement text; entityField is used for the drop-down
        // lookup and targetField for time-mask and amount metadata, and every caller in this class
        // passes the same name for both.
        if (fieldValue instanceof DynamicObject) {
            //1.实体对象类型
            fieldValueStr = ((DynamicObject) fieldValue).getString("name");
        } else if (fieldValue instanceof List) {
            // List values, such as a whole entry collection passed from getMappingFiledValue, are
            // rendered with their toString.
            fieldValueStr = fieldValue.toString();
        } else if (fieldValue instanceof Date) {
            String number = dy.getDataEntityType().getName();
            String pattern;
            // The mask is read under the cache lock, and a miss is fetched outside the lock, so
            // two threads may fetch the same mask before one of them stores it.
            synchronized (fieldCache) {
                pattern = fieldCache.get(number + "." + targetField);
            }
            // An empty mask is also stored, but the isEmpty check treats it as a miss, so empty
            // masks are fetched again on every call.
            if (HRStringUtils.isEmpty(pattern)) {
                pattern = EContractServiceHelper.getTimeMask(number, targetField);
                synchronized (fieldCache) {
                    fieldCache.put(number + "." + targetField, pattern);
                }
            }
            if (HRStringUtils.isEmpty(pattern)) {
                pattern = "yyyy-MM-dd";
            } else {
                // Mask letters are adapted to SimpleDateFormat, where Y is week year and D is day
                // of year; "YYYY-MM-DD" becomes "yyyy-MM-dd".
                pattern = pattern.replace("YYYY", "yyyy").replace("DD", "dd");
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            fieldValueStr = simpleDateFormat.format((Date) fieldValue);
        } else if (fieldValue instanceof OrmLocaleValue) {
            // With no language given, the current locale's text is used; a requested language that
            // raises an error also falls back to it.
            if (HRStringUtils.isEmpty(multLang)) {
                fieldValueStr = ((OrmLocaleValue) fieldValue).getLocaleValue();
            } else {
                try {
                    fieldValueStr = ((OrmLocaleValue) fieldValue).get(multLang);
                } catch (Exception exception) {
                    fieldValueStr = ((OrmLocaleValue) fieldValue).getLocaleValue();
                }
            }
        } else if (fieldValue instanceof Boolean) {
            fieldValueStr = Boolean.toString((Boolean) fieldValue);
        } else if (fieldValue instanceof Integer) {
            Integer value = (Integer) fieldValue;
            String number = dy.getDataEntityType().getName();
            // An Integer on a time property is treated as a count of seconds; other Integers are
            // printed as plain numbers.
            IDataEntityProperty iDataEntityProperty = dy.getDataEntityType().getProperties().get(targetField);
            // 判断时间类型
            if (iDataEntityProperty instanceof TimeProp) {
                // -1 is returned as an empty string without any formatting.
                if (value == -1) {
                    return "";
                } else {
                    String pattern;
                    synchronized (fieldCache) {
                        pattern = fieldCache.get(number + "." + targetField);
                    }
                    if (HRStringUtils.isEmpty(pattern)) {
                        pattern = EContractServiceHelper.getTimeMask(number, targetField);
                        synchronized (fieldCache) {
                            fieldCache.put(number + "." + targetField, pattern);
                        }
                    }
                    if (HRStringUtils.isEmpty(pattern)) {
                        pattern = ResManager.loadKDString("HH时mm分ss秒", "HRCSKeywordMappingService_0",
                                "hrmp-hrcs-mservice");
                    }
                    // Example: 3725 seconds gives hh = 1, mm = (3725 - 3600) / 60 = 2 and ss =
                    // 3725 - 3600 - 120 = 5, which getFormatTimeValue pads to 01, 02 and 05.
                    int hh = value / 3600;
                    int mm = ((value - ((hh) * 60 * 60)) / 60);
                    int ss = (value - ((hh) * 60 * 60) - (mm * 60));
                    fieldValueStr = getFormatTimeValue(hh, mm, ss, pattern);
                }

            } else {
                fieldValueStr = ((Integer) fieldValue).toString();
            }
        } else if (fieldValue instanceof Long) {
            fieldValueStr = ((Long) fieldValue).toString();
        } else if (fieldValue instanceof BigDecimal) {
            String number = dy.getDataEntityType().getName();
            // Metadata is taken from the cached entity type, and only amount properties get
            // currency-based precision.
            DynamicProperty property = EntityMetadataCache.getDataEntityType(number).getProperty(targetField);
            if (property instanceof AmountProp) {
                AmountProp amountfield = (AmountProp) property;
                // 控制精度的字段
                String controlPropName = amountfield.getControlPropName();
                // 金额精度初始化为两位小数
                int amtPrecision = 2;
                // When the amount has a control field, the record is queried again by its primary
                // key to read the currency, which costs one query per amount value.
                if (HRStringUtils.isNotEmpty(controlPropName)) {
                    // 如果币别字段不为空，则查询控制精度字段
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(number);
                    DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(controlPropName, dy.getPkValue());
                    DynamicObject currency = dynamicObject.getDynamicObject(controlPropName);
                    if (currency != null) {// 设置金额精度
                        // The precision stays 2 when the record has no currency set.
                        amtPrecision = (Integer) currency.get("amtprecision");
                    }
                }

                // Unlike other decimals, trailing zeros are kept: 12.5 at precision 2 prints as
                // "12.50".
                fieldValueStr = ((BigDecimal) fieldValue).setScale(amtPrecision, RoundingMode.HALF_DOWN).toPlainString();
            } else {
                // Example: 7.125 gives 7.12 under HALF_DOWN, and 3.00 gives "3".
                fieldValueStr = ((BigDecimal) fieldValue).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
            }
        } else {//2.其他类型按字符串处理
            // A null value passes through this cast as null and ends up as an empty string below.
            fieldValueStr = (String) fieldValue;
        }
        if (null == fieldValueStr || "null".equals(fieldValueStr)) {
            fieldValueStr = "";
        }
        DynamicProperty property=null;
        try {//处理下拉类型
            property = dy.getDynamicObjectType().getProperty(entityField);
            // As in transFieldTypeToStr, a drop-down value is replaced by the display name of its
            // matching combo item, and lookup failures are only logged.
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                String tmpValue = fieldValueStr;
                ValueMapItem mapItem = comboProp.getComboItems().stream().filter(item -> tmpValue.equals(item.getValue())).findFirst().orElse(null);
                fieldValueStr = mapItem == null ? fieldValueStr : mapItem.getName().getLocaleValue();
            }
        }catch(Exception exception){
            LOGGER.error("transFieldTypeToStr exception:",exception);
            if(property != null){
                LOGGER.info("transFieldTypeToStr exception:{}",property.getClass().getName());
            }
        }
        return fieldValueStr;
    }

    /**
     * 生成格式化后的 时间
     *
     * @param hh
     * @param mm
     * @param ss
     * @param pattern
     * @return
     */
    private String getFormatTimeValue(int hh, int mm, int ss, String pattern) {
        String hhStr = "";
        String mmStr = "";
        String ssStr = "";
        // Each part is padded to at least two digits; hours of 100 or more stay as they are.
        if (hh < 10) {
            hhStr = "0" + hh;
        } else {
            hhStr = hh + "";
        }
        if (mm < 10) {
            mmStr = "0" + mm;
        } else {
            mmStr = mm + "";
        }
        if (ss < 10) {
            ssStr = "0" + ss;
        } else {
            ssStr = ss + "";
        }
        // The tokens are replaced in order HH, mm, ss; a pattern such as "HH时mm分ss秒" becomes
        // "01时02分05秒" for 3725 seconds.
        String replace = pattern.replace("HH", hhStr).replace("mm", mmStr).replace("ss", ssStr);
        // Every remaining letter "a" in the text is replaced by the localized morning or afternoon
        // word, chosen by hh being below 12 or not.
        if (replace.contains("a")) {
            if (hh < 12) {
                replace = replace.replace("a", ResManager.loadKDString("上午", "HRCSKeywordMappingService_1",
                        "hrmp-hrcs-mservice"));
            } else {
                replace = replace.replace("a", ResManager.loadKDString("下午", "HRCSKeywordMappingService_2",
                        "hrmp-hrcs-mservice"));
            }
        }
        return replace;
    }

    private static QFilter convertJsonToQFilter(String entityId, String dataRuleJson) {
        // An empty rule yields a null filter.
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        return HRPermCommonUtil.getQFilterFromFilterCondition(entityId, dataRuleJson);
    }

    /**
     * 获取关键字相关字段的值
     *
     * @param entityNumber    实体编码
     * @param entity          实体数据
     * @param entityField     字段
     * @param filterCondition 子表字段过滤条件
     * @param split           字段拆分
     * @param i               序号
     * @param resultList      结果集
     * @return
     */
    private ArrayList<String> getFieldValue(String entityNumber, DynamicObject entity, String entityField, String filterCondition, String[] split, int i, ArrayList<String> resultList, String maingEntityFlag, String rootId, String multLang) {
        // split comes from String.split on the field path, so only a path made of dots alone
        // yields an empty array and null.
        if (split.length < 1) {
            return null;
        }
        LOGGER.info("entityNumber:{},entityField:{}", entityNumber, entityField);
        // For the main entity a filter condition is looked up under the root node id; when there
        // is no condition for that id, this record adds nothing.
        if ("1".equals(maingEntityFlag) /*主实体*/) {
            QFilter qFilter = null;

            if (HRStringUtils.isNotEmpty(filterCondition)) {
                Map<String, String> conditionMap = SerializationUtils.fromJsonString(filterCondition, Map.class);
                String condition = SerializationUtils.toJsonString(conditionMap.get(rootId));
                if (HRStringUtils.isEmpty(condition)) {
                    return null;
                }
                qFilter = convertJsonToQFilter(entityNumber, condition);
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
            if (qFilter != null) {
                // The filtered query is limited to this record's id, so it returns at most this
                // record's value, and nothing when the record fails the condition.
                DataSet filterEntity = hrBaseServiceHelper.queryDataSet("entityNumber" + i, entityField, new QFilter[]{qFilter, new QFilter("id", "=", entity.getLong("id"))});
                try {
                    while (filterEntity.hasNext()) {
                        Row next = filterEntity.next();
                        Object result = next.get(entityField);
                        // The value read from the data set is formatted with the original record's
                        // metadata and full field path.
                        String strValue = getObject2String(entity, entityField, result, entityField, multLang);
                        resultList.add(strValue);
                    }
                } finally {
                    filterEntity.close();
                }
            } else {
                // Without a filter the value is read from the loaded record along the field path;
                // both outcomes return the same list.
                if (getMappingFiledValue(entityNumber, entity, entityField, split, resultList, multLang)) {
                    return resultList;
                }
            }
        } else {
            if (getMappingFiledValue(entityNumber, entity, entityField, split, resultList, multLang)) {
                return resultList;
            }
        }
        return resultList;
    }

    /**
     * 获取映射字段的值
     *
     * @param entityNumber
     * @param entity
     * @param entityField
     * @param split
     * @param resultList
     * @return
     */
    private boolean getMappingFiledValue(String entityNumber, DynamicObject entity, String entityField, String[] split, ArrayList<String> resultList, String multLang) {
        int index = 0;

        // Only the first path segment is resolved against the entity type's metadata; deeper
        // segments are resolved by entryEntity and baseDataEntity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(split[index]);
        // A one-part path adds the whole entry collection, the base data object or the plain
        // value, and nothing when it is null.
        if (split.length - 1 == index) {
            if (iDataEntityProperty instanceof EntryProp) {
                DynamicObjectCollection collection = entity.getDynamicObjectCollection(split[index]);
                if (collection == null) {
                    return true;
                }
                String strValue = getObject2String(entity, split[index], collection, split[index], multLang);
                resultList.add(strValue);
            } else if (iDataEntityProperty instanceof BasedataProp) {
                DynamicObject dynamicObject = entity.getDynamicObject(split[index]);
                if (dynamicObject == null) {
                    return true;
                }
                String strValue = getObject2String(entity, split[index], dynamicObject, split[index], multLang);
                resultList.add(strValue);
            } else {
                Object result = entity.get(split[index]);
                if (result == null) {
                    return true;
                }
                String strValue = getObject2String(entity, split[index], result, split[index], multLang);
                resultList.add(strValue);
            }
        } else {
            // A longer path continues only through an entry or base data property; any other
            // property type with more segments adds nothing.
            if (iDataEntityProperty instanceof EntryProp) {
                DynamicObjectCollection collection = entity.getDynamicObjectCollection(split[index]);
                if (collection == null) {
                    return true;
                }
                entryEntity(split, index, collection, resultList, iDataEntityProperty, multLang);
            } else if (iDataEntityProperty instanceof BasedataProp) {
                LOGGER.info("split:{},field:{},fieldvalue:{}", split, split[index], entity.get(split[index]));
                DynamicObject dynamicObject = entity.getDynamicObject(split[index]);
                if (dynamicObject == null) {
                    return true;
                }
                baseDataEntity(split, index, dynamicObject, resultList, iDataEntityProperty, multLang);
            }
        }
        // True means a null stopped the walk before anything was added, and false means the walk
        // went through.
        return false;
    }

    /**
     * 获取分录数据
     *
     * @param split
     * @param index
     * @param collection
     * @param resultList
     * @param iDataEntityProperty
     */
    private void entryEntity(String[] split, int index, DynamicObjectCollection collection, ArrayList<String> resultList, IDataEntityProperty iDataEntityProperty, String multLang) {
        // index moves to the next path segment before each level, so "entries.amount" reads
        // "amount" from every entry row.
        index++;
        // At the last segment every row adds a value, and a null value is added as an empty string
        // by getObject2String.
        if (split.length - 1 == index) {
            for (DynamicObject dynamicObject : collection) {
                Object value = dynamicObject.get(split[index]);
                String strValue = getObject2String(dynamicObject, split[index], value, split[index], multLang);
                resultList.add(strValue);
            }
        } else {
            // The next segment is resolved against the entry row type, so nested entries and base
            // data inside entries are followed.
            DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType();
            DynamicProperty property = dynamicCollectionItemPropertyType.getProperty(split[index]);
            if (property instanceof EntryProp) {
                for (DynamicObject dynamicObject : collection) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(split[index]);
                    if (dynamicObjectCollection == null) {
                        return;
                    }
                    entryEntity(split, index, dynamicObjectCollection, resultList, property, multLang);
                }
            } else if (property instanceof BasedataProp) {
                for (DynamicObject dynamicObject : collection) {
                    DynamicObject subDynamicObject = dynamicObject.getDynamicObject(split[index]);
                    if (subDynamicObject == null) {
                        return;
                    }
                    baseDataEntity(split, index, subDynamicObject, resultList, property, multLang);
                }
            }
        }
    }

    /**
     * 获取基础资料的信息
     *
     * @param split
     * @param index
     * @param dynamicObject
     * @param resultList
     * @param iDataEntityProperty
     */
    private void baseDataEntity(String[] split, int index, DynamicObject dynamicObject, ArrayList<String> resultList, IDataEntityProperty iDataEntityProperty, String multLang) {
        // At the last segment a null value is skipped, unlike entry rows, where it becomes an
        // empty string.
        index++;
        if (split.length - 1 == index) {
            Object value = dynamicObject.get(split[index]);
            if (value == null) {
                return;
            }
            String strValue = getObject2String(dynamicObject, split[index], value, split[index], multLang);
            resultList.add(strValue);
        } else {
            // Deeper segments are resolved against the referenced base data entity's metadata,
            // which allows paths such as "dept.org.name".
            String baseEntityId = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            IDataEntityProperty subEntityProperty = properties.get(split[index]);

            if (subEntityProperty instanceof EntryProp) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(split[index]);
                if (dynamicObjectCollection == null) {
                    return;
                }
                entryEntity(split, index, dynamicObjectCollection, resultList, subEntityProperty, multLang);
            } else if (subEntityProperty instanceof BasedataProp) {
                DynamicObject subDynamicObject = dynamicObject.getDynamicObject(split[index]);
                if (subDynamicObject == null) {
                    return;
                }
                baseDataEntity(split, index, subDynamicObject, resultList, subEntityProperty, multLang);
            }
        }
    }
}
