/*
 * Backs a modal dialog that attaches a field of the parent's entity as a property of a rule
 * parameter. The rule parameter must be chosen first. Clicking the property name then opens the
 * "hrcs_field_page" list, filtered according to that parameter, and the chosen row's key is split
 * into the property number and name. On OK, beforeClick validates against the parent view's
 * "paramentry" rows, and click returns a map tagged "prop" to the parent and closes. Changing the
 * rule parameter clears the chosen property name. The rule-parameter picker hides parameters
 * already used by parent rows.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 属性表单插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPropRuleRelEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    
    private static final String FENTRY_PARAMENTRY = "paramentry";

    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";

    private static final String F_PROPNAME = "propname";
    private static final String F_PROPNUMBER = "propnumber";
    private static final String F_RULEPARAM = "ruleparam";
    private static final String F_PARAM_PROPKEY = "param_propkey";
    private static final String F_PARAM_PROPNAME = "param_propname";

    @Override
    public void registerListener(EventObject eventObject) {
    	super.registerListener(eventObject);
    	// Registering propname as clickable sends clicks on it through beforeClick, which opens
    	// the field list instead of allowing direct entry.
    	this.addClickListeners(F_PROPNAME);
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);
        
        BasedataEdit ruleParamBD = (BasedataEdit) this.getView().getControl(F_RULEPARAM);
        ruleParamBD.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    	String operateKey = ((Control) evt.getSource()).getKey();
    	// The property click needs a rule parameter, because the field list's filter branches on
    	// it. Without one the click is cancelled and the list does not open.
    	if (F_PROPNAME.equalsIgnoreCase(operateKey)) {
    		//属性F7选择
    		DynamicObject ruleParamDyn = (DynamicObject) this.getModel().getValue(F_RULEPARAM);
    		if (ObjectUtils.isEmpty(ruleParamDyn)) {
    			evt.setCancel(true);
    			this.getView().showTipNotification(ResManager.loadKDString("请先选择规则参数", HrcsFormpluginRes.DynaPropRuleRelEdit_0.resId(), "hrmp-hrcs-formplugin"));
    			return;
    		}
    		showDataRuleBdFieldF7(ruleParamDyn);
    	} else if (KEY_BTN_OK.equalsIgnoreCase(operateKey)) {
    		IDataModel model = this.getModel();
    		List<String> errMsg = new ArrayList<>(3);
            List<String> nullValErrMsg = new ArrayList<>(8);
            if (ObjectUtils.isEmpty(model.getValue(F_RULEPARAM))) {
                nullValErrMsg.add(ResManager.loadKDString("规则参数", HrcsFormpluginRes.DynaPropRuleRelEdit_1.resId(), "hrmp-hrcs-formplugin"));
            }
            // propname holds the display name written by closedCallBack, while propnumber holds
            // the field id.
            String propName = (String) model.getValue(F_PROPNAME);
            if (ObjectUtils.isEmpty(propName)) {
                nullValErrMsg.add(ResManager.loadKDString("属性", HrcsFormpluginRes.DynaPropRuleRelEdit_2.resId(), "hrmp-hrcs-formplugin"));
            }
    		if (CollectionUtils.isNotEmpty(nullValErrMsg)) {
                errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString("请选择“%s”", HrcsFormpluginRes.DynaPropRuleRelEdit_3.resId(), "hrmp-hrcs-formplugin"), String.join("、", nullValErrMsg)));
            }
    		DynamicObjectCollection paramEntry = this.getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
            if (CollectionUtils.isNotEmpty(paramEntry)) {
                Set<String> propKeyParams = paramEntry.stream().map(item -> item.getString(F_PARAM_PROPKEY)).collect(Collectors.toSet());
                Set<Object> propNameParams = paramEntry.stream().map(item -> item.get(F_PARAM_PROPNAME)).collect(Collectors.toSet());
                // The field id is compared with the keys of every parent row, custom rows
                // included.
                if (propKeyParams.contains((String) model.getValue(F_PROPNUMBER))) {
                	errMsg.add(ResManager.loadKDString("属性编码已存在", HrcsFormpluginRes.DynaPropRuleRelEdit_4.resId(), "hrmp-hrcs-formplugin"));
                }
                nameLoop:
                for (Object propNameParam : propNameParams) {
                    Set<Map.Entry<String, String>> entries = ((OrmLocaleValue) propNameParam).entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        // Here the plain string name is compared with every locale of each
                        // existing name, so a match in any language counts as a duplicate.
                        if (entry.getValue().equals(propName)) {
                        	errMsg.add(ResManager.loadKDString("属性名称已存在", HrcsFormpluginRes.DynaPropRuleRelEdit_5.resId(), "hrmp-hrcs-formplugin"));
                        	break nameLoop;
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(errMsg)) {
                // The errors form one notification joined by "；". Cancelling the click stops click
                // from returning data.
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("“%s”。", HrcsFormpluginRes.DynaPropRuleRelEdit_6.resId(), "hrmp-hrcs-formplugin"), String.join("；", errMsg)));
                evt.setCancel(true);
            }
    	}
    }
    
    /**
     * Opens the field list modally with single selection. The result comes back through
     * closedCallBack under the action id "CallBackId_bdPropKey". The parent's "entitytype" must
     * already be set, because its number is passed to the list as "paramEntityName" and used for
     * the metadata lookups below.
     */
    private void showDataRuleBdFieldF7(DynamicObject ruleParamDyn) {
    	// 打开基础字段F7
        ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_field_page", true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject entitytypeDyn = (DynamicObject) this.getView().getParentView().getModel().getValue("entitytype");
        String curEntityNumber = entitytypeDyn.getString("number");
        fsp.setCustomParam("paramEntityName", curEntityNumber);
        fsp.setCustomParam("ServiceAppId", "hrcs");
        fsp.setMultiSelect(false);
        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        DynamicObjectCollection paramEntry = this.getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
        if (CollectionUtils.isNotEmpty(paramEntry)) {
            // Only "prop" rows are used to build the exclusion, because their keys are field ids.
            // Custom rows carry free codes instead.
            Set<String> propKeys = paramEntry.stream()
                    .filter(item -> "prop".equals(item.getString("type")))
                    .map(item -> item.getString(F_PARAM_PROPKEY))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(propKeys)) {
                listFilterParameter.setFilter(new QFilter("fieldid", "not in", propKeys));
            }
        }
        // Three cases are chosen by the rule parameter. If it has an entity type, base-data fields
        // of that type are listed. If its number is "10010", only selected parent-entity fields
        // are listed. Otherwise, non-base-data fields are listed.
        DynamicObject entityType = ruleParamDyn.getDynamicObject("entitytype");
        if (ObjectUtils.isNotEmpty(entityType)) {
            fsp.setCustomParam("param_showType", "baseDataProp");
            // The target type goes to the list as a custom parameter. The list filter here carries
            // only the exclusion of fields already used.
            Set<String> targetBdTypes = ImmutableSet.of(entityType.getString("number"));
            fsp.setCustomParam("targetBdTypes", targetBdTypes);
            fsp.setListFilterParameter(listFilterParameter);
        } else if ("10010".equals(ruleParamDyn.get("number"))) {
            fsp.setCustomParam("param_showType", "baseDataProp");
            Set<String> targetBdFieldIds = new HashSet<>(8);
            Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields();
            // Collects organization fields whose org function is "01", and single or multi
            // base-data fields whose base entity is "haos_adminorghr".
            for (IDataEntityProperty property : allFields.values()) {
                if (property instanceof OrgProp) {
                    if ("01".equals(((OrgProp) property).getOrgFunc())) {
                        targetBdFieldIds.add(property.getName());
                    }
                } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                    if ("haos_adminorghr".equals(((IBasedataField) property).getBaseEntityId())) {
                        targetBdFieldIds.add(property.getName());
                    }
                }
            }
            // An empty set cannot feed an "in" filter, so an always-false condition is used
            // instead and the list shows no rows.
            if (CollectionUtils.isNotEmpty(targetBdFieldIds)) {
                listFilterParameter.setFilter(new QFilter("fieldid", "in", targetBdFieldIds));
            }else{
                //如果不存在符合行政组织过滤条件的基础字段，查询不出任何数据
                listFilterParameter.setFilter(QFilter.of(" 1 != 1"));
            }
            fsp.setListFilterParameter(listFilterParameter);
        } else {
            // 过滤掉基础资料字段
            fsp.setCustomParam("param_showType", "nonBaseDataProp");
            // Collects the names of every single and multi base-data field of the parent entity.
            Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(curEntityNumber).getAllFields();
            Set<String> bdFieldIds = allFields.values().stream()
                    .filter(prop -> prop instanceof BasedataProp || prop instanceof MulBasedataProp)
                    .map(IMetadata::getName)
                    .collect(Collectors.toSet());
            // The filter is attached only when the entity has base-data fields. Otherwise the list
            // opens with no list filter.
            if (CollectionUtils.isNotEmpty(bdFieldIds)) {
                listFilterParameter.setFilter(new QFilter("fieldid", "not in", bdFieldIds));
            	fsp.setListFilterParameter(listFilterParameter);
            }
        }

        this.getView().showForm(fsp);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String operateKey = ((Control) evt.getSource()).getKey();        
        // Only OK acts here, and only after beforeClick passed. Rows are tagged "prop". The field
        // id goes back as param_propkey, and the plain name string as param_propname.
        switch (operateKey) {
        	case KEY_BTN_OK:
        		IDataModel model = this.getModel();
        		DynamicObject ruleParamDyn = (DynamicObject) model.getValue(F_RULEPARAM);
        		Map<String, Object> returnData = new HashMap<>(8);
        		returnData.put(F_RULEPARAM, ruleParamDyn);
        		returnData.put("type", "prop");
        		returnData.put(F_PARAM_PROPKEY, model.getValue(F_PROPNUMBER));
        		returnData.put(F_PARAM_PROPNAME, model.getValue(F_PROPNAME));
        		returnData.put("param_desc", model.getValue("desc"));
        		this.getView().returnDataToParent(returnData);
        		this.getView().close();
        		break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The selected row's primary key holds the field number and name separated by "||". The
        // split escapes the pipes because it takes a regex. For example, "deptid||Department" sets
        // propnumber to "deptid" and propname to "Department".
        if ("CallBackId_bdPropKey".equals(actionId)) {
            ListSelectedRowCollection listSelectedRows = getListSelectedRows(closedCallBackEvent);
            // If the list closes without a selection, nothing is written and earlier values stay.
            if (listSelectedRows == null || listSelectedRows.size() == 0) {
                return;
            }
            String propInfo = (String) listSelectedRows.get(0).getPrimaryKeyValue();
            String[] fieldInfos = propInfo.split("\\|\\|");
            this.getModel().setValue(F_PROPNAME, fieldInfos[1]);
            this.getModel().setValue(F_PROPNUMBER, fieldInfos[0]);
        }
    }

    /**
     * Returns null both when no data comes back and when the collection is empty, so the caller
     * needs only one check.
     */
    private ListSelectedRowCollection getListSelectedRows(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (kd.bos.orm.util.CollectionUtils.isEmpty(listSelectedRows)) {
            return null;
        }
        return listSelectedRows;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if (F_RULEPARAM.equals(propertyName)) {
            DynamicObjectCollection paramEntry = this.getView().getParentView().getModel().getEntryEntity(FENTRY_PARAMENTRY);
            if (CollectionUtils.isNotEmpty(paramEntry)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // As in the custom dialog, every rule-parameter number already used in the parent
                // entry is excluded. No filter is set while the entry is empty.
                Collection<Object> usedParams = paramEntry.stream().map(item -> item.get("ruleparam.number")).collect(Collectors.toSet());
                showParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", usedParams));
            }
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
       super.propertyChanged(args);
       this.getView();
       String propertyName = args.getProperty().getName();  
       
       // Only rule-parameter changes matter. The chosen field was filtered for the old parameter,
       // so the property name is cleared and OK validation then asks for a new pick.
       if (!F_RULEPARAM.equals(propertyName)) {
           return;
       }	
       args.getChangeSet();
       switch (propertyName) {
       	case F_RULEPARAM:
            //规则参数变动，属性清空
            this.setModelNullVal(F_PROPNAME);
            break;
        default:
            break;
       }
    }
}
