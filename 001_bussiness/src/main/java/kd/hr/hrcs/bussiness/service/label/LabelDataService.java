/*
 * Turns a label object's configured field list into a paged grid and fills that grid with queried
 * data. Constructing with an object id loads the entity nodes and the field tree, picks the
 * display or the manual configuration rows, and derives the main alias, the 1:N entities and the
 * combo captions. getFieldKeyPropMap then yields one column per plain field, per entry and per 1:N
 * entity. generateEntryAp and registerDynamicProps turn those columns into view and data
 * properties under the shared keys entryentity, id and seq. getEntryDataList queries the selected
 * fields plus the needed ids, folds the result rows per main id, and joins entry and 1:N values
 * into multi-line cells keyed like those columns; methods reading controlData, entry or the alias
 * maps need loadParam or the setters first.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LabelConstants;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;
import kd.hr.hrcs.common.model.label.LabelDataMulFieldParam;
import kd.hr.hrcs.common.model.label.LabelExcelMulFieldBo;
import kd.hr.hrcs.common.model.label.LabelExcelMulFieldRowBo;

@ExcludeFromJacocoGeneratedReport
public class LabelDataService implements LabelConstants, LblStrategyConstants {
    /**
     * Holds what LabelService.getEntityAndFieldData returns; the class reads its entityNodes list
     * of join entity nodes and its fieldTreeNode list of field tree nodes, casting both without
     * checks.
     */
    private Map<String, Object> controlData;
    /**
     * Configuration rows, one per chosen field, taken from either the display or the manual entry
     * of the label object and sorted so LabelPerson and LabelTime rows come last.
     */
    DynamicObjectCollection entry;

    /**
     * These four hold the names of the columns to read from each configuration row, not field
     * values; loadParam sets them to the display or manual column names, and they have no setter,
     * so they stay null after the no-argument constructor.
     */
    private String entityNumber;
    private String fieldNumber;
    private String displayName;
    private String fieldName;
    /**
     * Alias of the entity node typed main; fields of this entity are keyed by their bare field
     * number, fields of every other entity by alias.fieldNumber.
     */
    private String mainEntityAlias;


    /**
     * Maps the alias of each entity whose relation type is "2" to its localized relation display
     * name; such an entity gets one combined text column instead of one column per field.
     */
    private Map<String, String> oneToNEntityMap;
    /**
     * Field key to a map from stored value to caption, for selected combo and boolean fields that
     * are entry fields or belong to a 1:N entity; the combined cells use it to show captions
     * instead of raw values.
     */
    private Map<String, Map<String, String>> comboFieldNameMap;
    /**
     * Entry number to the aliases of its selected fields; only generateEntryAndRelField fills it,
     * so it is null before that runs.
     */
    private Map<String, Set<String>> entryKeyMap;
    /**
     * 1:N entity alias to the aliases of its selected non-entry fields; only
     * generateEntryAndRelField fills it.
     */
    private Map<String, Set<String>> relEntityKeyMap;

    public Map<String, Set<String>> getEntryKeyMap() {
        return entryKeyMap;
    }

    public void setEntryKeyMap(Map<String, Set<String>> entryKeyMap) {
        this.entryKeyMap = entryKeyMap;
    }

    public Map<String, Set<String>> getRelEntityKeyMap() {
        return relEntityKeyMap;
    }

    public void setRelEntityKeyMap(Map<String, Set<String>> relEntityKeyMap) {
        this.relEntityKeyMap = relEntityKeyMap;
    }

    public String getMainEntityAlias() {
        return mainEntityAlias;
    }

    public void setMainEntityAlias(String mainEntityAlias) {
        this.mainEntityAlias = mainEntityAlias;
    }

    public Map<String, String> getOneToNEntityMap() {
        return oneToNEntityMap;
    }

    public void setOneToNEntityMap(Map<String, String> oneToNEntityMap) {
        this.oneToNEntityMap = oneToNEntityMap;
    }

    public Map<String, Map<String, String>> getComboFieldNameMap() {
        return comboFieldNameMap;
    }

    public void setComboFieldNameMap(Map<String, Map<String, String>> comboFieldNameMap) {
        this.comboFieldNameMap = comboFieldNameMap;
    }

    public Map<String, Object> getControlData() {
        return controlData;
    }

    public void setControlData(Map<String, Object> controlData) {
        this.controlData = controlData;
    }

    public DynamicObjectCollection getEntry() {
        return entry;
    }

    public void setEntry(DynamicObjectCollection entry) {
        this.entry = entry;
    }

    /**
     * Leaves all state null; controlData, entry and the maps must be supplied through the setters
     * before calling methods that read them.
     */
    public LabelDataService() {
    }

    /**
     * Loads everything at once; isDisplay true reads the display entry of the label object
     * configuration, false reads the manual entry.
     */
    public LabelDataService(long lblObjId, boolean isDisplay) {
        loadParam(lblObjId, isDisplay);
    }

    /**
     * 加载参数
     *
     * @param lblObjId 信息标签对象id
     */
    private void loadParam(long lblObjId, boolean isDisplay) {
        LabelService service = new LabelService();
        // The returned map must hold entityNodes and fieldTreeNode; both are cast here and in
        // later methods without checks.
        controlData = service.getEntityAndFieldData(lblObjId);

        // 实体节点信息
        List<JoinEntityCommonBo> joinEntityCommonBoList = (List<JoinEntityCommonBo>) controlData.get("entityNodes");
        // 根据实体关系信息，记录1:N实体的显示名称
        oneToNEntityMap = Maps.newHashMapWithExpectedSize(joinEntityCommonBoList.size());
        // A node typed main sets mainEntityAlias; a node whose relation type is "2" is recorded as
        // 1:N under its alias with the relation's display name in the current locale.
        for (JoinEntityCommonBo joinEntityCommonBo : joinEntityCommonBoList) {
            if (HRStringUtils.equals("main", joinEntityCommonBo.getType())) {
                mainEntityAlias = joinEntityCommonBo.getEntityAlias();
            }
            EntityRelationCommonBo entityRelation = joinEntityCommonBo.getEntityRelation();
            if (entityRelation != null && "2".equals(entityRelation.getRelationType())) {
                oneToNEntityMap.put(joinEntityCommonBo.getEntityAlias(), entityRelation.getDisplayName().getLocaleValue());
            }
        }

        // The four column-name fields are chosen here, and every later read of a configuration row
        // goes through them, so this branch must run before sort and before any other method reads
        // entry.
        DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(lblObjId);
        if (isDisplay) {
            this.entry = lblObjConfig.getDynamicObjectCollection("displayentryentity");
            entityNumber = "displayentitynumberalias";
            fieldNumber = "displayfieldnumber";
            displayName = "displaydisplayname";
            fieldName = "displayfieldname";
        } else {
            this.entry = lblObjConfig.getDynamicObjectCollection("manualentryentity");
            entityNumber = "manualentitynumberalias";
            fieldNumber = "manualfieldnumber";
            displayName = "manualdisplayname";
            fieldName = "manualfieldname";
        }
        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");
        // Flattened lookup by field alias or entry number; 80000 is only a capacity hint. It holds
        // the same node objects as controlData, so changes made through it are seen by later
        // methods that rebuild such a map.
        Map<String, FieldTreeNode> fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);
        comboFieldNameMap = Maps.newHashMapWithExpectedSize(entry.size());
        for (DynamicObject dynamicObject : entry) {
            String entityAlias = dynamicObject.getString(entityNumber);
            String fieldNum = dynamicObject.getString(fieldNumber);
            // Key rule shared with the rest of the class: main-entity fields by bare number,
            // others as alias.number. Example: with main alias m, row (m, name) gives key name and
            // row (r, name) gives r.name.
            String key;
            if (HRStringUtils.equals(entityAlias, mainEntityAlias)) {
                key = fieldNum;
            } else {
                key = entityAlias + "." + fieldNum;
            }

            FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(key);
            // Rows whose key has no tree node are skipped; captions are kept only for entry fields
            // and for fields of a 1:N entity, that is the fields shown inside combined text cells.
            if (fieldTreeNode != null) {
                // The bound property is looked up with the full alias.number path even for
                // main-entity fields, whose map key is the bare number.
                DynamicProperty property = GenFieldUtil.getBindEntityProperty(entityAlias + "." + fieldNum);
                if (fieldTreeNode.getEntryField()) {
                    addComboName(property, key, comboFieldNameMap);
                } else {
                    if (oneToNEntityMap.containsKey(entityAlias)) {
                        addComboName(property, key, comboFieldNameMap);
                    }
                }
            }
        }

        // Rewrites "@" to _dm6h7z_ on the shared nodes: the entry number of entry fields and the
        // number of entry nodes. Example: m@entry becomes m_dm6h7z_entry. addId derives entry id
        // aliases from this form, and maps rebuilt later key entry nodes by the rewritten number;
        // the loop variable hides the entry field.
        for (Map.Entry<String, FieldTreeNode> entry : fieldTreeNodeMap.entrySet()) {
            FieldTreeNode value = entry.getValue();
            if (value.getEntryField()) {
                value.setEntryNumber(value.getEntryNumber().replace("@", "_dm6h7z_"));
            } else {
                if (value.getEntry()) {
                    String replace = value.getNumber().replace("@", "_dm6h7z_");
                    value.setNumber(replace);
                }
            }
        }

        // Runs last because the comparator reads the fieldNumber column name chosen above.
        sort(this.entry);
    }

    /**
     * 生成扩展属性列表视图
     *
     * @return 扩展属性列表视图对象
     */
    public EntryAp generateEntryAp(Map<String, Map<String, Object>> fieldKeyPropMap) {
        // Builds the grid view; the id entryentity and the item keys id and seq must match the
        // EntryProp and the properties that registerDynamicProps registers under the same names.
        EntryAp entryAp = new EntryAp();
        entryAp.setId("entryentity");
        entryAp.setKey(entryAp.getId());
        // 开启分页
        entryAp.setSplitPage(true);
        // 每页20行
        entryAp.setPageRow(20);
        entryAp.setPageType("1");
        // 显示序号
        entryAp.setShowSeq(true);
        // 显示复选框
        entryAp.setShowSelChexkbox(true);
        // 设置高度
        entryAp.setHeight(new LocaleString("100%"));
        entryAp.setOrderAndFilter(3);
        EntryEntity entryEntity = new EntryEntity();
        entryEntity.setKey(entryAp.getKey());
        entryEntity.setId(entryAp.getId());
        entryEntity.setName(new LocaleString(entryAp.getKey()));
        // Zero default rows: the grid starts empty.
        entryEntity.setDefaultRows(0);
        entryAp.setEntry(entryEntity);
        // 添加字段
        List<FieldAp> fieldApList = getFieldApList(fieldKeyPropMap);
        for (FieldAp fieldAp : fieldApList) {
            entryAp.getItems().add(fieldAp);
        }


        // Hidden id column, matching the key id that getEntryDataList writes the main record id
        // under in every row map.
        FieldAp idFieldAp = new FieldAp();
        idFieldAp.setId("id");
        idFieldAp.setKey(idFieldAp.getId());
        idFieldAp.setHidden(true);
        TextField idField = new TextField();
        idField.setKey(idFieldAp.getId());
        idField.setId(idFieldAp.getId());
        idFieldAp.setField(idField);
        entryAp.getItems().add(idFieldAp);

        // Visible seq column, typed integer like the seq property that registerDynamicProps adds.
        FieldAp seqFieldAp = new FieldAp();
        seqFieldAp.setId("seq");
        seqFieldAp.setKey(seqFieldAp.getId());
        IntegerField seqField = new IntegerField();
        seqField.setKey(seqFieldAp.getId());
        seqField.setId(seqFieldAp.getId());
        seqFieldAp.setField(seqField);
        entryAp.getItems().add(seqFieldAp);

        return entryAp;
    }

    /**
     * Builds the data-side counterpart of generateEntryAp: an entry property named entryentity,
     * not persisted and with no default rows, whose row type gets the properties of every column
     * key plus id and seq.
     */
    public EntryProp registerDynamicProps(FormShowParameter formShowParameter) {
        EntryProp entryPropNew = new EntryProp();
        entryPropNew.setName("entryentity");
        entryPropNew.setDbIgnore(true);
        entryPropNew.setDefaultRows(0);
        EntryType itemType = new EntryType();
        itemType.setName(entryPropNew.getName());
        itemType.setExtendName(entryPropNew.getName());
        entryPropNew.setItemType(itemType);
        DynamicObjectType dynamicCollectionItemPropertyType = entryPropNew.getDynamicCollectionItemPropertyType();
        // fieldPropType is a JSON map from column key to a map holding propType; key and type go
        // to GenFieldUtil.getFieldPropertyList exactly as in getFieldApList, so view fields and
        // data properties come from the same inputs.
        String fieldPropTypeStr = (String) formShowParameter.getCustomParam("fieldPropType");
        Map<String, Map<String, String>> fieldPropTypeMap = SerializationUtils.fromJsonString(fieldPropTypeStr, Map.class);
        for (Map.Entry<String, Map<String, String>> entry : fieldPropTypeMap.entrySet()) {
            Map<String, String> propMap = entry.getValue();
            String type = propMap.get("propType");
            String key = entry.getKey();
            List<DynamicProperty> fieldPropertyList = GenFieldUtil.getFieldPropertyList(key, type, null, false);
            // When GenFieldUtil yields nothing, only keys starting with labelperson or labeltime
            // get a property, matching the lower-cased keys getFieldKeyPropMap stores for
            // LabelPerson and LabelTime rows; any other key adds nothing.
            if (fieldPropertyList.isEmpty()) {
                if (key.startsWith("labelperson")) {
                    // A non-persisted reference to bos_user, whose reference-id property is also
                    // named bos_user and is set both as object and by name.
                    BasedataProp basedataProp = new BasedataProp();
                    basedataProp.setName(key);
                    basedataProp.setDbIgnore(true);
                    basedataProp.setBaseEntityId("bos_user");
                    basedataProp.setComplexType(EntityMetadataCache.getDataEntityType("bos_user"));

                    DynamicSimpleProperty refIdProp = basedataProp.createRefIDProp();
                    refIdProp.setName("bos_user");
                    basedataProp.setRefIdProp(refIdProp);
                    basedataProp.setRefIdPropName("bos_user");
                    fieldPropertyList.add(basedataProp);
                } else if (key.startsWith("labeltime")) {
                    // A non-persisted date-time property named after the column key.
                    DateTimeProp dateTimeProp = new DateTimeProp();
                    dateTimeProp.setName(key);
                    dateTimeProp.setDbIgnore(true);
                    fieldPropertyList.add(dateTimeProp);
                }
            }
            // All properties returned for one key are added, so one column key can add several
            // properties to the row type.
            for (DynamicProperty property : fieldPropertyList) {
                dynamicCollectionItemPropertyType.addProperty(property);
            }

        }
        // 添加属性id
        TextProp idProp = new TextProp();
        idProp.setName("id");
        idProp.setDbIgnore(true);
        dynamicCollectionItemPropertyType.addProperty(idProp);

        // 添加属性seq
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName("seq");
        integerProp.setDbIgnore(true);
        dynamicCollectionItemPropertyType.addProperty(integerProp);
        return entryPropNew;
    }

    /**
     * Derives the grid columns from the configuration rows in row order, as key to a map with
     * propType and propName, plus propItems for combo or boolean fields. A plain field gets its
     * own column; all selected fields of one entry share one text column keyed by the entry
     * number; all selected fields of one 1:N entity share one text column keyed by its alias.
     */
    public Map<String, Map<String, Object>> getFieldKeyPropMap() {
        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");
        Map<String, FieldTreeNode> fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);
        Set<String> entryKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());
        // Local sets that only prevent duplicate entry and 1:N columns within this call; they are
        // separate from the entryKeyMap and relEntityKeyMap fields.
        Set<String> relEntityKeySet = Sets.newHashSetWithExpectedSize(fieldTreeNodeMap.size());

        // A linked map, so the column order follows the sorted configuration with LabelPerson and
        // LabelTime last.
        Map<String, Map<String, Object>> fieldKeyPropMap = Maps.newLinkedHashMapWithExpectedSize(entry.size());
        for (DynamicObject dynamicObject : entry) {
            // These locals hide the column-name fields of the same names; the column names are
            // read through this.entityNumber and this.fieldNumber.
            String entityNumber = dynamicObject.getString(this.entityNumber);
            String fieldNumber = dynamicObject.getString(this.fieldNumber);
            // Rows with no entity are kept only for LabelPerson and LabelTime; the propType is the
            // field number itself, the caption comes from the field name column, and the key is
            // lower-cased, so LabelPerson becomes labelperson.
            if (HRStringUtils.isEmpty(entityNumber)) {
                if (!"LabelPerson".equals(fieldNumber) && !"LabelTime".equals(fieldNumber)) {
                    continue;
                }
                Map<String, Object> proMap = Maps.newHashMapWithExpectedSize(2);
                proMap.put("propType", fieldNumber);
                String name = dynamicObject.getString(this.fieldName);
                proMap.put("propName", name);
                fieldKeyPropMap.put(fieldNumber.toLowerCase(Locale.ROOT), proMap);
                continue;
            }
            if (HRStringUtils.equals(mainEntityAlias, entityNumber)) {
                // Main-entity fields are looked up by bare number, the same key rule used in
                // loadParam.
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    // The first selected field of an entry creates the entry column, captioned
                    // with the entry node's name; later fields of the same entry add nothing here.
                    if (entryKeySet.add(fieldTreeNode.getEntryNumber())) {
                        // Needs the entry node in the map under the entry number; after loadParam
                        // both the entry number on field nodes and the entry node key use the
                        // _dm6h7z_ form.
                        LocaleString displayName = fieldTreeNodeMap.get(fieldTreeNode.getEntryNumber()).getName();
                        Map<String, Object> proMap = Maps.newHashMapWithExpectedSize(2);
                        proMap.put("propType", "text");
                        proMap.put("propName", displayName.getLocaleValue());
                        fieldKeyPropMap.put(fieldTreeNode.getEntryNumber(), proMap);
                    }
                } else {
                    DynamicProperty property = GenFieldUtil.getBindEntityProperty(entityNumber + "." + fieldNumber);
                    String displayName = dynamicObject.getString(this.displayName);
                    // An empty display name falls back to the field name column.
                    if (HRStringUtils.isEmpty(displayName)) {
                        displayName = dynamicObject.getString(this.fieldName);
                    }
                    Map<String, Object> proMap = Maps.newHashMapWithExpectedSize(2);
                    setPropType(property, proMap);
                    proMap.put("propName", displayName);
                    // Dots become _dm6h7z_, matching the keys handleMainField writes data under;
                    // for example a.b becomes a_dm6h7z_b.
                    String newFieldNum = fieldNumber.replace(".", "_dm6h7z_");
                    fieldKeyPropMap.put(newFieldNum, proMap);
                }
            } else {
                // Fields of other entities are looked up by alias.number.
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(entityNumber + "." + fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    if (entryKeySet.add(fieldTreeNode.getEntryNumber())) {
                        LocaleString displayName = fieldTreeNodeMap.get(fieldTreeNode.getEntryNumber()).getName();
                        Map<String, Object> proMap = Maps.newHashMapWithExpectedSize(2);
                        proMap.put("propType", "text");
                        proMap.put("propName", displayName.getLocaleValue());
                        fieldKeyPropMap.put(fieldTreeNode.getEntryNumber(), proMap);
                    }
                } else {
                    // A non-1:N entity has no entry in oneToNEntityMap, so its field becomes its
                    // own column keyed alias_dm6h7z_number, for example r.name becomes
                    // r_dm6h7z_name.
                    String entityName = oneToNEntityMap.get(entityNumber);
                    if (HRStringUtils.isEmpty(entityName)) {
                        DynamicProperty property = GenFieldUtil.getBindEntityProperty(entityNumber + "." + fieldNumber);
                        fieldNumber = entityNumber + "." + fieldNumber;
                        String displayName = dynamicObject.getString(this.displayName);
                        if (HRStringUtils.isEmpty(displayName)) {
                            displayName = dynamicObject.getString(this.fieldName);
                        }
                        Map<String, Object> proMap = Maps.newHashMapWithExpectedSize(2);
                        setPropType(property, proMap);
                        proMap.put("propName", displayName);
                        String newFieldNum = fieldNumber.replace(".", "_dm6h7z_");
                        fieldKeyPropMap.put(newFieldNum, proMap);
                    } else {
                        // For a 1:N entity the first field creates one text column keyed by the
                        // alias and captioned with the relation display name; its further fields
                        // add nothing.
                        if (relEntityKeySet.add(entityNumber)) {
                            Map<String, Object> proMap = Maps.newHashMapWithExpectedSize(2);
                            proMap.put("propType", "text");
                            proMap.put("propName", entityName);
                            fieldKeyPropMap.put(entityNumber, proMap);
                        }
                    }
                }
            }
        }
        return fieldKeyPropMap;
    }

    /**
     * Groups the selected fields that end up in combined cells: entry fields by entry number into
     * entryKeyMap, and non-entry fields of 1:N entities by alias into relEntityKeyMap. Plain
     * fields, fields of non-1:N entities and rows without an entity are left out. Both maps are
     * replaced on each call.
     */
    public void generateEntryAndRelField() {
        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");
        Map<String, FieldTreeNode> fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);
        entryKeyMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());
        relEntityKeyMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());
        for (DynamicObject dynamicObject : entry) {
            String entityNumber = dynamicObject.getString(this.entityNumber);
            String fieldNumber = dynamicObject.getString(this.fieldNumber);
            if (HRStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            if (HRStringUtils.equals(mainEntityAlias, entityNumber)) {
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    // computeIfAbsent creates the set on first use; the same alias added twice is
                    // kept once.
                    Set<String> entryFieldKeySet = entryKeyMap.computeIfAbsent(fieldTreeNode.getEntryNumber(), k -> Sets.newHashSetWithExpectedSize(entry.size()));
                    entryFieldKeySet.add(fieldTreeNode.getFieldAlias());
                }
            } else {
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(entityNumber + "." + fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    Set<String> entryFieldKeySet = entryKeyMap.computeIfAbsent(fieldTreeNode.getEntryNumber(), k -> Sets.newHashSetWithExpectedSize(entry.size()));
                    entryFieldKeySet.add(fieldTreeNode.getFieldAlias());
                } else {
                    String entityName = oneToNEntityMap.get(entityNumber);
                    if (!HRStringUtils.isEmpty(entityName)) {
                        Set<String> relFieldKeySet = relEntityKeyMap.computeIfAbsent(entityNumber, k -> Sets.newHashSetWithExpectedSize(entry.size()));
                        relFieldKeySet.add(fieldTreeNode.getFieldAlias());
                    }
                }
            }
        }
    }


    /**
     * Turns each column of fieldKeyPropMap into view fields in the map's order; the caption of
     * every field is the column's propName.
     */
    public List<FieldAp> getFieldApList(Map<String, Map<String, Object>> fieldKeyPropMap) {
        List<FieldAp> fieldApList = Lists.newArrayListWithExpectedSize(fieldKeyPropMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : fieldKeyPropMap.entrySet()) {
            String fieldKey = entry.getKey();
            Map<String, Object> propMap = entry.getValue();
            String propType = (String) propMap.get("propType");
            String name = (String) propMap.get("propName");

            EntryFieldAp entryFieldAp = new EntryFieldAp();
            entryFieldAp.setId(fieldKey);
            entryFieldAp.setKey(fieldKey);
            entryFieldAp.setName(new LocaleString(name));
            // labelperson and labeltime are matched case-insensitively and get a bos_user
            // reference field without detail view or a date-time field, without going through
            // GenFieldUtil.
            if ("labelperson".equals(fieldKey.toLowerCase(Locale.ROOT))) {
                BasedataField basedataField = new BasedataField();
                basedataField.setKey(entryFieldAp.getKey());
                basedataField.setId(entryFieldAp.getId());
                basedataField.setBaseEntityId("bos_user");
                basedataField.setViewDetail(false);
                entryFieldAp.setField(basedataField);
                fieldApList.add(entryFieldAp);
                continue;
            }
            if ("labeltime".equals(fieldKey.toLowerCase(Locale.ROOT))) {
                DateTimeField dateTimeField = new DateTimeField();
                dateTimeField.setKey(entryFieldAp.getKey());
                dateTimeField.setId(entryFieldAp.getId());
                entryFieldAp.setField(dateTimeField);
                fieldApList.add(entryFieldAp);
                continue;
            }
            // Each property GenFieldUtil returns for the key and type becomes its own view field
            // through getFieldAp.
            List<DynamicProperty> propList = GenFieldUtil.getFieldPropertyList(fieldKey, propType, null, false);
            for (DynamicProperty property : propList) {
                FieldAp fieldAp = getFieldAp(property, fieldKey, propMap);
                fieldAp.setName(new LocaleString(name));
                fieldApList.add(fieldAp);
            }
        }
        return fieldApList;
    }

    /**
     * Builds a query context that selects only the main entity's id and joins no other entity, so
     * filter conditions on other entities are left out.
     */
    public HRComplexObjContext getIdContext(QFilter qFilter) {
        List<JoinEntityCommonBo> joinEntityCommonBoList = (List<JoinEntityCommonBo>) controlData.get("entityNodes");

        JoinEntityCommonBo mainEntity = joinEntityCommonBoList
                .stream()
                .filter(je -> HRStringUtils.equals("main", je.getType()))
                .findFirst()
                .orElse(null);

        // Aliases of all non-main nodes, used to spot filter conditions that refer to another
        // entity.
        Set<String> otherEntityAliasSet = Sets.newHashSetWithExpectedSize(joinEntityCommonBoList.size());
        for (JoinEntityCommonBo joinEntityCommonBo : joinEntityCommonBoList) {
            if (HRStringUtils.equals("main", joinEntityCommonBo.getType())) {
                mainEntity = joinEntityCommonBo;
            } else {
                otherEntityAliasSet.add(joinEntityCommonBo.getEntityAlias());
            }
        }
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        // A null qFilter leaves the condition list empty. The top condition is copied by property,
        // compare and value only, so its nested conditions are checked one by one below.
        if (qFilter != null) {
            boolean isTopOther = false;
            for (String otherEntity : otherEntityAliasSet) {
                // A condition counts as another entity's when its property contains that alias
                // followed by a dot: with other alias r, a condition on r.name is dropped and one
                // on number is kept.
                if (qFilter.getProperty().contains(otherEntity + ".")) {
                    isTopOther = true;
                    break;
                }
            }
            if (!isTopOther) {
                qFilterList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
            }
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                boolean isOther = false;
                for (String otherEntity : otherEntityAliasSet) {
                    if (nest.getFilter().getProperty().contains(otherEntity + ".")) {
                        isOther = true;
                        break;
                    }
                }
                if (!isOther) {
                    qFilterList.add(nest.getFilter());
                }
            }
        }
        // The single query field is the main entity's id, typed long.
        List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithExpectedSize(1);

        QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
        queryFieldCommonBo.setFieldAlias("id");
        assert mainEntity != null;
        queryFieldCommonBo.setEntityNumber(mainEntity.getEntityAlias());
        queryFieldCommonBo.setValueType(DataTypeEnum.LONG.getDataTypeKey());
        queryFieldCommonBo.setComplexType(FieldComplexType.NORMAL.getValue());
        queryFieldCommonBoList.add(queryFieldCommonBo);

        LabelService labelService = new LabelService();
        // Only the main node is passed as a join node.
        return labelService.getContext(Lists.newArrayList(mainEntity), queryFieldCommonBoList, qFilterList);
    }

    /**
     * Builds a query context over all configured fields and joins only the entities those fields
     * or the filter refer to; unlike getIdContext the filter is passed whole.
     */
    public HRComplexObjContext getIdCountContext(QFilter qFilter) {
        List<JoinEntityCommonBo> joinEntityCommonBoList = (List<JoinEntityCommonBo>) controlData.get("entityNodes");

        Map<String, FieldTreeNode> fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");
        addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);
        // Query fields come from the stored configuration rows, keyed like the field tree map.
        List<QueryFieldCommonBo> queryFieldCommonBoList = buildQueryFieldByDisplayResults(entry, fieldTreeNodeMap, mainEntityAlias);

        // An id query field is added only when no field selected through the configuration is
        // already aliased "id".
        if (queryFieldCommonBoList.stream().noneMatch(bo -> "id".equals(bo.getFieldAlias()))) {
            QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
            queryFieldCommonBo.setFieldAlias("id");
            queryFieldCommonBo.setFieldPath("id");
            queryFieldCommonBo.setEntityNumber(mainEntityAlias);
            queryFieldCommonBo.setValueType(DataTypeEnum.LONG.getDataTypeKey());
            queryFieldCommonBo.setComplexType(FieldComplexType.NORMAL.getValue());
            queryFieldCommonBoList.add(queryFieldCommonBo);
        }

        List<JoinEntityCommonBo> filterEntityList = filterEntity(joinEntityCommonBoList, queryFieldCommonBoList, qFilter);

        LabelService labelService = new LabelService();
        // A null filter is passed as null, not as an empty list.
        return labelService.getContext(filterEntityList, queryFieldCommonBoList, qFilter == null ? null : Lists.newArrayList(qFilter));
    }

    /**
     * Queries the configured fields and returns one map per distinct main id, keyed like the grid
     * columns: plain fields by their _dm6h7z_ key, each entry and each 1:N entity by its column
     * key holding multi-line text.
     */
    public List<Map<String, Object>> getEntryDataList(QFilter qFilter) {
        List<JoinEntityCommonBo> joinEntityCommonBoList = (List<JoinEntityCommonBo>) controlData.get("entityNodes");
        List<FieldTreeNode> fieldTreeNodeList = (List<FieldTreeNode>) controlData.get("fieldTreeNode");

        Map<String, FieldTreeNode> fieldTreeNodeMap = Maps.newHashMapWithExpectedSize(80000);
        addFieldTreeNodeMap(fieldTreeNodeList, fieldTreeNodeMap);

        // Linked sets keep configuration order. mainFieldSet collects main non-entry fields and
        // fields of non-1:N other entities, each shown in its own column.
        Set<String> mainFieldSet = Sets.newLinkedHashSetWithExpectedSize(fieldTreeNodeMap.size());

        Set<String> entryKeySet = Sets.newLinkedHashSetWithExpectedSize(fieldTreeNodeMap.size());
        Set<String> relEntryKeySet = Sets.newLinkedHashSetWithExpectedSize(fieldTreeNodeMap.size());
        Set<String> relEntityKeySet = Sets.newLinkedHashSetWithExpectedSize(fieldTreeNodeMap.size());

        Map<String, Set<String>> mainEntryFieldMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());
        Map<String, Set<String>> relFieldMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());


        Map<String, Set<String>> relEntryFieldMap = Maps.newHashMapWithExpectedSize(fieldTreeNodeMap.size());

        for (DynamicObject row : entry) {
            String entityNumber = row.getString(this.entityNumber);
            String fieldNumber = row.getString(this.fieldNumber);

            // Rows without an entity, such as LabelPerson and LabelTime, add no query field.
            if (HRStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            if (HRStringUtils.equals(mainEntityAlias, entityNumber)) {
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(fieldNumber);
                // Main-entity entry fields are grouped by entry number; entryKeySet and
                // mainEntryFieldMap are filled together, so every listed entry has a non-empty
                // field set.
                if (fieldTreeNode.getEntryField()) {
                    entryKeySet.add(fieldTreeNode.getEntryNumber());
                    // getOrDefault followed by put stores the new set on first use.
                    Set<String> mainEntryFieldSet = mainEntryFieldMap.getOrDefault(fieldTreeNode.getEntryNumber(), Sets.newLinkedHashSetWithExpectedSize(entry.size()));
                    mainEntryFieldSet.add(fieldTreeNode.getFieldAlias());
                    mainEntryFieldMap.put(fieldTreeNode.getEntryNumber(), mainEntryFieldSet);
                } else {
                    mainFieldSet.add(fieldTreeNode.getFieldAlias());
                }
            } else {
                // Fields of other entities: entry fields go to relEntryFieldMap, fields of a 1:N
                // entity go to relFieldMap when the node is a field node, and the rest join
                // mainFieldSet.
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(entityNumber + "." + fieldNumber);
                if (fieldTreeNode.getEntryField()) {
                    relEntryKeySet.add(fieldTreeNode.getEntryNumber());
                    Set<String> relEntryFieldSet = relEntryFieldMap.getOrDefault(fieldTreeNode.getEntryNumber(), Sets.newLinkedHashSetWithExpectedSize(entry.size()));
                    relEntryFieldSet.add(fieldTreeNode.getFieldAlias());
                    relEntryFieldMap.put(fieldTreeNode.getEntryNumber(), relEntryFieldSet);
                } else {
                    String entityName = oneToNEntityMap.get(entityNumber);
                    if (!HRStringUtils.isEmpty(entityName)) {
                        if (fieldTreeNode.getField()) {
                            relEntityKeySet.add(entityNumber);
                            Set<String> relFieldSet = relFieldMap.getOrDefault(entityNumber, Sets.newLinkedHashSetWithExpectedSize(entry.size()));
                            relFieldSet.add(fieldTreeNode.getFieldAlias());
                            relFieldMap.put(entityNumber, relFieldSet);
                        }
                    } else {
                        mainFieldSet.add(fieldTreeNode.getFieldAlias());
                    }
                }
            }
        }

        List<QueryFieldCommonBo> queryFieldCommonBoList = buildQueryFieldByDisplayResults(entry, fieldTreeNodeMap, mainEntityAlias);

        // addId appends the main id and the id fields that identify entry and related rows, and
        // returns field alias to id alias; filterEntity below sees these id aliases too.
        Map<String, String> idKeyMap = addId(fieldTreeNodeMap, queryFieldCommonBoList, mainEntityAlias);

        List<JoinEntityCommonBo> filterEntityList = filterEntity(joinEntityCommonBoList, queryFieldCommonBoList, qFilter);

        LabelService labelService = new LabelService();
        HRComplexObjContext complexObjContext = labelService.getContext(filterEntityList, queryFieldCommonBoList, qFilter == null ? null : Lists.newArrayList(qFilter));
        complexObjContext.setAlgoXDetailOptimize(false);
        ReportQueryService reportQueryService = labelService.getReportQueryService(complexObjContext);

        // One map per query row, keyed by query field alias.
        List<Map<String, Object>> dataList = reportQueryService.queryMap();

        List<Map<String, Object>> entryDataList = Lists.newArrayListWithExpectedSize(dataList.size());

        // Main id to the index of its output row; several query rows can share one main id.
        Map<String, Integer> idMap = Maps.newHashMapWithExpectedSize(dataList.size());

        // rowNum--mulField
        Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap = Maps.newLinkedHashMapWithExpectedSize(dataList.size());

        // 日期格式化模式
        InteServiceImpl service = new InteServiceImpl();
        // Date values inside combined cells use the current user's date format; plain fields are
        // stored as queried.
        String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());

        int rowNum = 0;
        for (Map<String, Object> dataMap : dataList) {
            // id is the main id alias that addId adds to the query.
            String dataId = dataMap.get("id").toString();
            Integer lastRowNum = idMap.get(dataId);
            // The first query row for an id creates the output row with the id and plain fields;
            // later rows with the same id only add entry and 1:N texts under the stored row index.
            if (lastRowNum == null) {
                idMap.put(dataId, rowNum);

                Map<String, Object> data = Maps.newLinkedHashMapWithExpectedSize(dataMap.size());
                data.put("id", dataId);
                handleMainField(data, mainFieldSet, dataMap);


                LabelDataMulFieldParam labelDataMulFieldParam = new LabelDataMulFieldParam(mulFieldMap, rowNum, dataMap, dateFormat, relFieldMap, mainEntryFieldMap, idKeyMap, relEntryFieldMap, relEntityKeySet, fieldTreeNodeMap, entryKeySet, relEntryKeySet);
                // Order is main entries, then 1:N entities, then other entities' entries; all
                // three write into the same per-row map inside mulFieldMap.
                handleMulFieldMap(labelDataMulFieldParam, true);
                handleRelEntityField(labelDataMulFieldParam);
                handleMulFieldMap(labelDataMulFieldParam, false);

                entryDataList.add(data);
                rowNum++;
            } else {
                LabelDataMulFieldParam labelDataMulFieldParam = new LabelDataMulFieldParam(mulFieldMap, lastRowNum, dataMap, dateFormat, relFieldMap, mainEntryFieldMap, idKeyMap, relEntryFieldMap, relEntityKeySet, fieldTreeNodeMap, entryKeySet, relEntryKeySet);
                handleMulFieldMap(labelDataMulFieldParam, true);
                handleRelEntityField(labelDataMulFieldParam);
                handleMulFieldMap(labelDataMulFieldParam, false);
            }
        }

        // Joins the collected texts into cells, each followed by a newline: texts ●Name:A; and
        // ●Name:B; give ●Name:A;\n●Name:B;\n under the column key.
        for (Map.Entry<Integer, Map<String, LabelExcelMulFieldBo>> entry : mulFieldMap.entrySet()) {
            Integer mulFieldRowNum = entry.getKey();
            Map<String, Object> data = entryDataList.get(mulFieldRowNum);

            Map<String, LabelExcelMulFieldBo> colContextMap = entry.getValue();

            for (Map.Entry<String, LabelExcelMulFieldBo> colContextEntry : colContextMap.entrySet()) {
                String key = colContextEntry.getKey();
                StringBuilder textBuilder = new StringBuilder();
                Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = colContextEntry.getValue().getRowBoMap();
                for (Map.Entry<Object, List<LabelExcelMulFieldRowBo>> rowEntry : rowBoMap.entrySet()) {
                    for (LabelExcelMulFieldRowBo labelExcelMulFieldRowBo : rowEntry.getValue()) {
                        textBuilder.append(labelExcelMulFieldRowBo.getContextBuilder().toString()).append("\n");
                    }
                }
                data.put(key, textBuilder.toString());
            }
        }
        return entryDataList;
    }

    /**
     * Makes one query field per configuration row that has an entity, aliased with the field tree
     * key (bare number for the main entity, alias.number otherwise) and taking path, value type
     * and complex type from that node. Rows are read through this class's column-name fields, so
     * displayEntry must have the same columns as entry.
     */
    public List<QueryFieldCommonBo> buildQueryFieldByDisplayResults(DynamicObjectCollection displayEntry, Map<String, FieldTreeNode> fieldTreeNodeMap, String mainEntityAlias) {
        List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithExpectedSize(displayEntry.size());
        for (DynamicObject dynamicObject : displayEntry) {
            String entityNumber = dynamicObject.getString(this.entityNumber);
            if (!HRStringUtils.isEmpty(entityNumber)) {
                String fieldNumber = dynamicObject.getString(this.fieldNumber);
                if (!HRStringUtils.equals(mainEntityAlias, entityNumber)) {
                    fieldNumber = entityNumber + "." + fieldNumber;
                }
                QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                queryFieldCommonBo.setFieldAlias(fieldNumber);
                queryFieldCommonBo.setEntityNumber(entityNumber);

                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(fieldNumber);
                queryFieldCommonBo.setFieldPath(fieldTreeNode.getFieldPath());
                queryFieldCommonBo.setValueType(fieldTreeNode.getValueType());
                queryFieldCommonBo.setComplexType(fieldTreeNode.getComplexType());
                queryFieldCommonBoList.add(queryFieldCommonBo);
            }
        }
        return queryFieldCommonBoList;
    }

    /**
     * Picks the main or other-entity entry groups, then fills this row's column map; getOrDefault
     * followed by put keeps a newly made map in mulFieldMap.
     */
    public void handleMulFieldMap(LabelDataMulFieldParam param, boolean isMainEntity) {
        Map<String, Object> dataMap = param.getDataMap();
        String dateFormat = param.getDateFormat();
        Map<String, String> idKeyMap = param.getIdKeyMap();
        Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap = param.getMulFieldMap();
        int rowNum = param.getRowNum();
        Map<String, Set<String>> entryFieldMap;
        Set<String> entryKeySet;
        if (isMainEntity) {
            entryFieldMap = param.getMainEntryFieldMap();
            entryKeySet = param.getEntryKeySet();
        } else {
            entryFieldMap = param.getRelEntryFieldMap();
            entryKeySet = param.getRelEntryKeySet();
        }
        Map<String, FieldTreeNode> fieldTreeNodeMap = param.getFieldTreeNodeMap();

        Map<String, LabelExcelMulFieldBo> colContextMap = mulFieldMap.getOrDefault(rowNum, Maps.newLinkedHashMapWithExpectedSize(dataMap.size()));
        handleMulFieldMap(dataMap, dateFormat, idKeyMap, entryKeySet, entryFieldMap, fieldTreeNodeMap, colContextMap);
        mulFieldMap.put(rowNum, colContextMap);
    }

    /**
     * For each entry builds one text from this query row: a bullet, then name:value; per selected
     * field, for example ●Qty:2;Status:Open;, with combo and boolean values replaced by captions
     * from comboFieldNameMap when one exists.
     */
    private void handleMulFieldMap(Map<String, Object> dataMap, String dateFormat, Map<String, String> idKeyMap, Set<String> entryKeySet, Map<String, Set<String>> entryFieldMap, Map<String, FieldTreeNode> fieldTreeNodeMap, Map<String, LabelExcelMulFieldBo> colContextMap) {
        for (String entryKey : entryKeySet) {
            Set<String> dataKeySet = Sets.newHashSetWithExpectedSize(entryFieldMap.size());

            String relEntityFieldStr = "●";
            Set<String> entryFieldSet = entryFieldMap.get(entryKey);
            StringBuilder stringBuilder = new StringBuilder(relEntityFieldStr);

            for (String entryField : entryFieldSet) {
                dataKeySet.add(entryField);
                FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(entryField);
                // Values go through formatData, so the combo lookup sees the same text form that
                // addComboName keys by, such as true for a boolean.
                String valueStr = formatData(dataMap.get(entryField), dateFormat);
                Map<String, String> comboMap = comboFieldNameMap.get(entryField);
                if (comboMap != null) {
                    String comboName = comboMap.get(valueStr);
                    if (!HRStringUtils.isEmpty(comboName)) {
                        valueStr = comboName;
                    }
                }
                stringBuilder.append(fieldTreeNode.getName().getLocaleValue()).append(":").append(valueStr).append(";");
            }

            // The entry row id is read through the id alias mapped to the first field of the set;
            // addId maps every field of one entry to the same alias.
            String idKey = idKeyMap.get(entryFieldSet.toArray(new String[0])[0]);

            Object id = dataMap.get(idKey);

            LabelExcelMulFieldBo labelExcelMulFieldBo = colContextMap.get(entryKey);
            // The first query row for this column creates the holder; afterwards a text is added
            // only for an entry row id not yet present, so query rows that repeat the same entry
            // row add nothing more.
            if (labelExcelMulFieldBo == null) {
                Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = Maps.newHashMapWithExpectedSize(dataMap.size());
                LabelExcelMulFieldRowBo labelExcelMulFieldRowBo = new LabelExcelMulFieldRowBo(id, entryKey, dataKeySet, stringBuilder);
                rowBoMap.put(id, Lists.newArrayList(labelExcelMulFieldRowBo));
                labelExcelMulFieldBo = new LabelExcelMulFieldBo(rowBoMap);
            } else {
                Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = labelExcelMulFieldBo.getRowBoMap();
                List<LabelExcelMulFieldRowBo> excelMulFieldRowBoList = rowBoMap.get(id);
                if (CollectionUtils.isEmpty(excelMulFieldRowBoList)) {
                    LabelExcelMulFieldRowBo labelExcelMulFieldRowBo = new LabelExcelMulFieldRowBo(id, entryKey, dataKeySet, stringBuilder);
                    rowBoMap.put(id, Lists.newArrayList(labelExcelMulFieldRowBo));
                }
            }
            colContextMap.put(entryKey, labelExcelMulFieldBo);
        }
    }

    /**
     * Does for 1:N entity columns what handleMulFieldMap does for entries: one bullet text of
     * name:value; pairs per related row, identified by the alias.id field that addId maps to the
     * first selected field. The stored row objects get null id and entry.
     */
    public void handleRelEntityField(LabelDataMulFieldParam param) {
        Map<String, Object> dataMap = param.getDataMap();
        String dateFormat = param.getDateFormat();

        Map<String, String> idKeyMap = param.getIdKeyMap();
        Map<Integer, Map<String, LabelExcelMulFieldBo>> mulFieldMap = param.getMulFieldMap();
        int rowNum = param.getRowNum();
        Map<String, Set<String>> relFieldMap = param.getRelFieldMap();
        Set<String> relEntityKeySet = param.getRelEntityKeySet();
        Map<String, FieldTreeNode> fieldTreeNodeMap = param.getFieldTreeNodeMap();
        Map<String, LabelExcelMulFieldBo> colContextMap = mulFieldMap.getOrDefault(rowNum, Maps.newLinkedHashMapWithExpectedSize(dataMap.size()));
        for (String relEntityKey : relEntityKeySet) {
            Set<String> dataKeySet = Sets.newHashSetWithExpectedSize(relFieldMap.size());

            Object id = null;
            String relEntityFieldStr = "●";
            Set<String> relFieldSet = relFieldMap.get(relEntityKey);
            // An entity listed without fields gets an empty holder and no text; getEntryDataList
            // adds keys and fields together, so every listed entity has fields there.
            if (!CollectionUtils.isEmpty(relFieldSet)) {
                String idKey = idKeyMap.get(relFieldSet.toArray(new String[0])[0]);
                id = dataMap.get(idKey);
                StringBuilder stringBuilder = new StringBuilder(relEntityFieldStr);
                for (String relField : relFieldSet) {
                    dataKeySet.add(relField);
                    FieldTreeNode fieldTreeNode = fieldTreeNodeMap.get(relField);
                    String valueStr = formatData(dataMap.get(relField), dateFormat);
                    Map<String, String> comboMap = comboFieldNameMap.get(relField);
                    if (comboMap != null) {
                        String comboName = comboMap.get(valueStr);
                        if (!HRStringUtils.isEmpty(comboName)) {
                            valueStr = comboName;
                        }
                    }
                    stringBuilder.append(fieldTreeNode.getName().getLocaleValue()).append(":").append(valueStr).append(";");
                }
                // The joined text replaces the bare bullet, and each stored row gets its own copy
                // in a new builder.
                relEntityFieldStr = stringBuilder.toString();
            }

            LabelExcelMulFieldBo labelExcelMulFieldBo = colContextMap.get(relEntityKey);
            if (labelExcelMulFieldBo == null) {
                Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = Maps.newHashMapWithExpectedSize(dataMap.size());
                if (!CollectionUtils.isEmpty(relFieldSet)) {
                    LabelExcelMulFieldRowBo labelExcelMulFieldRowBo = new LabelExcelMulFieldRowBo(null, null, dataKeySet, new StringBuilder(relEntityFieldStr));
                    rowBoMap.put(id, Lists.newArrayList(labelExcelMulFieldRowBo));
                }
                labelExcelMulFieldBo = new LabelExcelMulFieldBo(rowBoMap);
            } else {
                Map<Object, List<LabelExcelMulFieldRowBo>> rowBoMap = labelExcelMulFieldBo.getRowBoMap();
                if (!CollectionUtils.isEmpty(relFieldSet)) {
                    // A text is added only for a related row id not yet present for this output
                    // row, so repeated query rows for the same related row count once.
                    List<LabelExcelMulFieldRowBo> excelMulFieldRowBoList = rowBoMap.get(id);
                    if (CollectionUtils.isEmpty(excelMulFieldRowBoList)) {
                        LabelExcelMulFieldRowBo labelExcelMulFieldRowBo = new LabelExcelMulFieldRowBo(null, null, dataKeySet, new StringBuilder(relEntityFieldStr));
                        rowBoMap.put(id, Collections.singletonList(labelExcelMulFieldRowBo));
                    }
                }
            }
            colContextMap.put(relEntityKey, labelExcelMulFieldBo);
        }
        // Stores the row map again, which keeps a map created by getOrDefault.
        mulFieldMap.put(rowNum, colContextMap);
    }

    /**
     * Appends the main id under alias id and one id field per entry or other entity that has a
     * selected field, and returns field alias to the id alias whose value identifies that field's
     * source row.
     */
    public Map<String, String> addId(Map<String, FieldTreeNode> fieldTreeNodeMap, List<QueryFieldCommonBo> queryFieldCommonBoList, String mainEntityAlias) {
        queryFieldCommonBoList.add(buildIdBo("id", mainEntityAlias));
        Set<String> idKeySet = Sets.newHashSetWithExpectedSize(queryFieldCommonBoList.size());
        Map<String, String> idKeyMap = Maps.newHashMapWithExpectedSize(queryFieldCommonBoList.size());

        // Aliases of the query fields present before the entry and entity ids below are appended.
        Set<String> fieldAliasSet = queryFieldCommonBoList.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());

        for (Map.Entry<String, FieldTreeNode> entry : fieldTreeNodeMap.entrySet()) {
            FieldTreeNode fieldTreeNode = entry.getValue();
            if (fieldTreeNode.getEntryField()) {
                if (fieldAliasSet.contains(fieldTreeNode.getFieldAlias())) {
                    String alias;
                    // Entry id aliases: with main alias m, entry number m_dm6h7z_entry gives
                    // entry.id and r_dm6h7z_entry gives r.entry.id.
                    if (fieldTreeNode.getEntryNumber().startsWith(mainEntityAlias + "_dm6h7z_")) {
                        alias = fieldTreeNode.getEntryNumber().replace(mainEntityAlias + "_dm6h7z_", "") + ".id";
                    } else {
                        alias = fieldTreeNode.getEntryNumber().replace("_dm6h7z_", ".") + ".id";
                    }
                    // Each id field is added once per alias, while every selected field of the
                    // entry is mapped to it.
                    if (idKeySet.add(alias)) {
                        queryFieldCommonBoList.add(buildIdBo(alias, fieldTreeNode.getEntityNumber()));
                    }
                    idKeyMap.put(fieldTreeNode.getFieldAlias(), alias);
                }
            } else {
                // Field nodes of any non-main entity, 1:N or not, map to alias.id, for example
                // r.id; main-entity plain fields get no mapping.
                if (!HRStringUtils.equals(mainEntityAlias, fieldTreeNode.getEntityNumber()) && fieldTreeNode.getField() && fieldAliasSet.contains(fieldTreeNode.getFieldAlias())) {
                    String alias = fieldTreeNode.getEntityNumber() + ".id";
                    if (idKeySet.add(alias)) {
                        queryFieldCommonBoList.add(buildIdBo(alias, fieldTreeNode.getEntityNumber()));
                    }
                    idKeyMap.put(fieldTreeNode.getFieldAlias(), alias);
                }
            }
        }


        return idKeyMap;
    }

    /**
     * Long, normal-type query field whose path equals its alias; used for every id field.
     */
    private QueryFieldCommonBo buildIdBo(String fieldAlias, String entityNumber) {
        QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
        queryFieldCommonBo.setFieldAlias(fieldAlias);
        queryFieldCommonBo.setFieldPath(queryFieldCommonBo.getFieldAlias());
        queryFieldCommonBo.setEntityNumber(entityNumber);
        queryFieldCommonBo.setValueType(DataTypeEnum.LONG.getDataTypeKey());
        queryFieldCommonBo.setComplexType(FieldComplexType.NORMAL.getValue());
        return queryFieldCommonBo;
    }

    /**
     * Flattens the field tree depth-first: field nodes under their alias, entry nodes under their
     * number, other nodes only through their children. A later node with the same key replaces an
     * earlier one.
     */
    public static void addFieldTreeNodeMap(List<FieldTreeNode> fieldTreeNodeList, Map<String, FieldTreeNode> fieldTreeNodeMap) {
        for (FieldTreeNode treeNode : fieldTreeNodeList) {
            if (treeNode.getField()) {
                fieldTreeNodeMap.put(treeNode.getFieldAlias(), treeNode);
            } else {
                if (treeNode.getEntry()) {
                    fieldTreeNodeMap.put(treeNode.getNumber(), treeNode);
                }
            }
            List<FieldTreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            addFieldTreeNodeMap(children, fieldTreeNodeMap);
        }
    }

    /**
     * Moves LabelPerson and LabelTime rows behind all others, LabelPerson before LabelTime; pairs
     * of other rows compare equal. Example: name, LabelTime, LabelPerson ends as name,
     * LabelPerson, LabelTime.
     */
    private void sort(DynamicObjectCollection entry) {
        entry.sort((x1, x2) -> {
            String fieldNumber1 = x1.getString(fieldNumber);
            String fieldNumber2 = x2.getString(fieldNumber);
            if (fieldNumber1.equals("LabelPerson")) {
                if (fieldNumber2.equals("LabelTime")) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (fieldNumber1.equals("LabelTime")) {
                return 1;
            } else {
                if (fieldNumber2.equals("LabelPerson") || fieldNumber2.equals("LabelTime")) {
                    return -1;
                }
            }
            return 0;
        });
    }

    /**
     * Copies plain field values unformatted; dots in the alias become _dm6h7z_ so keys match the
     * columns of getFieldKeyPropMap, for example r.name is stored under r_dm6h7z_name.
     */
    private void handleMainField(Map<String, Object> data, Set<String> mainFieldSet, Map<String, Object> dataMap) {
        for (String mainField : mainFieldSet) {
            Object value = dataMap.get(mainField);
            mainField = mainField.replace(".", "_dm6h7z_");
            data.put(mainField, value);
        }
    }

    /**
     * Text for combined cells: BigDecimal without exponent, so 1E+3 gives 1000; Date in the given
     * pattern; null as an empty string; anything else by toString, so booleans give true or false.
     */
    public static String formatData(Object value, String dateFormat) {
        String valueStr;
        if (value instanceof BigDecimal) {
            valueStr = ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            valueStr = HRDateTimeUtils.format((Date) value, dateFormat);
        } else {
            valueStr = value == null ? "" : value.toString();
        }
        return valueStr;
    }

    /**
     * 根据字段属性获取字段列表视图
     */
    private FieldAp getFieldAp(DynamicProperty property, String id, Map<String, Object> propMap) {
        // actEntity.actField --> actEntity_dm6h7z_actField
        id = id.replace(".", "_dm6h7z_");
        // Reference fields become text areas, combo fields multi-select combos, dates, integers
        // and decimals their own field types, and text a text area; any other property leaves the
        // view item without a field.
        FieldAp ap = new EntryFieldAp();
        if ((property instanceof BasedataProp) || (property instanceof MulBasedataProp)) {
            TextAreaField textAreaField = new TextAreaField();
            textAreaField.setKey(id);
            textAreaField.setId(id);
            ap.setField(textAreaField);
        } else if (property instanceof ComboProp) {
            MulComboField mulComboField = new MulComboField();
            mulComboField.setKey(id);
            mulComboField.setId(id);
            // propItems comes from setPropType; each item's value and caption map are copied into
            // a ComboItem, one locale entry at a time.
            List<Map<String, Object>> items = (List<Map<String, Object>>) propMap.get("propItems");
            if (items != null) {
                List<ComboItem> comboItemList = Lists.newArrayListWithExpectedSize(items.size());
                items.forEach(valueMapItem -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(valueMapItem.get("propItemsValue"));
                    Map<String, Object> captionMap = (Map<String, Object>) valueMapItem.get("propItemsCaption");
                    LocaleString localeString = new LocaleString();
                    captionMap.forEach((key, value) -> {
                        String s = localeString.put(key, (String) value);
                    });
                    comboItem.setCaption(localeString);
                    comboItemList.add(comboItem);
                });
                mulComboField.setItems(comboItemList);
            }

            ap.setField(mulComboField);
        } else if (property instanceof DateTimeProp) {
            DateTimeField dateTimeField = new DateTimeField();
            dateTimeField.setKey(id);
            dateTimeField.setId(id);
            ap.setField(dateTimeField);
        } else if (property instanceof IntegerProp) {
            IntegerField integerField = new IntegerField();
            integerField.setKey(id);
            integerField.setId(id);
            ap.setField(integerField);
        } else if (property instanceof DecimalProp) {
            DecimalField decimalField = new DecimalField();
            decimalField.setKey(id);
            decimalField.setId(id);
            ap.setField(decimalField);
        } else if (property instanceof TextProp) {
            TextAreaField textAreaField = new TextAreaField();
            textAreaField.setKey(id);
            textAreaField.setId(id);
            ap.setField(textAreaField);
        }
        ap.setId(id);
        ap.setKey(ap.getId());
        return ap;
    }

    /**
     * Records the column type for GenFieldUtil: references and text give text, combo and boolean
     * give mulcombofield with propItems, dates daterangefield, integers integer, decimals decimal,
     * and any other property null.
     */
    private void setPropType(DynamicProperty property, Map<String, Object> proMap) {
        String type = null;
        if ((property instanceof BasedataProp) || (property instanceof MulBasedataProp)) {
            type = "text";
        } else if ((property instanceof ComboProp) || (property instanceof BooleanProp)) {
            List<Map<String, Object>> comboList = Lists.newArrayListWithExpectedSize(2);
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                // Each combo item is kept as its value and its localized name.
                List<ValueMapItem> valueMapItems = comboProp.getComboItems();
                valueMapItems.forEach(valueMapItem -> {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(2);
                    item.put("propItemsValue", valueMapItem.getValue());
                    item.put("propItemsCaption", valueMapItem.getName());
                    comboList.add(item);
                });
            } else {
                // A boolean is offered as a two-item combo with values true and false and
                // localized captions.
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(2);
                item.put("propItemsValue", Boolean.TRUE.toString());
                item.put("propItemsCaption", new LocaleString(ResManager.loadKDString("是", "LabelObjectListPlugin_5", "hrmp-hrcs-formplugin", new Object[0])));
                Map<String, Object> item2 = Maps.newHashMapWithExpectedSize(2);
                item2.put("propItemsValue", Boolean.FALSE.toString());
                item2.put("propItemsCaption", new LocaleString(ResManager.loadKDString("否", "LabelObjectListPlugin_6", "hrmp-hrcs-formplugin", new Object[0])));
                comboList.add(item);
                comboList.add(item2);
            }

            proMap.put("propItems", comboList);
            type = "mulcombofield";
        } else if (property instanceof DateTimeProp) {
            type = "daterangefield";
        } else if (property instanceof IntegerProp) {
            type = "integer";
        } else if (property instanceof DecimalProp) {
            type = "decimal";
        } else if (property instanceof TextProp) {
            type = "text";
        }
        proMap.put("propType", type);
    }

    /**
     * Keeps the main node and each other node whose alias followed by a dot appears in a query
     * field alias or in the property of the filter or one of its nests. Example: with nodes m as
     * main, r and s and fields name and r.code, only m and r are joined unless the filter mentions
     * s.
     */
    private List<JoinEntityCommonBo> filterEntity(List<JoinEntityCommonBo> joinEntityCommonBoList, List<QueryFieldCommonBo> queryFieldCommonBoList, QFilter qFilter) {
        Set<String> fieldAliasSet = queryFieldCommonBoList.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
        Set<String> qFilterPropertySet = Sets.newHashSetWithExpectedSize(joinEntityCommonBoList.size());

        // A null filter adds no properties, so only query fields decide which other nodes are
        // kept.
        if (qFilter != null) {
            qFilterPropertySet.add(qFilter.getProperty());
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                qFilterPropertySet.add(nest.getFilter().getProperty());
            }
        }

        List<JoinEntityCommonBo> filterEntityBoList = Lists.newArrayListWithExpectedSize(joinEntityCommonBoList.size());
        for (JoinEntityCommonBo joinEntityCommonBo : joinEntityCommonBoList) {
            if (HRStringUtils.equals("main", joinEntityCommonBo.getType())) {
                filterEntityBoList.add(joinEntityCommonBo);
            } else {
                boolean isFieldContains = false;
                for (String fieldAlias : fieldAliasSet) {
                    if (fieldAlias.contains(joinEntityCommonBo.getEntityAlias() + ".")) {
                        filterEntityBoList.add(joinEntityCommonBo);
                        isFieldContains = true;
                        break;
                    }
                }
                if (!isFieldContains) {
                    for (String qFilterProperty : qFilterPropertySet) {
                        if (qFilterProperty.contains(joinEntityCommonBo.getEntityAlias() + ".")) {
                            filterEntityBoList.add(joinEntityCommonBo);
                            break;
                        }
                    }
                }
            }
        }
        return filterEntityBoList;
    }

    /**
     * A combo property maps each stored value to its localized name; a boolean maps true and false
     * to the localized yes and no texts; other properties add nothing, so their cells show raw
     * values.
     */
    private void addComboName(DynamicProperty property, String key, Map<String, Map<String, String>> comboFieldNameMap) {
        if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) property;
            List<ValueMapItem> valueMapItems = comboProp.getComboItems();
            Map<String, String> comboMap = Maps.newHashMapWithExpectedSize(valueMapItems.size());
            valueMapItems.forEach(valueMapItem -> {
                String s = comboMap.put(valueMapItem.getValue(), valueMapItem.getName().getLocaleValue());
            });
            comboFieldNameMap.put(key, comboMap);
        } else if (property instanceof BooleanProp) {
            Map<String, String> comboMap = Maps.newHashMapWithExpectedSize(2);
            comboMap.put(Boolean.TRUE.toString(), ResManager.loadKDString("是", "LabelObjectListPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
            comboMap.put(Boolean.FALSE.toString(), ResManager.loadKDString("否", "LabelObjectListPlugin_6", "hrmp-hrcs-formplugin", new Object[0]));
            comboFieldNameMap.put(key, comboMap);
        }
    }
}
