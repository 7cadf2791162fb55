/*
 * Builds the data-source material for dynamic permission rules from publish-event source records
 * (hrcs_dynapublisherds) and data source records (hrcs_dynadatasource), and turns it into a flat
 * list of formula tree nodes. getTreeNodeItemList is the main path. It takes sources picked by
 * getPublishEvenSourceList or getPublishEventDataSource and adds one category node per business
 * entity or API source. It then adds one CalItem per usable field, linking each child to its
 * parent through a shared "id"+primary-key string. Entity field types go through getDataType and
 * getDataTypeEnum, while API output types go through fieldType2DataTypeEnum. The other static
 * methods look up, check or update data-source and rule-parameter records through the two shared
 * service helpers.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.dyna.RuleParamApplyServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRDynaPermConst;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源辅助类
 */
@ExcludeFromJacocoGeneratedReport
public class DynaDataSourceServiceHelper implements HRDynaPermConst {

    /**
     * Used only by getRuleParamReference, to log the case where no enabled scene exists.
     */
    private static final Log LOGGER = LogFactory.getLog(DynaDataSourceServiceHelper.class);

    /**
     * Helper bound to the publish-event source entity, shared by every method here that loads
     * event sources.
     */
    private static HRBaseServiceHelper HRCS_DYNAPUBLISHERDS;
    /**
     * Helper bound to the data source entity, used for lookups by id or number and for the bulk
     * status update.
     */
    private static HRBaseServiceHelper HRCS_DYNADATASOURCE;

    static {
        // Created once when the class loads, so all calls share the same two helper instances.
        HRCS_DYNAPUBLISHERDS = new HRBaseServiceHelper("hrcs_dynapublisherds");
        HRCS_DYNADATASOURCE =  new HRBaseServiceHelper("hrcs_dynadatasource");
    }

    /**
     * 获取发布事件源列表
     *
     * @param publishEvenId 消息发布事件ID
     */
    public static ArrayList<DynamicObject> getPublishEvenSourceList(Long publishEvenId) {
        ArrayList<DynamicObject> objects = Lists.newArrayListWithCapacity(16);
        // The empty filter array sets no condition, so every event source is loaded, whether
        // enabled or not and whatever its sourceclassify.
        DynamicObject[] dynamicObjects = HRCS_DYNAPUBLISHERDS.loadDynamicObjectArray(
                new QFilter[]{
                }
        );
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection publishEvents = dynamicObject.getDynamicObjectCollection("msgpublishers");
            // A source with no publisher rows is kept whatever publishEvenId is, as the comment
            // below says.
            if (CollectionUtils.isEmpty(publishEvents)) {
                //没有配置消息发布事件的事件源
                objects.add(dynamicObject);
            } else {
                // Each publisher row holds a base-data reference in fbasedataid, whose id is
                // compared with the wanted event. Example: rows referencing 5 and 9 keep the
                // source for event 9 and drop it for event 7.
                List<Long> publishEventIds =
                        publishEvents.stream().map(publishEventSource -> publishEventSource.
                                getDynamicObject("fbasedataid").
                                getLong("id")).collect(Collectors.toList());
                if (publishEventIds.contains(publishEvenId)) {
                    objects.add(dynamicObject);
                }
            }
        }
        return objects;
    }

    /**
     * 获取树节点列表
     *
     * @param publishEventSourceList 发布事件源列表
     * @param hasBusinessEntity      是否包含业务实体及默认Api
     */
    public static List<TreeNodeItem> getTreeNodeItemList(ArrayList<DynamicObject> publishEventSourceList, boolean hasBusinessEntity) {
        // Nodes are appended in a fixed order: business entities, API sub-sources with publishers,
        // API sub-sources without publishers, then the default API. Each parent category node is
        // added just before its own field children.
        List<TreeNodeItem> nodes = Lists.newArrayListWithExpectedSize(16);

        //处理业务实体
        if (hasBusinessEntity) {
            getEntityTreeNode(publishEventSourceList, nodes);
        }

        //处理配置了消息发布事件的子事件源 查询出Api的批量数据
        List<DynamicObject> subMessageList = publishEventSourceList.stream().filter(publishEventSource -> {
            String sourceString = publishEventSource.getString("sourceclassify");
            DynamicObjectCollection msgPublish = publishEventSource.getDynamicObjectCollection("msgpublishers");
            return HRStringUtils.equals("2", sourceString) && !CollectionUtils.isEmpty(msgPublish);
        }).collect(Collectors.toList());

        List<DynamicObject> subMessageEmptyList = publishEventSourceList.stream().filter(publishEventSource -> {
            String sourceString = publishEventSource.getString("sourceclassify");
            DynamicObjectCollection msgPublish = publishEventSource.getDynamicObjectCollection("msgpublishers");
            return HRStringUtils.equals("2", sourceString) && CollectionUtils.isEmpty(msgPublish);
        }).collect(Collectors.toList());

        // A source without an API reference is mapped to id 0 rather than dropped. getApiTreeNode
        // later returns early for that source because its apisource is null.
        List<Long> subApiSourceIds = subMessageList.stream().map(dynamicObject -> dynamicObject.getDynamicObject("apisource") == null ? Long.valueOf(0L) : (Long) dynamicObject.getDynamicObject("apisource").getPkValue()).collect(Collectors.toList());
        // One batched call loads the API records for all ids together, rather than one query per
        // source.
        DynamicObject[] subaApiFieldByPatch = PublishEventDataSourceHelper.getAPIFieldByPatch(subApiSourceIds);
        // If the batch finds nothing, none of these sources gets a node, not even its category
        // node.
        if(subaApiFieldByPatch != null && subaApiFieldByPatch.length > 0){
            // Records are grouped by primary key, the key the ByBatch readers look up. Those
            // readers use only the first record under each key.
            Map<Long, List<DynamicObject>> subCollect = Arrays.stream(subaApiFieldByPatch).collect(Collectors.groupingBy(dynamicObject -> (Long)dynamicObject.getPkValue()));
            for (DynamicObject dynamicObject : subMessageList) {
                getApiTreeNode(nodes, dynamicObject, subCollect);
            }
        }

        //处理未配置消息发布事件的子事件源 查询出Api的批量数据
        List<Long> apiSourceIds = subMessageEmptyList.stream().map(dynamicObject -> dynamicObject.getDynamicObject("apisource") == null ? Long.valueOf(0L) : (Long) dynamicObject.getDynamicObject("apisource").getPkValue()).collect(Collectors.toList());
        // Same batching for sub-sources without publishers, kept in a separate map so the two
        // groups are appended one after the other.
        DynamicObject[] apiFieldByPatch = PublishEventDataSourceHelper.getAPIFieldByPatch(apiSourceIds);
        if(apiFieldByPatch != null && apiFieldByPatch.length > 0){
            Map<Long, List<DynamicObject>> collect = Arrays.stream(apiFieldByPatch).collect(Collectors.groupingBy(dynamicObject -> (Long)dynamicObject.getPkValue()));
            for (DynamicObject dynamicObject : subMessageEmptyList) {
                getApiTreeNode(nodes, dynamicObject, collect);
            }
        }

        //加载默认Api
        if (hasBusinessEntity) {
            // The default API is found through the constant INVOKE_SOURCE_API inherited from
            // HRDynaPermConst, and only when business entities are requested.
            getDefaultApiTreeNode(nodes, DynaDataSourceServiceHelper.INVOKE_SOURCE_API);
        }
        return nodes;
    }

    /**
     * For each business-entity source (sourceclassify "1"), adds a businessCategory node and one
     * fieldCategory CalItem per supported field of its entity type. The parent id is "id" plus the
     * source key, and each child appends "_" and the field name: source 123 with field org gives
     * parent "id123" and child "id123_org".
     */
    private static void getEntityTreeNode(ArrayList<DynamicObject> publishEventSourceList, List<TreeNodeItem> nodes) {
        //处理业务实体
        List<DynamicObject> businessPubList = publishEventSourceList.stream().filter(publishEventSource -> {
            String sourceString = publishEventSource.getString("sourceclassify");
            return HRStringUtils.equals("1", sourceString);
        }).collect(Collectors.toList());
        for (DynamicObject dynamicObject : businessPubList) {
            // entitytype is dereferenced directly, so every business-entity source must have an
            // entity type set.
            DynamicObject entityDy = dynamicObject.getDynamicObject("entitytype");
            String number = entityDy.getString("number");
            String name = dynamicObject.getLocaleString("name").getLocaleValue();
            String pbulishEventSourceId = dynamicObject.getPkValue().toString();
            pbulishEventSourceId = "id" + pbulishEventSourceId;
            TreeNodeItem treeNodeItem = new TreeNodeItem("businessCategory",
                    pbulishEventSourceId, "", name);
            nodes.add(treeNodeItem);

            //获取业务实体的字段列表信息
            String entityNum = entityDy.getString("number");
            ArrayList<Map<String, String>> fieldCloumnByFormNumber = getFieldCloumnByFormNumber(entityNum);
            //添加所需字段信息
            for (Map<String, String> fieldMap : fieldCloumnByFormNumber) {
                String fieldNumber = fieldMap.get("number");
                String fieldName = fieldMap.get("name");
                String fieldType = fieldMap.get("type");
                String entityNumber = fieldMap.get("entityNumber");
                String nodeId = pbulishEventSourceId + "_" + fieldNumber;
                // Combo fields become TEXT items of type ENUM, tagged with the business entity's
                // own number rather than a referenced entity.
                if ("enum".equals(fieldType)) {
                    CalItem fieldNodeItem = new CalItem("fieldCategory", nodeId, pbulishEventSourceId, fieldName, nodeId, DataTypeEnum.TEXT);
                    fieldNodeItem.setItemType(CalItemTypeEnum.ENUM);
                    fieldNodeItem.setPropertyField(fieldNumber);
                    fieldNodeItem.setEntityNumber(number);
                    nodes.add(fieldNodeItem);
                } else {
                    // Types that getDataTypeEnum does not recognise give null, and such a field
                    // gets no node.
                    DataTypeEnum dataTypeEnum = getDataTypeEnum(fieldType);
                    if(dataTypeEnum == null){
                        continue;
                    }
                    CalItem fieldNodeItem = new CalItem("fieldCategory", nodeId, pbulishEventSourceId, fieldName, nodeId, dataTypeEnum);
                    // Base-data fields record the referenced entity number, which
                    // getFieldCloumnByFormNumber stored under entityNumber. Other plain fields get
                    // no entity number here.
                    if (DataTypeEnum.BASE.equals(dataTypeEnum)) {
                        fieldNodeItem.setEntityNumber(entityNumber);
                        fieldNodeItem.setItemType(CalItemTypeEnum.BASE_DATA);
                        // The "name" check runs against the referenced base data entity.
                        if (isContainName(entityNumber)) {
                            fieldNodeItem.setPropertyField("name");
                        }
                    }
                    nodes.add(fieldNodeItem);
                }
            }
        }
    }

    /**
     * Builds an in-memory object of the entity only to read its property metadata, and reports
     * whether any of its properties is called "name".
     */
    private static boolean isContainName(String entityNumber) {
        DynamicObject toObj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        for (IDataEntityProperty toPro : toPros) {
            if(HRStringUtils.equals(toPro.getName(), "name")){
                return true;
            }
        }
        return false;
    }

    /**
     * Reverses the codes produced by getDataType. The type string is compared with each enum's
     * code in turn and the first match wins. A value matching none of the seven codes, null
     * included, gives null, so callers must handle null.
     */
    public static DataTypeEnum getDataTypeEnum(String type) {
        if (DataTypeEnum.BASE.getCode().equals(type)) {
            return DataTypeEnum.BASE;
        } else if (DataTypeEnum.NUM.getCode().equals(type)) {
            return DataTypeEnum.NUM;
        } else if (DataTypeEnum.TEXT.getCode().equals(type)) {
            return DataTypeEnum.TEXT;
        } else if (DataTypeEnum.BOOLEAN.getCode().equals(type)) {
            return DataTypeEnum.BOOLEAN;
        } else if (DataTypeEnum.INT.getCode().equals(type)) {
            return DataTypeEnum.INT;
        } else if (DataTypeEnum.DATE.getCode().equals(type)) {
            return DataTypeEnum.DATE;
        } else if (DataTypeEnum.DATETIME.getCode().equals(type)) {
            return DataTypeEnum.DATETIME;
        }else{
            return null;
        }
    }

    /**
     * 获取Api树节点
     *
     * @param nodes          节点列表
     * @param dynamicObject  动态实体
     * @param collect        批量字段信息
     */
    private static void getApiTreeNode(List<TreeNodeItem> nodes, DynamicObject dynamicObject, Map<Long, List<DynamicObject>> collect) {
        // Builds the apiCategory node for one API-backed source and an apiOutParamCategory CalItem
        // per output field. Field lists are read only from the preloaded batch map.
        String name = dynamicObject.getLocaleString("name").getLocaleValue();
        // 封装API
        DynamicObject apiSource = dynamicObject.getDynamicObject("apisource");
        // A source without an API gets no node at all.
        if (apiSource == null) {
            return;
        }
        String publishEvenSourcetId = dynamicObject.getPkValue().toString();
        publishEvenSourcetId = "id" + publishEvenSourcetId;

        // The category node is added before the fields are looked up. An API missing from collect
        // therefore still shows as an empty category.
        TreeNodeItem treeNodeItem = new TreeNodeItem("apiCategory", publishEvenSourcetId, "", name);
        nodes.add(treeNodeItem);
        // 获取api输出参数字段列表信息
        String type = apiSource.getString("type");
        // Type "1" is a configured API whose fields come from a query entity, and type "2" is a
        // custom API with declared outputs. Any other type leaves only the category node.
        if (HRStringUtils.equals("1", type)) {
            //配置化API 可以是主实体的全部字段  也可以是选择的出参映射字段
            List<Map<String, Object>> list = getConfigApiEntryListByBatch(apiSource, true,collect);
            //添加所需字段信息 获取api字段的类型
            for (Map<String, Object> fieldMap : list) {
                String apiFieldType = (String) fieldMap.get("apifieldtype");
                String fieldKey = (String) fieldMap.get("apifieldkey");
                String entity = (String) fieldMap.get("queryfieldentity");
                //API中参数的字段是主实体的字段，需要传该实体+字段
                String fieldKey$ = entity + "$" + fieldKey.replace(".","$");
                String nodeId = publishEvenSourcetId + "_" + fieldKey$;
                // An output type with no mapping gives a null data type, which is passed to the
                // CalItem as it is.
                DataTypeEnum dataTypeEnum = fieldType2DataTypeEnum(apiFieldType);
                CalItem fieldNodeItem = new CalItem("apiOutParamCategory", nodeId, publishEvenSourcetId, (String) fieldMap.get("apifieldname"), nodeId, dataTypeEnum);
                nodes.add(fieldNodeItem);
            }
        } else if (HRStringUtils.equals("2", type)) {
            List<Map<String, Object>> customApiEntryList = getCustomApiEntryListByBatch(apiSource,collect);
            for (Map<String, Object> stringObjectMap : customApiEntryList) {
                String apiFieldType = (String) stringObjectMap.get("outputfieldtype");
                DataTypeEnum dataTypeEnum = fieldType2DataTypeEnum(apiFieldType);
                String fieldKey = (String) stringObjectMap.get("outputfieldkey");
                // Custom output keys carry no entity prefix: key a.b under source 123 becomes
                // "id123_a$b".
                String fieldKey$ = fieldKey.replace(".","$");
                String nodeId = publishEvenSourcetId + "_" + fieldKey$;
                CalItem fieldNodeItem = new CalItem("apiOutParamCategory", nodeId, publishEvenSourcetId, (String) stringObjectMap.get("outputfieldname"), nodeId, dataTypeEnum);
                nodes.add(fieldNodeItem);
            }
        }
    }

    /**
     * Maps Java type names, written fully qualified, simple or in lower case, to formula data
     * types. Long, BigDecimal and Double all become NUM, Integer becomes INT, and Date becomes
     * DATETIME rather than DATE. The fully qualified DynamicObject name, set by the config readers
     * for reference fields, reaches the last branch and becomes BASE. Unknown input and null both
     * return null.
     */
    public static DataTypeEnum fieldType2DataTypeEnum(String apiFieldType) {
        if (StringUtils.equalsAny(apiFieldType, "java.lang.String", "String", "string")) {
            return DataTypeEnum.TEXT;
        } else if (StringUtils.equalsAny(apiFieldType, "java.lang.Long", "Long", "long")) {
            return DataTypeEnum.NUM;
        } else if (StringUtils.equalsAny(apiFieldType, "java.lang.Integer", "Integer", "int")) {
            return DataTypeEnum.INT;
        } else if (StringUtils.equalsAny(apiFieldType, "java.math.BigDecimal", "BigDecimal", "bigdecimal"
                , "java.lang.Double", "Double", "double")) {
            return DataTypeEnum.NUM;
        } else if (StringUtils.equalsAny(apiFieldType, "java.lang.Boolean", "Boolean", "boolean")) {
            return DataTypeEnum.BOOLEAN;
        } else if (StringUtils.equalsAny(apiFieldType, "java.util.Date", "Date", "date")) {
            return DataTypeEnum.DATETIME;
        } else if (StringUtils.equalsAny(apiFieldType, "DynamicObject", "dynamicObject")) {
            return DataTypeEnum.BASE;
        } else if (StringUtils.equalsAny(apiFieldType, "kd.bos.dataentity.entity.DynamicObject", "DynamicObject", "dynamicObject"
        )) {
            return DataTypeEnum.BASE;
        }else{
            return null;
        }
    }


    /**
     * 获取Api的配置化字段
     *
     * @param apiSource api封装对象
     * @param allFlag      true 所有字段  false 仅参数字段
     */
    public static List<Map<String, Object>> getConfigApiEntryList(DynamicObject apiSource, boolean allFlag) {
        // Walks the query entity's selected fields in order and matches each against the API's
        // stored field rows. The result holds one map per matched field with the query alias and
        // name, owning entity, API key, name and type, enable and parameter flags, and the row's
        // primary key.
        DynamicObject mainEntityDy = apiSource.getDynamicObject("mainentity");
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(16);
        // An API without a main entity yields an empty list.
        if (mainEntityDy == null) {
            return list;
        }
        String mainEntityNumber = mainEntityDy.getString("number");
        // The main entity number must name a query entity, or this cast fails.
        QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntityNumber);
        String mainEntityName = queryEntityTpe.getMainEntityType().getName();
        // Loads the API's field rows with a query on each call. The ByBatch variant reads the same
        // rows from a preloaded map instead.
        DynamicObjectCollection fieldCols = PublishEventDataSourceHelper.getAPIFields(Long.valueOf(apiSource.getPkValue().toString()));
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        Map<String, String> allFieldType = PublishEventDataSourceHelper.getAllFieldType(queryEntityTpe);
        List<String> joinEntityList = PublishEventDataSourceHelper.getJoinEntityList(queryEntityTpe);
        for (QuerySelectField queryField : queryFieldList) {
            String alias = queryField.getAlias();
            String secondAlias = alias;
            String displayName = queryField.getDisplayName();
            String secondDisplayName = queryField.getDisplayName();
            String fieldType = allFieldType.get(alias);
            //enable标识位
            String enablefield = "1";
            //参数标识位
            String isparam = "0";
            Object pkValue = null;
            // A field with no type of its own but with an alias+".id" entry in the type map is
            // treated as a reference. It is typed as the DynamicObject class name, which
            // fieldType2DataTypeEnum maps to BASE. Example: alias org has no type but org.id does.
            if (HRStringUtils.isEmpty(fieldType)) {
                if (allFieldType.get(alias + ".id") != null) {
                    fieldType = "kd.bos.dataentity.entity.DynamicObject";
                }
            }
            String queryFieldEntity = PublishEventDataSourceHelper.getFieldEntity(alias, joinEntityList);
            // Fields not attributed to any joined entity are credited to the main entity.
            if (HRStringUtils.isEmpty(queryFieldEntity)) queryFieldEntity = mainEntityName;
            DynamicObject dy = PublishEventDataSourceHelper.queryFiledByEntity(fieldCols, alias);
            // Query fields the API has no row for are left out, so the list holds only fields the
            // API configured.
            if (dy == null) {
                continue;
            } else {
                boolean isParam = dy.getBoolean("isparam1");
                // With allFlag false, only rows flagged isparam1 pass. With true, every configured
                // field does.
                if (!allFlag && !isParam) {
                    continue;
                }
                // The row's own key and name fill the apifield entries, while queryfield keeps the
                // original alias.
                secondAlias = dy.getString("apifieldkey1");
                secondDisplayName = dy.getString("apifieldname1");
                enablefield = dy.getString("enablefield1");
                isparam = dy.getString("isparam1");
                pkValue = dy.getPkValue();
            }
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("queryfield", alias);
            map.put("queryfieldname", displayName);
            map.put("queryfieldentity", queryFieldEntity);
            map.put("apifieldkey", secondAlias);
            map.put("apifieldname", secondDisplayName);
            map.put("apifieldtype", fieldType);
            map.put("enablefield", enablefield);
            map.put("isparam", isparam);
            map.put("inputparamentryid", pkValue);
            list.add(map);
        }
        return list;
    }

    /**
     * 获取Api的配置化字段
     *
     * @param apiSource api封装对象
     * @param allFlag      true 所有字段  false 仅参数字段
     * @param collect    字段批量数据
     */
    public static List<Map<String, Object>> getConfigApiEntryListByBatch(DynamicObject apiSource, boolean allFlag, Map<Long, List<DynamicObject>> collect) {
        // Gives the same output as getConfigApiEntryList, but takes the field rows from the batch
        // map built in getTreeNodeItemList instead of a fresh query.
        DynamicObject mainEntityDy = apiSource.getDynamicObject("mainentity");
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(16);
        if (mainEntityDy == null) {
            return list;
        }
        String mainEntityNumber = mainEntityDy.getString("number");
        QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntityNumber);
        String mainEntityName = queryEntityTpe.getMainEntityType().getName();
        // The primary key is turned into a Long to match the map's keys. An API absent from the
        // batch gives an empty list.
        List<DynamicObject> dynamicObjects = collect.get(Long.valueOf(apiSource.getPkValue().toString()));
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return list;
        }
        // Only the first record under the key is read, and its entryfield1 rows are the ones
        // matched below.
        DynamicObjectCollection fieldCols = dynamicObjects.get(0).getDynamicObjectCollection("entryfield1");
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        Map<String, String> allFieldType = PublishEventDataSourceHelper.getAllFieldType(queryEntityTpe);
        List<String> joinEntityList = PublishEventDataSourceHelper.getJoinEntityList(queryEntityTpe);
        for (QuerySelectField queryField : queryFieldList) {
            String alias = queryField.getAlias();
            String secondAlias = alias;
            String displayName = queryField.getDisplayName();
            String secondDisplayName = queryField.getDisplayName();
            String fieldType = allFieldType.get(alias);
            //enable标识位
            String enablefield = "1";
            //参数标识位
            String isparam = "0";
            Object pkValue = null;
            if (HRStringUtils.isEmpty(fieldType)) {
                if (allFieldType.get(alias + ".id") != null) {
                    fieldType = "kd.bos.dataentity.entity.DynamicObject";
                }
            }
            String queryFieldEntity = PublishEventDataSourceHelper.getFieldEntity(alias, joinEntityList);
            if (HRStringUtils.isEmpty(queryFieldEntity)) queryFieldEntity = mainEntityName;
            DynamicObject dy = PublishEventDataSourceHelper.queryFiledByEntity(fieldCols, alias);
            if (dy == null) {
                continue;
            } else {
                boolean isParam = dy.getBoolean("isparam1");
                if (!allFlag && !isParam) {
                    continue;
                }
                secondAlias = dy.getString("apifieldkey1");
                secondDisplayName = dy.getString("apifieldname1");
                enablefield = dy.getString("enablefield1");
                isparam = dy.getString("isparam1");
                pkValue = dy.getPkValue();
            }
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("queryfield", alias);
            map.put("queryfieldname", displayName);
            map.put("queryfieldentity", queryFieldEntity);
            map.put("apifieldkey", secondAlias);
            map.put("apifieldname", secondDisplayName);
            map.put("apifieldtype", fieldType);
            map.put("enablefield", enablefield);
            map.put("isparam", isparam);
            map.put("inputparamentryid", pkValue);
            list.add(map);
        }
        return list;
    }

    /**
     * 获取Api的自定义化出参字段
     *
     * @param apiSource api封装对象
     */
    public static List<Map<String, Object>> getCustomApiEntryList(DynamicObject apiSource) {
        // Reloads the custom API record and keeps each output row's key, localised name and type,
        // in row order.
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(16);
        //获取Api封装对象
        DynamicObject apiDepoly = PublishEventDataSourceHelper.getAPIDepoly(apiSource.getPkValue());
        DynamicObjectCollection outputEntryEntity = apiDepoly.getDynamicObjectCollection("outputentryentity");
        //遍历出参数信息
        for (DynamicObject outputParamDy : outputEntryEntity) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("outputfieldkey", outputParamDy.getString("outputfieldkey"));
            map.put("outputfieldname", outputParamDy.getLocaleString("outputfieldname").getLocaleValue());
            map.put("outputfieldtype", outputParamDy.getString("outputfieldtype"));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取Api的自定义化出参字段
     *
     * @param apiSource api封装对象
     * @param collect   字段批量数据
     */
    public static List<Map<String, Object>> getCustomApiEntryListByBatch(DynamicObject apiSource, Map<Long, List<DynamicObject>> collect) {
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(16);
        //获取Api封装对象
        List<DynamicObject> dynamicObjects = collect.get(apiSource.getPkValue());
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return list;
        }
        // Only the first record under the key is used.
        DynamicObject apiDepoly = dynamicObjects.get(0);
        DynamicObjectCollection outputEntryEntity = apiDepoly.getDynamicObjectCollection("outputentryentity");
        //遍历出参数信息
        for (DynamicObject outputParamDy : outputEntryEntity) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("outputfieldkey", outputParamDy.getString("outputfieldkey"));
            map.put("outputfieldname", outputParamDy.getLocaleString("outputfieldname").getLocaleValue());
            map.put("outputfieldtype", outputParamDy.getString("outputfieldtype"));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取规则参数
     *
     * @param pkValue 主键
     */
    public static DynamicObject queryOne(Long pkValue) {
        // Creates a new helper for the rule parameter entity on each call and returns the record
        // with that primary key.
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_dynaruleparam");
        return baseServiceHelper.queryOne(pkValue);
    }

    /**
     * 获取消息发布事件关联的业务实体ID列表
     *
     * @param publishEvenId 消息发布事件ID
     */
    public static ArrayList<Object> getBusEntityByPublishEvent(Long publishEvenId) {
        ArrayList<Object> entityIds = Lists.newArrayListWithCapacity(16);
        ArrayList<DynamicObject> objects = Lists.newArrayListWithCapacity(16);
        // Loads business-entity sources only, whether enabled or not.
        DynamicObject[] dynamicObjects = HRCS_DYNAPUBLISHERDS.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("sourceclassify", "=", "1")
                }
        );
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection publishEvents = dynamicObject.getDynamicObjectCollection("msgpublishers");
            // Unlike getPublishEvenSourceList, a source with no publishers is not taken here; it
            // must list the event explicitly.
            if (!CollectionUtils.isEmpty(publishEvents)) {
                List<Long> publishEventIds =
                        publishEvents.stream().map(publishEventSource -> publishEventSource.
                                getDynamicObject("fbasedataid").
                                getLong("id")).collect(Collectors.toList());
                if (publishEventIds.contains(publishEvenId)) {
                    objects.add(dynamicObject);
                }
            }
        }
        for (DynamicObject dynamicObject : objects) {
            DynamicObject entityDy = dynamicObject.getDynamicObject("entitytype");
            // Collects entity type primary keys. Two sources on the same entity add the same id
            // twice.
            Object pkValue = entityDy.getPkValue();
            entityIds.add(pkValue);
        }
        return entityIds;
    }

    /**
     * 获取发布事件源列表
     *
     * @param publishEvenId 消息发布事件ID
     * @param dataSource    数据源类型
     */
    public static ArrayList<DynamicObject> getPublishEventDataSource(Long publishEvenId, String dataSource) {
        ArrayList<DynamicObject> objects = Lists.newArrayListWithCapacity(16);
        // Keeps only enabled sources of the given kind. The publisher rule that follows is the
        // same as in getPublishEvenSourceList.
        DynamicObject[] dynamicObjects = HRCS_DYNAPUBLISHERDS.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("sourceclassify", "=", dataSource),
                        new QFilter("enable", "=", "1")
                }
        );
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection publishEvents = dynamicObject.getDynamicObjectCollection("msgpublishers");
            if (CollectionUtils.isEmpty(publishEvents)) {
                //没有配置消息发布事件的事件源
                objects.add(dynamicObject);
            } else {
                List<Long> publishEventIds =
                        publishEvents.stream().map(publishEventSource -> publishEventSource.
                                getDynamicObject("fbasedataid").
                                getLong("id")).collect(Collectors.toList());
                if (publishEventIds.contains(publishEvenId)) {
                    objects.add(dynamicObject);
                }
            }
        }
        return objects;
    }

    /**
     * 获取Api出参字段列表
     *
     * @param apiId              apiId
     */
    public static ArrayList<Map<String, Object>> getApiOutFieldParam(Object apiId) {
        //获取Api的发布封装对象
        DynamicObject apiDepoly = PublishEventDataSourceHelper.getAPIDepoly(apiId);
        // Produces fieldKey/fieldName pairs for an API's outputs. The loaded record itself is
        // passed to getConfigApiEntryList, so mainentity and the field rows are resolved from it.
        String type = apiDepoly.getString("type");
        ArrayList<Map<String, Object>> param = Lists.newArrayListWithCapacity(16);
        if (HRStringUtils.equals("1", type)) {
            //配置化
            List<Map<String, Object>> configApiEntryList = getConfigApiEntryList(apiDepoly, true);
            for (Map<String, Object> stringObjectMap : configApiEntryList) {
                HashMap<String, Object> objectObjectHashMap = Maps.newHashMapWithExpectedSize(16);
                String queryFieldEntity = (String)stringObjectMap.get("queryfieldentity");
                // Configured fields are keyed entity.apifieldkey. Entity E with key org gives
                // "E.org", which is dotted, unlike the "$" form used in tree node ids.
                objectObjectHashMap.put("fieldKey", queryFieldEntity + "." + stringObjectMap.get("apifieldkey"));
                objectObjectHashMap.put("fieldName", stringObjectMap.get("apifieldname"));
                param.add(objectObjectHashMap);
            }
        } else {
            //自定义处理方式
            DynamicObjectCollection dynamicObjectCollection = apiDepoly.getDynamicObjectCollection("outputentryentity");
            // Any type other than "1" is read as custom, and its outputentryentity rows are listed
            // directly.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                HashMap<String, Object> objectObjectHashMap = Maps.newHashMapWithExpectedSize(16);
                objectObjectHashMap.put("fieldKey", dynamicObject.getString("outputfieldkey"));
                String outputfieldname = dynamicObject.getLocaleString("outputfieldname").toString();
                // A null localised name falls back to the output key, so every entry has a
                // fieldName.
                objectObjectHashMap.put("fieldName", outputfieldname == null ? dynamicObject.getString("outputfieldkey") : outputfieldname);
                param.add(objectObjectHashMap);
            }
        }
        return param;
    }

    /**
     * 获取组织树根节点Id
     */
    public static String getOrgRootId() {
        // Asks the org service for the root node of the org view numbered "11" and returns that
        // node's id.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("11");
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode.getId();
    }

    /**
     * 获取所有启用的子事件源列表
     */
    public static ArrayList<DynamicObject> getAllSubMsgPublishEventDataSource() {
        // Returns every enabled sub-source, with or without publishers, copied from the loaded
        // array into a list.
        ArrayList<DynamicObject> objects = Lists.newArrayListWithCapacity(16);
        DynamicObject[] dynamicObjects = HRCS_DYNAPUBLISHERDS.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("sourceclassify", "=", "2"),
                        new QFilter("enable", "=", "1")
                }
        );
        for (DynamicObject dynamicObject : dynamicObjects) {
            objects.add(dynamicObject);
        }
        return objects;
    }

    /**
     * 根据ID查询数据源
     * @param id 数据源id
     * @return 查询的对象
     */
    public static DynamicObject queryDataSourceById(Object id) {
        // Loads the data source with the given primary key through the shared helper.
        return HRCS_DYNADATASOURCE.queryOne(id);
    }



    /**
     * 禁用除指定数据源外的其他取消事件数据源
     * @param id 数据源id
     */
    public static void changeCancelSourceStatus(Object id) {
        // Queries only the enable field, sets it to "0" on every cancel-event data source other
        // than id, and saves them all in one update. The source id itself is left unchanged, so
        // afterwards it is the only cancel-event source that can still be enabled.
        DynamicObject[] iscancelds = HRCS_DYNADATASOURCE.query("enable", new QFilter[]{
                new QFilter("iscancelds", "=", "1"),
                new QFilter("id", "!=", id)
        });
        for (DynamicObject iscanceld : iscancelds) {
            iscanceld.set("enable", "0");
        }
        HRCS_DYNADATASOURCE.update(iscancelds);
    }

    /**
     * 获取规则参数是否被引用
     * @param pkValue      主键
     * @param ruleParamId  规则参数id
     * @param publishEvenId  发布事件id
     */
    public static boolean getRuleParamReference(Long pkValue, Object ruleParamId,Object publishEvenId) {
        // Looks up the enabled scene for the publish event. With none, it logs and returns true
        // without checking anything. Otherwise it asks RuleParamApplyServiceHelper whether the
        // rule parameter is referenced in that scene. ruleParamId must hold a Long because of the
        // cast.
        HRBaseServiceHelper dynaScenHelper = new HRBaseServiceHelper("hrcs_dynascene");
        //获取生效中的场景
        DynamicObject dynaScene = dynaScenHelper.queryOne(new QFilter[]{
                new QFilter("msgpublisher","=",publishEvenId),
                new QFilter("enable", "=", "1")
        });
        if(dynaScene == null){
            LOGGER.info("getRuleParamReference dynaScene is null");
            return true;
        }
        return RuleParamApplyServiceHelper.getAssignRuleParamReference((Long) ruleParamId, (Long) dynaScene.getPkValue());
    }


    /**
     * 获取规则参数是否被引用
     * @param pkValue      主键
     * @param ruleParamId  规则参数id
     */
    public static boolean getCancelRuleParamReference(Long pkValue,Object ruleParamId) {
        // Delegates to the cancel-scene reference check. ruleParamId must hold a Long because of
        // the cast.
        return RuleParamApplyServiceHelper.getCancelRuleParamReference((Long) ruleParamId);
    }

    /**
     * 检查规则参数数据
     * @param view      视图
     */
    public static ArrayList<String> checkRuleParamData(IFormView view) {
        // Returns the bracketed name of each parameter row whose fetch settings are incomplete. A
        // rule parameter used in several failing rows appears once per row.
        ArrayList<String> tipStringList = Lists.newArrayListWithCapacity(16);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("paramentry");
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject ruleParam = dynamicObject.getDynamicObject("ruleparam");
            // ruleparam is read directly, so every row must reference a rule parameter.
            String ruleParamName ="【" + ruleParam.getLocaleString("name").toString() + "】";
            String fetchMode = dynamicObject.getString("fetchmode");
            String fetchSource = dynamicObject.getString("fetchsource");
            // Fetchmode "1" with fetchsource "2" needs a publisher source, a property key and a
            // property name. Fetchmode "1" with any other source needs every sub-entry row to
            // carry a key and a name. Any other fetchmode needs a formula.
            if(HRStringUtils.equals("1",fetchMode)){
                if(HRStringUtils.equals("2",fetchSource)){
                    Object publisherds = dynamicObject.get("publisherds");
                    String paramProkey = dynamicObject.getString("param_propkey");
                    String paramProname = dynamicObject.getLocaleString("param_propname").toString();
                    if(publisherds == null || HRStringUtils.isEmpty(paramProkey) || HRStringUtils.isEmpty(paramProname)) {
                        tipStringList.add(ruleParamName);
                    }
                }else{
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("paramentitysubentry");
                    for (DynamicObject object : dynamicObjectCollection) {
                        String propKey = object.getString("paramentity_propkey");
                        String propName = object.getLocaleString("paramentity_propname").toString();
                        if(HRStringUtils.isEmpty(propKey) || HRStringUtils.isEmpty(propName)){
                            //缺了一个字段也在列表
                            tipStringList.add(ruleParamName);
                            // One incomplete sub-entry is enough, and break keeps the same name
                            // from being added again for this row.
                            break;
                        }
                    }
                }
            }else{
                DynamicObject dynaFomulaId = dynamicObject.getDynamicObject("dynaformula");
                if(dynaFomulaId == null){
                    tipStringList.add(ruleParamName);
                }
            }
        }
        return tipStringList;
    }

    /**
     * 获取数据源中取数方式为公式的动态公式ID列表
     * @param id 数据源Id
     * @return 动态公式ID列表
     */
    public static ArrayList<Object> queryDataSourceDynaFormula(Object id) {
        // The data source must exist, since its paramentry rows are read without a check.
        DynamicObject dynamicObject = HRCS_DYNADATASOURCE.queryOne(id);
        ArrayList<Object> objects = Lists.newArrayListWithCapacity(16);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("paramentry");
        for (DynamicObject object : dynamicObjectCollection) {
            DynamicObject dynaFormula = object.getDynamicObject("dynaformula");
            String fetchMode = object.getString("fetchmode");
            // Only rows whose fetchmode is "2" contribute their formula primary key, in row order.
            if("2".equals(fetchMode)){
                objects.add(dynaFormula.getPkValue());
            }
        }
        return objects;
    }



    /**
     * Uses the same node layout as getApiTreeNode, but for the default API, with the
     * defaultApiCategory and defaultApiOutParamCategory categories and fresh per-call field
     * queries instead of the batch map. The parent id is "id" plus the API record's own key rather
     * than an event source key.
     */
    private static void getDefaultApiTreeNode(List<TreeNodeItem> nodes, Long defaultApiId) {
        DynamicObject apiSource = PublishEventDataSourceHelper.getAPIDepoly(defaultApiId);
        // A missing default API adds nothing.
        if (apiSource == null) {
            return;
        }
        String publishEvenSourcetId = apiSource.getPkValue().toString();
        publishEvenSourcetId = "id" + publishEvenSourcetId;

        TreeNodeItem treeNodeItem = new TreeNodeItem("defaultApiCategory", publishEvenSourcetId, "", apiSource.getLocaleString("name").toString());
        nodes.add(treeNodeItem);
        // 获取api输出参数字段列表信息
        String type = apiSource.getString("type");
        if (HRStringUtils.equals("1", type)) {
            List<Map<String, Object>> list = getConfigApiEntryList(apiSource, true);
            for (Map<String, Object> fieldMap : list) {
                String apiFieldType = (String) fieldMap.get("apifieldtype");
                String fieldKey = (String) fieldMap.get("apifieldkey");
                String entity = (String) fieldMap.get("queryfieldentity");
                String fieldKey$ = entity + "$" + fieldKey.replace(".","$");
                String nodeId = publishEvenSourcetId + "_" + fieldKey$;
                DataTypeEnum dataTypeEnum = fieldType2DataTypeEnum(apiFieldType);
                CalItem fieldNodeItem = new CalItem("defaultApiOutParamCategory", nodeId, publishEvenSourcetId, (String) fieldMap.get("apifieldname"), nodeId, dataTypeEnum);
                nodes.add(fieldNodeItem);
            }
        } else if (HRStringUtils.equals("2", type)) {
            List<Map<String, Object>> customApiEntryList = getCustomApiEntryList(apiSource);
            for (Map<String, Object> stringObjectMap : customApiEntryList) {
                String apiFieldType = (String) stringObjectMap.get("outputfieldtype");
                DataTypeEnum dataTypeEnum = fieldType2DataTypeEnum(apiFieldType);
                String fieldKey = (String) stringObjectMap.get("outputfieldkey");
                String fieldKey$ = fieldKey.replace(".","$");
                String nodeId = publishEvenSourcetId + "_" + fieldKey$;
                CalItem fieldNodeItem = new CalItem("defaultApiOutParamCategory", nodeId, publishEvenSourcetId, (String) stringObjectMap.get("outputfieldname"), nodeId, dataTypeEnum);
                nodes.add(fieldNodeItem);
            }
        }

    }

    /**
     * Lists an entity's properties as maps of number, display name, type code and entityNumber.
     * Properties without a display name or alias are skipped, and so are multi-base-data and entry
     * properties.
     */
    public static ArrayList<Map<String, String>> getFieldCloumnByFormNumber(String formNumber) {
        ArrayList<Map<String, String>> result = Lists.newArrayListWithCapacity(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNumber);
        DataEntityPropertyCollection properties = (DataEntityPropertyCollection)dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            Map<String, String> cloumnMap = Maps.newHashMapWithExpectedSize(16);
            String name = property.getName();
            String dataType = getDataType(property);
            if (Objects.isNull(property.getDisplayName()) || HRStringUtils.isEmpty(property.getAlias()))
                continue;
            String localName = property.getDisplayName().getLocaleValue();
            if (property instanceof MulBasedataProp ||
                    property instanceof EntryProp)
                continue;
            // For base data, entityNumber is the referenced entity. For every other kept property
            // it is formNumber itself, for example a text field of form F gives entityNumber F.
            if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp)property;
                String baseEntityId = basedataProp.getBaseEntityId();
                cloumnMap.put("number", name);
                cloumnMap.put("name", localName);
                cloumnMap.put("type", dataType);
                cloumnMap.put("entityNumber", baseEntityId);
            } else {
                cloumnMap.put("number", name);
                cloumnMap.put("name", localName);
                cloumnMap.put("type", dataType);
                cloumnMap.put("entityNumber", formNumber);
            }
            result.add(cloumnMap);
        }
        return result;
    }

    /**
     * Classifies a property by its class, testing in a fixed order where the first match wins.
     * Combo properties give the literal "enum", which getEntityTreeNode handles before consulting
     * getDataTypeEnum. Entry properties give "entry", and classes not listed give an empty string.
     */
    private static String getDataType(IDataEntityProperty property) {
        if (property instanceof BasedataProp)
            return DataTypeEnum.BASE.getCode();
        if (property instanceof LongProp || property instanceof BigIntProp ||
                property instanceof DecimalProp)
            return DataTypeEnum.NUM.getCode();
        if (property instanceof TextProp || property instanceof TextAreaProp ||
                property instanceof MuliLangTextProp)
            return DataTypeEnum.TEXT.getCode();
        if (property instanceof ComboProp)
            return "enum";
        if (property instanceof BooleanProp)
            return DataTypeEnum.BOOLEAN.getCode();
        if (property instanceof IntegerProp)
            return DataTypeEnum.INT.getCode();
        if (property instanceof DateProp)
            return DataTypeEnum.DATE.getCode();
        if (property instanceof DateTimeProp)
            return DataTypeEnum.DATETIME.getCode();
        if (property instanceof EntryProp)
            return "entry";
        return "";
    }

    /**
     * Loads the single data source whose number field equals the argument.
     */
    public static DynamicObject queryDataSourceByNumber(String number) {
        return HRCS_DYNADATASOURCE.loadDynamicObject(new QFilter("number", "=", number));
    }
}
