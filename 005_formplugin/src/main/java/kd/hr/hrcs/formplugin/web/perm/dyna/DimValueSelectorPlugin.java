/*
 * Lets the user choose the values of one permission dimension of a role's data permissions and
 * hands the result back to the page that opened it. The caller's custom parameters drive all of
 * it: controlMap describes the controls, and originalKey picks this dimension's entry, whose
 * dimShowType (list, tree, teamblock or checkbox) decides which controls are built and how values
 * load. getEntityType and loadCustomControlMetas add the fields on the fly, and beforeBindData
 * fills them from the RoleDataPermModel cached on the main page. afterF7Select, closedCallBack and
 * propertyChanged keep the user's choices in page-cache keys, and getReturnData turns those keys
 * into a single collection of entry rows. click either returns that collection to the parent and
 * closes, or passes it, as a RoleDataPermModel, to DynamicControlHelper.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.html.HtmlEscapers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Form plugin that also listens to the F7 events of the dynamic basedataid field and implements
 * the role-dimension F7 filter extension interface, whose three methods at the end keep the
 * default behaviour.
 */
@ExcludeFromJacocoGeneratedReport
public class DimValueSelectorPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener,AfterF7SelectListener,
		IRoleDimF7CustomFilterPlugin {

	private static final Log LOGGER = LogFactory.getLog(DimValueSelectorPlugin.class);
	/**
	 * Page-cache key for a JSON map whose "collection" holds serialized entry rows from the last
	 * F7 or lazy-tree selection; when present it replaces the original values in getReturnData for
	 * non-checkbox dimensions.
	 */
	private static final String RETURN_DATA = "returnData";
	/**
	 * Page-cache key for a JSON list of {id, name} maps, one per checked enum item, seeded by
	 * initData and edited by propertyChanged.
	 */
	private static final String CHECKBOX_DATA = "checkBoxData";
	/**
	 * Key shared by the dynamic multi-basedata property, its item type, its field metadata and its
	 * control, so all four must keep the same value.
	 */
	private static final String KEY_BASE_DATA = "basedataid";
	/**
	 * Page-cache key for the JSON map of fixed values loaded in initData, used by
	 * getCommonOriginalValue when no new selection is cached.
	 */
	private static final String KEY_COMMON_ORIGINAL_VALUE = "commonOriginalValue";
	/**
	 * Page-cache key for the comma-joined dynamic-condition ids that initData finds on the saved
	 * dimension.
	 */
	private static final String KEY_DYNAMIC_ORIGINAL_VALUE = "dynamicOriginalValue";
	/**
	 * Key of the container that shows the HTML summary; afterBindData hides it for list and
	 * checkbox dimensions.
	 */
	private static final String KEY_HTML_DIM_FLEX = "htmldim";
	/**
	 * Id under which loadCustomControlMetas delivers the built field items, and whose style
	 * afterBindData adjusts for checkboxes.
	 */
	private static final String KEY_OTHER_DIM_FLEX = "otherdim";
	/**
	 * Entity of the lazy-tree F7; closedCallBack compares a returned collection's root type name
	 * with it to decide whether rows must be rebuilt.
	 */
	private static final String DIM_VALUE_ENTITY_NUMBER  = "hrcs_permotlazytreef7";

	/**
	 * Adds view-only properties for the dynamic controls to a copy of the form's entity type and
	 * installs that copy, so the registrations go on the clone rather than on the original type
	 * object.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs args) {
		MainEntityType original = args.getOriginalEntityType();
		MainEntityType cloneEntityType;
		try {
			// Clone failure becomes a KDException, and the form cannot open.
			cloneEntityType = (MainEntityType) original.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("HRDataRuleBatchSetting", exp.getMessage()));
		}

		Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) getView().getFormShowParameter()
				.getCustomParam("controlMap");
		// With no controls described, nothing is registered and the original entity type stays in
		// place.
		if (CollectionUtils.isEmpty(controlMap)) {
			return;
		}
		String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");

		for (Map.Entry<String, Map<String, String>> control : controlMap.entrySet()) {
			String controlKey = control.getKey();
			Map<String, String> controlInfo = control.getValue();
			String showType = controlInfo.get("dimShowType");
			String controlType = controlInfo.get("controlType");
			String dimEntityNumber = controlInfo.get("entityNumber");
			// A checkbox control becomes a boolean property named by its controlMap key; initData
			// later sets it through keys of the form cbx<enumId>#<func>#<group>#<dim>.
			if (HRStringUtils.equals("checkBoxField", controlType)) {
				String displayValue = controlInfo.get("displayvalue");
				// 复选框字段时
				BooleanProp booleanProp = new BooleanProp();
				booleanProp.setName(controlKey);
				// Ignored by the database, so the flag lives only in the view model.
				booleanProp.setDbIgnore(true);
				booleanProp.setDisplayName(new LocaleString(displayValue));
				// 向视图实体中注册属性
				cloneEntityType.registerSimpleProperty(booleanProp);
			} else if (HRStringUtils.equals(showType, "list")
					&& HRStringUtils.isNotEmpty(entityNumber)
					&& HRStringUtils.equals(dimEntityNumber, entityNumber)) {

				// List dimensions get a multi-basedata property only when their entity equals the
				// form's entityNumber parameter, which is also the base entity that
				// loadCustomControlMetas gives the field.
				MulBasedataProp mulBasedataProp = new MulBasedataProp();
				IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimEntityNumber);
				// Each item row has three properties: pkid, the fbasedataid reference to the
				// dimension entity, and fbasedataid_id holding its key.
				DynamicObjectType itemType = new DynamicObjectType(KEY_BASE_DATA);

				BasedataProp basedataProp = new BasedataProp();
				basedataProp.setComplexType(dataEntityType);
				basedataProp.setName("fbasedataid");
				basedataProp.setDisplayProp("name");
				basedataProp.setEditSearchProp("name");

				PKFieldProp fbasedataIdProp;
				PKFieldProp pkidProp;
				// The id properties take the type of the dimension entity's primary key, long or
				// varchar, which matches the Long[] or String[] that initData later writes into
				// the field.
				if (dataEntityType.getPrimaryKey() instanceof LongProp) {
					fbasedataIdProp = new LongProp();
					pkidProp = new LongProp();
				} else {
					fbasedataIdProp = new VarcharProp();
					pkidProp = new VarcharProp();
				}

				fbasedataIdProp.setName("fbasedataid_id");
				pkidProp.setName("pkid");

				itemType.addProperty(pkidProp);
				itemType.addProperty(basedataProp);
				itemType.addProperty(fbasedataIdProp);
				mulBasedataProp.setItemType(itemType);
				mulBasedataProp.setBaseEntityId(dimEntityNumber);
				mulBasedataProp.setName(KEY_BASE_DATA);
				cloneEntityType.registerCollectionProperty(mulBasedataProp);
			}
			// Set on each pass with the same clone, so the last call installs a type carrying
			// every property registered in the loop.
			args.setNewEntityType(cloneEntityType);
		}

	}

	/**
	 * Buttons for the team-block vector and OK; click picks the action from the source key.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("customteamblockvectorap", "btnok");
	}

	/**
	 * Dynamic fields have no control in the form metadata, so one is made on request. basedataid
	 * gets this plugin as both its before and after F7 listener, which wires in the filters of
	 * beforeF7Select and the capture in afterF7Select. Keys starting with "cbx" get a plain field
	 * edit.
	 */
	@Override
	public void onGetControl(OnGetControlArgs args) {
		super.onGetControl(args);
		String evtKey = args.getKey();
		if (evtKey.equals(KEY_BASE_DATA)) {
			MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
			mulBasedataEdit.setKey(evtKey);
			mulBasedataEdit.setView(getView());
			mulBasedataEdit.addBeforeF7SelectListener(this);
			mulBasedataEdit.addAfterF7SelectListener(this);
			args.setControl(mulBasedataEdit);
		} else if (evtKey.startsWith("cbx")){
			FieldEdit fieldEdit = new FieldEdit();
			fieldEdit.setKey(evtKey);
			fieldEdit.setView(getView());
			args.setControl(fieldEdit);
		}
	}

	/**
	 * Builds client metadata for this dimension's controls inside a temporary flex panel. A list
	 * dimension gets a 490px multi-select basedata field with fuzzy query off. A checkbox
	 * dimension reads its hrcs_dimension row and lets DynamicControlHelper add checkbox fields.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		String originalKey = (String) ((FormShowParameter) args.getSource()).getCustomParam("originalKey");
		Map<String, Object> controlMap = ((FormShowParameter) args.getSource()).getCustomParam("controlMap");
		Map<String, String> dimMap = (Map<String, String>) controlMap.get(originalKey);
		String entityNumber = (String) ((FormShowParameter) args.getSource()).getCustomParam("entityNumber");
		String dimShowType = dimMap.get("dimShowType");
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("flexKey");
		if (HRStringUtils.equals("list", dimShowType)) {
			MulBasedataField baseDataEdit = new MulBasedataField();
			baseDataEdit.setId(KEY_BASE_DATA);
			baseDataEdit.setKey(KEY_BASE_DATA);
			baseDataEdit.setOpenFuzzyQuery(false);
			baseDataEdit.setBaseEntityId(entityNumber);

			FieldAp baseDataFieldAp = new FieldAp();
			baseDataFieldAp.setId(KEY_BASE_DATA);
			baseDataFieldAp.setKey(KEY_BASE_DATA);
			// Value changes on the field raise update events.
			baseDataFieldAp.setFireUpdEvt(true);
			baseDataFieldAp.setShowTitle(false);
			baseDataFieldAp.setF7MultipleSelect(true);
			baseDataFieldAp.setField(baseDataEdit);
			baseDataFieldAp.setWidth(new LocaleString("490px"));
			baseDataFieldAp.setStyle(new Style() {{
				setMargin(new Margin() {{
					setRight("0px");
				}});
			}});

			flexPanelAp.getItems().add(baseDataFieldAp);
		} else if (HRStringUtils.equals("checkbox", dimShowType)) {
			String currentHRbuCaFunc = dimMap.get("currentHRbuCaFunc");
			String dimensionGroup = dimMap.get("dimensionGroup");
			String dimId = dimMap.get("dimId");
			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
			DynamicObject dimension = hrBaseServiceHelper.queryOne(Long.parseLong(dimId));
			// The same controlMap instance is passed to the helper and then set back on the show
			// parameter, so later events read the map as the helper left it.
			DynamicControlHelper.addCheckBoxField(currentHRbuCaFunc,dimension, flexPanelAp, controlMap, dimensionGroup, new HashMap<>());
			((FormShowParameter) args.getSource()).setCustomParam("controlMap", controlMap);
		}

		// Only the panel's child items are sent, under the otherdim id; for any other show type
		// the list is empty.
		Map<String, Object> mapHeadMap = new HashMap<>();
		mapHeadMap.put("id", KEY_OTHER_DIM_FLEX);
		mapHeadMap.put("items", flexPanelAp.createControl().get("items"));
		args.getItems().add(mapHeadMap);
	}


	/**
	 * List and checkbox dimensions edit values in their own fields, so the HTML summary panel is
	 * hidden for them. Checkbox dimensions also get 20px of top padding and a 66px minimum height
	 * on the otherdim panel.
	 */
	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) customParams.get("controlMap");
		String originalKey = (String) getView().getFormShowParameter().getCustomParam("originalKey");
		String dimShowType = controlMap.get(originalKey).get("dimShowType");
		if (HRStringUtils.equals("list", dimShowType) || HRStringUtils.equals("checkbox", dimShowType)) {
			getView().setVisible(false, KEY_HTML_DIM_FLEX);
			getView().updateView(KEY_HTML_DIM_FLEX);
		}
		if (HRStringUtils.equals("checkbox", dimShowType)) {
			Map<String, Object> map = new HashMap<>();
			Map<String, Object> styleMap = new HashMap<>();
			Map<String, Object> paddingMap = new HashMap<>();
			paddingMap.put("t", "20px");
			styleMap.put("p", paddingMap);
			map.put("s", styleMap);
			map.put("minheight",new LocaleString("66px"));
			getView().updateControlMetadata(KEY_OTHER_DIM_FLEX,map);
		}
	}

	/**
	 * Tips and data are set before binding so the first render already shows the captions, combo
	 * items and loaded values.
	 */
	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		this.initTips();
		initData();
	}

	/**
	 * 根据维度名称初始化说明文字。
	 */
	private void initTips() {
		// The form caption, which the caller sets to the dimension name, is placed in two
		// localized prompts: one for the title label and one for the caption of the
		// dynamic-condition combo.
		String caption = this.getView().getFormShowParameter().getCaption();
		String tips1 = String.format(ResManager.loadKDString("请选择%1$s范围", "DimValueSelectorPlugin_2", "hrmp-hrcs-formplugin"), caption);
		String tips2 = String.format(ResManager.loadKDString("请选择用户相关的%1$s范围", "DimValueSelectorPlugin_3", "hrmp-hrcs-formplugin"), caption);
		// 修改标题说明
		((Label) this.getControl("labelap")).setText(tips1);
		// 修改动态条件字段标题
		((MulComboEdit) this.getControl("dynacond")).setCaption(new LocaleString(tips2));
	}

	/**
	 * 初始化数据。
	 */
	private void initData() {
		// dynamicConditionIds is '#'-separated; "11#12" becomes ids [11, 12]. Only enabled
		// conditions (enable = "1") become combo items, each with its id as a string value.
		String dynamicConditionIds = (String) this.getView().getFormShowParameter().getCustomParam("dynamicConditionIds");
		LOGGER.info("Got dynamic condition ids: {}.", dynamicConditionIds);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
		List<ComboItem> comboItems = Arrays.stream(serviceHelper.query("id,name", new QFilter[]{
				new QFilter("id", QCP.in, Arrays.stream(dynamicConditionIds.split("#")).map(Long::parseLong).collect(Collectors.toList())),
				new QFilter("enable", QCP.equals, "1")
		})).map(item -> new ComboItem(new LocaleString(item.getString("name")), item.getString("id"))).collect(Collectors.toList());

		MulComboEdit combo = (MulComboEdit) this.getView().getControl("dynacond");
		combo.setComboItems(comboItems);

		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) customParams.get("controlMap");
		String mainPageId = (String) customParams.get("mainPageId");
		String currentHRbuCaFunc = (String) customParams.get("currentHRbuCaFunc");
		// The saved permissions come from the main page: its cache maps functions to
		// RoleDataPermModel, then group id to DimGrpModel, then dimension number to DimModel.
		IFormView formView = this.getView().getView(mainPageId);
		PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
		Map<String, RoleDataPermModel> roleDataPermModelMap = pageCacheUtil.getDataPermMap();
		RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(currentHRbuCaFunc);
		String originalKey = (String) getView().getFormShowParameter().getCustomParam("originalKey");
		String dimShowType = controlMap.get(originalKey).get("dimShowType");
		String groupId = (String) customParams.get("dimensionGroup");
		Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
		DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
		TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
		// Editable only when viewStatus is "0"; a missing viewStatus counts as "1", so
		// writeHtmlControl then uses the read-only frame.
		boolean isEnable = HRStringUtils.equals("0", (String) customParams.getOrDefault("viewStatus", "1"));
		LOGGER.info("Got originalKey: {}, dimShowType: {}, dimMap: {}.", originalKey, dimShowType, dimMap);

		// The dimension id is the fourth '#'-separated part of originalKey; for "a#b#c#100" it is
		// "100". The first DimModel carrying that id supplies the values, or an empty map when
		// none does.
		if (HRStringUtils.equals("list", dimShowType)) {
			String dimId = originalKey.split("#")[3];
			Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter(it -> dimId.equals(it.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
			// Fixed values are those with a non-empty id and a valueType other than "2"; they are
			// keyed by id, and the first entry wins on a duplicate id.
			Map<String, Map<String, Object>> commonDataMap = dimValues.values().stream()
					.filter(dimValue -> HRStringUtils.isNotEmpty(dimValue.get("id")) && !HRStringUtils.equals("2", (String) dimValue.get("valueType")))
					.collect(Collectors.toMap(it -> it.get("id").toString(), it -> it, (oldValue, newValue) -> oldValue));

			String dimEntityNum = ((MulBasedataProp) getModel().getProperty(KEY_BASE_DATA)).getBaseEntityId();
			IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimEntityNum);
			// Ids are converted to the key type of the field's base entity before being set, e.g.
			// "55" becomes 55L for a long key.
			if (dataEntityType.getPrimaryKey() instanceof LongProp) {
				getModel().setValue(KEY_BASE_DATA, commonDataMap.keySet().stream().map(Long::parseLong).toArray(Long[]::new));
			} else {
				getModel().setValue(KEY_BASE_DATA, commonDataMap.keySet().toArray(new String[0]));
			}
			this.getView().updateView(KEY_BASE_DATA);

			// Dynamic values (valueType "2") are joined into one comma list; conditions 5 and 7
			// give "5,7", none gives "". The list becomes the combo value.
			String dynamicConditionId = (String) dimValues.values().stream().filter(dimValue -> HRStringUtils.equals("2", (String) dimValue.get("valueType")))
					.map(dimValue -> dimValue.get("dynamicCondition"))
					.reduce((acc, item) -> acc + "," + item)
					.orElse("");
			getModel().setValue("dynacond", dynamicConditionId);
			// Both originals are cached so that getReturnData can return the saved fixed values
			// untouched when the user makes no new F7 selection.
			this.getPageCache().put(KEY_COMMON_ORIGINAL_VALUE, SerializationUtils.toJsonString(commonDataMap));
			this.getPageCache().put(KEY_DYNAMIC_ORIGINAL_VALUE, dynamicConditionId);
		} else if (HRStringUtils.equals("tree", dimShowType)) {
			String dimId = originalKey.split("#")[3];
			Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter(it -> dimId.equals(it.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
			// Only entries whose valueType is exactly "1" are shown for a tree, and only those are
			// cached below as the original fixed values.
			Map<String, Map<String, Object>> commonDimValues = dimValues.entrySet().stream()
					.filter(it -> HRStringUtils.equals("1", (String) it.getValue().get("valueType")))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue));
			// Unlike the list and teamblock branches, entries stay under their dimValues keys
			// rather than being re-keyed by id.
			this.writeHtmlControl(commonDimValues, isEnable);
			String dynamicConditionId = (String) dimValues.values().stream().filter(dimValue -> HRStringUtils.equals("2", (String) dimValue.get("valueType")))
					.map(dimValue -> dimValue.get("dynamicCondition"))
					.reduce((acc, item) -> acc + "," + item)
					.orElse("");
			getModel().setValue("dynacond", dynamicConditionId);
			this.getPageCache().put(KEY_COMMON_ORIGINAL_VALUE, SerializationUtils.toJsonString(commonDimValues));
			this.getPageCache().put(KEY_DYNAMIC_ORIGINAL_VALUE, dynamicConditionId);
		} else if (HRStringUtils.equals("teamblock", dimShowType)) {
			String dimId = originalKey.split("#")[3];
			String structProject = originalKey.split("#")[4];
			Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter(it -> dimId.equals(it.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
			Map<String, Map<String, Object>> commonDataMap = dimValues.values().stream()
					.filter(dimValue -> !HRStringUtils.equals("2", (String) dimValue.get("valueType")))
					.filter(dimValue -> {
						// structProject may be a nested map with an "id" or a plain value; either
						// way it is compared as text, so {"id": 1010} matches the part "1010".
						Object tempStructProject = dimValue.get("structProject");
						if (tempStructProject instanceof Map) {
							return HRStringUtils.equals(structProject, ((Map) tempStructProject).get("id").toString());
						}
						return HRStringUtils.equals(structProject, dimValue.get("structProject"));
					}).collect(Collectors.toMap(it -> it.get("id").toString(),
							it -> it, (oldValue, newValue) -> oldValue));
			this.writeHtmlControl(commonDataMap, isEnable);
			String dynamicConditionId = (String) dimValues.values().stream().filter(dimValue -> HRStringUtils.equals("2", (String) dimValue.get("valueType")))
					.filter(dimValue -> {
						Object tempStructProject = dimValue.get("structProject");
						if (tempStructProject instanceof Map) {
							return HRStringUtils.equals(structProject, ((Map) tempStructProject).get("id").toString());
						}
						return HRStringUtils.equals(structProject, dimValue.get("structProject"));
					})
					.map(dimValue -> dimValue.get("dynamicCondition"))
					.reduce((acc, item) -> acc + "," + item)
					.orElse("");
			getModel().setValue("dynacond", dynamicConditionId);
			this.getPageCache().put(KEY_COMMON_ORIGINAL_VALUE, SerializationUtils.toJsonString(commonDataMap));
			this.getPageCache().put(KEY_DYNAMIC_ORIGINAL_VALUE, dynamicConditionId);
		} else if (HRStringUtils.equals("checkbox", dimShowType)) {
			String dimId = originalKey.split("#")[3];
			Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter(it -> dimId.equals(it.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
			Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
			Map<String, Object> dimInfo = dimInfoMap.get(dimId);
			List<String> enumList = (List<String>)dimInfo.get("enumList");
			List<Long> enumIdList = (List<Long>) dimInfo.get("enumIdList");
			List<Map<String, String>> checkboxData = new ArrayList<>();
			for (int index=0;index<enumList.size();index++){
				String enumVal = enumList.get(index);
				long enumId = enumIdList.get(index);
				Map<String, Object> result = dimValues.get(enumVal);
				// Example: enum id 3, function "F", group "G" and dimension "9" give the checkbox
				// key "cbx3#F#G#9".
				String checkBoxId = "cbx" + enumId +"#"+ currentHRbuCaFunc +"#"+groupId+ "#" + dimId;
				boolean notEmpty = !CollectionUtils.isEmpty(result);
				boolean hasCheckBoxControl = controlMap.containsKey(checkBoxId);
				if (hasCheckBoxControl) {
					getModel().setValue(checkBoxId,notEmpty);
					this.getView().updateView(checkBoxId);
				}
				if (notEmpty) {
					Map<String, String> checkboxItem = new HashMap<>();
					checkboxItem.put("id", enumVal);
					checkboxItem.put("name", (String) result.get("name"));
					checkboxData.add(checkboxItem);
				}
			}
			// Seeds the checked list that propertyChanged edits and getReturnData turns into rows;
			// no original-value cache is written for checkboxes.
			this.getPageCache().put(CHECKBOX_DATA, SerializationUtils.toJsonString(checkboxData));
			String dynamicConditionId = (String) dimValues.values().stream().filter(dimValue -> HRStringUtils.equals("2", (String) dimValue.get("valueType")))
					.map(dimValue -> dimValue.get("dynamicCondition"))
					.reduce((acc, item) -> acc + "," + item)
					.orElse("");
			getModel().setValue("dynacond", dynamicConditionId);
		}
	}

	/**
	 * Only Vector and Button sources yield a key; any other source leaves "" and matches no
	 * branch. Custom vector and team-block clicks pass the current choice, built by
	 * getCheckedValue, to DynamicControlHelper without closing.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String sourceId = "";
		if (evt.getSource() instanceof Vector) {
			sourceId = ((Vector) evt.getSource()).getKey();
		} else if (evt.getSource() instanceof Button) {
			sourceId = ((Button) evt.getSource()).getKey();
		}
		String originalKey = (String) getView().getFormShowParameter().getCustomParam("originalKey");
		//处理自定义vector点击
		if (sourceId.startsWith("customvector")) {
			DynamicControlHelper.doCustomVectorAction(originalKey, getCheckedValue(), getView(),this);
			//处理自定义teamBlock点击
		} else if(sourceId.startsWith("customteamblock")){
			DynamicControlHelper.doCustomTeamBlockAction(originalKey, getCheckedValue(), getView(),this);
		} else if (sourceId.equals("btnok")) {
			closeView();
		}
	}

	/**
	 * 关闭视图
	 */
	private void closeView() {
		// Data is handed to the parent before the close, which delivers it to the parent's closed
		// callback.
		this.getView().returnDataToParent(this.getReturnData());
		this.getView().close();
	}

	/**
	 * 将用户操作结果返回。
	 */
	private Map<String, Object> getReturnData() {
		// Builds the result map: originalKey as controlId, the dimension number, id, HTML control
		// key and entity from this dimension's controlMap entry, and a collection of rows of the
		// lazy-tree F7's entryentity type.
		String originalKey = (String) getView().getFormShowParameter().getCustomParam("originalKey");
		Map<String, Object> controlMap = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("controlMap");
		Map<String, String> tempMap = (Map<String, String>) controlMap.get(originalKey);
		String dimShowType = tempMap.get("dimShowType");

		Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
		returnData.put("controlId", originalKey);
		returnData.put("dimensionNumber", tempMap.get("dimensionNumber"));
		returnData.put("dimId", tempMap.get("dimId"));
		returnData.put("htmlControlKey", tempMap.get("htmlControlKey"));

		returnData.put("entityNumber", tempMap.get("entityNumber"));
		IDataEntityType dataEntityType = ((EntryProp) EntityMetadataCache.getDataEntityType("hrcs_permotlazytreef7")
				.getProperty("entryentity")).getItemType();
		DynamicObjectCollection collection = new DynamicObjectCollection();

		// 动态条件
		String dynaCondId = (String) getModel().getValue("dynacond");
		// Each non-empty id in the comma list becomes a dynamic row with valtype "2"; "5,,7" gives
		// two rows.
		if (HRStringUtils.isNotEmpty(dynaCondId)) {
			for(String id : dynaCondId.split(",")) {
				if (HRStringUtils.isNotEmpty(id)) {
					DynamicObject dynaItem = (DynamicObject) dataEntityType.createInstance();
					dynaItem.set("valtype", "2");
					dynaItem.set("dynacond", id);
					collection.add(dynaItem);
				}
			}
		}

		// 常规值
		if (!HRStringUtils.equals("checkbox", dimShowType) && null == this.getPageCache().get(RETURN_DATA)) {
			// Non-checkbox dimensions with no new selection cached fall back to the fixed values
			// saved when the form opened.
			collection.addAll(this.getCommonOriginalValue(dataEntityType));
		} else if (HRStringUtils.equals("checkbox", dimShowType)){
			// Checked enum items become fixed rows with valtype "1" and their enum value as id; an
			// empty cache adds no rows.
			String checkboxDataStr = this.getPageCache().get(CHECKBOX_DATA);
			if (HRStringUtils.isNotEmpty(checkboxDataStr)) {
				List<Map<String, String>> checkboxData = SerializationUtils.fromJsonString(checkboxDataStr, List.class);
				collection.addAll(checkboxData.stream().map(checkboxItem -> {
					DynamicObject dynaItem = (DynamicObject) dataEntityType.createInstance();
					dynaItem.set("valtype", "1");
					dynaItem.set("id", checkboxItem.get("id"));
					dynaItem.set("name", checkboxItem.get("name"));
					return dynaItem;
				}).collect(Collectors.toList()));
			}
		} else {
			// Otherwise the cached serialized rows from afterF7Select or closedCallBack are read
			// back into the collection, replacing the original values entirely.
			Map<String, Object> tempReturnData = SerializationUtils.fromJsonString(this.getPageCache().get(RETURN_DATA), Map.class);
			List<String> commonItems = (List<String>) tempReturnData.get("collection");
			if (null != commonItems) {
				DataEntitySerializer.deserializerFromListString(collection, dataEntityType,
						commonItems.toArray(new String[0]));
			}
		}

		returnData.put("collection", collection);
		return returnData;
	}

	/**
	 * 根据当前选择结果构建数据权限模型
	 */
	private RoleDataPermModel getCheckedValue() {
		// Wraps the current result as a RoleDataPermModel holding one group (the dimensionGroup
		// parameter), one dimension keyed by its number, and limit "0". Dynamic rows are keyed by
		// condition id and others by id; a team block adds "#" and the fifth part of
		// htmlControlKey, so id "55" under project "1010" becomes "55#1010". Elsewhere the project
		// is "0". On duplicate keys the first row is kept.
		Map<String, Object> returnData = getReturnData();
		String htmlControlKey = (String) returnData.get("htmlControlKey");
		boolean isTeamBlock = htmlControlKey.startsWith("customhtmlteamblock");
		String structProjectId = isTeamBlock ? htmlControlKey.split("#")[4] : "0";
		DynamicObjectCollection items = (DynamicObjectCollection) returnData.get("collection");
		Map<String, Map<String, Object>> dimValues = items.stream()
				.collect(Collectors.toMap(it -> {
					String key = HRStringUtils.equals("2", it.getString("valtype")) ? it.getString("dynacond") : it.getString("id");
					return isTeamBlock ? key + "#" + structProjectId : key;
				}, it -> {
					Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(2);
					valueMap.put("id",it.getString("id"));
					valueMap.put("name",it.getString("name"));
					valueMap.put("valueType",it.getString("valtype"));
					valueMap.put("dynamicCondition",it.getString("dynacond"));
					valueMap.put("includeSub",it.getBoolean("includesub"));
					valueMap.put("includeSubAdminOrg",it.getBoolean("admincontainssub"));
					valueMap.put("otClassify",structProjectId);
					valueMap.put("currentotclassify",String.valueOf(it.getLong("currentotclassifyid")));
					valueMap.put("structProject",structProjectId);
					valueMap.put("currentstructproject",String.valueOf(it.getLong("currentstructprojectid")));
					return valueMap;
				}, (oldValue, newValue) -> oldValue));
		DimModel dimModel = new DimModel();
		dimModel.setDimId((String) returnData.get("dimId"));
		dimModel.setDimNumber((String)returnData.get("dimensionNumber"));
		dimModel.setLimit("0");
		dimModel.setDimValues(dimValues);
		TreeMap<String, DimModel> dimMap = new TreeMap<>();
		dimMap.put((String)returnData.get("dimensionNumber"),dimModel);
		DimGrpModel grpModel = new DimGrpModel();
		grpModel.setDimMap(dimMap);
		Map<String, DimGrpModel> dimGroupMap = new HashMap<>();
		dimGroupMap.put((String)getView().getFormShowParameter().getCustomParam("dimensionGroup"),grpModel);
		RoleDataPermModel permModel = new RoleDataPermModel();
		permModel.setDimGroupMap(dimGroupMap);
		return permModel;
	}

	/**
	 * Handles only the lazy-tree F7's close. The returned rows are shown in the HTML summary,
	 * rebuilt as entry rows when needed, serialized, and cached under returnData together with the
	 * other returned keys.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		if (HRStringUtils.equals("hrcs_permotlazytreef7", actionId)) {
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			LOGGER.info("Got returnData: {}.", closedCallBackEvent.getReturnData());
			if (null != returnData) {
				IDataEntityType dataEntityType = ((EntryProp) EntityMetadataCache.getDataEntityType("hrcs_permotlazytreef7")
						.getProperty("entryentity")).getItemType();
				DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
				// Sized to the row count; writeHtmlControl4CloseCallback fills it keyed by id, or
				// id#structProject for team blocks.
				Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(collection.size());
				String controlKey = (String) returnData.get("htmlControlKey");
				this.writeHtmlControl4CloseCallback(controlKey, collection, dataMap);

				//外部业务视图选择对应维度值
				if(!HRStringUtils.equals(DIM_VALUE_ENTITY_NUMBER, collection.getRootEntityType().getName())) {
					// Rows from another entity are rebuilt as fixed entry rows that keep only id,
					// name and includesub, with the other flags cleared.
					List<DynamicObject> items = collection.stream().map(it -> {
						DynamicObject item = (DynamicObject) dataEntityType.createInstance();
						item.set("valtype", "1");
						item.set("id", it.getString("id"));
						item.set("name", it.getString("name"));
						item.set("currentotclassifyid", 0L);
						item.set("currentstructprojectid", 0L);
						item.set("admincontainssub", false);
						item.set("includesub", it.getBoolean("includesub"));
						return item;
					}).collect(Collectors.toList());
					collection = new DynamicObjectCollection();
					collection.addAll(items);
				}
				// The collection is replaced by its list of serialized strings, the same form
				// afterF7Select caches and getReturnData deserializes.
				returnData.put("collection", DataEntitySerializer.serializerToListString(dataEntityType, collection,
						new DataEntitySerializerOption()));
				this.getPageCache().put(RETURN_DATA, SerializationUtils.toJsonString(returnData));
			}
		}

	}

	/**
	 * Narrows the basedataid F7 list by the dimension's entity, then lets extension plugins add
	 * their own filters. A filter of "1 != 1" matches no rows and is added wherever a needed scope
	 * cannot be found.
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		String currentHRbuCaFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
		if (fieldKey.equals(KEY_BASE_DATA) && evt.getSource() instanceof MulBasedataEdit) {
			// A system parameter; when it is false, the base-data and function-controlled branches
			// below add no restriction.
			boolean adminScopeSwitch = PermCheckUtil.getSysParamLimitAssignDimRange();
			((ListShowParameter)evt.getFormShowParameter()).setShowUsed(false);

			String entityNumber = ((MulBasedataProp) ((MulBasedataEdit) evt.getSource()).getProperty()).getBaseEntityId();
			if ("bos_org".equalsIgnoreCase(entityNumber)) { //组织

				// The dimension id is the fourth '#'-separated part of originalKey, as in initData.
				String originalKey = (String) this.getView().getFormShowParameter().getCustomParam("originalKey");
				Long dimensionId = Long.parseLong(originalKey.split("#")[3]);
				// The dimension's hrbu id is passed to the F7 as orgFuncId; if the dimension row
				// is not found, no parameter is set.
				HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
				Optional.ofNullable(helper.queryOne("hrbu.id", dimensionId))
						.ifPresent(item -> evt.getFormShowParameter().setCustomParam("orgFuncId", item.getString("hrbu.id")));
			} else if ("haos_adminorghr".equals(entityNumber)) { //行政组织
				// Administrative orgs are always browsed in structure project 1010, which is also
				// sent to the F7 as a one-element JSON list.
				long structProjectId = 1010L;
				List<Long> structProjects = Lists.newArrayList(structProjectId);
				evt.getFormShowParameter().setCustomParam("struct_project_ids", SerializationUtils.toJsonString(structProjects));
				// Restricted when the user's minimum group level is below 0 or above 2; levels 0
				// to 2 see all administrative orgs.
				long level = HRPermServiceHelper.getUserGroupMinLevel();
				//当用户组管理员有维护组织总管理员
				if (level < 0L || level > 2L) {
					Set<Long> nodeIds = new HashSet<>(HRPermServiceHelper.getAdminGroupOrgTeams(structProjects));
					HRBaseServiceHelper adminOrgStructServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
					// Each managed node's long number becomes a prefix test, OR-ed together; nodes
					// "0001" and "0002" give like "0001%" or like "0002%". No nodes gives a filter
					// that matches nothing.
					QFilter structLongNumberFilter = Arrays.stream(adminOrgStructServiceHelper.query("structlongnumber", new QFilter[]{
							new QFilter("adminorg.id", QCP.in, nodeIds),
							new QFilter("structproject.id", QCP.equals, structProjectId),
							new QFilter("status", QCP.equals, "C"),
							new QFilter("datastatus",QCP.equals,"1"),
							new QFilter("initstatus",QCP.equals,"2"),
							new QFilter("iscurrentversion",QCP.equals,"1")
					})).map(it -> new QFilter("structlongnumber", QCP.like, it.getString("structlongnumber") + "%"))
							.reduce((acc, item) -> acc.or(item))
							.orElseGet(() -> QFilter.of("1!=1"));
					// The second query turns those prefixes into the ids of every current, enabled
					// org whose long number starts with one, so the nodes and all orgs below them
					// are allowed.
					Set<Long> newNodeIds = Arrays.stream(adminOrgStructServiceHelper.query("adminorg.id", new QFilter[]{
							structLongNumberFilter,
							new QFilter("structproject.id", QCP.equals, structProjectId),
							new QFilter("status", QCP.equals, "C"),
							new QFilter("datastatus",QCP.equals,"1"),
							new QFilter("initstatus",QCP.equals,"2"),
							new QFilter("iscurrentversion",QCP.equals,"1")
					})).map(it -> it.getLong("adminorg.id")).collect(Collectors.toSet());
					evt.getCustomQFilters().add(new QFilter("id", QCP.in, newNodeIds));
					LOGGER.info("Got haos_adminorghr filter params with nodeIds:[{}], newNodeIds:[{}].", nodeIds, newNodeIds);
				}
			} else if("hbss_empgroup".equalsIgnoreCase(entityNumber)) {
				ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
				// Employee groups are limited to those whose business field matches the current
				// function id, which must parse as a long.
				QFilter filter = new QFilter("bussinessfield.controlfuntype",QCP.in,Long.valueOf(currentHRbuCaFunc));
				lsp.getListFilterParameter().getQFilters().add(filter);
			}else {
				long level = HRPermServiceHelper.getUserGroupMinLevel();
				// Unlike the administrative-org branch, only a level of exactly -1 or above 2
				// triggers restriction here.
				boolean auth = -1L == level || level > 2L;
				List<Long> adminGroupFunList = new ArrayList<>(10);
				// 当用户组管理员有维护组织总管理员或者其余管理员
				if(auth) {
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
					LOGGER.info("Got permission control type control function: {}, dimension: {}, data dimension: {}.",
							mainEntityType.getPermissionControlType().isControlFunction(),
							mainEntityType.getPermissionControlType().getDimension(),
							mainEntityType.getPermissionControlType().getDataDimension());
					// The inherit path is a comma list of entity ids; their numbers show whether
					// the entity derives from the base-data organization template.
					String mainEntityInheritPath = mainEntityType.getInheritPath();
					LOGGER.info("Got inherit path: {} with entity: {}.", mainEntityInheritPath, entityNumber);
					HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
					QFilter entityQFilter = new QFilter("id", QCP.in, Arrays.stream(mainEntityInheritPath.split(",")).collect(Collectors.toList()));
					DynamicObject[] dys = helper.queryOriginalArray("number",new QFilter[]{ entityQFilter });
					Set<String> entityNumbers = Arrays.stream(dys).map(dy -> dy.getString("number")).collect(Collectors.toSet());
					LOGGER.info("Got parent entity numbers: {} with entity: {}.", entityNumbers, entityNumber);
					if (entityNumbers.contains("bos_baseorgtpl")) {
						LOGGER.info("Enter control base data.");
						if(adminScopeSwitch) {
							String property = mainEntityType.getMainOrg();
							if(HRStringUtils.isNotEmpty(property)) {
								// A missing org function on the main org property counts as "0"
								// and blocks every row.
								long buFunc = Long.parseLong(Optional.ofNullable(((OrgProp)mainEntityType.getProperty(property)).getOrgFunc()).orElse("0"));
								if (0 != buFunc) {
									adminGroupFunList = HRPermServiceHelper.getAdminGroupFunc(buFunc);
									// The base-data filter is built from the functions the
									// administrator's groups hold; when none can be made, every
									// row is blocked.
									QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, adminGroupFunList, true);
									if (null == qFilter) {
										LOGGER.info("Base data filter is null.");
										evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
									} else {
										LOGGER.info("Base data filter is not null.");
										evt.getCustomQFilters().add(qFilter);
									}
								} else {
									LOGGER.info("Main org's[{}] org func is null.", property);
									evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
								}
							} else {
								LOGGER.info("Main org is null with entity:{}.", entityNumber);
								evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
							}
						} else {
							LOGGER.info("Skip base data permission control with adminScopeSwitch false.");
						}
					} else if(mainEntityType.getPermissionControlType().isControlFunction()){
						if(adminScopeSwitch) { // bu dim params
							String property = mainEntityType.getMainOrg();
							LOGGER.info("Got main org:{}.",property);
							//主属性为空时，取数据权限字段
							if(HRStringUtils.isEmpty(property) && HRStringUtils.equals("DIM_ORG",mainEntityType.getPermissionControlType().getDimension())) {
								property = mainEntityType.getPermissionControlType().getDataDimensionField();
							}
							// If neither the main org nor a DIM_ORG data-dimension field gives a
							// property, no filter is added.
							if(HRStringUtils.isNotEmpty(property)) {
								long buFunc = Long.parseLong(Optional.ofNullable(((OrgProp)mainEntityType.getProperty(property)).getOrgFunc()).orElse("0"));
								adminGroupFunList = HRPermServiceHelper.getAdminGroupFunc(buFunc);
								// The rows are limited to orgs in the administrator's function
								// list, and an empty list blocks every row.
								if(null == adminGroupFunList || adminGroupFunList.isEmpty()) {
									LOGGER.info("Got empty adminGroupFunList.");
									evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
								}else {
									evt.getCustomQFilters().add(new QFilter(property, QCP.in, adminGroupFunList));
								}
							}
						} else {
							LOGGER.info("Skip bu dim permission control with adminScopeSwitch false.");
						}
					} else {
						LOGGER.info("{} permission control type is not control function.",entityNumber);
					}
				}
				LOGGER.info("Got admin group fun list:{}.", adminGroupFunList);
			}
			LOGGER.info("Got custom filters:{}.", evt.getCustomQFilters());
			// Text after the last '#'; for the key basedataid, lastIndexOf gives -1 and the whole
			// key is passed.
			String dimId = fieldKey.substring(fieldKey.lastIndexOf("#") + 1);
			// The proxy targets IRoleDimF7CustomFilterPlugin at the named extension point, and
			// callAfter runs addBDDimCustomFilters through it so plugins can add filters to the
			// same event.
			HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy<>(this, IRoleDimF7CustomFilterPlugin.class,
					"kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
			proxy.callAfter(plugin -> {
				plugin.addBDDimCustomFilters(evt, currentHRbuCaFunc, dimId);
				return null;
			});
			LOGGER.info("Got last custom filters:{}.", evt.getCustomQFilters());
		}
	}

	/**
	 * Records a basedataid selection as fixed entry rows with valtype "1", each selected row's
	 * primary key as text for its id, and all sub-inclusion flags false. The cache entry holds
	 * only "collection" and replaces any earlier lazy-tree result.
	 */
	@Override
	public void afterF7Select(AfterF7SelectEvent event) {
		Object element = event.getSource();
		if (element instanceof MulBasedataEdit && HRStringUtils.equals(KEY_BASE_DATA, ((MulBasedataEdit)element).getKey())) {
			DynamicObjectCollection collection = new DynamicObjectCollection();
			IDataEntityType dataEntityType = ((EntryProp) EntityMetadataCache.getDataEntityType("hrcs_permotlazytreef7")
					.getProperty("entryentity")).getItemType();
			List<DynamicObject> items = event.getListSelectedRowCollection().stream().map(it -> {
				DynamicObject item = (DynamicObject) dataEntityType.createInstance();
				item.set("valtype", "1");
				item.set("id", it.getPrimaryKeyValue().toString());
				item.set("name", it.getName());
				item.set("currentotclassifyid", 0L);
				item.set("currentstructprojectid", 0L);
				item.set("admincontainssub", false);
				item.set("includesub", false);
				return item;
			}).collect(Collectors.toList());
			collection.addAll(items);

			Map<String, Object> returnData = new HashMap();
			returnData.put("collection", DataEntitySerializer.serializerToListString(dataEntityType, collection,
					new DataEntitySerializerOption()));
			this.getPageCache().put(RETURN_DATA, SerializationUtils.toJsonString(returnData));

		}
	}


	/**
	 * Only properties with a controlMap entry are handled; any other change is logged and ignored.
	 * For a checkbox, checking adds {id, name} from the control's value and displayvalue to the
	 * cached list, and unchecking removes every item with that id.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		String property = evt.getProperty().getName();
		Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) getView().getFormShowParameter().getCustomParam("controlMap");
		Map<String, Object> control = controlMap.get(property);
		if (Objects.isNull(control)) {
			LOGGER.info("Can not get control[{}].", property);
			return;
		}
		if (property.startsWith("cbx")) {
			Boolean checkboxValue = (Boolean) this.getView().getModel().getValue(property);
			String checkboxId = (String) control.get("value");
			String checkboxName = (String) control.get("displayvalue");
			String checkBoxDataStr = this.getPageCache().get(CHECKBOX_DATA);
			// An absent list is stored as an empty JSON list first, so the parse below always has
			// text to read.
			if(HRStringUtils.isEmpty(checkBoxDataStr)){
				this.getPageCache().put(CHECKBOX_DATA, SerializationUtils.toJsonString(new ArrayList()));
				checkBoxDataStr = this.getPageCache().get(CHECKBOX_DATA);
			}
			List<Map<String, String>> checkBoxItems = SerializationUtils.fromJsonString(checkBoxDataStr, List.class);

			if (checkboxValue) {
				Map<String, String> item = new HashMap<>();
				item.put("id", checkboxId);
				item.put("name", checkboxName);
				checkBoxItems.add(item);
			} else {
				checkBoxItems.removeIf(checkBoxItem -> HRStringUtils.equals(checkboxId, checkBoxItem.get("id")));
			}
			this.getPageCache().put(CHECKBOX_DATA, SerializationUtils.toJsonString(checkBoxItems));

		}
	}

	/**
	 * Renders rows returned from the lazy tree into the editable HTML summary and records each
	 * row's id, name and flags in dataMap. The "includes subordinates" suffix is added when either
	 * sub flag exists on the row and is true.
	 */
	@ExcludeFromJacocoGeneratedReport
	private void writeHtmlControl4CloseCallback(String htmlControlKey, DynamicObjectCollection collection,
												Map<String, Map<String, Object>> dataMap) {
		String includeChildrenText = ResManager.loadKDString("（包含下级）", "DimValueSelectorPlugin_1", "hrmp-hrcs-formplugin");
		StringBuilder title = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"item\">");
		if (null != collection && !collection.isEmpty()) {
			for (DynamicObject dynamicObject : collection) {
				Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
				String orgName = dynamicObject.getString("name");
				String orgId = dynamicObject.getString("id");
				boolean containIncludeSubKey = dynamicObject.containsProperty("includesub");
				boolean containAdminContainsSubKey = dynamicObject.containsProperty("admincontainssub");
				boolean include = (containIncludeSubKey && dynamicObject.getBoolean("includesub"))
						|| (containAdminContainsSubKey && dynamicObject.getBoolean("admincontainssub"));
				String displayName = escapeHtml(orgName);
				sb.append("<div class=\"itemtext\">").append(displayName).append(include ? includeChildrenText : "").append("</div>");
				title.append(displayName).append(include ? includeChildrenText : "");
				if (dynamicObject.getBoolean("includeSub")) {
					tempMap.put("includeSub", Boolean.TRUE);
				} else {
					tempMap.put("includeSub", Boolean.FALSE);
				}
				// The property check ignores case, so the flag is copied only when the row's type
				// has an admincontainssub property.
				if (dynamicObject.getDynamicObjectType().getProperties().stream().anyMatch(
						property -> "admincontainssub".equalsIgnoreCase(property.getName()))) {
					tempMap.put("includeSubAdminOrg", dynamicObject.getBoolean("admincontainssub"));
				}
				//组装组织架构参数
				if (htmlControlKey.startsWith("customhtmlteamblock")) {
					tempMap.put("otClassify",htmlControlKey.split("#")[4]);
					tempMap.put("currentotclassify",String.valueOf(dynamicObject.getLong("currentotclassifyid")));
					tempMap.put("structProject",htmlControlKey.split("#")[4]);
					tempMap.put("currentstructproject",String.valueOf(dynamicObject.getLong("currentstructprojectid")));
				}
				sb.append('；');
				title.append('；');
				tempMap.put("id",orgId);
				tempMap.put("name", orgName);
				Object struct = tempMap.get("structProject");
				if (Objects.nonNull(struct)) {
					dataMap.put(orgId+"#"+struct, tempMap);
				} else {
					dataMap.put(orgId, tempMap);
				}
			}
		}
		sb.append("</div>");

		// The title attribute gets the same escaped names and suffixes as the visible items,
		// without the markup.
		String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", title, sb);

		Html html = (Html) this.getControl("htmlap");
		html.setConent(htmlContent);
	}

	/**
	 * 将当前选中的数据以html字符串的形式展示到页面上。
	 *
	 * @param dataMap 选中的数据。
	 */
	private void writeHtmlControl(Map<String, Map<String, Object>> dataMap, Boolean isEnable) {
		String includeChildrenText = ResManager.loadKDString("（包含下级）", "DimValueSelectorPlugin_1", "hrmp-hrcs-formplugin");
		StringBuilder title = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"item\">");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
		for (Map.Entry<String, Map<String, Object>> dataEntry : dataMap.entrySet()) {
			String key = dataEntry.getKey();
			if (HRStringUtils.isEmpty(key)) {
				continue;
			}
			Map<String, Object> orgInfo = dataEntry.getValue();
			String orgName = (String) orgInfo.get("name");
			boolean isDynaCondition = false;
			if (HRStringUtils.equals("2", (String)(dataEntry.getValue().getOrDefault("valueType", "1")))) {
				String dynaConditionId = (String) dataEntry.getValue().get("dynamicCondition");
				if (HRStringUtils.isNotEmpty(dynaConditionId)) {
					orgName = Optional.ofNullable(serviceHelper.queryOne(dynaConditionId)).map(it -> it.getString("name")).orElse("-");
					isDynaCondition = true;
				}
			}
			boolean include = (boolean) orgInfo.getOrDefault("includeSub", false)
					|| (boolean) orgInfo.getOrDefault("includeSubAdminOrg", false);
			String displayName = escapeHtml(orgName);
			sb.append("<div class=\"itemtext\">").append(displayName)
					.append(include && !isDynaCondition ? includeChildrenText : "").append("</div>");
			title.append(displayName).append(include && !isDynaCondition ? includeChildrenText : "");
			sb.append('；');
			title.append('；');
		}
		sb.append("</div>");
		// The read-only variant adds a "readonly" class when viewStatus is not "0".
		String htmlFrame = isEnable ? "<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>"
				: "<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>";
		String htmlContent = String.format(htmlFrame, title, sb);

		Html html = (Html) this.getControl("htmlap");
		html.setConent(htmlContent);
	}

	/**
	 * Guava's HTML escaper turns &, <, >, and both quote marks into entities; null is returned as
	 * null.
	 */
	private static String escapeHtml(String text) {
		return text == null ? null : HtmlEscapers.htmlEscaper().escape(text);
	}

	/**
	 * 获取用户已经保存的原始组织信息。
	 *
	 * @param dataEntityType 原始数据类型。
	 * @return 原始组织信息。
	 */
	private List<DynamicObject> getCommonOriginalValue(IDataEntityType dataEntityType) {
		String commonOriginalValueStr = this.getPageCache().get(KEY_COMMON_ORIGINAL_VALUE);
		if (HRStringUtils.isNotEmpty(commonOriginalValueStr)) {
			Map<String, Map<String, String>> commonDataMap = SerializationUtils.fromJsonString(commonOriginalValueStr, Map.class);
			return commonDataMap.values().stream().map(it -> {
				DynamicObject item = (DynamicObject) dataEntityType.createInstance();
				item.set("valtype", "1");
				item.set("id", it.get("id"));
				item.set("name", it.get("name"));
				item.set("currentotclassifyid", it.get("currentotclassify"));
				item.set("currentstructprojectid", it.get("currentstructproject"));
				item.set("admincontainssub", it.get("includeSubAdminOrg"));
				item.set("includesub", it.get("includeSub"));
				return item;
			}).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}


	/**
	 * Default extension hook: adds no filters.
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public void addBDDimCustomFilters(BeforeF7SelectEvent evt, String currentHRbuCaFunc, String dimId) {
	}

    /**
     * Default extension hook for enum dimensions: returns null.
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<String, String> addEnumDimCustomFilters(String currentHRbuFunc, String dimId, Map<String, String> enumMap) {
		return null;
	}

	/**
	 * Default extension hook: returns the given value unchanged.
	 */
	@Override
	@ExcludeFromJacocoGeneratedReport
	public boolean enableNotLimitCheckBox(String currentHRbuFunc, String dimId, boolean originalValue) {
		return originalValue;
	}
}
