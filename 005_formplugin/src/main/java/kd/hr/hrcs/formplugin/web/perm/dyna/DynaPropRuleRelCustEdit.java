/*
 * Backs a modal dialog for defining a custom property on a parent form. The user enters a rule
 * parameter, a property code, a multilingual name, and an application, microservice class and
 * method. Before OK is handled, beforeClick checks the required fields. It also compares the code
 * and name against the rows already in the parent view's "paramentry" entry, and cancels the click
 * with one combined tip if any check fails. Only after that does click pack the values into a map
 * tagged "custom", return it to the parent and close. The rule-parameter picker hides parameters
 * that parent rows already use.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 自定义属性表单插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPropRuleRelCustEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Names an entry on the parent view, not on this dialog. It is read by both the OK validation
     * and the rule-parameter F7 filter.
     */
    private static final String FENTRY_PARAMENTRY = "paramentry";

    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";

    private static final String F_RULEPARAM = "ruleparam";
    private static final String F_PARAM_PROPKEY = "param_propkey";
    private static final String F_PARAM_PROPNAME = "param_propname";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both buttons must be registered here, or beforeClick and click never fire for them.
        // Registering this plugin on the ruleparam field routes its F7 opening through
        // beforeF7Select.
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);

        BasedataEdit ruleParamBD = (BasedataEdit) this.getView().getControl(F_RULEPARAM);
        ruleParamBD.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only OK is validated. Cancelling the event here stops click from running, so every check
        // that must block returning data belongs in this method.
        String operateKey = ((Control) evt.getSource()).getKey();
        if (KEY_BTN_OK.equalsIgnoreCase(operateKey)) {
            IDataModel model = this.getModel();
            List<String> errMsg = new ArrayList<>(3);
            // Missing field labels are gathered apart from other errors so they form a single
            // "please fill" message. For example, an empty code and an empty method give one entry
            // listing both labels joined by "、".
            List<String> nullValErrMsg = new ArrayList<>(8);
            if (ObjectUtils.isEmpty(model.getValue(F_RULEPARAM))) {
                nullValErrMsg.add(ResManager.loadKDString("规则参数", HrcsFormpluginRes.DynaPropRuleRelCustEdit_0.resId(), "hrmp-hrcs-formplugin"));
            }
            String paramNumber = (String) model.getValue("paramnumber");
            if (ObjectUtils.isEmpty(paramNumber)) {
                nullValErrMsg.add(ResManager.loadKDString("属性编码", HrcsFormpluginRes.DynaPropRuleRelCustEdit_1.resId(), "hrmp-hrcs-formplugin"));
            }
            OrmLocaleValue paramName = (OrmLocaleValue) model.getValue("paramname");
            if (ObjectUtils.isEmpty(paramName)) {
                nullValErrMsg.add(ResManager.loadKDString("属性名称", HrcsFormpluginRes.DynaPropRuleRelCustEdit_2.resId(), "hrmp-hrcs-formplugin"));
            }
            if (ObjectUtils.isEmpty(model.getValue("mserviceapp"))) {
                nullValErrMsg.add(ResManager.loadKDString("应用", HrcsFormpluginRes.DynaPropRuleRelCustEdit_3.resId(), "hrmp-hrcs-formplugin"));
            }
            if (ObjectUtils.isEmpty(model.getValue("mserviceclass"))) {
                nullValErrMsg.add(ResManager.loadKDString("微服务", HrcsFormpluginRes.DynaPropRuleRelCustEdit_4.resId(), "hrmp-hrcs-formplugin"));
            }
            if (ObjectUtils.isEmpty(model.getValue("mservicemethod"))) {
                nullValErrMsg.add(ResManager.loadKDString("方法", HrcsFormpluginRes.DynaPropRuleRelCustEdit_5.resId(), "hrmp-hrcs-formplugin"));
            }
            if (CollectionUtils.isNotEmpty(nullValErrMsg)) {
                errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("请填写“%s”", HrcsFormpluginRes.DynaPropRuleRelCustEdit_6.resId(), "hrmp-hrcs-formplugin"), String.join("、", nullValErrMsg)));
            }
            DynamicObjectCollection paramEntry = this.getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
            if (CollectionUtils.isNotEmpty(paramEntry)) {
                // Each row's code and name are collapsed into sets. Equal values from several rows
                // count once.
                Set<String> propKeyParams = paramEntry.stream().map(item -> item.getString(F_PARAM_PROPKEY)).collect(Collectors.toSet());
                Set<Object> propNameParams = paramEntry.stream().map(item -> item.get(F_PARAM_PROPNAME)).collect(Collectors.toSet());
                // The code check is an exact string match against the codes of all parent rows,
                // whatever their type.
                if (propKeyParams.contains(paramNumber)) {
                    errMsg.add(ResManager.loadKDString("属性编码重复", HrcsFormpluginRes.DynaPropRuleRelCustEdit_7.resId(), "hrmp-hrcs-formplugin"));
                }
                Set<Map.Entry<String, String>> paramNameOrmLocaleValues = paramName.entrySet();
                // The new name is turned into a map keyed by locale. Each translation of an
                // existing name can then be looked up against the new name in the same locale.
                Map<String, String> paramNameOrmLocaleValueMap = paramNameOrmLocaleValues.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                nameLoop:
                for (Object propNameParam : propNameParams) {
                    Set<Map.Entry<String, String>> entries = ((OrmLocaleValue) propNameParam).entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        // A match in any single locale is enough. For example, an existing zh_CN
                        // name "部门" and a new zh_CN name "部门" count as a duplicate even when the
                        // other languages differ. The labelled break ensures the duplicate message
                        // is added at most once.
                        if (entry.getValue().equals(paramNameOrmLocaleValueMap.get(entry.getKey()))) {
                            errMsg.add(ResManager.loadKDString("属性名称重复", HrcsFormpluginRes.DynaPropRuleRelCustEdit_8.resId(), "hrmp-hrcs-formplugin"));
                            break nameLoop;
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(errMsg)) {
                // All errors are joined with "；" into one notification, and the click is cancelled
                // so no data goes back to the parent.
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("“%s”。", HrcsFormpluginRes.DynaPropRuleRelCustEdit_9.resId(), "hrmp-hrcs-formplugin"), String.join("；", errMsg)));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // This is reached for OK only when beforeClick did not cancel. The map's keys match the
        // parent entry's field names. The "custom" type separates these rows from the "prop" rows
        // returned by the field-based dialog.
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            IDataModel model = this.getModel();
            DynamicObject ruleParamDyn = (DynamicObject) model.getValue(F_RULEPARAM);
            Map<String, Object> returnData = new HashMap<>(8);
            returnData.put(F_RULEPARAM, ruleParamDyn);
            returnData.put("type", "custom");
            // The code goes back as param_propkey and the localized name as param_propname. These
            // are the same fields the duplicate checks read from existing rows.
            returnData.put(F_PARAM_PROPKEY, model.getValue("paramnumber"));
            returnData.put(F_PARAM_PROPNAME, model.getValue("paramname"));
            returnData.put("param_desc", model.getValue("desc"));
            returnData.put("mserviceclass", model.getValue("mserviceclass"));
            returnData.put("mservicemethod", model.getValue("mservicemethod"));
            returnData.put("mserviceapp", model.getValue("mserviceapp"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if (F_RULEPARAM.equals(propertyName)) {
            DynamicObjectCollection paramEntry = this.getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
            if (CollectionUtils.isNotEmpty(paramEntry)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // The rule-parameter numbers of all parent rows are excluded from the lookup list,
                // so one parameter cannot be attached twice. When the parent entry is empty, no
                // filter is set and every parameter is listed.
                Collection<Object> usedParams = paramEntry.stream().map(item -> item.get("ruleparam.number")).collect(Collectors.toSet());
                showParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", usedParams));
            }
        }
    }
}
