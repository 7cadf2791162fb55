/*
 * Edit form for a rule parameter, in which the data type drives what is shown and required. "enum"
 * shows the enum-value entry group, "bd" makes the entity type required, and "org" fixes the
 * entity type to haos_adminorghr. The "related parameter" flag shows and requires a main rule
 * parameter and a property name. That name is picked from a field list whose close callback writes
 * the key and name split from the selected row. On the save toolbar items, enum rows are checked
 * for empty and duplicate entries, and data that does not apply to the chosen type is cleared.
 * Deleting enum rows is blocked while a dynamic authorization scheme's condition references their
 * values. System-preset records open in view status.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements BeforeF7SelectListener so the lookup lists for the entity type and the main rule
 * parameter can be filtered in beforeF7Select.
 */
@ExcludeFromJacocoGeneratedReport
public class RuleParamConfEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 控制显隐：枚举值属性组
     */
    private static final String FLEXAP_ENUM = "flexap_enum";

    /**
     * 属性
     */
    private static final String F_DATATYPE = "datatype";
    /**
     * Cleared when the data type switches to enum or bd, set to haos_adminorghr for org, and
     * nulled on save for any type other than bd or org.
     */
    private static final String F_ENTITYTYPE = "entitytype";

    /**
     * 常量
     */
    private static final String V_DATATYPE_ENUM = "enum";
    /**
     * Compared with the datatype field value; only bd and org keep an entity type on save and are
     * offered as main parameters.
     */
    private static final String V_DATATYPE_BD = "bd";
    private static final String V_DATATYPE_ORG = "org";

    /**
     * 分录字段-枚举值
     */
    private static final String FE_ENUM_VALUE = "value";
    /**
     * The enum name column; it is checked for duplicates and emptiness together with the enum
     * value column.
     */
    private static final String FE_ENUM_DISPLAYVALUE = "displayvalue";

    /**
     * 基础参数是否关联参数
     */
    private static final String F_IS_RELATE_PARAM = "isrelatparam";

    /**
     * F7 for this field lists only parameters that are not themselves related and whose type is bd
     * or org.
     */
    private static final String F_RELATE_RULE_PARAM = "relatruleparam";

    /**
     * Holds the key part of the picked property; the shown name is derived from it on load.
     */
    private static final String F_RELATE_PROP_KEY = "relatpropkey";

    /**
     * Clicking this field opens the field picker, and its value is rebuilt from the stored key
     * each time data is bound.
     */
    private static final String F_RELATE_PROP_NAME = "relatpropname";

    /**
     * Each registration feeds a handler below: the two F7 listeners feed beforeF7Select, the enum
     * toolbar feeds beforeItemClick, and the property-name click feeds click.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 注册实体类型
        BasedataEdit entitytypeBD = this.getView().getControl(F_ENTITYTYPE);
        entitytypeBD.addBeforeF7SelectListener(this);

        Toolbar enumToolBarAp = this.getControl("enumbar");
        enumToolBarAp.addItemClickListener(this);

        // 注册主参数
        BasedataEdit relateRuleParamBD = this.getView().getControl(F_RELATE_RULE_PARAM);
        relateRuleParamBD.addBeforeF7SelectListener(this);

        this.addClickListeners(F_RELATE_PROP_NAME);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        IFormView view = this.getView();
        // The enum group starts hidden on new data and is shown only when propertyChanged sees the
        // type become enum.
        view.setVisible(Boolean.FALSE, FLEXAP_ENUM);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        IFormView view = this.getView();
        // A null flag is treated as false, so the related fields start hidden and optional.
        Boolean isRelateParam = this.getModel().getValue(F_IS_RELATE_PARAM) != null ? (Boolean)this.getModel().getValue(F_IS_RELATE_PARAM) : Boolean.FALSE;
        this.isRelateParamChanged(isRelateParam);
        this.fillRelateParamPropName();
        boolean issyspreset = this.getModel().getDataEntity().getBoolean("issyspreset");
        // Preset records are switched to view status and the enum toolbar is hidden, so neither
        // fields nor enum rows can be edited.
        if(issyspreset){
            BillView billView = (BillView) this.getView();
            billView.setBillStatus(BillOperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "enumbar");
        }
        Object dataType = this.getModelVal(F_DATATYPE);
        if (V_DATATYPE_ENUM.equals(dataType)) {
            view.setVisible(Boolean.TRUE, FLEXAP_ENUM);
            // 锁定已有分录的枚举值字段
            DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(entryentitys)) {
                // Only rows present at binding get their value cell locked, so saved enum keys
                // cannot be edited; rows added later stay editable until the next load.
                for (int rowIndex = 0; rowIndex < entryentitys.size(); rowIndex++) {
                    view.setEnable(Boolean.FALSE, rowIndex, FE_ENUM_VALUE);
                }
            }
        } else {
            view.setVisible(Boolean.FALSE, FLEXAP_ENUM);
            if (V_DATATYPE_BD.equals(dataType)) {
                this.setMustInput(this.getControl(F_ENTITYTYPE));
            }
        }
    }

    /**
     * Reacts to datatype and the related-parameter flag. For example, choosing org sets the entity
     * type to haos_adminorghr, choosing bd or enum clears it, and any other type leaves it as is
     * until save nulls it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IFormView view = this.getView();
        // 字段标识
        String propertyName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        switch (propertyName) {
            case F_DATATYPE:
                String newDataType = (String)changeSet[0].getNewValue();
                if (V_DATATYPE_ENUM.equals(newDataType)) {
                    view.setVisible(Boolean.TRUE, FLEXAP_ENUM);
                    this.getModel().setValue(F_ENTITYTYPE, (Object)"");
                } else {
                    view.setVisible(Boolean.FALSE, FLEXAP_ENUM);
                    if (V_DATATYPE_BD.equals(newDataType)) {
                        this.setMustInput(this.getControl(F_ENTITYTYPE));
                        this.getModel().setValue(F_ENTITYTYPE, (Object)"");
                    } else {
                        if (V_DATATYPE_ORG.equals(newDataType)) {
                            this.getModel().setValue(F_ENTITYTYPE, (Object)"haos_adminorghr");
                        }
                    }
                }
                break;
            case F_IS_RELATE_PARAM:
                // Visibility and must-input of the main parameter and property name follow the new
                // flag value.
                this.isRelateParamChanged((Boolean)changeSet[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * Handles the field picker's return. An empty or null selection is ignored, and only the first
     * selected row is used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (HRStringUtils.equals("choose_field", actionId)) {
            ListSelectedRowCollection res = (ListSelectedRowCollection)evt.getReturnData();
            if (null == res || res.size() <= 0) {
                return;
            }
            String key = (String)res.get(0).getPrimaryKeyValue();
            // The primary key is split on "||"; the first part goes to the property key and the
            // second to the shown name. For example, "a||b" gives key "a" and name "b".
            String[] infos = key.split("\\|\\|");
            this.getModel().setValue(F_RELATE_PROP_KEY, (Object)infos[0]);
            this.getModel().setValue(F_RELATE_PROP_NAME, (Object)infos[1]);
        }
    }

    /**
     * Visibility and must-input are switched together for both related fields, so hidden fields
     * are never required.
     */
    private void isRelateParamChanged(Boolean isRelateParam) {
        this.getView().setVisible(isRelateParam, F_RELATE_RULE_PARAM, F_RELATE_PROP_NAME);
        BasedataEdit relateBD = this.getControl(F_RELATE_RULE_PARAM);
        relateBD.setMustInput(isRelateParam);
        TextEdit relatePropText = this.getControl(F_RELATE_PROP_NAME);
        relatePropText.setMustInput(isRelateParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            // Deletion proceeds only if no scheme's condition references the selected enum values.
            // Schemes are first narrowed by a text match on this record's id in their condition.
            case "deleteentry":// 行上删除
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
                HRBaseServiceHelper dynaSchemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
                DynamicObject[] schemeDyns = dynaSchemeHelper.query("condition",
                    new QFilter[] {QFilter.of("condition like '%".concat(dataEntity.getString("id")).concat("%'"))});
                if (ArrayUtils.isEmpty(schemeDyns)) {
                    return;
                }
                EntryGrid entryGrid = getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                int selectLength = selectRows.length;
                // Collects the enum values of the selected rows to compare with each condition
                // item's value.
                Set<String> selectEntryVals = new HashSet<>(selectLength);
                for (int selectRow : selectRows) {
                    selectEntryVals.add(entrys.get(selectRow).getString(FE_ENUM_VALUE));
                }
                // 动态授权方案引用了本参数的枚举值
                Set<String> relEntryVals = new HashSet<>(selectLength);
                for (DynamicObject schemeDyn : schemeDyns) {
                    String condition = schemeDyn.getString("condition");
                    if (StringUtils.isBlank(condition)) {
                        continue;
                    }
                    // Each condition is parsed as JSON, and only items of its conditionList are
                    // checked; blank conditions or empty lists are skipped.
                    JSONObject jsonObject = JSONObject.parseObject(condition);
                    JSONArray jsonArray = jsonObject.getJSONArray("conditionList");
                    if (jsonArray == null || jsonArray.isEmpty()){
                        continue;
                    }
                    for (Object item : jsonArray) {
                        JSONObject paramRel = (JSONObject)item;
                        String value = paramRel.getString(FE_ENUM_VALUE);
                        if (selectEntryVals.contains(value)) {
                            relEntryVals.add(value);
                            // selectLength counts matches still expected. For example, with 2
                            // selected rows and one scheme referencing both, it reaches 0 and no
                            // further items or schemes are parsed.
                            selectLength--;
                        }
                        if (selectLength == 0) {
                            break;
                        }
                    }
                    // 匹配次数达到选中行数时停止查找
                    if (selectLength == 0) {
                        break;
                    }
                }
                // 动态授权方案引用了本参数的枚举值
                if (relEntryVals.size() > 0) {
                    getView()
                        .showTipNotification(
                            String.format(ResManager.loadKDString("以下枚举值被动态授权方案引用的枚举值，不允许删除：%s。",
                                HrcsFormpluginRes.RuleParamConfEdit_4.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                                String.join("、", relEntryVals)));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the two save items are handled. Enum data is validated first; then, if nothing
     * cancelled the click, fields that do not apply to the data type are cleared.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":// 保存
            case "bar_saveandnew":// 保存并新增
                Object dataType = this.getModelVal(F_DATATYPE);
                if (V_DATATYPE_ENUM.equals(dataType)) {
                    // Remembers the first offending row and column so the grid can focus that cell
                    // when the error is shown.
                    int firstErrRow = -1;
                    String firstErrKey = "";
                    List<String> errMsgs = new ArrayList<>(3);
                    DynamicObjectCollection entryentitys = this.getView().getModel().getEntryEntity("entryentity");
                    // No rows at all gets the same message as rows left empty.
                    if (CollectionUtils.isEmpty(entryentitys)) {
                        errMsgs.add(ResManager.loadKDString("数据类型为枚举时，枚举值和枚举名称不允许为空", HrcsFormpluginRes.RuleParamConfEdit_0.resId(),
                            "hrmp-hrcs-formplugin", new Object[0]));
                    }
                    // 校验重复enumvalue、displayvalue
                    Set<String> enumKeys;
                    Set<String> enumVals;
                    Set<String> repeatKeys;
                    Set<String> repeatVals;
                    int entrySize = 0;
                    if (CollectionUtils.isNotEmpty(entryentitys)) {
                        entrySize = entryentitys.size();
                        enumKeys = new HashSet<>(entrySize);
                        enumVals = new HashSet<>(entrySize);
                        repeatKeys = new HashSet<>(entrySize);
                        repeatVals = new HashSet<>(entrySize);
                        int emptyRowNum = 0;
                        for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                            DynamicObject entryentity = entryentitys.get(rowIndex);
                            String enumKey = entryentity.getString(FE_ENUM_VALUE);
                            String enumVal = entryentity.getString(FE_ENUM_DISPLAYVALUE);
                            // A row counts as empty only when both value and name are empty. A row
                            // with one of them filled goes on to the duplicate checks, so two rows
                            // with empty names are reported as a duplicate name.
                            if ((ObjectUtils.isEmpty(enumKey) && ObjectUtils.isEmpty(enumVal))) {
                                if (firstErrRow < 0) {
                                    firstErrRow = rowIndex;
                                    firstErrKey = FE_ENUM_VALUE;
                                }
                                emptyRowNum++;
                                continue;
                            }
                            // Set.add returns false on a repeat. For example, values A, B, A put A
                            // into repeatKeys, with row 2 on the value column as the focus unless
                            // an earlier error was found.
                            if (!enumKeys.add(enumKey)) {
                                repeatKeys.add(enumKey);
                                if (firstErrRow < 0) {
                                    firstErrRow = rowIndex;
                                    firstErrKey = FE_ENUM_VALUE;
                                }
                            }
                            if (!enumVals.add(enumVal)) {
                                repeatVals.add(enumVal);
                                if (firstErrRow < 0) {
                                    firstErrRow = rowIndex;
                                    firstErrKey = FE_ENUM_DISPLAYVALUE;
                                }
                            }
                        }
                        // The empty-row message is added once, however many rows are empty.
                        if (emptyRowNum > 0) {
                            errMsgs.add(ResManager.loadKDString("数据类型为枚举时，枚举值和枚举名称不允许为空", HrcsFormpluginRes.RuleParamConfEdit_0.resId(),
                                "hrmp-hrcs-formplugin", new Object[0]));
                        }
                        if (CollectionUtils.isNotEmpty(repeatKeys)) {
                            errMsgs.add(String.format(ResManager.loadKDString("以下枚举存在相同的枚举值：%s",
                                HrcsFormpluginRes.RuleParamConfEdit_1.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                                String.join("、", repeatKeys)));
                        }
                        if (CollectionUtils.isNotEmpty(repeatVals)) {
                            errMsgs.add(String.format(ResManager.loadKDString("以下枚举存在相同的枚举名称：%s",
                                HrcsFormpluginRes.RuleParamConfEdit_2.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                                String.join("、", repeatVals)));
                        }
                    }
                    // All messages are joined with "；" into one tip. The first error cell gets
                    // focus, and the save is cancelled.
                    if (errMsgs.size() > 0) {
                        if (firstErrRow > -1) {
                            AbstractGrid grid = this.getView().getControl("entryentity");
                            grid.focusCell(firstErrRow, firstErrKey);
                        }
                        this.getView().showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("%s。", HrcsFormpluginRes.RuleParamConfEdit_3.resId(),
                                "hrmp-hrcs-formplugin", new Object[0]),
                            String.join("；", errMsgs)));
                        evt.setCancel(true);
                        return;
                    }
                }
                // This cleanup also checks a cancel that may have been set before this switch, not
                // only the validation above.
                if (!evt.isCancel()) {
                    if (!V_DATATYPE_ENUM.equals(dataType)) {
                        // 数据类型不是枚举，就删掉枚举值
                        this.deleteEnumEntry();
                    }
                    // Only bd and org keep an entity type; for every other type it is nulled
                    // before saving.
                    if (!V_DATATYPE_BD.equals(dataType) && !V_DATATYPE_ORG.equals(dataType)) {
                        this.setModelNullVal(F_ENTITYTYPE);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * 保存时，如果数据类型不为枚举数据类型，删除分录值
     */
    private void deleteEnumEntry() {
        DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
        // Builds the index array 0..size-1 so all rows go in one deleteEntryRows call; for
        // example, 3 rows give {0, 1, 2}.
        int size = entryentitys.size();
        if (size > 0) {
            int[] delRows = new int[size];
            for (int index = 0; index < delRows.length; index++) {
                delRows[index] = index;
            }
            this.getModel().deleteEntryRows("entryentity", delRows);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String ctrlKey = c.getKey();
        // The field picker needs the main parameter's entity type, so the click stops with a tip
        // until a main parameter is chosen.
        if (HRStringUtils.equals(F_RELATE_PROP_NAME, ctrlKey)) {
            Object relateRuleParam = this.getModel().getValue(F_RELATE_RULE_PARAM);
            if (null == relateRuleParam) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择主规则参数项", "RuleParamConfEdit_5", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            // 显示字段F7
            showFieldF7();
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        // The entity type list is restricted to entries whose modeltype is BaseFormModel.
        if (F_ENTITYTYPE.equals(propertyName)) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "=", "BaseFormModel"));
        } else if (HRStringUtils.equals(F_RELATE_RULE_PARAM, propertyName)) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // These filters are appended to the list's existing filters. They keep a related
            // parameter from pointing at another related parameter or at an enum-type one.
            QFilter notRelateParamFilter = new QFilter(F_IS_RELATE_PARAM, "=", Boolean.FALSE);
            QFilter dataTypeFilter = new QFilter(F_DATATYPE, "in", Arrays.asList(V_DATATYPE_BD, V_DATATYPE_ORG));
            showParameter.getListFilterParameter().getQFilters().add(notRelateParamFilter);
            showParameter.getListFilterParameter().getQFilters().add(dataTypeFilter);
        }
    }

    /**
     * Runs on every bind for related parameters. It looks up the main parameter's entity fields
     * and maps the stored key to its name; a key not in the map sets the name to null.
     */
    private void fillRelateParamPropName() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isRelateParam = dataEntity.getBoolean(F_IS_RELATE_PARAM);
        if (!isRelateParam) {
            return;
        }
        String relateParamEntity = dataEntity.getString("relatruleparam.entitytype.id");
        Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(relateParamEntity);
        String relateParamPropKey = dataEntity.getString(F_RELATE_PROP_KEY);
        this.getModel().setValue(F_RELATE_PROP_NAME, entityFieldMap.get(relateParamPropKey));
        // Clears the dirty flag so this load-time fill does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * Opens the field list modally for the main parameter's entity type, passed as
     * paramEntityName. The result returns through closedCallBack under "choose_field". click
     * ensures the main parameter is set before this runs.
     */
    private void showFieldF7() {
        ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_choosefield_page", false, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, "choose_field"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject relateRuleParam = this.getModel().getDataEntity().getDynamicObject(F_RELATE_RULE_PARAM);
        String entityType = relateRuleParam.getString("entitytype.id");
        fsp.setCustomParam("paramEntityName", entityType);
        fsp.setCustomParam("param_ifShowForDynaRule", "true");
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }
}
