/*
 * Runs the editor for one admin group's permission setup: name and description, system-service,
 * app and permission-file scopes, and the org-structure and function-type data ranges.
 * afterCreateNewData takes an edit lock, fills the model and has AdminGroupService build the
 * trees. Property and click events record change flags and added or removed ids in the page cache.
 * Saving runs each IAdminGroupPermSubPlugin's beforeSave and doSave through HRPluginProxy, then
 * compares cached original data with the new data in two separate new transactions and carries
 * removals down to descendant groups found by long-number prefix. A shared app-cache entry records
 * which descendants are open under an opened ancestor, so saving the ancestor locks their later
 * saves.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.AdminGroupPermSubBO;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.hradmin.AdminGroupService;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

import org.apache.commons.collections.ListUtils;

/**
 * @Description 用户组权限配置
 */
public class AdminGroupPermEdit extends HRDataBaseEdit
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

	/**
	 * Used for save failures and permission-log errors in this class; the second logger, LOGGER,
	 * is the one handed to AdminGroupService.
	 */
	private final static Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	/**
	 * SYS, BIZ, ADMIN and APP pick the table and columns in getExcessData. ADMIN (3) also serves
	 * as the level threshold: levels below 3 get the guide page instead of a data range, and level
	 * 3 or deeper gets stored ranges.
	 */
	private final static int SYS = 1;
	private final static int BIZ = 2;
	private final static int ADMIN = 3;
	private final static int APP = 4;
	/**
	 * Keys of the map returned by getExcessData; which of them are present depends on the data
	 * type queried.
	 */
	private final static String KEY_GROUP = "key_group";
	private final static String KEY_ORG = "key_org";
	private final static String KEY_BIZAPP = "key_bizapp";
	private final static String KEY_ENTITY = "key_entity";
	private final static String KEY_PERMITEM = "key_permitem";
	/**
	 * Holds "true" once the org entry has been filled from the database; setOrgRange then skips
	 * reloading, and saveOrg runs only when it is set.
	 */
	private final static String PAGECACHE_ORIGIN_ORGDATA = "orignAdminOrgIds";
	/*
	 * 缓存键为 PAGECACHE_ORIGIN_BUDADATA + adminGroupId
	 */
	private final static String PAGECACHE_ORIGIN_BUDADATA = "orignBuData";

	/**
	 * Permission-log snapshot taken before a save, cached so the "save" confirm callback can pass
	 * the same before-image to afterConfirm.
	 */
	private final static String PAGE_CACHE_PERM_PRE_DATA = "preData";
	private final static String FIELD_PARENT_GROUP_ID = "parentgroupid";
	private final static String FIELD_ORG_RANGE = "orgrange";
	private final static String FIELD_ORG_NAME = "orgname";
	private final static String FIELD_BUCA_RANGE = "bucarange";
	private final static String FIELD_BU_TYPE = "butype";
	private final static String FIELD_BU_CLASS = "buclass";

	private final static String FIELD_ADMIN_GROUP = "admingroup";
	/**
	 * Page-cache key of a JSON list of function-type ids; rows whose type is in the list get
	 * buclass "1" and must have a range before saving (see checkBuEntryEmpty).
	 */
	private final static String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";
	/**
	 * BU_CHANGE and ORG_CHANGE are set to "true" in propertyChanged and cleared after saving.
	 * BU_REDRAWN set to "false" stops initDataAuthRange from redrawing the function-type entry.
	 */
	private final static String BU_CHANGE = "bu_change";
	private final static String BU_REDRAWN = "bu_redrawn";
	private final static String ORG_CHANGE = "org_change";
	private final static String KEY_BU_ENTRY = "buentry";
	private final static String KEY_ORG_ENTRY = "orgentry";
	/**
	 * Once a save succeeds this key holds "EDIT", so getPageStatus treats a page opened for
	 * add-new as edit from then on.
	 */
	private static final String CACHE_KEY_PAGE_STATUS = "PAGE_STATUS";
	private static final String PAGE_STATUS_EDIT = "EDIT";
	/**
	 * Marks that the data-range tab has been drawn, so tabSelected does not redraw it and
	 * dataRequiredVerify checks the on-screen org entry rather than the database.
	 */
	private static final String TAB_ORG_LOADED = "tabOrgLoaded";

	private final static Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);
	private final static String KEY_STRUCT = "struct";
	private final static String KEY_STRUCT_ID = "struct.id";
	private final static String KEY_ADMINORG_ID = "adminorg.id";
	private final static String KEY_ADMINORG = "adminorg";
	private final static String KEY_USERGROUP = "usergroup";

	/**
	 * Does most of the tree, tab and F7 work; it is created in initialize, so every later event
	 * handler can rely on it.
	 */
	private AdminGroupService adminGroupService;

	@Override
	public void initialize() {
		super.initialize();
		// The service gets this plugin and LOGGER and is initialized before any form event reaches
		// it.
		adminGroupService = new AdminGroupService(this, LOGGER, false);
		adminGroupService.initialize();
	}

	/**
	 * 新增分配权限锁定用户组
	 */
	private void getLock() {
		// Opening in view mode skips locking entirely, so no mutex is taken and none has to be
		// released on close.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (Objects.nonNull(status) && OperationStatus.VIEW.equals(status)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前分组不在您的管控范围内，以查看方式打开", "AdminGroupPermEdit_13", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String adminGroupId = (String) customParams.get("adminGroupId");

		// Looks up the current lock holder only to put their name in the message; with no holder
		// the name stays empty.
		DynamicObject[] dynamicObjects = RoleMemberAssignServiceHelper.mutexDataLockUser(adminGroupId,
				"hrcs_admingroupdetail", "groupassignperm");
		String name = "";
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			name = dynamicObjects[0].getString("user.name");
		}

		// handleLock returns false when another user holds the lock; switching the show parameter
		// to VIEW makes afterCreateNewData take its VIEW branch.
		boolean require = RoleServiceHelper.handleLock(adminGroupId, "hrcs_admingroupdetail", this.getView(),
				"groupassignperm", ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。","AdminGroupPermEdit_6", "hrmp-hrcs-formplugin", new Object[]{name}));
		if (!require) {
			this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Must run first, because it may change the show-parameter status that the branches below
		// read.
		getLock();

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		String adminGroupStr = (String) customParams.get("adminGroupId");
		String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");

		String levelStr = (String) customParams.get("level");

		// The custom params must carry adminGroupId, adminGroupParentId and level as numeric
		// strings; a missing or non-numeric value makes the parse throw.
		long adminGroupId = Long.parseLong(adminGroupStr);
		Long level = Long.parseLong(levelStr);

		// Values set between beginInit and endInit do not count as user edits, and
		// setDataChanged(false) afterwards clears the model's dirty state, so loading never
		// triggers the unsaved-changes prompt.
		getModel().beginInit();

		// A parent id of "0" means no parent, so the parent field stays empty.
		if (!adminGroupParentIdStr.equals("0")) {
			getModel().setValue(FIELD_PARENT_GROUP_ID, Long.valueOf(adminGroupParentIdStr));
		}

		if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
			setBaseInfo(adminGroupId);
			getView().setStatus(OperationStatus.EDIT);
		} else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
			setBaseInfo(adminGroupId);
			getView().setStatus(OperationStatus.VIEW);
		} else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			// For a new group the number comes from the coding rule, evaluated against the parent
			// group; when the rule yields a number the field is locked so it cannot be edited by
			// hand.
			String number = CodeRuleServiceHelper.readNumber("perm_admingroup",
					getModel().getDataEntity().getDynamicObject(FIELD_PARENT_GROUP_ID), null);
			if (HRStringUtils.isNotEmpty(number)) {
				getView().setEnable(Boolean.FALSE, new String[] { "number" });
				getModel().setValue("number", number);
			}
		}

		getModel().setValue(KEY_USERGROUP, Long.valueOf(adminGroupId));
		getModel().setValue("level", level);

		getModel().endInit();
		getModel().setDataChanged(false);

		// Level-1 groups are treated as having parent 0 from here on, both in the cached info and
		// in the tree loading below.
		if (level.longValue() == 1L) {
			adminGroupParentIdStr = "0";
		}
		// Cached as id_parent_level, for example group 100 with parent 50 at level 3 gives
		// "100_50_3"; tabSelected splits it on "_" to recover the three values.
		getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);

		long adminGroupParentId = Long.parseLong(adminGroupParentIdStr);

		// The system trees and app tab are built before the data range is drawn; a parse of "0"
		// for level 1 makes the left trees load from the top.
		adminGroupService.initSysLeftTree(adminGroupParentId, level, getView());
		adminGroupService.initSysRightTree(adminGroupId, level);
		adminGroupService.loadAppTab(adminGroupParentId, adminGroupId, level);

		initDataAuthRange(adminGroupParentId, adminGroupId, level);

		// The data range was drawn here, so opening its tab later must not redraw it.
		getPageCache().put(TAB_ORG_LOADED, "true");
	}

	/**
	 * Copies number, name and description of the stored group into the model; used for EDIT and
	 * VIEW opens, where the group already exists.
	 */
	private void setBaseInfo(long adminGroupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");

		QFilter filter_adminGroupId = new QFilter("id", QCP.equals, Long.valueOf(adminGroupId));
		DynamicObject adminGroup = serviceHelper.queryOne("number,name,description", filter_adminGroupId);

		getModel().setValue("number", adminGroup.getString("number"));
		getModel().setValue("name", adminGroup.getString("name"));
		getModel().setValue("description", adminGroup.getString("description"));
	}

	private void initDataAuthRange(long adminGroupParentId, long adminGroupId, long level) {

		// For groups below level 3, the first call hides the range panel and shows the guide form
		// inside flexpanelap4, then sets defaultDataRange. Later calls, such as after adding or
		// removing an app, fall through: setOrgRange returns at once for those levels, and only
		// the function-type entry is drawn.
		String defaultDataRange = getPageCache().get("defaultDataRange");
		/*
		 * 3级以下的管理员没有数据授权范围，展示引导页
		 */
		if (level < ADMIN && StringUtils.isEmpty(defaultDataRange)) {
			getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap3" });
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("flexpanelap4");
			showParameter.setFormId("hrcs_admingrouptip");
			getView().showForm(showParameter);

			getPageCache().put("defaultDataRange", "true");
			return;
		}

		// Fills the org-structure entry first; it returns without work below level 3 or after the
		// user has edited org ranges.
		setOrgRange(adminGroupParentId, adminGroupId, level);

		// The function-type entry is drawn only while this flag is absent or "true"; after the
		// first draw it becomes "false", so later calls keep the user's edits.
		String buRedrawn = getPageCache().get(BU_REDRAWN);
		if (buRedrawn != null && !HRStringUtils.equals("true", buRedrawn)) {
			return;
		}

		/*
		 * 加载用户组职能类型组织数据
		 */
		Map<String, List<Object>> buRangeMap = adminGroupService.queryBuRange(adminGroupId);

		Map<String, Map<String, Object>> allHrBuCaMap = adminGroupService.hrAdminGroupPermHelper.getAllHrBuCaMap();

		List<String> toDrawHRBuCa;

		// Levels up to 3 are offered every known function type; deeper levels only the types in
		// their parent's range. Types not known to the helper's map are then dropped, and the rest
		// are sorted as strings, so "10" comes before "9".
		if (level <= ADMIN) {
			toDrawHRBuCa = Lists.newArrayList(allHrBuCaMap.keySet());
		} else {
			Map<String, List<Object>> parentBuRangeMap = adminGroupService.queryBuRange(adminGroupParentId);
			toDrawHRBuCa = Lists.newArrayList(parentBuRangeMap.keySet());
		}

		toDrawHRBuCa = toDrawHRBuCa.stream().filter((it) -> allHrBuCaMap.get(it) != null).sorted().collect(Collectors.toList());

		List<String> allAssignedHRBuCa = (List<String>) SerializationUtils
				.fromJsonString(getPageCache().get(ALL_ASSIGNED_HR_BUCA), List.class);

		getModel().beginInit();

		// The entry is emptied before rows are created, so each loop index matches the new row's
		// position.
		getModel().deleteEntryData(KEY_BU_ENTRY);

		for (int index = 0; index < toDrawHRBuCa.size(); ++index) {
			String buId = toDrawHRBuCa.get(index);

			getModel().createNewEntryRow(KEY_BU_ENTRY);
			getModel().setValue(FIELD_BU_TYPE, buId, index);
			// Stored ranges are filled in only from level 3 down, and null org ids are dropped.
			if (level >= ADMIN && buRangeMap.get(buId) != null) {
				Object[] objects = buRangeMap.get(buId).stream().filter(Objects::nonNull).toArray();
				getModel().setValue(FIELD_BUCA_RANGE, objects, index);
			}
			// buclass "1" marks a type that checkBuEntryEmpty requires to have a range.
			getModel().setValue(FIELD_BU_CLASS, allAssignedHRBuCa.contains(buId) ? "1" : "0", index);
		}

		getPageCache().put(BU_REDRAWN, "false");
		getModel().endInit();
		getModel().setDataChanged(false);
		getView().updateView(KEY_BU_ENTRY);
	}

	/**
	 * Draws one row per org structure with the group's stored orgs. Below level 3 there is no org
	 * range, and once ORG_CHANGE is "true" the user's on-screen edits are kept instead of being
	 * reloaded.
	 */
	private void setOrgRange(long adminGroupParentId, long adminGroupId, long level) {

		if (level < ADMIN) {
			return;
		}

		String orgChange = getPageCache().get(ORG_CHANGE);
		if (orgChange != null && HRStringUtils.equals("true", orgChange)) {
			return;
		}

		/* 父分组的组织数据 */
		String parentOrgIdsStr = getPageCache().get("parentOrgIds");
		// Parent ranges are cached as structId to org-id list; getOrDefault hands back a fresh
		// list the first time a struct is seen, and put stores it.
		Map<Long, List<Long>> parentOrgMap = Maps.newHashMapWithExpectedSize(16);

		if (null == parentOrgIdsStr) {
			DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupParentId);
			for (DynamicObject dynamicObject : dynamicObjects) {
				long structId = dynamicObject.getLong(KEY_STRUCT_ID);
				long adminOrgId = dynamicObject.getLong(KEY_ADMINORG_ID);
				List<Long> orgIdList = parentOrgMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
				orgIdList.add(adminOrgId);

				parentOrgMap.put(structId, orgIdList);
			}

			// Later calls find parentOrgIds in the cache and leave parentOrgMap empty; only the
			// first call reads the parent's ranges.
			getPageCache().put("parentOrgIds", SerializationUtils.toJsonString(parentOrgMap));
		}

		String adminOrgIdsStr = getPageCache().get(PAGECACHE_ORIGIN_ORGDATA);

		// The rows are built only once per page, until removeOriginDataCache clears the flag on
		// close.
		if (!Boolean.TRUE.toString().equals(adminOrgIdsStr)) {

			List<DynamicObject> orgStructList = getOrgStructList();
			DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);

			// Group's own stored orgs grouped by structure id, for lookup per structure row.
			Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dyn -> dyn.getLong("struct.id")));

			DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ORG_ENTRY);

			getModel().beginInit();
			for (DynamicObject dynamicObject : orgStructList) {
				long structId = dynamicObject.getLong("id");
				List<DynamicObject> orgList = orgGroup.get(structId);
				List<Long> parOrgIdList = parentOrgMap.get(structId);

				// A structure row is left out only for groups deeper than level 3 when neither the
				// group nor its parent has orgs in it. At level 3 every structure gets a row, even
				// an empty one.
				if (CollectionUtils.isEmpty(orgList) && level > ADMIN && CollectionUtils.isEmpty(parOrgIdList)) {
					continue;
				}

				DynamicObject row = dynamicObjectCollection.addNew();
				if (!CollectionUtils.isEmpty(orgList)) {
					String orgIds = orgList.stream().filter(it -> null != it.get(KEY_ADMINORG)).map(it -> it.getString(KEY_ADMINORG_ID))
							.collect(Collectors.joining(";"));
					// This first value keeps only orgs whose reference still resolves, but a
					// non-empty list is overwritten below with every stored id.
					row.set(FIELD_ORG_RANGE, orgIds);
				}
				row.set(KEY_STRUCT, dynamicObject);

				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");

				if (org.apache.commons.collections.CollectionUtils.isEmpty(orgList)) {
					continue;
				}
				// For structures with orgs, the row gets the org names joined by ";" and the ids
				// joined by ";", for example ids 5 and 7 give "5;7".
				List<Long> orgIds = orgList.stream().map(it -> it.getLong(KEY_ADMINORG_ID)).collect(Collectors.toList());
				DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name", new QFilter[] { new QFilter("id", "in", orgIds) });
				String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
				row.set(FIELD_ORG_NAME, orgTeamNames);
				String orgIdStr = orgIds.stream().map(it -> String.valueOf(it)).collect(Collectors.joining(";"));
				row.set(FIELD_ORG_RANGE, orgIdStr);
			}
			getModel().endInit();
			getPageCache().put(PAGECACHE_ORIGIN_ORGDATA, Boolean.TRUE.toString());

			getView().updateView(KEY_ORG_ENTRY);
		}

		// Always cleared, so loading or skipping the range never counts as a user change.
		getModel().setDataChanged(false);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 特殊情况下不进行权限校验
		String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}
		// 传入了不可展示提示时，取消打开并提示
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		PermCommonUtil.showMesIfUserIsNotAdmin(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		HashMap<String, Object> map = new HashMap<>();
		map.put("columnResizeMode", "preset");
		this.getView().updateControlMetadata(KEY_ORG_ENTRY, map);
		if (PermFormCommonUtil.isSingleOrg()) {
			// 隐藏业务单元
			IFormView view = this.getView();
			view.setVisible(Boolean.FALSE, new String[]{"tabpage_bizunit"});
		}
		/*
		 * 加载锁定数据
		 */
		loadLockCache();
	}

	@Override
	public void click(EventObject evt) {

		long adminGroupId = getModel().getDataEntity().getLong(KEY_USERGROUP);
		long adminGroupParentId = getModel().getDataEntity().getLong("parentgroupid.id");

		long level = getModel().getDataEntity().getLong("level");
		Control c = (Control) evt.getSource();
		String ctrlKey = c.getKey();
		switch (ctrlKey) {

		case "btn_addorg": {
			adminGroupService.addOrg(adminGroupId, level, "11");
			break;
		}
		case "btn_deleteorg": {
			adminGroupService.removeSelOrg(adminGroupId, level, "11");
			break;
		}
		case "btn_addapp": {
			adminGroupService.addApp();
			// After apps are added or removed, the data range is run through initDataAuthRange
			// again.
			initDataAuthRange(adminGroupParentId, adminGroupId, level);
			break;
		}
		case "btn_delapp": {
			adminGroupService.removeSelApp();
			initDataAuthRange(adminGroupParentId, adminGroupId, level);
			break;
		}
		case "btn_addsys": {
			adminGroupService.addSys();
			break;
		}
		case "btn_delsys": {
			adminGroupService.removeSys();
			break;
		}
		// Clicking the org-name cell opens the org F7; its selection returns through
		// closedCallBack.
		case FIELD_ORG_NAME: {
			adminGroupService.showOrgF7();
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Required by IAdminGroupPermSubPlugin; this class does nothing after a save.
	 */
	@Override
	public void afterSave(AdminGroupPermSubBO adminGroupPermSubBO) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("btn_save".equals(itemKey)) {
			getView().getPageCache().put("saveValidateFlag", null);
			DynamicObject dataEntity = getModel().getDataEntity(true);
			long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
			String langStr = RequestContext.get().getLang().name();
			String preData = "";
			if(PermCommonUtil.isEnablePermLog()){
				preData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr,false, null);
				// Cached because a confirmed save resumes in confirmCallBack, which has no other
				// way to get the before-image; with the log off nothing is cached.
				getPageCache().put(PAGE_CACHE_PERM_PRE_DATA, preData);
			}

			// 调用before 完成前置插件校验
			HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy<>(this,IAdminGroupPermSubPlugin.class, "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick",null);
			List<Boolean> results = proxy.callAfter(plugin -> plugin.beforeSave(new AdminGroupPermSubBO(getModel(),getView())));
			// An empty result list, or any null or FALSE answer from a plugin, stops the save.
			if(CollectionUtils.isEmpty(results) || results.stream().anyMatch(rs->rs == null || Boolean.FALSE.equals(rs))){
				return;
			}

			// confirm returns true when it has shown a dialog, so the save continues only in the
			// "save" callback.
			boolean confirm = confirm(dataEntity);
			if (!confirm) {
				afterConfirm(dataEntity, preData, itemKey);
			}
		}

	}

	@Override
	public boolean beforeSave(AdminGroupPermSubBO bo) {
		IDataModel model = bo.getModel();
		IFormView view = bo.getView();
		DynamicObject dataEntity = model.getDataEntity(true);
		if (!nameExisted() && dataRequiredVerify(dataEntity) && !isLock()) {
			return true;
		}
		writeOpLog(false);
		view.getPageCache().put("saveValidateFlag",Boolean.FALSE.toString());
		return false;
	}

	@Override
	public void doSave(AdminGroupPermSubBO bo) {
		IFormView view = bo.getView();
		boolean isSuccess = save();
		view.getPageCache().put("saveValidateFlag", String.valueOf(isSuccess));
	}

	/**
	 * Returns true when saving must stop: a blank name, or another group with the same name. A
	 * match with this group's own id is allowed, so a save that keeps the name passes.
	 */
	private boolean nameExisted() {
		DynamicObject dataEntity = getModel().getDataEntity();
		long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
		String name = dataEntity.getString("name");
		if (HRStringUtils.isBlank(name)) {
			getView().showTipNotification(ResManager.loadKDString("名称不能为空。","AdminGroupPermEdit_39", "hrmp-hrcs-formplugin", new Object[0]));
			return true;
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
		DynamicObject temp = serviceHelper.queryOriginalOne("id,name", new QFilter("name", QCP.equals, name));
		if (null != temp && adminGroupId != temp.getLong("id")) {
			getView().showTipNotification(ResManager.loadKDString("名称已存在。","AdminGroupPermEdit_35", "hrmp-hrcs-formplugin", new Object[0]));
			return true;
		}

		return false;
	}

	/**
	 * 记录管理员权限保存的权限日志
	 */
	@ExcludeFromJacocoGeneratedReport
	private void adminGroupPermSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,
			String opItemName, String preData, String afterData) {
		// Builds one permission-log record with before and after images. Any exception is only
		// logged, so a logging failure never undoes or fails the save.
		try {
			String appId = this.getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = this.getModel().getDataEntityType().getName();
			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_type", EnumPermBusiType.ADMINGROUPPERM_SAVE.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method",
					"kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin.adminGroupPermSave2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);
			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.error("AdminGroupPermPlugin.adminGroupPermSave2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	@Override
	@ExcludeFromJacocoGeneratedReport
	public void beforeClosed(BeforeClosedEvent e) {
		// dataChanged is set in propertyChanged and cleared by removeCache after a save. With
		// pending changes the close is cancelled and a confirm is shown; otherwise the edit mutex
		// is released and page and shared caches are cleaned.
		IDataModel model = this.getModel();
		boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
					.loadKDString("返回编辑", "AdminGroupPermEdit_23", "hrmp-hrcs-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
					.loadKDString("直接退出", "AdminGroupPermEdit_24", "hrmp-hrcs-formplugin", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			// 关闭提示
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","AdminGroupPermEdit_25",
					"hrmp-hrcs-formplugin", new Object[0]);
			this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
					btnNameMaps);
			e.setCancel(true);
		} else {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String adminGroupStr = (String) customParams.get("adminGroupId");
			// 释放锁
			if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
				MutexHelper.release("hrcs_admingroupdetail", "groupassignperm",
						adminGroupStr);
			}

			removeCacheByClose();
		}
	}

	@Override
	@ExcludeFromJacocoGeneratedReport
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// beforeCloseConfirm: "Yes" closes the client form and does the same cleanup as a clean
		// close. save: "Yes" resumes the save with the before-image cached in itemClick, which is
		// null when the log was off.
		String callBackId = event.getCallBackId();
		if ("beforeCloseConfirm".equals(callBackId)) {
			if (event.getResult() == MessageBoxResult.Yes) {
				PermFormCommonUtil.closeClientForm(this.getView());
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				String adminGroupStr = (String) customParams.get("adminGroupId");
				// 释放锁
				if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
					MutexHelper.release("hrcs_admingroupdetail", "groupassignperm",
							adminGroupStr);
				}
				removeCacheByClose();
			}
		} else  if ("save".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                DynamicObject dataEntity = getModel().getDataEntity(true);
				String preData = getPageCache().get(PAGE_CACHE_PERM_PRE_DATA);
                afterConfirm(dataEntity, preData, "btn_save");
            }
        }
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		adminGroupService.treeNodeCheck(event);
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String adminGroupIdStr = ((String) customParams.get("adminGroupId"));
		String adminGroupParentIdStr = ((String) customParams.get("adminGroupParentId"));

		// A parent id equal to this fixed identifier is replaced by "0" so it can be parsed as a
		// number.
		if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {
			adminGroupParentIdStr = "0";
		}
		Long adminGroupId = Long.parseLong(adminGroupIdStr);
		TreeView tv = (TreeView) e.getSource();
		String nodeId = (String) e.getNodeId();

		switch (tv.getKey()) {
		case "orgtree": {
			adminGroupId = Long.parseLong(adminGroupParentIdStr);
			String topBizTree = getPageCache().get("11" + "_super");
			if(StringUtils.isNotEmpty(topBizTree)) {
				adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", 0L, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
				break;
			}
			adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
			break;
		}
		case "selectedorgtree": {
			adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId, "orgTreeRightRoot", false,
					"orgTreeRightNodeIds");
			break;
		}

		default:
			;
		}
	}

	@Override
	@ExcludeFromJacocoGeneratedReport
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		adminGroupService.beforeF7Select(beforeF7SelectEvent);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		if ("tabpage_sys".equals(tabKey)) {
			return;
		}
		String currentGroupInfo = getPageCache().get("current_group_info");
		String[] info = currentGroupInfo.split("_");
		Long adminGroupId = Long.parseLong(info[0]);
		Long adminGroupParentId = Long.parseLong(info[1]);
		Long level = Long.parseLong(info[2]);
		if ("tabpage_bizunit".equals(tabKey)) {
			String treeLoaded = getPageCache().get("tree_bizunit_loaded");
			if (StringUtils.isNotEmpty(treeLoaded)) {
				return;
			}
			adminGroupService.initBizUnitMap();
			adminGroupService.initUnitTree("11", adminGroupParentId, level, true);
			adminGroupService.buildSelectedOrgTree(adminGroupId, "11",
					level);
			// Also read by checkNullForEdit: without it the permission-file scope is checked in
			// the database instead of the tree.
			getPageCache().put("tree_bizunit_loaded", "true");
		} else if ("tabpage_app".equals(tabKey)) {
			adminGroupService.loadAppTab(adminGroupParentId, adminGroupId, level);
		} else if ("tabpage_adminorg".equals(tabKey)) {
			String tabOrgLoaded = getPageCache().get(TAB_ORG_LOADED);
			if (StringUtils.isNotEmpty(tabOrgLoaded)) {
				return;
			}
			initDataAuthRange(adminGroupParentId, adminGroupId, level);
			getPageCache().put(TAB_ORG_LOADED, "true");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {

		super.propertyChanged(evt);
		String name = evt.getProperty().getName();
		if (HRStringUtils.equals(name, FIELD_ORG_RANGE)) {
			getPageCache().put(ORG_CHANGE, "true");
			getPageCache().put("dataChanged", "true");
		} else if (HRStringUtils.equals(name, FIELD_BUCA_RANGE)) {
			getPageCache().put(BU_CHANGE, "true");
			getPageCache().put("dataChanged", "true");
		} else if (HRStringUtils.equals(name, "name") || HRStringUtils.equals(name, "description")) {
			getPageCache().put("dataChanged", "true");
		} else if (HRStringUtils.equals(FIELD_ORG_NAME, name)) {
			ChangeData[] changeSet = evt.getChangeSet();
			String newValue = (String) changeSet[0].getNewValue();
			if (HRStringUtils.isEmpty(newValue)) {
				int index = getModel().getEntryCurrentRowIndex(KEY_ORG_ENTRY);
				getModel().setValue(FIELD_ORG_RANGE, "", index);
			}
		}

	}

	@ExcludeFromJacocoGeneratedReport
	private boolean save() {
		DynamicObject dataEntity = getModel().getDataEntity();
		long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
		long level = dataEntity.getLong("level");
		String number = dataEntity.getString("number");
		DynamicObject parentGroup = dataEntity.getDynamicObject(FIELD_PARENT_GROUP_ID);
		String longNumber = parentGroup.getString("longnumber") + "." + number;
		DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
				new QFilter[] { new QFilter("longnumber", QCP.like, longNumber + "%") });
		List<Long> adminGroupIds = new ArrayList<>(10);
		for (DynamicObject adminGroup : adminGroups) {
			adminGroupIds.add(adminGroup.getLong("id"));
		}

		IPageCache pageCache = this.getPageCache();

		/*
		 * 更新
		 */
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				/*
				 * 保存基本信息
				 */
				if (!saveBaseInfo(adminGroupId, number, level, longNumber)) {
					// A rejected base-info save stops here without showing the generic failure
					// message; saveBaseInfo has already shown the operation's own message.
					return false;
				}

				/*
				 * 保存权限
				 */
				String sys_change = pageCache.get("sys_change");
				// After saving the system scope, the cached right-tree root is dropped and the
				// tree rebuilt from the database, and the group's users are notified.
				if (StringUtils.isNotEmpty(sys_change)) {
					saveSysPerm(adminGroupId, adminGroupIds);
					pageCache.remove("sysTreeRightRoot");
					adminGroupService.initSysRightTree(adminGroupId, level);
					notifyAdmin(adminGroupId);
				}

				/*
				 * 保存应用
				 */
				String app_change = pageCache.get("app_change");
				if (StringUtils.isNotEmpty(app_change)) {
					saveApp(adminGroupId, adminGroupIds);
					// The cached app set is dropped and the selected-app tree rebuilt, so later
					// checks read what was stored.
					pageCache.remove("Current_AppData");
					adminGroupService.buildSelectedAppTree(adminGroupId, level);
				}
			} catch (Exception e) {
				writeOpLog(false);
				logger.error("管理员权限配置保存失败," + e.getMessage(), e);
				txHandle.markRollback();
				this.getView().showErrorNotification(
						ResManager.loadKDString("保存失败。", "AdminGroupPermEdit_28", "hrmp-hrcs-formplugin", new Object[0]));
				return false;
			}
		}

		/*
		 * 更新
		 */
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// Org ranges exist only from level 3 down, so the flag alone is not enough.
				String orgChange = pageCache.get(ORG_CHANGE);
				if (StringUtils.isNotEmpty(orgChange) && orgChange.equals(Boolean.TRUE.toString())
						&& level > 2L) {
					saveOrg(adminGroupId, adminGroupIds);
					pageCache.remove(ORG_CHANGE);
				}

				/*
				 * 保存权限档案范围
				 */
				String biz_change = pageCache.get("biz_change");
				if (StringUtils.isNotEmpty(biz_change)) {
					// Uses the business-unit path of saveUnit; its cached tree root and original
					// data are then dropped and the selected tree rebuilt.
					saveUnit("11", adminGroupId, adminGroupIds);
					pageCache.remove("orgTreeRightRoot");
					pageCache.remove(adminGroupId + "_current_BizDatas");
					adminGroupService.buildSelectedOrgTree(adminGroupId, "11", level);
				}

				String buRangeChange = pageCache.get(BU_CHANGE);
				if (StringUtils.isNotEmpty(buRangeChange) && buRangeChange.equals("true")) {
					saveBuRange(adminGroupId, adminGroupIds);
					pageCache.remove(BU_CHANGE);
				}
				// On success, change flags and the permission cache are cleared and the page is
				// marked EDIT, so a second save updates the group instead of inserting it again.
				writeOpLog(true);
				removeCache();
				this.getView().getPageCache().put(CACHE_KEY_PAGE_STATUS, PAGE_STATUS_EDIT);
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "AdminGroupPermEdit_29", "hrmp-hrcs-formplugin", new Object[0]),
						Integer.valueOf(2000));
				return true;
			} catch (Exception e) {
				writeOpLog(false);
				logger.error("管理员权限配置保存失败," + e.getMessage(), e);
				txHandle.markRollback();
				this.getView().showErrorNotification(
						ResManager.loadKDString("保存失败。", "AdminGroupPermEdit_28", "hrmp-hrcs-formplugin", new Object[0]));
				return false;
			}
		}

	}

	/**
	 * Collects the ids of users assigned to the group and notifies them after its system scope
	 * changed.
	 */
	private void notifyAdmin(long adminGroupId) {
		List<Long> userIdList = DB.query(DBRoute.base,
				"SELECT FUSERID FROM T_PERM_USERADMINGROUP WHERE FADMINGROUPID =" + adminGroupId, rs -> {
					List<Long> userIds = Lists.newArrayListWithExpectedSize(16);
					while (rs.next()) {
						Long userId = rs.getLong("FUSERID");
						userIds.add(userId);
					}
					return userIds;
				});
		PermNotifyService.notifyUsers(userIdList);
	}

	/**
	 * Checks the name, then the scopes: a new group must have every scope in the page cache. An
	 * existing group checks only what changed or was loaded, falling back to the database
	 * otherwise. Both paths also require an org range.
	 */
	private boolean dataRequiredVerify(DynamicObject dataEntity) {
		IPageCache pageCache = getPageCache();
		String name = dataEntity.getString("name");
		if (name == null || name.isEmpty()) {
			String tip = ResManager.loadKDString("名称不能为空", "AdminGroupPermEdit_30", "hrmp-hrcs-formplugin",
					new Object[0]);
			FieldTip fieldTip = new FieldTip();
			fieldTip.setSuccess(false);
			fieldTip.setFieldKey("name");
			fieldTip.setTip(tip);
			this.getView().showTipNotification(tip);
			this.getView().showFieldTip(fieldTip);
			return false;
		}

		// Uses the cached page status, so a group saved once in this page is checked as an
		// existing one.
		OperationStatus status = getPageStatus();
		if (status.equals(OperationStatus.ADDNEW)) {
			return checkNull(dataEntity, pageCache) && checkOrgEntry(true);
		} else {
			String tabOrgLoaded = pageCache.get(TAB_ORG_LOADED);
			return checkNullForEdit(dataEntity, pageCache) && checkOrgEntry(!HRStringUtils.isEmpty(tabOrgLoaded));
		}
	}

	/**
	 * Collects one tip per empty scope; each ends with its own comma and the tips are joined
	 * without a separator. The "unassigned data" sentence is added only when some scope is
	 * missing. The required-function-type tip is added separately, so it can appear alone.
	 */
	private boolean checkNull(DynamicObject dataEntity, IPageCache pageCache) {
		List<String> tipList = Lists.newArrayListWithExpectedSize(16);

		String adminGroupPermStr = pageCache.get("Current_SysData");
		if (StringUtils.isEmpty(adminGroupPermStr)
				|| CollectionUtils.isEmpty((Collection<?>) SerializationUtils.fromJsonString(adminGroupPermStr, Set.class))) {

			tipList.add(ResManager.loadKDString("【系统服务管辖范围】，", "AdminGroupPermEdit_7", "hrmp-hrcs-formplugin",
					new Object[0]));
		}

		String appDataStr = pageCache.get("Current_AppData");
		if (StringUtils.isEmpty(appDataStr)
				|| CollectionUtils.isEmpty((Collection<?>) SerializationUtils.fromJsonString(appDataStr, Set.class))) {
			tipList.add(
					ResManager.loadKDString("【应用授权范围】，", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
		}

		// The permission-file scope counts as empty when no right-tree root is cached or the root
		// has no children.
		String permRootNodeStr = pageCache.get("orgTreeRightRoot");

		if (StringUtils.isNotEmpty(permRootNodeStr)) {
			TreeNode rootNode = SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
			List<TreeNode> children = rootNode.getChildren();
			if (children == null || children.size() <= 0) {
				tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin",
						new Object[0]));
			}
		} else {
			tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin",
					new Object[0]));
		}
		if (tipList.size() > 0) {
			tipList.add(ResManager.loadKDString("存在未分配数据，请完善。", "AdminGroupPermEdit_12", "hrmp-hrcs-formplugin",
					new Object[0]));
		}

		boolean masterEmpty = checkBuEntryEmpty(dataEntity);
		if(masterEmpty){
			tipList.add(ResManager.loadKDString("【数据授权范围】中默认分类的职能类型组织必须设置范围", "AdminGroupPermEdit_40", "hrmp-hrcs-formplugin",
					new Object[0]));
		}
		if (tipList.size() > 0) {
			this.getView().showTipNotification(String.join("", tipList));
			return false;
		}
		return true;
	}

	@ExcludeFromJacocoGeneratedReport
	private boolean checkNullForEdit(DynamicObject dataEntity, IPageCache pageCache) {
		List<String> tipList = Lists.newArrayListWithExpectedSize(16);
		String sys_change = pageCache.get("sys_change");
		boolean sysChanged = StringUtils.isNotEmpty(sys_change);

		/*
		 * 检查系统服务管辖范围
		 */
		if (sysChanged) {
			String adminGroupPermStr = pageCache.get("Current_SysData");
			if (StringUtils.isEmpty(adminGroupPermStr) || CollectionUtils
					.isEmpty((Collection<?>) SerializationUtils.fromJsonString(adminGroupPermStr, Set.class))) {
				tipList.add(ResManager.loadKDString("【系统服务管辖范围】，", "AdminGroupPermEdit_7", "hrmp-hrcs-formplugin",
						new Object[0]));
			}
		}

		/*
		 * 检查应用授权范围
		 */
		long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
		String appLoaded = pageCache.get("tree_app_loaded");
		if (HRStringUtils.isEmpty(appLoaded)) {
			/*
			 * 未加载不检查应用，后台检测有没有相关应用数据
			 */
			if (!hasAppPerm(adminGroupId)) {
				tipList.add(ResManager.loadKDString("【应用授权范围】，", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin",
						new Object[0]));
			}
		} else {
			/*
			 * 已加载并选择了，检查缓存
			 */
			String appDataStr = pageCache.get("Current_AppData");
			if (StringUtils.isEmpty(appDataStr)
					|| CollectionUtils.isEmpty((Collection<?>) SerializationUtils.fromJsonString(appDataStr, Set.class))) {
				tipList.add(ResManager.loadKDString("【应用授权范围】，", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin",
						new Object[0]));
			}
		}

		/*
		 * 权限档案范围检查
		 */
		String treeLoaded = getPageCache().get("tree_bizunit_loaded");
		if (HRStringUtils.isEmpty(treeLoaded)) {
			/*
			 * 权限档案树未加载，后台查询是否有权限档案记录
			 */
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
			DynamicObject[] ids = serviceHelper.query("id", new QFilter[] { new QFilter(FIELD_ADMIN_GROUP + ".id", QCP.equals, adminGroupId) });
			if (ids.length <= 0) {
				tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin",
						new Object[0]));
			}
		} else {
			/*
			 * 权限档案树已加载，检查权限档案树有没有选择
			 */
			String permRootNodeStr = pageCache.get("orgTreeRightRoot");
			if (StringUtils.isNotEmpty(permRootNodeStr)) {
				TreeNode rootNode = SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
				List<TreeNode> children = rootNode.getChildren();
				if (children == null || children.size() <= 0) {
					tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11",
							"hrmp-hrcs-formplugin", new Object[0]));
				}
			} else {
				tipList.add(ResManager.loadKDString("【权限档案范围】，", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin",
						new Object[0]));
			}
		}
		if (tipList.size() > 0) {
			tipList.add(ResManager.loadKDString("存在未分配数据，请完善。", "AdminGroupPermEdit_12", "hrmp-hrcs-formplugin",
					new Object[0]));
		}

		boolean masterEmpty = checkBuEntryEmpty(dataEntity);
		if(masterEmpty){
			tipList.add(ResManager.loadKDString("默认分类的职能类型组织必须设置范围", "AdminGroupPermEdit_41", "hrmp-hrcs-formplugin",
					new Object[0]));
		}

		if (tipList.size() > 0) {
			this.getView().showTipNotification(String.join("", tipList));
			return false;
		}
		return true;
	}

	/**
	 * True when a row whose function type is in the required list has no range; rows of other
	 * types may stay empty.
	 */
	private boolean checkBuEntryEmpty(DynamicObject dataEntity) {
		String allAssignedHRBuCaStr = getPageCache().get(ALL_ASSIGNED_HR_BUCA);
		List<String> allAssignedHRBuCa = (List<String>) SerializationUtils.fromJsonString(allAssignedHRBuCaStr,
				List.class);
		DynamicObjectCollection buColl = dataEntity.getDynamicObjectCollection("buentry");
		return buColl.stream().filter(it -> allAssignedHRBuCa.contains(it.getString("butype.id")))
				.anyMatch(it -> org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection(FIELD_BUCA_RANGE)));

	}

	/**
	 * 后台查询是否存在应用授权记录
	 */
	private boolean hasAppPerm(long adminGroupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroupapp");
		QFilter filter = new QFilter(KEY_USERGROUP + ".id", QCP.equals, adminGroupId);
		return serviceHelper.query("id", new QFilter[] { filter }).length > 0;
	}

	/**
	 * 获取页面缓存的状态，未缓存时取打开参数中的状态
	 */
	private OperationStatus getPageStatus() {
		String pageStatus = this.getView().getPageCache().get(CACHE_KEY_PAGE_STATUS);
		if (HRStringUtils.equals(pageStatus, PAGE_STATUS_EDIT)) {
			return OperationStatus.EDIT;
		} else {
			return this.getView().getFormShowParameter().getStatus();
		}

	}

	@ExcludeFromJacocoGeneratedReport
	private boolean saveBaseInfo(long adminGroupId, String number, long level, String longNumber) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
		DynamicObject dataEntity = getModel().getDataEntity();
		String name = dataEntity.getString("name");
		String description = dataEntity.getString("description");
		DynamicObject adminParentGroup = dataEntity.getDynamicObject(FIELD_PARENT_GROUP_ID);

		OperationStatus status = getPageStatus();
		// 新增

		if (OperationStatus.ADDNEW.equals(status)) {

			DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
			long adminScheme = adminParentGroup.getLong("adminscheme.id");
			long adminType = adminParentGroup.getLong("admintype.id");
			dynamicObject.set("id", Long.valueOf(adminGroupId));
			dynamicObject.set("description", description);
			dynamicObject.set("number", number);
			dynamicObject.set("longnumber", longNumber);
			dynamicObject.set("name", name);
			dynamicObject.set("fullname", name);
			dynamicObject.set("level", Long.valueOf(level));
			dynamicObject.set("parent", adminParentGroup);
			dynamicObject.set("adminscheme", Long.valueOf(adminScheme));
			dynamicObject.set("admintype", Long.valueOf(adminType));
			// Domain flag, fixed domain id, enable and status are set to constant values for every
			// new group.
			dynamicObject.set("isdomain", Integer.valueOf(1));
			dynamicObject.set("domain", Long.valueOf(1386267129346523136L));
			dynamicObject.set("enable", "1");
			dynamicObject.set("status", "C");

			OperationResult opResult = OperationServiceHelper.executeOperate("save",
					"perm_admingroup", new DynamicObject[] { dynamicObject },
					OperateOption.create());
			if (!opResult.isSuccess()) {
				this.getView().showErrorNotification(opResult.getMessage());
				return false;
			}
		} else {
			DynamicObject dynamicObject = serviceHelper
					.loadDynamicObject(new QFilter("id", QCP.equals, Long.valueOf(adminGroupId)));
			dynamicObject.set("name", name);
			dynamicObject.set("description", description);
			serviceHelper.updateOne(dynamicObject);
		}
		return true;
	}

	@ExcludeFromJacocoGeneratedReport
	private void saveBuRange(long adminGroupId, List<Long> adminGroupIds) {
		String buRangeStr = getPageCache().get(PAGECACHE_ORIGIN_BUDADATA + adminGroupId);
		/*
		 * 用户组原始数据 { "职能类型1": [组织ID1, 组织ID2, ...], "职能类型2": [组织ID3, 组织ID4, ...], ... }
		 */
		Map<String, List<Object>> originBuData;

		if (buRangeStr != null) {
			originBuData = (Map<String, List<Object>>) SerializationUtils.fromJsonString(buRangeStr, Map.class);
		} else {
			originBuData = new HashMap<>(16);
		}
		Set<String> originBuTypes = new HashSet<>(originBuData.keySet());

		/*
		 * 新数据
		 */
		DynamicObjectCollection buEntry = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BU_ENTRY);

		Map<String, List<Object>> newBuData = new HashMap<>(buEntry.size());
		for (DynamicObject row : buEntry) {
			String buType = row.getString("butype.id");
			if (buType == null) {
				continue;
			}
			List<Object> buRange = row.getDynamicObjectCollection(FIELD_BUCA_RANGE).stream()
					.map(it -> it.getDynamicObject("fbasedataid").get("id")).collect(Collectors.toList());
			if (org.apache.commons.collections.CollectionUtils.isEmpty(buRange)) {
				continue;
			}

			newBuData.put(buType, buRange);
		}

		Set<String> newBuTypes = newBuData.keySet();
		// What remains in originBuTypes are types dropped from the entry; their records are
		// deleted for this group and all descendants.
		originBuTypes.removeAll(newBuTypes);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");

		/*
		 * 删除：旧数据中有、新数据中没有的职能类型
		 */
		if (originBuTypes.size() > 0) {
			final Set<Long> ids = originBuTypes.stream().map(it -> Long.valueOf(it)).collect(Collectors.toSet());
			serviceHelper.deleteByFilter(new QFilter[] {
					new QFilter(FIELD_ADMIN_GROUP, "in", adminGroupIds).and("bucafunc.id", "in", ids) });
		}

		/*
		 * 范围被调减的职能类型：记录被移除的组织，用于清理下级分组中的多余数据
		 */
		Map<String, List<Long>> toBeDeletedBuRange = new HashMap<>(16);

		/* 待更新数据 */
		List<DynamicObject> updateList = new ArrayList<>(newBuData.size());
		/* 待新增数据 */
		List<DynamicObject> addList = new ArrayList<>(newBuData.size());
		/* 遍历新配置的数据 */
		for (Map.Entry<String, List<Object>> entry : newBuData.entrySet()) {
			String buType = entry.getKey();
			// Ids are normalized through String.valueOf so numbers read back from JSON compare
			// equal to those from the entry.
			List<Long> buRange = entry.getValue().stream().map(it -> Long.valueOf(String.valueOf(it)))
					.collect(Collectors.toList());
			List<Object> originBu = originBuData.get(buType);
			if (originBu != null) { // 旧数据中职能类型存在，只处理范围发生过修改的职能类型
				List<Long> originBuRange = originBuData.get(buType).stream()
						.map(it -> Long.valueOf(String.valueOf(it))).collect(Collectors.toList());
				// List equality depends on order: [1,2,3] against [2,3] gives removed [1] and a
				// rebuilt row. The same ids in another order rebuild the row but record nothing to
				// remove.
				if (!originBuRange.equals(buRange)) { // 范围发生修改
					originBuRange.removeAll(buRange); // 去除重复数据，保留的就是被清除掉的数据
					/* 记录清除掉的数据 */
					if (originBuRange.size() > 0) {
						toBeDeletedBuRange.put(buType, originBuRange);
					}

					// The record is expected to exist, because its type was in the original data.
					DynamicObject dynamicObject = serviceHelper.queryOne("id,bucafunc,entryentity.org",
							new QFilter("admingroup", QCP.equals, Long.valueOf(adminGroupId))
									.and("bucafunc", QCP.equals, Long.valueOf(buType)));
					DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
					collection.clear(); // 清空分录后按新范围重建
					for (Object orgId : buRange) {
						DynamicObject row = collection.addNew();
						row.set("org", orgId);
					}
					dynamicObject.set("entryentity", collection);
					updateList.add(dynamicObject);
				}
			} else { // 旧数据中职能类型不存在，新增数据
				DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
				dynamicObject.set("admingroup", Long.valueOf(adminGroupId));
				dynamicObject.set("bucafunc", Long.valueOf(buType));
				DynamicObjectCollection collection = serviceHelper.generateEmptyEntryCollection(dynamicObject,
						"entryentity");
				for (Object orgId : buRange) {
					DynamicObject row = collection.addNew();
					row.set("org", orgId);
				}
				dynamicObject.set("entryentity", collection);
				addList.add(dynamicObject);
			}
		}

		// 保存
		serviceHelper.save(updateList.toArray(new DynamicObject[0]));
		// 保存
		serviceHelper.save(addList.toArray(new DynamicObject[0]));

		// The new data becomes the baseline, so a second save in the same page compares against
		// what was just written.
		getPageCache().put(PAGECACHE_ORIGIN_BUDADATA + adminGroupId, SerializationUtils.toJsonString(newBuData));

		// Orgs removed from a type are also stripped from descendants' records of that type.
		deleteBuExcessData(adminGroupIds, toBeDeletedBuRange, serviceHelper);
	}

	@ExcludeFromJacocoGeneratedReport
	private void deleteBuExcessData(List<Long> adminGroupIds, Map<String, List<Long>> toBeDeletedBuRange,
			HRBaseServiceHelper serviceHelper) {
		Set<Long> buIds = toBeDeletedBuRange.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
		QFilter filter = new QFilter("admingroup.id", "in", adminGroupIds).and("bucafunc.id", "in", buIds);
		DynamicObject[] excessData = serviceHelper.query("id,bucafunc,entryentity.org", new QFilter[] { filter });

		for (DynamicObject excessDatum : excessData) {
			String buId = excessDatum.getString("bucafunc.id");
			List<Long> deleteRange = toBeDeletedBuRange.get(buId);

			DynamicObjectCollection collection = excessDatum.getDynamicObjectCollection("entryentity");

			List<DynamicObject> toDeleteRow = new ArrayList<>(16);
			for (DynamicObject dynamicObject : collection) {
				Object orgIdStr = dynamicObject.get("org.id");
				if (null == orgIdStr) {
					continue;
				}
				long orgId = Long.parseLong(String.valueOf(orgIdStr));
				if (deleteRange.contains(orgId)) {
					toDeleteRow.add(dynamicObject);
				}
			}
			collection.removeAll(toDeleteRow);
		}
		serviceHelper.save(excessData);
	}

	@ExcludeFromJacocoGeneratedReport
	private void saveOrg(long adminGroupId, List<Long> adminGroupIds) {
		String originOrgRangeStr = getPageCache().get(PAGECACHE_ORIGIN_ORGDATA);
		if (!Boolean.TRUE.toString().equals(originOrgRangeStr)) {
			return;
		}

		DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
		Map<Long, List<Long>> orgGroupInDb = Maps.newHashMapWithExpectedSize(16);
		Map<String, Long> structOrgToIdMap = Maps.newHashMapWithExpectedSize(16);

		for (DynamicObject dynamicObject : dynamicObjects) {
			long structId = dynamicObject.getLong(KEY_STRUCT_ID);
			long adminOrgId = dynamicObject.getLong(KEY_ADMINORG_ID);
			List<Long> orgIdList = orgGroupInDb.getOrDefault(structId, Lists.newArrayListWithExpectedSize(16));
			orgIdList.add(Long.valueOf(adminOrgId));
			orgGroupInDb.put(Long.valueOf(structId), orgIdList);
			structOrgToIdMap.put(structId + "#" + adminOrgId, Long.valueOf(dynamicObject.getLong("id")));
		}

		DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ORG_ENTRY);

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
		DynamicObjectCollection addDynCol = new DynamicObjectCollection();

		Map<Long, List<Long>> targetOrgIdsGroup = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dynamicObject : collection) {
			String orgRangeStr = dynamicObject.getString(FIELD_ORG_RANGE);
			if (HRStringUtils.isBlank(orgRangeStr)) {
				continue;
			}
			// split drops trailing empty strings, so the "5;7;" written by closedCallBack yields
			// ["5","7"].
			String[] orgRange = orgRangeStr.split(";");
			long structId = dynamicObject.getLong(KEY_STRUCT_ID);
			List<Long> orgIdList = orgGroupInDb.get(Long.valueOf(structId));

			for (String object : orgRange) {
				long orgId = Long.parseLong(object);
				List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId,
						Lists.newArrayListWithExpectedSize(16));
				targetOrgIds.add(Long.valueOf(orgId));
				targetOrgIdsGroup.put(Long.valueOf(structId), targetOrgIds);

				// Only structure and org pairs not already stored are inserted; existing ones stay
				// untouched.
				if (orgIdList == null || !orgIdList.contains(Long.valueOf(orgId))) {
					DynamicObject newOrg = serviceHelper.generateEmptyDynamicObject();
					newOrg.set(FIELD_ADMIN_GROUP, Long.valueOf(adminGroupId));
					newOrg.set("struct", Long.valueOf(structId));
					newOrg.set(KEY_ADMINORG, Long.valueOf(orgId));
					addDynCol.add(newOrg);
				}
			}
		}

		serviceHelper.save(addDynCol);

		Set<Long> selfToDeleteIds = Sets.newHashSetWithExpectedSize(16);

		// Stored pairs missing from the target are marked for deletion by their record ids; a
		// structure dropped from the entry loses all its orgs.
		for (Map.Entry<Long, List<Long>> entry : orgGroupInDb.entrySet()) {
			Long structId = entry.getKey();
			List<Long> originIdList = entry.getValue();
			if (originIdList == null) {
				originIdList = Lists.newArrayListWithExpectedSize(0);
			}
			List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(structId,
					Lists.newArrayListWithExpectedSize(0));
			List<Long> toDeleteOrgIds = ListUtils.subtract(originIdList, targetOrgIds);

			for (Long toDeleteOrgId : toDeleteOrgIds) {
				selfToDeleteIds.add(structOrgToIdMap.get(structId + "#" + toDeleteOrgId));
			}
		}

		Map<Long, Long> relyonStructMap = getAllRelyonStruct();

		// Descendants are trimmed only when this group lost orgs. A descendant record survives
		// only if its org equals or lies below a target org of the same structure. A structure
		// with no target orgs gives an empty set, so all its descendant records are deleted.
		if (selfToDeleteIds.size() > 0) {
			List<Long> subGroupIds = Lists.newArrayList(adminGroupIds);
			subGroupIds.remove(Long.valueOf(adminGroupId));

			DynamicObjectCollection subAdminGroupOrgDynaColl = serviceHelper.queryOriginalCollection("id,struct.id,adminorg.id",
					new QFilter[] { new QFilter(FIELD_ADMIN_GROUP, QCP.in, subGroupIds) });

			Map<Long, List<Long>> toGetLongNumberStrut = Maps.newHashMapWithExpectedSize(16);
			for (Map.Entry<Long, List<Long>> entry : targetOrgIdsGroup.entrySet()) {
				Long structId = entry.getKey();
				// Long numbers are looked up under the structure a structure relies on, or under
				// itself when it relies on none.
				Long relyonStructId = relyonStructMap.getOrDefault(structId, structId);

				List<Long> orgIds = toGetLongNumberStrut.getOrDefault(relyonStructId,
						Lists.newArrayListWithExpectedSize(dynamicObjects.length));
				orgIds.addAll(entry.getValue());
				toGetLongNumberStrut.put(relyonStructId, orgIds);
			}

			for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
				Long structId = Long.valueOf(dyna.getLong(KEY_STRUCT_ID));
				Long relyonStructId = relyonStructMap.getOrDefault(structId, structId);
				List<Long> orgIds = toGetLongNumberStrut.getOrDefault(relyonStructId,
						Lists.newArrayListWithExpectedSize(dynamicObjects.length));
				
				orgIds.add(Long.valueOf(dyna.getLong(KEY_ADMINORG_ID)));
				toGetLongNumberStrut.put(Long.valueOf(dyna.getLong(KEY_STRUCT_ID)), orgIds);
			}

			Map<String, String> longNumberMap = HRAdminOrgServiceHelper
					.queryCurStructLongNumberByStructAndOrgIds(toGetLongNumberStrut);

			List<Long> subToDeleteIds = Lists.newArrayListWithExpectedSize(16);
			for (DynamicObject dyna : subAdminGroupOrgDynaColl) {
				long structId = dyna.getLong(KEY_STRUCT_ID);
				Long relyonStructId = relyonStructMap.getOrDefault(structId, Long.valueOf(structId));
				long orgId = dyna.getLong(KEY_ADMINORG_ID);
				String longNumber = longNumberMap.get(relyonStructId + "#" + orgId);
				List<Long> targetOrgIds = targetOrgIdsGroup.getOrDefault(Long.valueOf(structId),
						Lists.newArrayListWithExpectedSize(0));
				Set<String> longNumberSet = targetOrgIds.stream()
						.map(targetOrgId -> longNumberMap.get(relyonStructId + "#" + targetOrgId))
						.collect(Collectors.toSet());
				// For example org long number "01!02!05" under target "01!02" is kept, while
				// "01!03" is deleted.
				if (!isSubByLongNumber(longNumber, longNumberSet)) {
					subToDeleteIds.add(Long.valueOf(dyna.getLong("id")));
				}
			}
			Set<Long> toDeleteIds = Sets.newHashSet(selfToDeleteIds);

			toDeleteIds.addAll(subToDeleteIds);
			QFilter toDeleteQfilter = new QFilter("id", "in", toDeleteIds);
			DeleteServiceHelper.delete("hrcs_admingrouporg", new QFilter[] { toDeleteQfilter });
		}
	}

	/**
	 * Maps each structure to the structure it relies on; structures with relyon id 0 are left out,
	 * so callers fall back to the structure itself.
	 */
	private Map<Long, Long> getAllRelyonStruct() {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");
		DynamicObjectCollection dynaColl = helper.queryOriginalCollection("id,relyonstructproject.id",
				new QFilter[] { new QFilter("relyonstructproject.id", QCP.not_equals, Long.valueOf(0L)) });
		Map<Long, Long> relyonStruct = Maps.newHashMapWithExpectedSize(dynaColl.size());
		for (DynamicObject dyna : dynaColl) {
			relyonStruct.put(Long.valueOf(dyna.getLong("id")),
					Long.valueOf(dyna.getLong("relyonstructproject.id")));
		}
		return relyonStruct;
	}

	/**
	 * True when the long number equals a target or begins with target + "!". "01!020" is not under
	 * "01!02", because the separator must follow. An empty target set or long number gives false,
	 * so the record is deleted.
	 */
	private boolean isSubByLongNumber(String longNumber, Set<String> targetLongNumberSet) {
		if (CollectionUtils.isEmpty(targetLongNumberSet) || HRStringUtils.isEmpty(longNumber)) {
			return false;
		}
		for (String targetLongNumber : targetLongNumberSet) {
			if (HRStringUtils.equals(longNumber, targetLongNumber)
					|| longNumber.startsWith(targetLongNumber + "!")) {
				return true;
			}
		}
		return false;
	}

	@ExcludeFromJacocoGeneratedReport
	private void saveApp(Long adminGroupId, List<Long> adminGroupIds) {
		IPageCache pageCache = getPageCache();
		String app_add_set = pageCache.get("app_add_ids");
		String app_del_set = pageCache.get("app_del_ids");
		String originAppDataStr = pageCache.get("Origin_AppData");
		Set<String> originApp;
		if (originAppDataStr != null) {
			originApp = (Set<String>) SerializationUtils.fromJsonString(originAppDataStr, Set.class);
		} else {
			originApp = new HashSet<>(16);
		}

		if (StringUtils.isNotEmpty(app_del_set)) {
			Set<String> appFilter = new HashSet<>(16);
			Set<String> delApps = (Set<String>) SerializationUtils.fromJsonString(app_del_set, Set.class);
			for (String app : delApps) {
				String[] info = app.split("\\|");
				appFilter.add(info[1]);
			}
			if (appFilter.size() > 0) {
				DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[] {
						new QFilter(KEY_USERGROUP, "in", adminGroupIds).and("app", "in", appFilter) });
			}
		}

		if (StringUtils.isNotEmpty(app_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            Set<String> addApps = (Set<String>) SerializationUtils.fromJsonString(app_add_set, Set.class);

            // Apps already stored are removed first so they are not inserted twice.
            addApps.removeAll(originApp);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String app : addApps) {
                String[] info = app.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set(KEY_USERGROUP, adminGroupId);
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }

            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }

            // A size above 1 means there are descendants besides the group itself.
            if (adminGroupIds.size() > 1) {
                Map<String, Object> excessData = getExcessData(APP, adminGroupId, adminGroupIds);

                Set<Long> groupFilter = (Set<Long>) excessData.get(KEY_GROUP);
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<String> appFilter = (Set<String>) excessData.get(KEY_BIZAPP);

                    DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{
                          new QFilter(KEY_USERGROUP, "in", adminGroupIds).and("app", QCP.in, appFilter)
                    });
                }
            }
        }
	}

	@ExcludeFromJacocoGeneratedReport
	private void saveUnit(String viewType, Long adminGroupId, List<Long> subAdminGroups) {
		String meta;
		String originDataKey;
		String addKey;
		String delKey;
		int excessType = 0;

		if ("11".equals(viewType)) {
			meta = "hrcs_admingroupfile";
			originDataKey = "_BizDatas";
			addKey = "biz_add_ids";
			delKey = "biz_del_ids";
			excessType = BIZ;
		} else {
			meta = "perm_admingrouporg";
			originDataKey = "_AdminOrgDatas";
			addKey = "admin_add_ids";
			delKey = "admin_del_ids";
			excessType = ADMIN;
		}

		IPageCache pageCache = getPageCache();
		String add_set = pageCache.get(addKey);
		String del_set = pageCache.get(delKey);
		// The original-data key must already be cached for this group; saveUnit has no empty
		// fallback for it.
		Set<String> originData = (Set<String>) SerializationUtils
				.fromJsonString(pageCache.get(adminGroupId + originDataKey), Set.class);
		Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());
		if (StringUtils.isNotEmpty(del_set)) {
			Set<Long> orgFilter = new HashSet<>(16);
			Set<String> delOrgs = (Set<String>) SerializationUtils.fromJsonString(del_set, Set.class);
			for (String orgId : delOrgs) {
				orgFilter.add(Long.parseLong(orgId));
			}
			if (orgFilter.size() > 0) {
				DeleteServiceHelper.delete(meta,
						new QFilter[] { new QFilter(FIELD_ADMIN_GROUP, "in", subAdminGroups).and("org", "in", orgFilter) });
			}
		}

		if (StringUtils.isNotEmpty(add_set)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(meta);

			Set<String> addOrgs = (Set<String>) SerializationUtils.fromJsonString(add_set, Set.class);
			addOrgs.removeAll(originOrg);
			List<DynamicObject> addList = new ArrayList<>(10);
			for (String orgId : addOrgs) {

				DynamicObject dynamicObject = new DynamicObject(dataEntityType);
				dynamicObject.set(FIELD_ADMIN_GROUP, adminGroupId);
				dynamicObject.set("org", orgId);
				addList.add(dynamicObject);
			}

			if (addList.size() > 0) {
				SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
			}

			if (subAdminGroups.size() > 1) {
				Map<String, Object> excessData = getExcessData(excessType, adminGroupId, subAdminGroups);

				Set<Long> groupFilter = (Set<Long>) excessData.get(KEY_GROUP);

				if (!CollectionUtils.isEmpty(groupFilter)) {
					Set<Long> orgFilter = (Set<Long>) excessData.get(KEY_ORG);

					DeleteServiceHelper.delete(meta, new QFilter[] { new QFilter(FIELD_ADMIN_GROUP, "in", groupFilter)
							.and("org", "in", orgFilter) });
				}
			}
		}
	}

	/**
	 * Finds descendant rows with no matching row for this group. For APP with ids 1,2 and group 1:
	 * SELECT t1.fusergroupid, t1.fappid FROM t_perm_admingroupapp t1 WHERE t1.fusergroupid IN
	 * (1,2) AND NOT EXISTS (SELECT 1 FROM t_perm_admingroupapp t2 WHERE t2.fappid = t1.fappid AND
	 * t2.fusergroupid =1). The group's own rows always match themselves, so only descendants
	 * appear.
	 */
	private Map<String, Object> getExcessData(int dataType, Long adminGroupId, List<Long> subAdminGroups) {
		StringBuilder adminGroupIdsBf = new StringBuilder();
		for (Long subAdminGroup : subAdminGroups) {
			adminGroupIdsBf.append(subAdminGroup).append(',');
		}
		// Drops the trailing comma; callers pass more than one id, so the builder is never empty
		// here.
		adminGroupIdsBf.deleteCharAt(adminGroupIdsBf.length() - 1);
		String adminGroupIds = adminGroupIdsBf.toString();

		String table = "";
		String field1 = "";
		String field2 = "";

		switch (dataType) {
		case APP:

			table = "t_perm_admingroupapp ";
			field1 = "t1.fusergroupid, t1.fappid ";
			field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =";
			break;

		case BIZ:
		case ADMIN:
			/**
			 * 2:业务单元主数据 3：管理组织主数据
			 */
			table = "t_perm_admingrouporg ";
			field1 = "t1.fusergroupid, t1.forgid ";
			field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";

			// BIZ reads the business-unit table and ADMIN the org table; the columns are the same.
			if (dataType == 2) {
				table = "t_perm_admingroupbizunit ";
			}

			break;
		case SYS:

			table = "t_perm_admingroupfunperm ";
			field1 = "t1.fusergroupid, t1.fappid, t1.fentitynum, t1.fpermitemid ";
			field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fentitynum = t1.fentitynum AND t2.fpermitemid = t1.fpermitemid AND t2.fusergroupid = ";
			break;
		}

		StringBuilder sql = new StringBuilder().append("SELECT ").append(field1).append("FROM ").append(table)
				.append("t1 WHERE t1.fusergroupid IN (").append(adminGroupIds)
				.append(") AND NOT EXISTS (SELECT 1 FROM ").append(table).append(field2).append(adminGroupId)
				.append(")");

		Map<String, Object> result = DB.query(DBRoute.permission, sql.toString(),
				new ResultSetHandler<Map<String, Object>>() {

					@Override
					public Map<String, Object> handle(ResultSet rs) throws Exception {
						// Each column goes into its own set, so callers filter on each set
						// separately rather than on exact row combinations.
						Map<String, Object> result = new HashMap<>(16);

						switch (dataType) {
						case SYS:

							Set<Long> sysGroupFilter = new HashSet<>(16);
							result.put(KEY_GROUP, sysGroupFilter);
							Set<String> sysAppFilter = new HashSet<>(100);
							result.put(KEY_BIZAPP, sysAppFilter);
							Set<String> sysEntityFilter = new HashSet<>(100);
							result.put(KEY_ENTITY, sysEntityFilter);
							Set<String> sysPermFilter = new HashSet<>(100);
							result.put(KEY_PERMITEM, sysPermFilter);
							while (rs.next()) {
								sysGroupFilter.add(Long.valueOf(rs.getLong("fusergroupid")));
								sysAppFilter.add(rs.getString("fappid"));
								sysEntityFilter.add(rs.getString("fentitynum"));
								sysPermFilter.add(rs.getString("fpermitemid"));
							}
							break;
						case BIZ:
						case ADMIN:
							Set<Long> orgGroupFilter = new HashSet<>(16);
							result.put(KEY_GROUP, orgGroupFilter);
							Set<Long> orgOrgFilter = new HashSet<>(100);
							result.put(KEY_ORG, orgOrgFilter);
							while (rs.next()) {
								orgGroupFilter.add(Long.valueOf(rs.getLong("fusergroupid")));
								orgOrgFilter.add(Long.valueOf(rs.getLong("forgid")));
							}
							break;
						case APP:

							Set<Long> appGroupFilter = new HashSet<>(16);
							result.put(KEY_GROUP, appGroupFilter);
							Set<String> appFilter = new HashSet<>(100);
							result.put(KEY_BIZAPP, appFilter);
							while (rs.next()) {
								appGroupFilter.add(Long.valueOf(rs.getLong("fusergroupid")));
								appFilter.add(rs.getString("fappid"));
							}
							break;
						}
						return result;
					}
				});

		return result;
	}

	@ExcludeFromJacocoGeneratedReport
	private void saveSysPerm(Long adminGroupId, List<Long> adminGroupIds) {
		IPageCache pageCache = getPageCache();
		String sys_add_set = pageCache.get("sys_add_ids");
		String sys_del_set = pageCache.get("sys_del_ids");

		Set<String> originPerm = (Set<String>) SerializationUtils
				.fromJsonString(pageCache.get("Origin_SysData"), Set.class);

		if (StringUtils.isNotEmpty(sys_del_set)) {

			Set<String> delPerms = (Set<String>) SerializationUtils.fromJsonString(sys_del_set, Set.class);

			QFilter adminGroupQfilter = new QFilter("usergroup", "in", adminGroupIds);
			QFilter multiPermItemQfilter = null;

			int count = 0;
			int allCount = 0;
			// Deletes in batches of at most 500 OR-ed items, the last batch flushed when allCount
			// reaches the set size; 1200 removals give calls of 500, 500 and 200.
			for (String delPerm : delPerms) {

				String[] info = delPerm.split("\\|");

				QFilter permItemQfilter = new QFilter("app", "=", info[0]);
				permItemQfilter.and(new QFilter("entitynum", "=", info[1]));
				permItemQfilter.and(new QFilter("permitem", "=", info[2]));

				if (multiPermItemQfilter == null) {
					multiPermItemQfilter = permItemQfilter;
				} else {
					multiPermItemQfilter.or(permItemQfilter);
				}

				++count;
				++allCount;

				if (count >= 500 || allCount == delPerms.size()) {
					DeleteServiceHelper.delete("perm_admingroupfunperm",
							new QFilter[] { adminGroupQfilter, multiPermItemQfilter });
					multiPermItemQfilter = null;
					count = 0;
				}
			}
		}

		if (StringUtils.isNotEmpty(sys_add_set)) {

			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");

			// Despite its name this set holds the added items; original items are subtracted so
			// existing ones are not inserted again.
			Set<String> delPerms = (Set<String>) SerializationUtils.fromJsonString(sys_add_set, Set.class);
			delPerms.removeAll(originPerm);
			List<DynamicObject> addList = new ArrayList<>(10);
			for (String delPerm : delPerms) {

				String[] info = delPerm.split("\\|");
				DynamicObject dynamicObject = new DynamicObject(dataEntityType);
				dynamicObject.set(KEY_USERGROUP, adminGroupId);
				dynamicObject.set("app", info[0]);
				dynamicObject.set("entitynum", info[1]);
				dynamicObject.set("permitem", info[2]);
				addList.add(dynamicObject);
			}
			if (addList.size() > 0) {

				SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
			}

			if (adminGroupIds.size() > 1) {

				Map<String, Object> excessData = getExcessData(SYS, adminGroupId, adminGroupIds);

				Set<Long> groupFilter = (Set<Long>) excessData.get(KEY_GROUP);

				if (!CollectionUtils.isEmpty(groupFilter)) {

					Set<String> appFilter = (Set<String>) excessData.get(KEY_BIZAPP);
					Set<String> entityFilter = (Set<String>) excessData.get(KEY_ENTITY);
					Set<String> permItemFilter = (Set<String>) excessData.get(KEY_PERMITEM);

					DeleteServiceHelper.delete("perm_admingroupfunperm",
							new QFilter[] { new QFilter(KEY_USERGROUP, "in", groupFilter).and("app", "in", appFilter)
									.and("entitynum", "in", entityFilter).and("permitem", "in", permItemFilter) });
				}
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void removeCache() {
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.batchRemove(Arrays.asList("dataChanged",
				/*
				 * 系统管理服务范围
				 */
				"sys_change", "sys_add_ids", "sys_del_ids",
				/*
				 * 业务管辖范围
				 */
				"biz_change", "biz_add_ids", "biz_del_ids",
				/*
				 * 组织管辖范围
				 */
				"admin_change", "admin_add_ids", "admin_del_ids",
				/*
				 * 应用授权范围
				 */
				"app_change", "app_add_ids", "app_del_ids",
				/*
				 * 职能类型范围变更
				 */
				BU_CHANGE,
				/*
				 * 组织架构范围变更
				 */
				ORG_CHANGE));

		/*
		 * 清理权限缓存
		 */
		HRPermCacheMgr.clearAllCache();
	}

	/**
	 * Called on close, so a reopened page reloads parent orgs, org rows and function-type ranges.
	 */
	private void removeOriginDataCache(long adminGroupId) {
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.batchRemove(Arrays.asList("parentOrgIds", PAGECACHE_ORIGIN_ORGDATA, PAGECACHE_ORIGIN_BUDADATA + adminGroupId));
	}

	/**
	 * A present isAddNew param logs the operation as a new group, otherwise as a change;
	 * afterConfirm removes that param after the first save.
	 */
	private void writeOpLog(boolean isSuccess) {
		ILogService service = ServiceFactory.getService(ILogService.class);
		AppLogInfo appLogInfo = new AppLogInfo();
		String isAddNew = (String) this.getView().getFormShowParameter().getCustomParam("isAddNew");
		String opName;
		if (HRStringUtils.isEmpty(isAddNew)) {
			opName = ResManager.loadKDString("修改", "AdminGroupPermEdit_31", "hrmp-hrcs-formplugin", new Object[0]);
			appLogInfo.setOpName(opName);
		} else {
			opName = ResManager.loadKDString("新增", "AdminGroupPermEdit_32", "hrmp-hrcs-formplugin", new Object[0]);
			appLogInfo.setOpName(opName);
		}

		if (isSuccess) {
			appLogInfo.setOpDescription(
					String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AdminGroupPermEdit_33",
							"hrmp-hrcs-formplugin", new Object[0]), getModel().getValue("number"), opName));
		} else {
			appLogInfo.setOpDescription(ResManager.loadKDString("%s操作执行失败", "AdminGroupPermEdit_34",
					"hrmp-hrcs-formplugin", new Object[] { opName }));
		}
		appLogInfo.setBizObjID("perm_admingroup");
		appLogInfo.setBizAppID(
				PermCommonUtil.getAppIdFromSuspectedAppNum(this.getView().getFormShowParameter().getAppId()));
		appLogInfo.setUserID(RequestContext.get().getCurrUserId());
		service.addLog(appLogInfo);
	}

	/**
	 * When the tab is loaded, only rows whose structure classification has team type 1010 count,
	 * and at least one must have a range; their count goes into the tip. Otherwise all structures
	 * with that team type are counted from the database, and the group needs a stored range in
	 * one.
	 */
	private boolean checkOrgEntry(boolean tabOrgLoaded) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		int count = 0;

		if (tabOrgLoaded) {
			DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection(KEY_ORG_ENTRY);
			List<Long> sortIdList = Lists.newArrayListWithExpectedSize(orgEntry.size());
			for (DynamicObject dynamicObject : orgEntry) {
				sortIdList.add(Long.valueOf(dynamicObject.getLong("struct.otclassify.id")));
			}
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_otclassify");
			DynamicObject[] sortResults = serviceHelper.loadDynamicObjectArray(sortIdList.toArray());
			Map<Long, Long> typeIdMap = Arrays.<DynamicObject>stream(sortResults)
					.collect(Collectors.toMap(re -> Long.valueOf(re.getLong("id")),
							re -> Long.valueOf(re.getLong("teamtype.id"))));

			boolean hasValue = false;
			for (DynamicObject dynamicObject : orgEntry) {

				Long teamTypeId = typeIdMap.get(Long.valueOf(dynamicObject.getLong("struct.otclassify.id")));
				if (teamTypeId.longValue() == 1010L) {
					String orgRangeStr = dynamicObject.getString(FIELD_ORG_RANGE);
					if (HRStringUtils.isNotEmpty(orgRangeStr)) {
						hasValue = true;
					}
					++count;
				}
			}

			if (!hasValue) {
				this.getView()
				.showTipNotification(ResManager.loadKDString("前%s个组织架构中必须设置任意一个组织架构范围值。",
						"AdminGroupPermEdit_36", "hrmp-hrcs-formplugin", new Object[] { Integer.valueOf(count) }));
				return false;
			}
		} else {
			long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
			DynamicObject[] ranges = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
			DynamicObject[] structResults = serviceHelper.loadDynamicObjectArray(
					new QFilter[] { new QFilter("otclassify.teamtype.id", "=", Long.valueOf(1010L)) });
			Map<Long, List<DynamicObject>> orgGroup = Arrays.<DynamicObject>stream(ranges)
					.collect(Collectors.groupingBy(ra -> Long.valueOf(ra.getLong(KEY_STRUCT_ID))));
			boolean hasValue = false;
			for (DynamicObject structResult : structResults) {
				List<DynamicObject> orgRange = orgGroup.get(Long.valueOf(structResult.getLong("id")));
				if (!CollectionUtils.isEmpty(orgRange)) {
					hasValue = true;
				}
				++count;
			}

			if (!hasValue) {
				this.getView()
				.showTipNotification(ResManager.loadKDString("前%s个组织架构中必须设置任意一个组织架构范围值。",
						"AdminGroupPermEdit_36", "hrmp-hrcs-formplugin", new Object[] { Integer.valueOf(count) }));
				return false;
			}

		}
		return true;
	}

	/**
	 * Returns false when every org and function-type row has a range, so the save goes ahead at
	 * once. Otherwise it shows a Yes/No confirm and returns true; the save resumes in
	 * confirmCallBack.
	 */
	private boolean confirm(DynamicObject dynamicObject) {
		DynamicObjectCollection buColl = dynamicObject.getDynamicObjectCollection("buentry");
		DynamicObjectCollection orgColl = dynamicObject.getDynamicObjectCollection("orgentry");
		boolean orgEmpty = orgColl.stream().anyMatch(it -> HRStringUtils.isEmpty(it.getString(FIELD_ORG_RANGE)));
		boolean buEmpty = buColl.stream()
				.anyMatch(it -> org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection(FIELD_BUCA_RANGE)));
		if (!orgEmpty && !buEmpty) {
			return false;
		}

		this.getView().showConfirm(
				ResManager.loadKDString(
						"【数据授权范围】页签中，存在未设置范围的组织架构或职能类型组织，是否继续保存？",
						"AdminGroupPermEdit_37", "hrmp-hrcs-formplugin", new Object[0]),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener("save"));

		return true;
	}

	@ExcludeFromJacocoGeneratedReport
	private void afterConfirm(DynamicObject dataEntity, String preData, String itemKey) {
		long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
		String langStr = RequestContext.get().getLang().name();

		HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy<>(this,IAdminGroupPermSubPlugin.class, "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick",null);
		proxy.callAfter(plugin -> { plugin.doSave(new AdminGroupPermSubBO(getModel(),getView())); return null; });
		// 保存后不再视为新增
		this.getView().getFormShowParameter().getCustomParams().remove("isAddNew");

		if(PermCommonUtil.isEnablePermLog()){
			String afterData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, true, preData);
			String adminGroupName = dataEntity.getString("name");
			String adminGroupNunber = dataEntity.getString("number");
			String opbtn = ConstantsHelper.getSave();
			adminGroupPermSave2PermLog(itemKey, opbtn,String.valueOf(adminGroupId),adminGroupNunber,adminGroupName,preData,afterData);
		}
		lockSonSave();
	}

	/**
	 * Loads structures whose enable value is "1" or "0", looks up whether each one's team type is
	 * system preset, and orders them with that map through HRAdminGroupService.
	 */
	private List<DynamicObject> getOrgStructList() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
		DynamicObject[] results = serviceHelper.loadDynamicObjectArray(
				new QFilter[] { new QFilter("enable", "in", new String[] { "1", "0" }) });
		List<Long> typeIdList = Lists.newArrayListWithExpectedSize(results.length);
		List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
		for (DynamicObject result : results) {
			typeIdList.add(Long.valueOf(result.getLong("otclassify.teamtype.id")));
			dynList.add(result);
		}

		HRBaseServiceHelper typeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
		DynamicObject[] typeResults = typeServiceHelper.loadDynamicObjectArray(typeIdList.toArray());

		Map<Long, Boolean> typeMap = Arrays.<DynamicObject>stream(typeResults)
				.collect(Collectors.toMap(r -> Long.valueOf(r.getLong("id")), r -> Boolean.valueOf(r.getBoolean("issyspreset"))));

		sorted(dynList, typeMap);

		return dynList;
	}

	private void sorted(List<DynamicObject> dynList, Map<Long, Boolean> typeMap) {
		HRAdminGroupService.sorted(dynList, typeMap);
	}

	/**
	 * 加载缓存数据
	 */
	private void loadLockCache() {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		String number = dataEntity.getString("number");
		DynamicObject parentGroup = dataEntity.getDynamicObject(FIELD_PARENT_GROUP_ID);
		String longNumber = parentGroup.getString("longnumber") + "." + number;
		DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
				new QFilter[] { new QFilter("longnumber", QCP.like, longNumber + "%") });
		List<Long> adminGroupIds = new ArrayList<>(10);
		for (DynamicObject adminGroup : adminGroups) {
			adminGroupIds.add(adminGroup.getLong("id"));
		}
		IHRAppCache appCache = HRAppCache.get("hrcs");
		String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
		Map<String, Map<String, Object>> groupCacheMap;
		if (HRStringUtils.isEmpty(groupCacheStr)) {
			groupCacheMap = Maps.newHashMapWithExpectedSize(adminGroups.length);
		} else {
			groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupCacheStr, Map.class);
		}

		long id = dataEntity.getLong(KEY_USERGROUP);
		// 移除自身
		adminGroupIds.removeIf(groupId -> groupId.equals(Long.valueOf(id)));
		for (Long adminGroupId : adminGroupIds) {
			Map<String, Object> lockMap = groupCacheMap.getOrDefault(adminGroupId + "", Maps.newHashMapWithExpectedSize(3));
			List<Long> openParentIdList = (List<Long>) lockMap.getOrDefault("openParent", Lists.newArrayListWithExpectedSize(10));
			openParentIdList.add(Long.valueOf(dataEntity.getLong(KEY_USERGROUP)));
			lockMap.put("openParent", openParentIdList);
			groupCacheMap.put(adminGroupId + "", lockMap);
		}

		Map<String, Object> lockMap = groupCacheMap.get(id + "");

		if (lockMap != null) {
			lockMap.put("sonOpen", Boolean.TRUE);
		} else {
			lockMap = Maps.newHashMapWithExpectedSize(3);
			lockMap.put("sonOpen", Boolean.TRUE);
			groupCacheMap.put(id + "", lockMap);
		}

		appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupCacheMap));
	}

	/**
	 * After this group saves, every entry listing it in openParent whose sonOpen is TRUE gets lock
	 * TRUE; isLock then blocks that descendant's save until its editor is reopened.
	 */
	private void lockSonSave() {
		IHRAppCache appCache = HRAppCache.get("hrcs");
		String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
		if (!HRStringUtils.isEmpty(groupCacheStr)) {
			Map<String, Map<String, Object>> groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils
					.fromJsonString(groupCacheStr, Map.class);

			DynamicObject dataEntity = getModel().getDataEntity(true);
			long id = dataEntity.getLong(KEY_USERGROUP);
			groupCacheMap.forEach((key, value) -> {
				List<Long> openParentIdList = (List<Long>) value.get("openParent");
				if (!CollectionUtils.isEmpty(openParentIdList)) {
					Boolean sonOpen = (Boolean) value.get("sonOpen");
					if (openParentIdList.contains(Long.valueOf(id)) && Boolean.TRUE.equals(sonOpen)) {
						value.put("lock", Boolean.TRUE);
					}
				}
			});
			appCache.put("hrcs_admingroupdetail",
					SerializationUtils.toJsonString(groupCacheMap));
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void removeAppCache() {
		IHRAppCache appCache = HRAppCache.get("hrcs");
		String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
		if (!HRStringUtils.isEmpty(groupCacheStr)) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			Map<String, Map<String, Object>> groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils
					.fromJsonString(groupCacheStr, Map.class);
			Iterator<Map.Entry<String, Map<String, Object>>> iterator = groupCacheMap.entrySet().iterator();
			long id = dataEntity.getLong(KEY_USERGROUP);
			while (iterator.hasNext()) {
				Map.Entry<String, Map<String, Object>> next = iterator.next();
				String key = next.getKey();

				if (HRStringUtils.equals(key, id + "")) {
					next.getValue().put("lock", Boolean.FALSE);
					next.getValue().put("sonOpen", Boolean.FALSE);
				} else {
					List<Long> openParentIdList = (List<Long>) ((Map<?, ?>) next.getValue()).get("openParent");
					if (openParentIdList != null) {
						openParentIdList.removeIf(pId -> id == pId.longValue());
					}
					if (CollectionUtils.isEmpty(openParentIdList)) {
						iterator.remove();
					}
				}
			}
			appCache.put("hrcs_admingroupdetail",
					SerializationUtils.toJsonString(groupCacheMap));
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private boolean isLock() {
		IHRAppCache appCache = HRAppCache.get("hrcs");
		String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
		if (!HRStringUtils.isEmpty(groupCacheStr)) {
			Map<String, Map<String, Object>> groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupCacheStr, Map.class);

			DynamicObject dataEntity = getModel().getDataEntity(true);
			long id = dataEntity.getLong(KEY_USERGROUP);
			Map<String, Object> dataMap = groupCacheMap.get(id + "");
			if (dataMap != null) {
				Boolean isLock = (Boolean) dataMap.get("lock");
				if (Boolean.TRUE.equals(isLock)) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"保存失败，上级管理员权限变动，请退出后重新打开", "AdminGroupPermEdit_38", "hrmp-hrcs-formplugin", new Object[0]));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears page-cached original data and this editor's marks in the shared lock entry.
	 */
	private void removeCacheByClose() {
		DynamicObject dataEntity = getModel().getDataEntity();
		long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
		removeOriginDataCache(adminGroupId);
		removeAppCache();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		if (null == returnData) {
			return;
		}
		int index = getModel().getEntryCurrentRowIndex(KEY_ORG_ENTRY);
		if (HRStringUtils.equals("haos_customortreelistf7", actionId)) {
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
			Object[] pks = listSelectedRows.getPrimaryKeyValues();

			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
			DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name", new QFilter[] { new QFilter("id", "in", pks) });
			String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));

			getModel().setValue(FIELD_ORG_NAME, orgTeamNames, index);

			StringBuilder orgIdStr = new StringBuilder();
			for (Object pk : pks) {
				orgIdStr.append(pk).append(";");
			}

			getModel().setValue(FIELD_ORG_RANGE, orgIdStr.toString(), index);
		}
	}
}
