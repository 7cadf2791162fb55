/*
 * Builds a dynamic filter form for label strategies, with one row per entry of the JSON filterMap
 * custom parameter; each row has a caption, a red asterisk, a not-limited checkbox and a value
 * field. generateFilterFlex drives everything: it builds the row layouts and also writes three
 * JSON custom params (preset values, base entity ids and per-row key groups) that the later steps
 * read back. loadCustomControlMetas calls it to register control metas, and beforeBindData calls
 * it to attach runtime controls. getEntityType adds matching dynamic properties from the key
 * groups so the model can hold the row values. beforeBindData then loads the preset values, and
 * propertyChanged keeps each row's value field disabled and cleared while its checkbox is ticked.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LabelConstants;

public class LabelStrategyFilterPlugin extends AbstractFormPlugin implements LabelConstants {

    private static final Log LOGGER = LogFactory.getLog(LabelStrategyFilterPlugin.class);

    /**
     * Resolves comma-separated base data values to ids in getValue.
     */
    private final LabelService labelService = new LabelService();
    /**
     * Prefix of row panel keys; row n gets filterFlexKey followed by n.
     */
    private static final String KEY_FILTER_FLEX = "filterFlexKey";
    /**
     * Custom param holding the JSON map of model key to preset value, written by
     * generateFilterFlex and applied in beforeBindData.
     */
    private static final String KEY_VALUE_FILTER = "filterValueMap";
    /**
     * Custom param holding the JSON base entity map filled while building value fields, read when
     * registering dynamic properties.
     */
    private static final String KEY_BASE_ENTITY_FILTER = "filterBaseEntityMap";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter)e.getSource();

        // Builds one row panel per filter entry and, as a side effect, stores the value, base
        // entity and key-group params in the custom params.
        List<FlexPanelAp> headApList = generateFilterFlex(showParameter);
        // 初始化模型
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(headApList.size());
        // createControl turns each row layout into a control meta map.
        headApList.forEach(ha -> items.add(ha.createControl()));
        //初始化下面模型
        Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
        // Items are attached under the flexpanelap container, the same key beforeBindData looks
        // up.
        mapHead.put("id", "flexpanelap");
        mapHead.put("items", items);
        e.getItems().add(mapHead);
    }

    @Override
    public void beforeBindData(EventObject e) {
        //根据主持数据设置动态布局值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Rebuilt from the same filterMap, so the row keys follow the same index scheme as in
        // loadCustomControlMetas.
        List<FlexPanelAp> flexPanelApList = generateFilterFlex(formShowParameter);
        Container myFldPanel = ((Container)this.getView().getControl("flexpanelap"));
        flexPanelApList.forEach(fpa -> myFldPanel.getItems().add(fpa.buildRuntimeControl()));
        // Indexing the newly added controls lets the view find them by key when values and enable
        // state are set below.
        this.getView().createControlIndex(myFldPanel.getItems());

        // 带入设置值
        String filterValueMapStr = (String)formShowParameter.getCustomParam(KEY_VALUE_FILTER);
        // Keys are model property names such as hasfilter0 or basedatafield0, as built by
        // getValue.
        Map<String, Object> filterValueMap = (Map<String, Object>)SerializationUtils.fromJsonString(filterValueMapStr, Map.class);
        Set<String> noFilterKeySet = Sets.newHashSetWithExpectedSize(filterValueMap.size());
        filterValueMap.forEach((k, v) -> {
            // The JSON round trip turns the arrays put by getValue (base data ids) into Lists, so
            // they are turned back into arrays before setValue.
            v = v instanceof List ? ((List)v).toArray() : v;
            this.getModel().setValue(k, v);
            // Only ticked checkboxes are collected; getValue never stores a false hasfilter, so
            // the Boolean cast only sees true here.
            if (k.contains("hasfilter") && ((Boolean) v)) {
                noFilterKeySet.add(k);
            }
        });

        //过滤字段打开不限的时候,同组其余字段置灰
        if (!noFilterKeySet.isEmpty()) {
            String customParam = (String) formShowParameter.getCustomParam("filterPropMap");
            // Maps each filter field key to its row's keys: the hasfilter checkbox key and the
            // value field key.
            Map<String, List<String>> filterPropMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(customParam, Map.class);
            for (Map.Entry<String, List<String>> entry : filterPropMap.entrySet()) {
                String noFilterKey = null;
                // 查找该组中已打开不限的复选框
                for (String propKey : entry.getValue()) {
                    if (noFilterKeySet.contains(propKey)) {
                        noFilterKey = propKey;
                        break;
                    }
                }
                if (noFilterKey != null) {
                    // The ticked checkbox is dropped from this freshly parsed list so that only
                    // the row's value field is disabled and the checkbox stays usable.
                    entry.getValue().remove(noFilterKey);
                    for (String propKey : entry.getValue()) {
                        this.getView().setEnable(false, propKey);
                    }
                }
            }

        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        GenFieldUtil.onGetControl(e, this.getView());
    }

    /**
     * Description: 构建表单实体
     *
     * @param e e
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Dynamic properties are added to this clone, not to the type returned by
            // getOriginalEntityType.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as KDException, with this class name as error code and
            // the clone message as text.
            throw new KDException(exp, new ErrorCode("LabelStrategyFilterPlugin", exp.getMessage()));
        }

        //动态注册属性
        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);

    }

    /**
     * 当不限复选框改变的时候处理同组其他字段可用与否
     *
     * @param e e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read; for a checkbox it holds the new ticked state.
        ChangeData changeData = e.getChangeSet()[0];
        // 复选框
        if (name.contains("hasfilter")) {
            boolean newValue = (boolean)changeData.getNewValue();
            // Parsed anew on each change, so removing the checkbox key below never alters the
            // stored param.
            Map<String, List<String>> filterPropMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(
                (String)this.getView().getFormShowParameter().getCustomParam("filterPropMap"), Map.class);
            for (Map.Entry<String, List<String>> entry : filterPropMap.entrySet()) {
                // Finds the row whose key group holds this checkbox; the break stops after that
                // one row.
                if (entry.getValue().contains(name)) {
                    //移除原来的
                    entry.getValue().remove(name);
                    //如果是打开复选框增加不可用,删除设置为空,若关闭则还原
                    if (newValue) {
                        for (String propKey : entry.getValue()) {
                            this.getView().setEnable(false, propKey);
                            // Date range fields keep their value in two properties, key plus
                            // startdate and key plus enddate, so both are cleared and the field
                            // redrawn; e.g. daterangefield2 clears daterangefield2startdate and
                            // daterangefield2enddate.
                            if (propKey.contains("daterangefield")) {
                                this.getModel().setValue(propKey + "startdate", null);
                                this.getModel().setValue(propKey + "enddate", null);
                                this.getView().updateView(propKey);
                            } else {
                                this.getModel().setValue(propKey, null);
                            }
                        }
                    } else {
                        for (String propKey : entry.getValue()) {
                            // Unticking re-enables the fields but leaves them empty; cleared
                            // values are not restored.
                            this.getView().setEnable(true, propKey);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 注册动态属性对象
     *
     * @param newMainType MainEntityType
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 初始化时传递过来的各过滤字段对应的属性key
        String filterPropMapStr = (String)formShowParameter.getCustomParam("filterPropMap");
        String filterBaseEntityMapStr = (String)formShowParameter.getCustomParam(KEY_BASE_ENTITY_FILTER);
        // Each group lists the checkbox and value field keys of one row; both maps come from the
        // custom params written by generateFilterFlex.
        Map<String, List<String>> filterPropMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(filterPropMapStr, Map.class);
        Map<String, String> filterBaseEntityMap = (Map<String, String>)SerializationUtils.fromJsonString(filterBaseEntityMapStr, Map.class);

        for (Map.Entry<String, List<String>> entry : filterPropMap.entrySet()) {
            for (String key : entry.getValue()) {
                // Each key gets its property list from GenFieldUtil, which is passed the base
                // entity map.
                List<DynamicProperty> fieldPropertyList = GenFieldUtil.getFieldPropertyList(key, key, filterBaseEntityMap, Boolean.TRUE);
                for (DynamicProperty property : fieldPropertyList) {
                    // Added to the cloned type so the model can store values under these keys,
                    // which beforeBindData and propertyChanged set.
                    newMainType.addProperty(property);
                }
            }
        }

    }

    /**
     * 根据过滤条件生成布局
     *
     * @param showParameter 参数
     */
    private List<FlexPanelAp> generateFilterFlex(FormShowParameter showParameter) {
        // 拼接flex布局
        Map<String, Object> customParams = showParameter.getCustomParams();
        // filterMap maps each bound field key to a map with name, hasfilter and value entries,
        // used for the caption and by getValue.
        Map<String, Map<String, Object>> filterMap = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(
            (String)customParams.get("filterMap"), Map.class);
        Map<String, Object> valueMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        Map<String, String> baseEntityMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        List<FlexPanelAp> flexPanelApList = Lists.newArrayListWithExpectedSize(filterMap.size());
        Map<String, Set<String>> fieldKeyPropMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        // i is the row index appended to every generated key, so the first entry yields
        // hasfilter0, labelap0 and filterFlexKey0.
        int i = 0;
        for (Map.Entry<String, Map<String, Object>> entry : filterMap.entrySet()) {
            String fieldKey = entry.getKey();
            // The property of the bound entity decides which value field and which value
            // conversion the row gets.
            DynamicProperty property = GenFieldUtil.getBindEntityProperty(fieldKey);
            //过滤字典存放值的时候要进行去重处理
            Set<String> propSet = Sets.newHashSetWithExpectedSize(2);
            Map<String, Object> value = entry.getValue();
            // 生成布局
            FlexPanelAp flexPanelAp = getFlexPanelAp(property, (String)value.get("name"), baseEntityMap, propSet, i);
            fieldKeyPropMap.put(fieldKey, propSet);
            flexPanelApList.add(flexPanelAp);
            //设置值
            Map<String, Object> resultMap = getValue(value, property, i);
            // Keys from different rows differ by their index suffix, so putAll does not overwrite
            // earlier rows.
            valueMap.putAll(resultMap);
            i++;
        }
        // Stored back into the show parameter's custom params for beforeBindData,
        // registerDynamicProps and propertyChanged to read.
        customParams.put(KEY_VALUE_FILTER, SerializationUtils.toJsonString(valueMap));
        customParams.put(KEY_BASE_ENTITY_FILTER, SerializationUtils.toJsonString(baseEntityMap));
        customParams.put("filterPropMap", SerializationUtils.toJsonString(fieldKeyPropMap));
        return flexPanelApList;
    }

    /**
     * 获取每个字典的flexpanelap
     *
     * @param property      property
     * @param disPlayName   显示名称
     * @param baseEntityMap 基础资料id
     * @param propSet       属性集合
     * @param index         key后缀
     * @return FlexPanelAp
     */
    private FlexPanelAp getFlexPanelAp(DynamicProperty property, String disPlayName, Map<String, String> baseEntityMap,
        Set<String> propSet, int index) {
        //标签
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelap" + index);
        labelAp.setName(new LocaleString(disPlayName));
        labelAp.setFontSize(14);
        //标签星号
        LabelAp labelAp2 = new LabelAp();
        // index + 1 is string concatenation here, so row 2 gives labelap21 rather than labelap3.
        labelAp2.setKey("labelap" + index + 1);
        labelAp2.setName(new LocaleString("*"));
        labelAp2.setFontSize(14);
        labelAp2.setForeColor("#fb2323");
        //顶部标签布局
        FlexPanelAp flexPanelApLabel = new FlexPanelAp();
        flexPanelApLabel.setKey("labelflexap" + index);
        flexPanelApLabel.setJustifyContent("flex-end");
        flexPanelApLabel.setHeight(new LocaleString("16px"));
        flexPanelApLabel.setWidth(new LocaleString("160px"));
        flexPanelApLabel.setWrap(false);
        flexPanelApLabel.setOverflow("visible");
        flexPanelApLabel.getItems().add(labelAp);
        flexPanelApLabel.getItems().add(labelAp2);
        //设置复选框
        String allId = "hasfilter" + index;
        CheckBoxField field = new CheckBoxField();
        field.setKey(allId);
        field.setId(allId);
        field.setName(new LocaleString(ResManager.loadKDString("不限", "LabelStrategyPlugin_12", "hrmp-hrcs-formplugin")));
        field.setShowStyle(2);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(allId);
        fieldAp.setKey(allId);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("不限", "LabelStrategyPlugin_12", "hrmp-hrcs-formplugin")));
        fieldAp.setField(field);
        // Fires an update event on change so propertyChanged can enable or disable the row
        // straight away.
        fieldAp.setFireUpdEvt(Boolean.TRUE);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("12px");
        margin.setRight("12px");
        style.setMargin(margin);
        fieldAp.setStyle(style);
        fieldAp.setWidth(new LocaleString("80px"));
        fieldAp.setFontSize(14);
        // The checkbox joins the row's key group, which becomes its filterPropMap entry.
        propSet.add(allId);
        //添加复选框flex
        FlexPanelAp flexPanelApHasFilter = new FlexPanelAp();
        flexPanelApHasFilter.setKey("flex" + allId);
        flexPanelApHasFilter.getItems().add(fieldAp);

        //根据属性信息获取字段控件区
        FieldAp fieldAp2 = GenFieldUtil.getFieldAp(property, baseEntityMap, index);
        Style style2 = new Style();
        Padding padding = new Padding();
        padding.setTop("14px");
        style2.setPadding(padding);
        Margin margin2 = new Margin();
        margin2.setBottom("8px");
        style2.setMargin(margin2);
        fieldAp2.setStyle(style2);
        fieldAp2.setFieldStyle(2);
        fieldAp2.setWidth(new LocaleString("460px"));
        // The value field key is the group member that the checkbox disables and enables.
        propSet.add(fieldAp2.getKey());
        //中间区域flex
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // index + index concatenates, so row 3 gives filterFlexKey33.
        flexPanelAp.setKey(KEY_FILTER_FLEX + index + index);
        flexPanelAp.setHeight(new LocaleString("46px"));
        flexPanelAp.setOverflow("hidden");
        flexPanelAp.getItems().add(fieldAp2);
        //整个区域flex
        FlexPanelAp flexPanelApTop = new FlexPanelAp();
        flexPanelApTop.setKey(KEY_FILTER_FLEX + index);
        flexPanelApTop.setAlignItems("center");
        flexPanelApTop.setOverflow("visible");
        flexPanelApTop.getItems().add(flexPanelApLabel);
        flexPanelApTop.getItems().add(flexPanelApHasFilter);
        // The row holds the label panel, the checkbox panel and the value field directly.
        flexPanelApTop.getItems().add(fieldAp2);
        return flexPanelApTop;
    }

    /**
     * 根据三段值和属性获取对应动态属性对应的值存放map
     *
     * @param value    值
     * @param property 属性
     * @param index    key后缀
     * @return map
     */
    private Map<String, Object> getValue(Map<String, Object> value, DynamicProperty property, int index) {
        Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(2);
        // Entries without a hasfilter flag give an empty map, so that row starts with no preset
        // value.
        if (value != null && value.containsKey("hasfilter")) {
            boolean hasFilter = (boolean)value.get("hasfilter");
            String valueStr = (String)value.get("value");
            // A ticked row stores only the checkbox; its value string is ignored.
            if (hasFilter) {
                valueMap.put("hasfilter" + index, true);
            } else {
                if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                    String entityNum;
                    if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp)property;
                        entityNum = basedataProp.getBaseEntityId();
                    } else {
                        MulBasedataProp mulBasedataProp = (MulBasedataProp)property;
                        entityNum = mulBasedataProp.getBaseEntityId();
                    }
                    // The value is a comma-separated list, e.g. "a,b" gives two entries, mapped to
                    // ids of the base entity by LabelService and stored as an array.
                    String[] ids = valueStr.split(",");
                    List<Object> idList = labelService.getBaseDataIds(ids, entityNum);
                    valueMap.put("basedatafield" + index, idList.toArray());
                } else if (property instanceof ComboProp || property instanceof BooleanProp) {
                    // Combo and boolean values are passed on as the raw string.
                    valueMap.put("mulcombofield" + index, valueStr);
                } else if (property instanceof DateTimeProp) {
                    // The value holds start and end separated by a comma; the first part fills
                    // startdate and the second enddate.
                    String[] dates = valueStr.split(",");
                    try {
                        valueMap.put("daterangefield" + index + "startdate", HRDateTimeUtils.parseDate(dates[0]));
                        valueMap.put("daterangefield" + index + "enddate", HRDateTimeUtils.parseDate(dates[1]));
                    } catch (ParseException parseException) {
                        // A parse failure is only logged; if the start already parsed, it stays in
                        // the map without an end.
                        LOGGER.error("LabelStrategyPlugin_parseException:{}", parseException.getMessage());
                    }
                }
            }
        }
        // Property types not handled above add nothing, so an unticked row of another type returns
        // an empty map.
        return valueMap;
    }

}
