/*
 * Builds lists of selectable fields for an entity type. Each row is a map with field_id and
 * field_name, plus field_entityNum or field_dataType depending on the method used. The three
 * public families are parseProperty, parsePropertySub and parsePropertyFormula. Each checks the
 * type, passes its property collection to a matching list method, recurses into entry types and,
 * for a QueryEntityType, also walks every joined MainEntityType. They share propertyStack, the
 * path of properties being visited, which getPropertyName turns into codes and dotted display
 * names. formViewCustomParam carries the input flags and also the scratch keys that the recursion
 * sets and removes.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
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
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class ChoiceFieldPageCustomQueryService {

    /**
     * 保存当前访问路径上的字段(DynamicProperty)的栈
     */
    protected final BlockingDeque<IDataEntityProperty> propertyStack = new LinkedBlockingDeque<>();
    /**
     * Row keys used by every result map: field_id holds the field code and field_name holds its
     * display text.
     */
    public final static String KEY_ID = "field_id";
    public final static String KEY_NAME = "field_name";
    /**
     * Set only on base-data rows, holding the id of the referenced base-data entity.
     */
    public final static String KEY_ENTITYNUM = "field_entityNum";
    /**
     * Set only by the formula methods, holding the code returned by getDataType.
     */
    public final static String KEY_DAYATYPE = "field_dataType";
    /**
     * Scratch key in formViewCustomParam; any non-null value makes plain field rows carry the
     * owning entity's number as a prefix.
     */
    public final static String KEY_ISQUERYENTITYTYPE = "isQueryEntityType";
    /**
     * Joins code and display name in selectedFields entries, e.g. "qty||Entry.Qty" for a field qty
     * inside an entry displayed as Entry.
     */
    public final static String SPLIT_FIELD = "||";

    /**
     * 此方法获取的参数key可在filterColumnList中定义一个参数的map
     * <ul>
     * <li>key默认是param_{key}
     * <li>其中isJoinEntity默认为查询方案中的实体添加“实体编码.字段”格式
     * <li>示例：param_ifShowBaseDataProp为true则获取基础资料下的所有编号字段
     * </ul>
     */
    public List<Map<String, String>> parseProperty(IDataEntityType dt, List<String> selectedFields) {
        // Passes a fresh empty map, so no display flags are on and only the keys the recursion
        // itself writes end up in it.
        return parseProperty(dt, selectedFields, Maps.newHashMap());
    }
    /**
     * 用于获取可用的字段
     *
     */
    public List<Map<String, String>> parseProperty(IDataEntityType dt) {
        // A null selection list makes the list step accept every field that has a display name.
        return parseProperty(dt, null);
    }

    public List<Map<String, String>> parseProperty(IDataEntityType dt, List<String> selectedFields, Map<String, Object> formViewCustomParam) {
        // A null type or one without properties yields an immutable empty list, so callers must
        // not add to that result.
        if (dt == null) {
            return Collections.emptyList();
        }
        DataEntityPropertyCollection dpc = dt.getProperties();
        if (dpc == null || dpc.isEmpty()) {
            return Collections.emptyList();
        }
        // Rows for the type's own properties come first; rows of joined entities are appended
        // after them.
        List<Map<String, String>> resultList = this.listResult(dt, selectedFields, formViewCustomParam, dpc);

        // 若为联合实体, 则额外处理
        if (dt instanceof QueryEntityType) {
            // handleQueryEntityType leaves isQueryEntityType in the map afterwards, so later calls
            // reusing the same map still prefix codes.
            handleQueryEntityType((QueryEntityType) dt, formViewCustomParam, selectedFields, resultList);
        }

        return resultList;
    }

    /**
     * 此方法获取的参数key可在filterColumnList中定义一个参数的map
     * <ul>
     * <li>key默认是param_{key}
     * <li>其中isJoinEntity默认为查询方案中的实体添加“实体编码.字段”格式
     * <li>示例：param_ifShowBaseDataProp为true则获取基础资料下的所有编号字段
     * </ul>
     */
    public List<Map<String, String>> parsePropertySub(IDataEntityType dt, List<String> selectedFields, Map<String, Object> formViewCustomParam, String filter, List<String> noDBProps) {
        // Same guards as parseProperty; an empty result here also skips the ID row and the filter
        // step below.
        if (dt == null) {
            return Collections.emptyList();
        }
        DataEntityPropertyCollection dpc = dt.getProperties();
        if (dpc == null || dpc.isEmpty()) {
            return Collections.emptyList();
        }
        // noDBProps is filled as a side effect with the names of properties that have no alias,
        // including properties later skipped.
        List<Map<String, String>> resultList = this.listResultSub(dt, selectedFields, formViewCustomParam, dpc, noDBProps);

        // 若为联合实体, 则额外处理
        if (dt instanceof QueryEntityType) {
            // Joined entities are listed while isJoinEntity and isQueryEntityType are set, so
            // their rows get entity prefixes; both keys are cleared before control returns here.
            handleQueryEntityTypeSub((QueryEntityType) dt, formViewCustomParam, selectedFields, resultList, noDBProps);
        }
        //剔除id多语
        resultList = resultList.stream().filter(it -> {
            if (HRStringUtils.isNotEmpty(it.get("field_id")) && !it.get("field_id").equals("multilanguagetext")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        //补充ID
        if (HRStringUtils.isEmpty((String) formViewCustomParam.get("addId")) && !"true".equals(formViewCustomParam.get("param_ifShowBaseDataProp"))) {
            HashMap<String, String> idMap = Maps.newHashMapWithExpectedSize(1);
            idMap.put(KEY_ID, "ID");
            idMap.put(KEY_NAME, "ID");
            resultList.add(0, idMap);
            formViewCustomParam.put("addId", "true");
        }
        // A null filter or the always-true "1=1" leaves the list untouched; nested calls pass
        // null, so filtering happens only in the outermost call.
        if (null != filter && !"1=1".equals(filter)) {
            filterProp(resultList, filter);
        }
        return resultList;
    }

    /**
     * 根据过滤语句过滤属性信息
     */
    private void filterProp(List<Map<String, String>> result, String filter) {
        // Loads the rows into an in-memory Algo DataSet with columns fieldid (from field_id) and
        // fieldnumber (from field_name), applies the filter expression, then refills the same list
        // from the surviving rows. Filter text must therefore use these two column names.
        Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("fieldid", DataType.StringType));
        permFields.add(new Field("fieldnumber", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[]{}));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        Iterator<Map<String, String>> it = result.iterator();
        while (it.hasNext()) {
            Map<String, String> map = it.next();
            builder.append(new Object[]{map.get("field_id"), map.get("field_name")});
        }
        DataSet dataset = builder.build();
        // 转换like操作
        filter = filter.replace("ftlike", "like");
        dataset = dataset.filter(filter);
        // The list is cleared and refilled in dataset order; the rebuilt maps hold only field_id
        // and field_name, so field_entityNum values are not carried over.
        result.clear();
        Iterator<Row> filtedProps = dataset.iterator();
        while (filtedProps.hasNext()) {
            Row row = filtedProps.next();
            String fieldId = row.getString("fieldid");
            String fieldNum = row.getString("fieldnumber");
            Map<String, String> map = new HashMap<>(2);
            map.put(KEY_ID, fieldId);
            map.put(KEY_NAME, fieldNum);
            result.add(map);
        }
    }

    private String getIdByNumber(String number) {
        MetadataReader reader = new MetadataReader();
        return reader.loadIdByNumber(number, MetaCategory.Form);
    }

    /**
     * 用于构造返回结果
     */
    protected List<Map<String, String>> listResult(IDataEntityType dt, List<String> selectedFields, Map<String, Object> formViewCustomParam, DataEntityPropertyCollection dpc) {
        // Walks the properties in collection order, emitting one row per displayable field and
        // splicing in entry rows recursively. Codes are the simple property name, while names are
        // the dotted display path read from propertyStack.
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(dpc.size());

        for (Iterator<IDataEntityProperty> propertyIterator = dpc.iterator(); propertyIterator.hasNext(); ) {

            IDataEntityProperty property = propertyIterator.next();

            // Pushed before the skip check because getPropertyName reads the whole stack. Every
            // exit path pops it again; otherwise stale segments would leak into the names of the
            // following siblings.
            propertyStack.offerLast(property);

            // let it go if the property is not a DynamicProperty, or whitchever you try skipping.
            if (this.shouldSkip(property, formViewCustomParam)) {
                propertyStack.pollLast();
                continue;
            }

            // a EntryProp, just parse it recursivley and then add all the results into the resultList
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                EntryType entryType = (EntryType) entryProp.getItemType();
                // isEntry and mainEntity make the recursive call prefix with dt's number instead
                // of the entry's. Both keys are removed, not restored to any earlier value, once
                // the call returns.
                formViewCustomParam.put("isEntry", "true");
                formViewCustomParam.put("mainEntity", dt.getName());
                // The entry property stays on the stack during recursion, so child names come out
                // as Entry.Child while codes stay the child's simple name.
                List<Map<String, String>> subResult = parseProperty(entryType, selectedFields, formViewCustomParam);
                formViewCustomParam.remove("mainEntity");
                formViewCustomParam.remove("isEntry");
                resultList.addAll(subResult);
            } else {
                // a DynamicProperty, record itDynamicProperty Name
                Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                // The code keeps only the last stack segment; the display name joins the display
                // names of all segments.
                String name = this.getPropertyName(false, true);
                String displayName = this.getPropertyName(true, true);
                // A property with no display text produces no row.
                if (!StringUtils.isEmpty(displayName)) {
                    // selectedFields is matched against the code before any entity prefix is
                    // added; a null or empty list accepts every field.
                    if (null == selectedFields || selectedFields.isEmpty() || selectedFields.contains(name + SPLIT_FIELD + displayName)) {
                        //查询方案自定义字段的属性所属实体也返回 默认为查询方案中的实体添加“实体编码.字段”格式
                        if (null != formViewCustomParam && null != formViewCustomParam.get(KEY_ISQUERYENTITYTYPE)) {
                            // In join context codes become entity.field. Inside an entry,
                            // mainEntity replaces the entry's number, e.g. field qty in an entry
                            // of entity bill gives bill.qty.
                            String entNum = dt.getName(); // 主实体或分录实体的number
                            if (null != formViewCustomParam.get("isEntry")) {
                                entNum = (String) formViewCustomParam.get("mainEntity"); // 主实体的number
                            }
                            name = entNum + "." + name;
                        }
                        propertieMap.put(KEY_ID, name);
                        propertieMap.put(KEY_NAME, displayName);
                        //属性所属基础资料实体也返回
                        if (this.ifShowBaseDataProp(formViewCustomParam)) {
                            propertieMap.put(KEY_ENTITYNUM, ((BasedataProp) property).getBaseEntityId());
                        }
                        resultList.add(propertieMap);
                    }
                }
            }

            // finish visiting, remove the property out of the stack for the next visiting.
            propertyStack.pollLast();
        }
        return resultList;
    }

    /**
     * Like listResult, but base-data fields take a dedicated branch that emits the field row plus
     * one row per nested base-data property. No entry keys are placed in the parameter map here.
     */
    protected List<Map<String, String>> listResultSub(IDataEntityType dt, List<String> selectedFields, Map<String, Object> formViewCustomParam,
                                                      DataEntityPropertyCollection dpc, List<String> noDBProps) {
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(dpc.size());

        for (Iterator<IDataEntityProperty> propertyIterator = dpc.iterator(); propertyIterator.hasNext(); ) {

            IDataEntityProperty property = propertyIterator.next();
            // Recorded before the skip check, so skipped properties without an alias are listed
            // too.
            if (HRStringUtils.isEmpty(property.getAlias())) {
                noDBProps.add(property.getName());
            }
            propertyStack.offerLast(property);

            // let it go if the property is not a DynamicProperty, or whitchever you try skipping.
            if (this.shouldSkip(property, formViewCustomParam)) {
                propertyStack.pollLast();
                continue;
            }

            // 若为分录, 递归调用
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                EntryType entryType = (EntryType) entryProp.getItemType();
                // The null filter keeps nested calls from filtering, and the shared noDBProps
                // keeps collecting from the entry's properties.
                List<Map<String, String>> subResult = parsePropertySub(entryType, selectedFields, formViewCustomParam, null, noDBProps);
                resultList.addAll(subResult);
                // 若为基础资料字段
            } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                // isJoinEntity is present only while handleQueryEntityTypeSub walks joined
                // entities, so base-data rows of the query entity itself stay unprefixed.
                Object isJoinEntity = Objects.isNull(formViewCustomParam) ? null : formViewCustomParam.get("isJoinEntity");

                String propNumber, propName, baseType;
                DataEntityPropertyCollection props;
                // Single and multi base data expose their nested properties through different
                // accessors: the dynamic complex property type and the complex type.
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    baseType = basedataProp.getBaseEntityId();
                    props = basedataProp.getDynamicComplexPropertyType().getProperties();
                } else {
                    MulBasedataProp basedataProp = (MulBasedataProp) property;
                    baseType = basedataProp.getBaseEntityId();
                    props = basedataProp.getComplexType().getProperties();
                }

                // 联合实体, 字段编码和名称前加上所属实体
                if (isJoinEntity != null) {
                    // Join case: entity ord with field org displayed Org gives code ord.org and
                    // name made of ord's display name plus ".Org". A field without display text
                    // falls back to the prefixed code as its name.
                    propNumber = dt.getName() + "." + property.getName();
                    propName = property.getDisplayName() != null && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue()) ?
                            dt.getDisplayName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue() : propNumber;

                } else { // 非联合实体, 基础资料添加属性作为选择字段
                    propNumber = property.getName();
                    // A JoinProperty takes its name from the display name of its complex type
                    // rather than its own.
                    if (property instanceof JoinProperty) {
                        propName = ((JoinProperty) property).getDynamicComplexPropertyType().getDisplayName().getLocaleValue();
                    } else {
                        propName = property.getDisplayName() != null && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue()) ?
                                property.getDisplayName().getLocaleValue() : propNumber;
                    }
                }

                // 为了处理可能出现的递归调用, 在遇到基础字段的时候直接收集其属性作为 选择字段集合
                Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                // The base-data row is emitted whatever selectedFields holds, and it carries the
                // referenced entity id.
                propertieMap.put(KEY_ID, propNumber); // 属性
                propertieMap.put(KEY_NAME, propName); // 属性描述
                propertieMap.put(KEY_ENTITYNUM, baseType); // 属性所属基础资料实体编码
                resultList.add(propertieMap);

                // 基础资料下找所有基础资料属性
                if (this.ifShowBaseDataProp(formViewCustomParam) && !this.ifShowAllBaseDataProp(formViewCustomParam)) {
                    propertyStack.pollLast();
                    continue;
                }

                // Gathers nested candidates one level deep: first single base-data fields inside
                // entries of the referenced type, then its direct single base-data fields, then
                // its direct multi base-data fields. These are neither pushed on the stack nor
                // recursed into.
                List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(10);

                // 基础资料分录中的基础资料属性
                List<IDataEntityProperty> entryProperties = props.stream()
                        .filter(it -> it instanceof EntryProp)
                        .collect(Collectors.toList());
                for (IDataEntityProperty entryProperty : entryProperties) {
                    EntryProp entryProp = (EntryProp) entryProperty;
                    EntryType entryType = (EntryType) entryProp.getItemType();
                    List<IDataEntityProperty> entrySubProperties = entryType.getProperties().stream()
                            .filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
                    properties.addAll(entrySubProperties);
                }

                // 基础资料下的基础资料属性
                List<IDataEntityProperty> bdProperties = props.stream()
                        .filter(it -> it instanceof BasedataProp)
                        .collect(Collectors.toList());
                // 基础资料下的多基础资料属性
                List<IDataEntityProperty> mulBdProperties = props.stream()
                        .filter(it -> it instanceof MulBasedataProp)
                        .collect(Collectors.toList());

                properties.addAll(bdProperties);
                properties.addAll(mulBdProperties);
                // With no nested candidates only the field row remains; the pop keeps the stack
                // balanced on this exit too.
                if (CollectionUtils.isEmpty(properties)) {
                    propertyStack.pollLast();
                    continue;
                }
                List<Map<String, String>> subResult = new ArrayList<>(properties.size());
                for (IDataEntityProperty iDataEntityProperty : properties) {

                    String subProp = iDataEntityProperty.getName();
                    String subPropName = iDataEntityProperty.getDisplayName().getLocaleValue();

                    propertieMap = Maps.newHashMapWithExpectedSize(2);
                    // Nested rows chain onto the parent, e.g. org displayed Org with sub-property
                    // company displayed Company gives code org.company and name Org.Company.
                    String keyId = propNumber + "." + subProp;
                    propertieMap.put(KEY_ID, keyId);
                    propertieMap.put(KEY_NAME, propName + "." + subPropName);
                    // 属性所属基础资料实体编码
                    if (mulBdProperties.contains(iDataEntityProperty)) {
                        propertieMap.put(KEY_ENTITYNUM, ((MulBasedataProp) iDataEntityProperty).getBaseEntityId());
                    } else {
                        propertieMap.put(KEY_ENTITYNUM, ((BasedataProp) iDataEntityProperty).getBaseEntityId());
                    }
                    subResult.add(propertieMap);
                }

                resultList.addAll(subResult);
            } else {
                // a DynamicProperty, record itDynamicProperty Name
                Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                // Same naming and selection as listResult. In join context both code and name get
                // the entity prefix, e.g. qty displayed Qty in entity ord displayed Order gives
                // ord.qty and Order.Qty.
                String name = this.getPropertyName(false, true);
                String displayName = this.getPropertyName(true, true);
                if (!StringUtils.isEmpty(displayName)) {
                    if (null == selectedFields || selectedFields.isEmpty() || selectedFields.contains(name + SPLIT_FIELD + displayName)) {
                        //联合实体
                        if (null != formViewCustomParam && null != formViewCustomParam.get(KEY_ISQUERYENTITYTYPE)) {
                            String localeValue = dt.getDisplayName().getLocaleValue();
                            displayName = localeValue + "." + displayName;
                            String entNum = dt.getName();
                            name = entNum + "." + name;
                        }
                        propertieMap.put(KEY_ID, name);
                        propertieMap.put(KEY_NAME, displayName);
                        resultList.add(propertieMap);
                    }
                }
            }

            // finish visiting, remove the property out of the stack for the next visiting.
            propertyStack.pollLast();
        }
        return resultList;
    }

    /**
     * 判断Entity
     */
    private void handleQueryEntityType(QueryEntityType dt,
                                       Map<String, Object> formViewCustomParam, List<String> selectedFields, List<Map<String, String>> resultList) {
        // Parses each joined entity in getAllJoinEntityType order and appends its rows.
        // isQueryEntityType is set before the loop and is left in the map afterwards.
        List<MainEntityType> subEntityTypeList = dt.getAllJoinEntityType();
        formViewCustomParam.put(KEY_ISQUERYENTITYTYPE, "true");
        for (MainEntityType met : subEntityTypeList) {
            List<Map<String, String>> itemList = this.parseProperty(met, selectedFields, formViewCustomParam);
            resultList.addAll(itemList);
        }
    }

    /**
     * 判断Entity，用于收集基础资料属性
     */
    private void handleQueryEntityTypeSub(QueryEntityType dt, Map<String, Object> formViewCustomParam, List<String> selectedFields, List<Map<String, String>> resultList, List<String> noDBProps) {
        // Sets both join keys for the whole walk and clears them at the end, so only rows produced
        // inside it carry entity prefixes.
        List<MainEntityType> subEntityTypeList = dt.getAllJoinEntityType();
        formViewCustomParam.put(KEY_ISQUERYENTITYTYPE, "true");
        formViewCustomParam.put("isJoinEntity", "true");

        // 联合实体, 主实体添加主键作为 选择字段
        if (!this.ifShowBaseDataProp(formViewCustomParam)) {
            for (MainEntityType mainEntityType : subEntityTypeList) {
                Map<String, String> temp = Maps.newHashMapWithExpectedSize(3);
                temp.put(KEY_ID, mainEntityType.getName() + ".id");
                temp.put(KEY_NAME, mainEntityType.getDisplayName().getLocaleValue() + ".id");
                resultList.add(temp);
            }
        }

        for (MainEntityType met : subEntityTypeList) {
            // Each joined entity goes through the full parsePropertySub, so it can take the addId
            // row if none exists yet. Its entries and base data follow the same rules as the main
            // entity.
            List<Map<String, String>> itemList = this.parsePropertySub(met, selectedFields, formViewCustomParam, null, noDBProps);
            resultList.addAll(itemList);
        }

        formViewCustomParam.remove("isJoinEntity");
        formViewCustomParam.remove(KEY_ISQUERYENTITYTYPE);
    }

    /**
     * 根据标准黑名单过滤字段集合
     *
     * @param entityNum     实体编码
     * @param fieldInfoList 字段信息集合
     */
    private void filterPropByStdBlackList(String entityNum, List<Map<String, String>> fieldInfoList) {
        List<String> fieldKeysFromStdBlackList = PermFormCommonUtil.getFieldKeysFromStdBlackList(entityNum);
        Iterator<Map<String, String>> iter = fieldInfoList.iterator();
        while (iter.hasNext()) {
            Map<String, String> fieldInfo = iter.next();
            String fieldKey = fieldInfo.get(KEY_ID);
            if (fieldKeysFromStdBlackList.contains(fieldKey)) {
                iter.remove();
            }
        }
    }

    /**
     * A flag counts only when its value is the string "true"; a null map means the flag is off.
     * The two helpers below work the same way.
     */
    protected boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam) {
        return null != formViewCustomParam && "true".equals(formViewCustomParam.get("param_ifShowBaseDataProp"));
    }

    protected boolean ifShowAllBaseDataProp(Map<String, Object> formViewCustomParam) {
        return null != formViewCustomParam && "true".equals(formViewCustomParam.get("param_ifShowAllBaseDataProp"));

    }

    protected boolean ifShowForDynaRule(Map<String, Object> formViewCustomParam) {
        return null != formViewCustomParam && "true".equals(formViewCustomParam.get("param_ifShowForDynaRule"));

    }

    /**
     * Always skips non-DynamicProperty values, primary keys and properties named seq or
     * treeentryentity. With ifShowBaseDataProp it also skips anything that is not single or multi
     * base data or an entry. With ifShowForDynaRule it keeps only single-select combos (ComboProp
     * but not MulComboProp), booleans and those base-data or entry kinds; e.g. a TextProp is
     * skipped and a BooleanProp kept.
     */
    protected boolean shouldSkip(IDataEntityProperty property, Map<String, Object> formViewCustomParam) {
        boolean result = !(property instanceof DynamicProperty) || property instanceof PKFieldProp || "seq".equals(property.getName()) || "treeentryentity".equals(property.getName());
        if (result) {
            return true;
        }
        boolean isBdProp = property instanceof BasedataProp || property instanceof MulBasedataProp || property instanceof EntryProp;
        return (ifShowBaseDataProp(formViewCustomParam) && !isBdProp)
                || (ifShowForDynaRule(formViewCustomParam) &&
                (!(property instanceof ComboProp) || property instanceof MulComboProp) && !(property instanceof BooleanProp) && !isBdProp);
    }

    /**
     * Joins the stack from oldest to newest with dots. With displayName each segment is its
     * LocaleString's toString, or empty when there is none. When building a code with getSimpleId,
     * only the text after the last dot is kept, e.g. stack entryentity, qty gives qty rather than
     * entryentity.qty.
     */
    protected String getPropertyName(boolean displayName, boolean getSimpleId) {
        Iterator<IDataEntityProperty> propertyIterator = propertyStack.iterator();
        StringBuilder propertyNameBuffer = new StringBuilder();
        while (propertyIterator.hasNext()) {
            // Every stacked property is cast to DynamicProperty; in listResult and listResultSub,
            // shouldSkip has already rejected any other kind before a name is read.
            DynamicProperty property = (DynamicProperty) propertyIterator.next();

            String propertyName;
            if (displayName) {
                LocaleString propertyLocaleDisplayName = property.getDisplayName();
                propertyName = propertyLocaleDisplayName == null ? "" : propertyLocaleDisplayName.toString();
            } else {
                propertyName = property.getName();
            }
            propertyNameBuffer.append(propertyName);
            if (propertyIterator.hasNext()) {
                propertyNameBuffer.append('.');
            }
        }

        String strPropertyName = propertyNameBuffer.toString();
        if (!displayName && getSimpleId) {
            int lastIndex = strPropertyName.lastIndexOf('.');
            if (lastIndex != -1) {
                strPropertyName = strPropertyName.substring(lastIndex + 1, strPropertyName.length());
            }
        }
        return strPropertyName;
    }

    /**
     * 获取可作为公式中引用字段的信息(字段编码、字段中文名、字段类型)
     *
     */
    public List<Map<String, String>> parsePropertyFormula(IDataEntityType dt, List<String> selectedFields,
                                                          Map<String, Object> formViewCustomParam) {
        // Same guards as parseProperty; rows built here also carry field_dataType.
        if (dt == null) {
            return Collections.emptyList();
        }
        DataEntityPropertyCollection dpc = dt.getProperties();
        if (dpc == null || dpc.isEmpty()) {
            return Collections.emptyList();
        }
        // The entity's own properties are listed with data types. A QueryEntityType's joined
        // entities, however, go through handleQueryEntityTypeSub and thus parsePropertySub, so
        // their rows carry field_entityNum instead of field_dataType and may include the addId
        // row. The fresh list absorbs the names without alias.
        List<Map<String, String>> resultList = this.listResultFormula(dt, selectedFields, formViewCustomParam, dpc);
        // 若为联合实体, 则额外处理
        if (dt instanceof QueryEntityType) {
            handleQueryEntityTypeSub((QueryEntityType) dt, formViewCustomParam, selectedFields, resultList, new ArrayList<>(0));
        }
        // 剔除id多语
        resultList = resultList.stream().filter(it -> {
            if (HRStringUtils.isNotEmpty(it.get(KEY_ID)) && !it.get(KEY_ID).equals("multilanguagetext")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        return resultList;
    }

    protected List<Map<String, String>> listResultFormula(IDataEntityType dt, List<String> selectedFields,
                                                          Map<String, Object> formViewCustomParam, DataEntityPropertyCollection dpc) {
        // Uses the type check instead of shouldSkip. The seq and treeentryentity name exclusions
        // and the ifShowForDynaRule filter therefore do not apply here; only properties without a
        // recognised type and the one named id are dropped.
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(dpc.size());
        for (Iterator<IDataEntityProperty> propertyIterator = dpc.iterator(); propertyIterator.hasNext(); ) {
            IDataEntityProperty property = propertyIterator.next();
            // Computed before the push so that an unrecognised type can be dropped; the push still
            // comes before the skip, so both paths pop the same way.
            String dataType = this.getDataType(property);
            propertyStack.offerLast(property);
            // 跳过无法识别类型的字段和id字段
            if (HRStringUtils.isEmpty(dataType) || HRStringUtils.equals("id", property.getName())) {
                propertyStack.pollLast();
                continue;
            }
            // 若为分录, 递归调用
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                EntryType entryType = (EntryType) entryProp.getItemType();
                List<Map<String, String>> subResult = this.parsePropertyFormula(entryType, selectedFields, formViewCustomParam);
                resultList.addAll(subResult);
                // 若为基础资料字段
            } else if (property instanceof BasedataProp) {
                Object isJoinEntity = Objects.isNull(formViewCustomParam) ? null : formViewCustomParam.get("isJoinEntity");
                String propNumber, propName;
                BasedataProp basedataProp = (BasedataProp) property;
                DataEntityPropertyCollection props = basedataProp.getDynamicComplexPropertyType().getProperties();
                // 联合实体, 字段编码和名称前加上所属实体
                if (isJoinEntity != null) {
                    propNumber = dt.getName() + "." + property.getName();
                    propName = property.getDisplayName() != null && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue()) ?
                            dt.getDisplayName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue() : propNumber;

                } else { // 非联合实体, 基础资料添加属性作为选择字段
                    propNumber = property.getName();
                    if (property instanceof JoinProperty) {
                        propName = ((JoinProperty) property).getDynamicComplexPropertyType().getDisplayName().getLocaleValue();
                    } else {
                        propName = property.getDisplayName() != null && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue()) ?
                                property.getDisplayName().getLocaleValue() : propNumber;
                    }
                }
                // 为了处理可能出现的递归调用, 在遇到基础字段的时候直接收集其属性作为 选择字段集合
                Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(3);
                propertieMap.put(KEY_ID, propNumber); // 属性编码
                propertieMap.put(KEY_NAME, propName); // 属性中文名
                // Here field_dataType is the base code, since getDataType maps BasedataProp to it.
                propertieMap.put(KEY_DAYATYPE, dataType); // 属性类型
                resultList.add(propertieMap);
                // 基础资料下找所有基础资料属性
                if (this.ifShowBaseDataProp(formViewCustomParam) && !this.ifShowAllBaseDataProp(formViewCustomParam)) {
                    propertyStack.pollLast();
                    continue;
                }
                List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(10);

                // 基础资料分录中的基础资料属性
                List<IDataEntityProperty> entryProperties = props.stream()
                        .filter(it -> it instanceof EntryProp)
                        .collect(Collectors.toList());
                // Nested candidates are base-data fields inside entries of the referenced type
                // plus its direct base-data fields; multi base data is not gathered here.
                for (IDataEntityProperty entryProperty : entryProperties) {
                    EntryProp entryProp = (EntryProp) entryProperty;
                    EntryType entryType = (EntryType) entryProp.getItemType();
                    List<IDataEntityProperty> entrySubProperties = entryType.getProperties().stream()
                            .filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
                    properties.addAll(entrySubProperties);
                }

                // 基础资料下的基础资料属性
                List<IDataEntityProperty> bdProperties = props.stream()
                        .filter(it -> it instanceof BasedataProp)
                        .collect(Collectors.toList());

                properties.addAll(bdProperties);
                if (CollectionUtils.isEmpty(properties)) {
                    propertyStack.pollLast();
                    continue;
                }
                List<Map<String, String>> subResult = new ArrayList<>(properties.size());
                for (IDataEntityProperty iDataEntityProperty : properties) {
                    // A nested property without a recognised type is left out.
                    String curDataType = getDataType(iDataEntityProperty);
                    if (HRStringUtils.isEmpty(curDataType)) {
                        continue;
                    }
                    String subProp = iDataEntityProperty.getName();
                    String subPropName = iDataEntityProperty.getDisplayName().getLocaleValue();
                    propertieMap = Maps.newHashMapWithExpectedSize(2);
                    // Code and name chain as in listResultSub, e.g. org.company and Org.Company,
                    // each row tagged with the nested property's own type.
                    String keyId = propNumber + "." + subProp;
                    propertieMap.put(KEY_ID, keyId);
                    propertieMap.put(KEY_NAME, propName + "." + subPropName);
                    propertieMap.put(KEY_DAYATYPE, curDataType);
                    subResult.add(propertieMap);
                }
                resultList.addAll(subResult);
            } else {
                // a DynamicProperty, record itDynamicProperty Name
                Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(3);
                // Same naming and selection as listResult; in join context both code and display
                // name get the entity prefix.
                String name = this.getPropertyName(false, true); // 字段编码
                String displayName = this.getPropertyName(true, true); // 字段中文名
                if (!StringUtils.isEmpty(displayName)) {
                    if (null == selectedFields || selectedFields.isEmpty() || selectedFields.contains(name + SPLIT_FIELD + displayName)) {
                        //查询方案自定义字段的属性所属实体也返回 默认为查询方案中的实体添加“实体编码.字段”格式
                        if (null != formViewCustomParam && null != formViewCustomParam.get(KEY_ISQUERYENTITYTYPE)) {
                            String localeValue = dt.getDisplayName().getLocaleValue();
                            displayName = localeValue + "." + displayName;

                            String entNum = dt.getName(); // 主实体或分录实体的number
                            name = entNum + "." + name;
                        }
                        propertieMap.put(KEY_ID, name);
                        propertieMap.put(KEY_NAME, displayName);
                        propertieMap.put(KEY_DAYATYPE, dataType);
                        resultList.add(propertieMap);
                    }
                }
            }

            // finish visiting, remove the property out of the stack for the next visiting.
            propertyStack.pollLast();
        }
        return resultList;
    }

    /**
     * 获取属性类型
     */
    private String getDataType(IDataEntityProperty property) {
        // Returns a type code from the first matching instanceof check, or an empty string for any
        // other property kind, which listResultFormula treats as a reason to skip. Combo and entry
        // use the literals enum and entry; the others use DataTypeEnum codes. Because the checks
        // run in order, a property matching several classes gets the earlier code.
        String dataType = ""; // enum|int|boolean|text|base|datetime|date|num|entry
        if (property instanceof BasedataProp) {
            dataType = DataTypeEnum.BASE.getCode();
        } else if (property instanceof LongProp || property instanceof BigIntProp || property instanceof DecimalProp) {
            dataType = DataTypeEnum.NUM.getCode();
        } else if (property instanceof TextProp || property instanceof TextAreaProp || property instanceof MuliLangTextProp) {
            dataType = DataTypeEnum.TEXT.getCode();
        } else if (property instanceof ComboProp) {
            dataType = "enum";
        } else if (property instanceof BooleanProp) {
            dataType = DataTypeEnum.BOOLEAN.getCode();
        } else if (property instanceof IntegerProp) {
            dataType = DataTypeEnum.INT.getCode();
        } else if (property instanceof DateProp) {
            dataType = DataTypeEnum.DATE.getCode();
        } else if (property instanceof DateTimeProp) {
            dataType = DataTypeEnum.DATETIME.getCode();
        } else if (property instanceof EntryProp) {
            dataType = "entry";
        }
        return dataType;
    }

}
