/*
 * Edits a prompt record whose text is kept either in a plain field or in a rich-text editor with
 * one tab per locale, selected by the langtype value. Per-locale rich text lives in the page cache
 * under "LocaleContent" as JSON mapping a tab key to a small map, where "2" holds the editor text
 * and "1" the hint content. Switching tabs stores the editor text of the tab being left and loads
 * the one being entered, and saving sends the final JSON to the operation as a variable. Toolbar
 * operations open picker dialogs, and each close callback inserts a marked token into the editor
 * at the client.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts as form plugin, F7 listener for the cloud, app and business object pickers, and tab
 * listener for the locale tabs.
 */
@ExcludeFromJacocoGeneratedReport
public class PromptEditPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener,
	TabSelectListener {
	private static final Log LOGGER = LogFactory.getLog(PromptEditPlugin.class);
	/**
	 * Page cache key written by propertyChanged when selectcontent changes; save only checks
	 * whether it is present, never its value.
	 */
	private static final String CHANGED_FLAG = "changedSelectContent";

	/**
	 * The app and businessobject pickers get both F7 listeners while cloud only gets the before
	 * listener, so afterF7Select only sees app and businessobject. Toolbar item clicks and tab
	 * switches are also routed to this plugin.
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		BasedataEdit app = (BasedataEdit) this.getControl("app");
		app.addAfterF7SelectListener(this);
		app.addBeforeF7SelectListener(this);
		BasedataEdit businessObject = (BasedataEdit) this.getControl("businessobject");
		businessObject.addAfterF7SelectListener(this);
		businessObject.addBeforeF7SelectListener(this);
		BasedataEdit cloud = (BasedataEdit) this.getControl("cloud");
		cloud.addBeforeF7SelectListener(this);
		Toolbar toolbar = (Toolbar) this.getControl("advcontoolbarap");
		toolbar.addItemClickListener(this);
		Tab tab = getView().getControl("tabap");
		tab.addTabSelectListener(this);
	}

	/**
	 * Relies on "oldTabKey" from the previous call: the first switch only records the key, since
	 * there is no earlier tab to save. Example: leaving tab A for B stores the editor text as A's
	 * "2" entry, then shows B's cached hint and text, or blanks both when B has no entry yet.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		//缓存之前的内容
		String oldKey = this.getPageCache().get("oldTabKey");
		if (!HRStringUtils.isEmpty(oldKey)) {
			String tabKey = tabSelectEvent.getTabKey();
			String contentCache = this.getPageCache().get("LocaleContent");
			Map<String, Map<String, Object>> localeContent = Objects.nonNull(contentCache) ? SerializationUtils.fromJsonString(contentCache, Map.class)
				: Maps.newHashMapWithExpectedSize(16);
			RichTextEditor richTextEditor = getView().getControl("promptcontent");
			String oldContentText = richTextEditor.getText();
			// Reusing the existing entry keeps any "1" hint value already cached for the old tab.
			Map<String, Object> oldContentMap = localeContent.getOrDefault(oldKey, Maps.newHashMapWithExpectedSize(4));
			oldContentMap.put("2", oldContentText);
			localeContent.put(oldKey, oldContentMap);
			// The cache is written back before the new tab is loaded, so the old tab's text
			// survives later switches and the save.
			getView().getPageCache().put("LocaleContent", SerializationUtils.toJsonString(localeContent));
			Map<String, Object> newContentMap = localeContent.get(tabKey);
			Hint hint = (Hint) this.getControl("hintap");
			if (newContentMap != null) {
				hint.setConent((String) newContentMap.get("1"));
				richTextEditor.setText((String) newContentMap.get("2"));
			}else {
				hint.setConent("");
				richTextEditor.setText(null);
			}
		}
		// Recorded on every call, including the first, so the next switch knows which tab it is
		// leaving.
		this.getPageCache().put("oldTabKey", tabSelectEvent.getTabKey());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only save and viewruledetail do work here; other operations pass through unchanged.
		FormOperate formOperate = (FormOperate) args.getSource();
		switch (formOperate.getOperateKey()) {
			case "save":
				String langType = (String) this.getModel().getValue("langtype");
				String pageCache = this.getPageCache().get("LocaleContent");
				// langtype "1" means the rich-text editor with locale tabs; any other value uses
				// the plain field.
				if ("1".equals(langType)) {
					RichTextEditor edit = getView().getControl("promptcontent");
					Tab tab = getView().getControl("tabap");
					String locale = tab.getCurrentTab();
					String text = edit.getText();
					String selContent = (String) this.getModel().getValue("selectcontent");
					boolean isChanged = this.getPageCache().get(CHANGED_FLAG) != null;
					// When selectcontent is "1" and was not changed during this page's life, the
					// method returns before any variable is set, so the save runs without a
					// LocaleContent variable.
					if ("1".equals(selContent) && !isChanged) {
						return;
					}
					//缓存之前的内容
					Map<String, Map<String, Object>> localeContent = HRStringUtils.isNotEmpty(pageCache)
						? SerializationUtils.fromJsonString(pageCache, Map.class) : Maps.newHashMapWithExpectedSize(16);
					// Only the current tab's text is read here. The other tabs rely on what
					// tabSelected cached when they were left. The editor text is stored under "2",
					// as in tabSelected.
					Map<String, Object> contentMap = localeContent.getOrDefault(locale, Maps.newHashMapWithExpectedSize(16));
					// The current tab's text is taken live from the editor, because tabSelected
					// only caches a tab when it is left.
					contentMap.put("2", text);
					localeContent.put(locale, contentMap);
					String json = SerializationUtils.toJsonString(localeContent);
					this.getPageCache().put("LocaleContent", json);
					// The operation reads the locale texts from this option variable, so the page
					// cache and the saved data carry the same JSON.
					formOperate.getOption().setVariableValue("LocaleContent", json);
				} else {
					// In plain-field mode every cached editor text is cleared while the locale
					// keys and "1" hints stay; with an empty cache no variable is set at all.
					if (!HRStringUtils.isEmpty(pageCache)) {
						Map<String, Map<String, Object>> localeContent = SerializationUtils.fromJsonString(pageCache, Map.class);
						for (Map.Entry<String, Map<String, Object>> entry : localeContent.entrySet()) {
							entry.getValue().put("2", null);
						}
						String json = SerializationUtils.toJsonString(localeContent);
						this.getPageCache().put("LocaleContent", json);
						formOperate.getOption().setVariableValue("LocaleContent", json);
					}
				}
				break;
			// Opens the rule of the selected grid row in a new main tab, in edit status when the
			// specific permission check passes, otherwise view only.
			case "viewruledetail":
				EntryGrid entry = getControl("entryentity");
				// Nothing is opened when no grid row is selected; only the first selected row is opened.
				if (entry.getSelectRows().length == 0) {
					break;
				}
				// The selected row index is used directly as an index into the grid's entry data.
				DynamicObject dy = entry.getEntryData().getDataEntitys()[entry.getSelectRows()[0]];
				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setFormId("hrcs_promptrule");
				showParameter.setPkId(dy.getString("ruleid"));
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The user id from the request context is parsed to a long for the permission
				// call.
				boolean permission = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					"15NPDX/GJFOO", "hrcs_promptrule", "4715a0df000000ac");
				showParameter.setStatus(permission ? OperationStatus.EDIT : OperationStatus.VIEW);
				this.getView().showForm(showParameter);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		switch (args.getOperateKey()) {
			// The list parameters are built before the business object check; without a business
			// object a tip is shown and no dialog opens.
			case "selectfield":
				ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_promptfieldchoose", true, 0, true);
				fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_promptfieldchoose"));
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				DynamicObject businessObject = (DynamicObject) this.getModel().getValue("businessobject");
				if (Objects.isNull(businessObject)) {
					getView().showTipNotification(ResManager.loadKDString("请先选择业务对象!", "PromptCustomVarPlugin_11", "hrmp-hrcs-formplugin", new Object[0]));
					break;
				}
				fsp.setCustomParam("param_ifShowBaseDataProp", "true");
				// The field chooser receives the business object's number so it can list that
				// entity's fields, including base data properties.
				fsp.setCustomParam("paramEntityName", businessObject.getString("number"));
				fsp.setShowTitle(true);
				fsp.setHasRight(true);
				this.getView().showForm(fsp);
				break;
			// Opens the multi-select prompt tree list, filtered to records whose enable value is
			// "1".
			case "opentips":
				ListShowParameter fsp2 = createShowTreeListForm();
				fsp2.setCloseCallBack(new CloseCallBack(this, "hrcs_promptlist"));
				fsp2.getOpenStyle().setShowType(ShowType.Modal);
				fsp2.setHasRight(true);
				ListFilterParameter listFilterParameter = fsp2.getListFilterParameter();
				listFilterParameter.setFilter(new QFilter("enable", "=", "1"));
				fsp2.setListFilterParameter(listFilterParameter);
				this.getView().showForm(fsp2);
				break;
			case "customvar":
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("hrcs_promptcustomvar");
				showParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_promptcustomvar"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
				break;
			// Opens a single-select list of form metadata limited to dynamic and mobile form
			// models within the HR common clouds; visibility and deployment filters are switched
			// off.
			case "customwindow":
				ListShowParameter windowShowParameter = createAndSetListShowParameter("bos_formmeta", "bos_devp_formtreelistf7",
					ResManager.loadKDString("通用表单选择", "BizAppMenuPlugin_5", "bos-devportal-plugin", new Object[0]), false);
				//设置过滤条件
				ListFilterParameter listFilterParameter1 = new ListFilterParameter();
				windowShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				String[] types = {"DynamicFormModel","MobileFormModel"};
				listFilterParameter1.setFilter(new QFilter("modeltype","in",types));
				windowShowParameter.setListFilterParameter(listFilterParameter1);
				//去除默认的过滤条件
				windowShowParameter.setCustomParam("onlyvisible", false);
				windowShowParameter.setCustomParam("onlydeployed", false);
				windowShowParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_promptcoustomwindow"));
				List<String> allHRCloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
				windowShowParameter.setCustomParam("bizcloudids", allHRCloudIds);
				this.getView().showForm(windowShowParameter);
				break;
			// After a successful save the view switches to edit status, refreshes the plain field,
			// and puts the current tab's cached text back into the editor.
			case "save":
				if (args.getOperationResult().isSuccess()) {
					this.getView().setStatus(OperationStatus.EDIT);
					this.getView().updateView("promptlangcontent");
					String pageCache = this.getPageCache().get("LocaleContent");
					if (!HRStringUtils.isEmpty(pageCache)) {
						Map<String, Map<String, Object>> localeContent = SerializationUtils.fromJsonString(pageCache, Map.class);
						Tab tab = getView().getControl("tabap");
						String locale = tab.getCurrentTab();
						RichTextEditor edit = getView().getControl("promptcontent");
						for (Map.Entry<String, Map<String, Object>> entry : localeContent.entrySet()) {
							// Only the entry whose key equals the current tab changes the editor;
							// if none matches, the editor keeps its text.
							if (HRStringUtils.equals(entry.getKey(), locale)) {
								edit.setText((String) entry.getValue().get("2"));
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * billFormId is the entity being listed, while fromId replaces the form used to display that
	 * list.
	 */
	protected ListShowParameter createAndSetListShowParameter(String billFormId, String fromId, String caption, boolean isMultiSelect) {
		ListShowParameter para = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);
		para.setCaption(caption);
		para.setFormId(fromId);
		return para;
	}

	/**
	 * Action ids match the CloseCallBack ids set in afterDoOperation; each branch builds a token
	 * tagged with its own circled digit and inserts it into the editor.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		switch (closedCallBackEvent.getActionId()) {
			case "hrcs_promptfieldchoose":
				StringBuilder varAdd = new StringBuilder();
				ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
				// A null return, as when the dialog closes without a selection, leaves the builder
				// empty and an empty string is still sent.
				Optional.ofNullable(returnData).ifPresent(datas -> datas.forEach(data -> {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("this closedCallBack ReturnData :" + data.toString());
					}
					String pkValue = String.valueOf(data.getPrimaryKeyValue());
					// Only the part of the primary key before the first "||" is kept. Example:
					// rows "a||x" and "b" produce "①#{a}#①#{b}#".
					String[] split = pkValue.split("\\|\\|");
					varAdd.append("①#{").append(split[0]).append("}#");
				}));
				sendRichAction(varAdd.toString());
				break;
			case "hrcs_promptlist":
				addTipsCallBack((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
				break;
			case "hrcs_promptcustomvar":
				addCustomVarCallBack((Map) closedCallBackEvent.getReturnData());
				break;
			case "hrcs_promptcoustomwindow":
				addCustomWindowCallBack((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
				break;
			default:
				break;
		}
	}

	/**
	 * Builds one token from the three returned values. Example: textabove "x", textfield "y",
	 * textlater "z" give "②#{x|y|z}#". A null return inserts nothing.
	 */
	private void addCustomVarCallBack(Map returnData) {
		LOGGER.info("this closedCallBack ReturnData :{}", returnData);
		StringBuilder customVarBuilder = new StringBuilder();
		if (Objects.nonNull(returnData)) {
			customVarBuilder.append("②#{").append(returnData.get("textabove")).append("|").append(returnData.get("textfield")).append("|")
				.append(returnData.get("textlater")).append("}#");
			sendRichAction(customVarBuilder.toString());
		}
	}

	/**
	 * Only the first selected row is used, and its number and name are written into a JSON-like
	 * "④#{...}#" token; an empty or null selection inserts nothing.
	 */
	private void addCustomWindowCallBack(ListSelectedRowCollection returnData) {
		LOGGER.info("this closedCallBack ReturnData :{}", returnData);
		StringBuilder customVarBuilder = new StringBuilder();
		if (!CollectionUtils.isEmpty(returnData)) {
			ListSelectedRow listSelectedRow = returnData.get(0);
			customVarBuilder.append("④#{\"no\":\"").append(listSelectedRow.getNumber()).append("\",").append("\"name\":\"")
				.append(listSelectedRow.getName()).append("\"}#");
			sendRichAction(customVarBuilder.toString());
		}
	}

	/**
	 * Selected ids are re-queried from hrcs_prompt so each token carries the stored number and
	 * name; tokens follow ascending id order, not selection order.
	 */
	private void addTipsCallBack(ListSelectedRowCollection returnData) {
		List<Object> primarykeyList = Lists.newArrayListWithExpectedSize(16);
		LOGGER.info("this closedCallBack ReturnData :{}", returnData);
		Optional.ofNullable(returnData).ifPresent(datas -> datas.forEach(data -> primarykeyList.add(data.getPrimaryKeyValue())));
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
		DynamicObject[] results = serviceHelper.query("id,name,number", new QFilter[] {new QFilter("id", "in", primarykeyList)}, "id asc");
		StringBuilder tipsBuilder = new StringBuilder();
		for (DynamicObject result : results) {
			tipsBuilder.append("③#{\"no\":\"").append(result.getString("number")).append("\",").append("\"name\":\"")
				.append(result.getString("name")).append("\"}#");
		}
		sendRichAction(tipsBuilder.toString());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String changeKey = args.getProperty().getName();
		// Only the first entry of the change set is read.
		ChangeData changeData = args.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		// A selectcontent of "1" hides the editing panels; the tabs and flexpanelap10 show only
		// when syslangcontent has no value for the current locale, otherwise syslangcontent itself
		// is shown.
		if ("selectcontent".equals(changeKey)) {
			boolean isSys = "1".equals(newValue.toString());
			boolean isRichType = "1".equals(getModel().getValue("langtype"));
			ILocaleString sysLangText = (ILocaleString) this.getModel().getValue("syslangcontent");
			if (isSys) {
				this.getView().setVisible(Boolean.FALSE, "flexpanelap", "flexpanelap4", "flexpanelap1", "promptlangcontent");
				this.getView().setVisible(HRStringUtils.isEmpty(sysLangText.getLocaleValue()), "flexpanelap10", "tabap");
				this.getView().setVisible(!HRStringUtils.isEmpty(sysLangText.getLocaleValue()), "syslangcontent");
			} else {
				this.getView().setVisible(Boolean.TRUE, "flexpanelap4");
				this.getView().setVisible(Boolean.FALSE, "flexpanelap10", "syslangcontent");
				this.getView().setVisible(isRichType, "flexpanelap", "flexpanelap1", "tabap");
				this.getView().setVisible(!isRichType, "promptlangcontent");
			}
			// Marks the selection as changed so the save branch no longer skips building
			// LocaleContent.
			this.getPageCache().put(CHANGED_FLAG, String.valueOf(Boolean.TRUE));
		} else if ("businessobject".equals(changeKey)) {
			DynamicObject businessObject = (DynamicObject) this.getModel().getValue("businessobject");
			// Field visibility for the chosen business object is delegated to the prompt service
			// helper.
			PromptServiceHelper.setFieldVisible(this.getView(), businessObject);
		} else if ("langtype".equals(changeKey)) {
			// Switching langtype shows exactly one of the plain field and the rich-text panels
			// with the locale tabs.
			getView().setVisible(!"1".equals(newValue), "promptlangcontent");
			getView().setVisible("1".equals(newValue), "flexpanelap", "flexpanelap1", "tabap");
		}
	}

	/**
	 * Builds a modal lookup over hrcs_prompt list data shown in the tree-list F7 form, 960 by 580
	 * pixels, untitled and multi-select.
	 */
	private static ListShowParameter createShowTreeListForm() {
		ListShowParameter para = new ListShowParameter();
		para.setLookUp(true);
		para.setBillFormId("hrcs_promptlist");
		para.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		para.getOpenStyle().setInlineStyleCss(css);
		para.setFormId("bos_treelistf7");
		para.setF7Style(0);
		para.setMultiSelect(true);
		para.setShowTitle(false);
		para.setHasRight(true);
		return para;
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		Control control = (Control) afterF7SelectEvent.getSource();
		switch (control.getKey()) {
			// Choosing an app copies its business cloud id into cloud and locks cloud while an app
			// is set; clearing the app unlocks cloud.
			case "app":
				DynamicObject app = (DynamicObject) this.getModel().getValue("app");
				this.getModel().setValue("cloud", Objects.nonNull(app) ? app.getString("bizcloud.id") : null);
				this.getView().setEnable(Objects.isNull(app), "cloud");
				break;
			case "businessobject":
				DynamicObject businessObject = (DynamicObject) this.getModel().getValue("businessobject");
				// A chosen business object fixes both app, from its bizappid, and cloud, from the
				// app's metadata, and locks them; clearing it empties and unlocks both.
				if (businessObject != null) {
					String appId = businessObject.getString("bizappid.id");
					this.getModel().setValue("app", appId);
					this.getModel().setValue("cloud", AppMetadataCache.getAppInfo(appId).getCloudId());
					this.getView().setEnable(Boolean.FALSE, "app", "cloud");
				} else {
					this.getModel().setValue("app", null);
					this.getModel().setValue("cloud", null);
					this.getView().setEnable(Boolean.TRUE, "app", "cloud");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The HR common cloud id list is fetched on every picker open. The cloud picker is limited to
	 * those ids, and the app picker to HR app ids while also receiving the cloud ids as a custom
	 * parameter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		List<String> cloudIdSortList = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("cloud".equals(name)) {
			QFilter qFilter = new QFilter("id", "in", cloudIdSortList);
			formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
		} else if ("app".equals(name)) {
			formShowParameter.setCustomParam("bizcloudids", Lists.newArrayList(cloudIdSortList));
			Set<String> allHRAppIds = HRAppServiceHelper.getAllHRAppIds();
			QFilter qFilter = new QFilter("id", "in", allHRAppIds);
			formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}

	/**
	 * Calls the client-side insertText method of the promptcontent editor, so the token is placed
	 * in the editor at the browser rather than set through the model.
	 */
	private void sendRichAction(String text) {
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod("promptcontent", "insertText", new Object[] {text});
	}
}
