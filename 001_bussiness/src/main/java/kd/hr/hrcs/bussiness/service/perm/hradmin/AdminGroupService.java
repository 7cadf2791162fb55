/*
 * Drives an admin-group permission edit form: it builds paired to-assign and assigned trees for
 * business units, applications and permission items, and keeps their data, checked node ids and
 * pending add and delete id sets as JSON in the host plugin's page cache, so each request restores
 * state from there. The constructor takes the plugin, and initialize must run next to load name
 * maps and register listeners. Node ids encode their path, such as "app#a|c" and "permitem#p@e|a",
 * while org rows travel as "_split_"-joined id, name, space-separated long number, corporate flag
 * and number. Add and remove actions update the pending caches and then redraw the assigned tree.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * One instance wraps one host plugin; its instance fields are working copies that initialize and
 * the tree builders reload from, and write back to, the page cache, because the cache is what
 * persists between requests.
 */
@SuppressWarnings("all")
public class AdminGroupService {
    /**
     * One flat map holds app ids, entity numbers and permission item ids as keys, filled with
     * putIfAbsent by the three left-tree builders and saved under "sysNodeNameMap";
     * getSelectPermRootNode drops any key whose app, entity or item name is missing here, so a
     * left tree must be built before an assigned tree can show those names.
     */
    private Map<String/*id*/, String/*name*/> sysNodeNameMap;//存储应用、实体、权限项名称
    /**
     * Filled by initAppTree with cloud and app names and read by buildSelectedAppTree and the app
     * search, which is why loadAppTab builds the left app tree before the right one.
     */
    private Map<String/*id*/, String/*name*/> appNodeNameMap;//存储应用和云名称
    /**
     * Replaced as a whole by queryOrgLongNumberByAdminGroupId when it builds the left
     * business-unit data; checkTreeNode and adjustEntry look node ids up here to recover the
     * "_split_" row of an org.
     */
    private Map<String/*id*/, String> bizUnitNodeMap;//存储业务单元id,所在树节点数据(包括，id_名称_长编码_是否法人_编码).通过节点名称检索
    /**
     * Loaded by initBizUnitMap before any org query; the names it holds become the text after
     * "(number) " in each org row.
     */
    private Map<String/*id*/, String/*name*/> allOrgNameMap;//存储所有组织名称
    /**
     * Read by the org query handler: a pattern type of "1" or "2" marks the org as corporate and
     * gives its node the corporate icon.
     */
    private Map<String/*id*/, String> orgPatternTypeMap;//存储所有组织类型
    private Map<String/*id*/, String/*name*/> appIdNameMap;//存储所有应用id,名称
    private Map<String/*id*/, String/*name*/> entityNumNameMap;//存储所有主实体code,名称
    /**
     * App ids listed under the "hr" admin domain; getCloudNode and getCloudNodeId use membership
     * here to place app nodes under the HR cloud node rather than the system cloud node.
     */
    private Set<String> HRapp;//人力云空间下所有应用id
    /**
     * Each value is split on '|' into cloud id, cloud number and cloud name, in that order, as
     * getCloudId and the permission tree builders read it.
     */
    private Map<String, String> appCloudInfoMap;//应用id,应用所属云的id,number,name，用于减少循环中的查询
    private static final String KEY_GROUP = "key_group";
    private static final String KEY_ORG = "key_org";
    private static final String KEY_BIZAPP = "key_bizapp";
    private static final String KEY_ENTITY = "key_entity";
    private static final String KEY_PERMITEM = "key_permitem";
    /**
     * Suffixed with an admin group id by queryBuRange, so each group's function-to-org map is
     * cached separately.
     */
    private static final String PAGECACHE_ORIGIN_BUDADATA = "orignBuData";
    private static final String FIELD_PARENT_GROUP_ID = "parentgroupid";
    private static final String FIELD_ORG_RANGE = "orgrange";
    private static final String FIELD_ORG_NAME = "orgname";
    private static final String FIELD_BUCA_RANGE = "bucarange";
    private static final String FIELD_BU_TYPE = "butype";
    private static final String FIELD_BU_CLASS = "buclass";
    private static final String FIELD_ADMIN_GROUP = "admingroup";
    /**
     * Page cache key for the set of built-in function ids gathered from every assigned app by
     * buildSelectedAppTree.
     */
    private static final String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";
    private static final String BU_CHANGE = "bu_change";
    private static final String BU_REDRAWN = "bu_redrawn";
    private static final String ORG_CHANGE = "org_change";
    private static final String KEY_BU_ENTRY = "buentry";
    private static final String KEY_ORG_ENTRY = "orgentry";
    /**
     * Static, but assigned by every constructor call, so the logger given to the newest instance
     * is the one all instances write to.
     */
    private static Log LOGGER;
    public HRAdminGroupPermHelper hrAdminGroupPermHelper;
    /**
     * Holds "entityTypeId_permItemId" pairs; it is loaded only while empty, so whichever of
     * initSysRightTree, initSysLeftTreeNormal or initHRCloud runs first on this instance decides
     * its contents for the rest.
     */
    private Set<String> allEntityFuncPerms = Sets.newHashSetWithExpectedSize(16);//都有功能点权限的主实体和权限项组合
    /**
     * Filled with three fixed cloud ids by initialize; permission rows whose app belongs to a
     * cloud outside this set are left out of every permission tree.
     */
    private Set<String> cloudSet = Sets.newHashSetWithExpectedSize(16);
    @SuppressWarnings("rawtypes")
    private AbstractBasePlugIn formPlugin;

    private static final String KEY_STRUCT = "struct";
    private static final String KEY_STRUCT_ID = "struct.id";

    private static final String KEY_ADMINORG_ID = "adminorg.id";
    private static final String KEY_ADMINORG = "adminorg";

    private static final String KEY_USERGROUP = "usergroup";
    /**
     * In batch mode the delete caches are never updated and the level thresholds in
     * beforeF7Select, showOrgF7 and initSysLeftTree shift, because a batch edit starts from the
     * parent group rather than an existing one.
     */
    private boolean isBatchAuth;

    /**
     * The helper is built from the plugin's page cache here, so the plugin must already have a
     * view when the service is created.
     */
    public AdminGroupService(@SuppressWarnings("rawtypes") AbstractBasePlugIn formPlugin, Log LOGGER,
            boolean isBatchAuth) {
        this.formPlugin = formPlugin;
        AdminGroupService.LOGGER = LOGGER;
        this.hrAdminGroupPermHelper = new HRAdminGroupPermHelper(this.getPageCache());
        this.isBatchAuth = isBatchAuth;
    }

    /**
     * Each map is restored from the page cache when present; otherwise the three tree maps start
     * empty and the app, entity and cloud maps are fetched once and stored as big objects, so
     * later requests skip those lookups. It must run before any tree method, since they all
     * dereference these fields.
     */
    public void initialize() {
        IPageCache pageCache = getPageCache();
        String sysNodeNameMapStr = pageCache.get("sysNodeNameMap");
        if (StringUtils.isNotEmpty(sysNodeNameMapStr)) {
            this.sysNodeNameMap = SerializationUtils.fromJsonString(sysNodeNameMapStr, Map.class);
        } else {
            this.sysNodeNameMap = new HashMap<>(16);
        }
        String appNodeNameMapStr = pageCache.get("appNodeNameMap");
        if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
            this.appNodeNameMap = SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
        } else {
            this.appNodeNameMap = new HashMap<>(16);
        }
        String bizUnitNodeMapStr = pageCache.get("bizUnitNodeMap");
        if (StringUtils.isNotEmpty(bizUnitNodeMapStr)) {
            this.bizUnitNodeMap = SerializationUtils.fromJsonString(bizUnitNodeMapStr, Map.class);
        } else {
            this.bizUnitNodeMap = new HashMap<>(16);
        }
        String appIdNameMapStr = pageCache.getBigObject("appIdNameMap");
        if (StringUtils.isNotEmpty(appIdNameMapStr)) {
            appIdNameMap = SerializationUtils.fromJsonString(appIdNameMapStr, Map.class);
        } else {
            appIdNameMap = AppHelper.getAllAppIdNameMap();
            pageCache.putBigObject("appIdNameMap", SerializationUtils.toJsonString(appIdNameMap));
        }
        String entityNumNameMapStr = pageCache.getBigObject("entityNumNameMap");
        if (StringUtils.isNotEmpty(entityNumNameMapStr)) {
            entityNumNameMap = SerializationUtils.fromJsonString(entityNumNameMapStr, Map.class);
        } else {
            entityNumNameMap = PermCommonUtil.getAllEntNumAndNameMap();
            pageCache.putBigObject("entityNumNameMap", SerializationUtils.toJsonString(entityNumNameMap));
        }
        // The HR app set is loaded from the "hr" admin domain on the first call and reused while
        // it stays non-empty.
        if (CollectionUtils.isEmpty(HRapp)) {
            HRapp = getHRApp();
        }
        if (CollectionUtils.isEmpty(cloudSet)) {
            cloudSet.add("0QLCSO6KKZC9");
            //人力云
            cloudSet.add("0PEIU203SX4Y");
            //系统云空间
            cloudSet.add("83bfebc800000bac");
        }
        String appCloudInfoMapStr = pageCache.getBigObject("appCloudInfoMap");
        if (StringUtils.isNotEmpty(appCloudInfoMapStr)) {
            appCloudInfoMap = SerializationUtils.fromJsonString(appCloudInfoMapStr, Map.class);
        } else {
            appCloudInfoMap = AppHelper.getAppCloudInfo(null);
            pageCache.putBigObject("appCloudInfoMap", SerializationUtils.toJsonString(appCloudInfoMap));
        }
        // Listeners are attached last, so handlers that fire later already find the maps loaded
        // above.
        addListener(formPlugin);
    }

    /**
     * Reads "level", "adminGroupParentId" and "type" from the form's custom params; "level" must
     * be a numeric string, since it is parsed unconditionally, and the parent id is parsed only
     * when level is not 1, otherwise it stays 0.
     */
    public void addListener(@SuppressWarnings("rawtypes") AbstractBasePlugIn formPlugin) {
        Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
        String adminGroupParentStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        String type = (String) customParams.get("type");
        // This local batch flag comes from the "type" param and decides how the app search resets;
        // the isBatchAuth field comes from the constructor and is used elsewhere.
        boolean batchAuth = HRStringUtils.isNotEmpty(type) && HRStringUtils.equals(type, "batchAuth");
        long adminGroupId, level = Long.parseLong(levelStr), adminGroupParentId = 0;
        if (level != 1) {
            adminGroupParentId = Long.parseLong(adminGroupParentStr);
        }
        // In batch mode the edited group is the parent itself; otherwise a missing "adminGroupId"
        // means a new group, so a fresh id is generated and written back with "isAddNew" set to
        // "1", which keeps the same id for later requests of this form.
        if (batchAuth) {
            adminGroupId = adminGroupParentId;
        } else {
            String adminGroupStr = (String) customParams.get("adminGroupId");
            if (HRStringUtils.isEmpty(adminGroupStr)) {
                adminGroupId = ORM.create().genLongId("perm_admingroup");
                adminGroupStr = Long.toString(adminGroupId);
                customParams.put("adminGroupId", adminGroupStr);
                customParams.put("isAddNew", "1");//是否为新增
            } else {
                adminGroupId = Long.parseLong(adminGroupStr);
            }
        }
        IFormView formView = formPlugin.getView();
        Search sysLeftSearch = (Search)formView.getControl("sysleftsearch");
        // The lambdas below need an effectively final copy of the parent id.
        long finalAdminGroupParentId = adminGroupParentId;
        // System-tree search matches the typed text as a substring of each entity name in
        // "sysLeftSource"; every matching entity contributes all its permission items, rebuilt in
        // search mode with app nodes opened.
        sysLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            TreeView tv = (TreeView)formView.getControl("systree");
            tv.deleteAllNodes();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new HashSet<>(16);
                Map<String, String> dataSource = SerializationUtils
                        .fromJsonString(pageCache.get("sysLeftSource"), Map.class);
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(), AdminGroupSysSearchBean.class);
                    String entityName = bean.getEntityName();
                    if (HRStringUtils.isNotEmpty(entityName) && entityName.contains(searchText)) {
                        for (String permItem : bean.getPermItems()) {
                            // Source keys are "app|entity", so appending the item gives the
                            // "app|entity|item" form that getSelectPermRootNode expects.
                            selectData.add(entry.getKey() + '|' + permItem);
                        }
                    }
                }
                TreeNode rootNode = getSelectPermRootNode(tv, selectData, getSysRootNodeText(), true);
                // The filtered tree replaces "sysTreeLeftRoot"; clearing the search removes it
                // first, because initSysLeftTree reuses any cached root and would otherwise redraw
                // the filtered tree.
                formView.getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
            } else {
                formView.getPageCache().remove("sysTreeLeftRoot");
                initSysLeftTree(finalAdminGroupParentId, level, formView);
                formView.updateView("systree");
            }
        });
        Search sysRightSearch = (Search)formView.getControl("sysrightsearch");
        // Searches the assigned permission tree the same way but leaves its cached data alone;
        // with no source data cached it does nothing.
        sysRightSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            TreeView tv = (TreeView)formView.getControl("selectedsystree");
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new HashSet<>(16);
                Map<String, String> dataSource = SerializationUtils
                        .fromJsonString(pageCache.get("sysRightSource"), Map.class);
                if (CollectionUtils.isEmpty(dataSource)) {
                    return;
                }
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(entry.getValue(), AdminGroupSysSearchBean.class);
                    String entityName = bean.getEntityName();
                    if (HRStringUtils.isNotEmpty(entityName) && entityName.contains(searchText)) {
                        for (String permItem : bean.getPermItems()) {
                            selectData.add(entry.getKey() + '|' + permItem);
                        }
                    }
                }
                tv.deleteAllNodes();
                getSelectPermRootNode(tv, selectData, getSelectSysRootNodeText(), true);
            } else {
                // Adding an empty set leaves "Current_SysData" unchanged, so this just redraws the
                // full assigned tree.
                rebuildSysRightTree(true, new HashSet<>(16), formView);
            }
        });
        Search bizLeftSearch = (Search)formView.getControl("bizleftsearch");
        // Business-unit search matches name or number as substrings over "bizLeftSource" and
        // rebuilds the left tree as a fully nested search tree.
        bizLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = (TreeView)formView.getControl("orgtree");
                int i = 0;
                Set<String> selectData = new HashSet<>(1000);
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils
                        .fromJsonStringToList(pageCache.get("bizLeftSource"), AdminGroupOrgSearchBean.class);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
                        // The 1001st match shows the tip and returns before the tree is cleared,
                        // so the previous tree stays visible.
                        if (++i > 1000) {
                            formView.showTipNotification(getSearchTips());
                            return;
                        }
                        selectData.add(bean.getDetail());
                        selectSource.add(bean);
                    }
                }
                List<String> dataList = new ArrayList<>(selectData);
                // Rows are sorted by long number so that every ancestor is placed before its
                // descendants, which buildOrgTreeForSearch relies on to find parents.
                orgDataSort(dataList);
                // The "orgtree_search" flag and "bizLeftSource_search" make checkTreeNode and
                // checkAtRoot work from the filtered rows while the search is active.
                pageCache.put("orgtree_search", "true");
                tv.deleteAllNodes();
                buildOrgTreeForSearch("orgTreeLeftRoot", tv, getBizUnitRootNodeText(), dataList, true);
                pageCache.put("bizLeftSource_search", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("orgtree_search");
                pageCache.remove("bizLeftSource_search");
                // "11_super" is set when the left tree was built from the whole view, so clearing
                // the search rebuilds it the same way instead of from the parent group's orgs.
                if (StringUtils.isNotEmpty(pageCache.get("11_super"))) {
                    initUnitTreeSuper("11");
                } else {
                    initUnitTreeNormal("11", finalAdminGroupParentId, level);
                }
            }
        });
        Search bizRightSearch = (Search)formView.getControl("bizrightsearch");
        // Same search on the assigned business-unit tree, using "bizRightSource" and its own
        // search flags; clearing redraws from the cached current data.
        bizRightSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                TreeView tv = (TreeView)formView.getControl("selectedorgtree");
                int i = 0;
                Set<String> selectData = new HashSet<>(1000);
                List<AdminGroupOrgSearchBean> selectSource = new ArrayList<>(1000);
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils
                        .fromJsonStringToList(pageCache.get("bizRightSource"), AdminGroupOrgSearchBean.class);
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getOrgName().contains(searchText) || bean.getNumber().contains(searchText)) {
                        if (++i > 1000) {
                            formView.showTipNotification(getSearchTips());
                            return;
                        }
                        selectData.add(bean.getDetail());
                        selectSource.add(bean);
                    }
                }
                List<String> dataList = new ArrayList<>(selectData);
                orgDataSort(dataList);
                pageCache.put("selectedorgtree_search", "true");
                tv.deleteAllNodes();
                buildOrgTreeForSearch("orgTreeRightRoot", tv, getSelBizUnitRootText(), dataList, true);
                pageCache.put("bizRightSource_search", SerializationUtils.toJsonString(selectSource));
            } else {
                pageCache.remove("selectedorgtree_search");
                pageCache.remove("bizRightSource_search");
                buildSelectedOrgTree(adminGroupId, "11", level);
            }
        });
        Search appLeftSearch = (Search)formView.getControl("appleftsearch");
        // App search matches app names in "appLeftSource", whose keys are "cloud|app"; clearing
        // the text rebuilds either the batch-limited tree or the full tree, depending on the
        // form's type param.
        appLeftSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            TreeView tv = (TreeView)formView.getControl("apptree");
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new HashSet<>(16);
                Map<String, String> dataSource = SerializationUtils
                        .fromJsonString(pageCache.get("appLeftSource"), Map.class);
                if (CollectionUtils.isEmpty(dataSource)) {
                    return;
                }
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    if (entry.getValue().contains(searchText)) {
                        selectData.add(entry.getKey());
                    }
                }
                tv.deleteAllNodes();
                getAppTreeRootNodeForSearch(tv, selectData, getAppRootNodeText());
            } else if (batchAuth) {
                rebuildAppTree();
            } else {
                initAppTree(finalAdminGroupParentId, level, null);
            }
        });
        Search appRightSearch = (Search)formView.getControl("apprightsearch");
        // Assigned-app search; with no cached source it returns and leaves the tree as it is.
        appRightSearch.addEnterListener(see -> {
            IPageCache pageCache = formView.getPageCache();
            TreeView tv = (TreeView)formView.getControl("selectedapptree");
            String searchText = see.getText();
            if (StringUtils.isNotEmpty(searchText)) {
                Set<String> selectData = new HashSet<>(16);
                Map<String, String> dataSource = SerializationUtils
                        .fromJsonString(pageCache.get("appRightSource"), Map.class);
                if (CollectionUtils.isEmpty(dataSource)) {
                    return;
                }
                for (Map.Entry<String, String> entry : dataSource.entrySet()) {
                    if (entry.getValue().contains(searchText)) {
                        selectData.add(entry.getKey());
                    }
                }
                tv.deleteAllNodes();
                String rootNode = getCommonRootText();
                // Groups above level 2 label the root as assigned; lower levels use the text
                // saying the range matches the left side.
                if (level > 2) {
                    rootNode = getSelectAppRootNodeText();
                }
                getAppTreeRootNodeForSearch(tv, selectData, rootNode);
            } else {
                rebuildAppRightTree(true, new HashSet<>(16));
            }
        });
        TreeView bizUnitTree = (TreeView)formView.getControl("orgtree");
        // The plugin is cast to each listener type, so it must implement TreeNodeQueryListener,
        // TreeNodeCheckListener, TabSelectListener and BeforeF7SelectListener or these casts throw
        // ClassCastException.
        bizUnitTree.addTreeNodeQueryListener((TreeNodeQueryListener)formPlugin);
        bizUnitTree.addTreeNodeCheckListener((TreeNodeCheckListener)formPlugin);
        TreeView selBizUnitTree = (TreeView)formView.getControl("selectedorgtree");
        selBizUnitTree.addTreeNodeQueryListener((TreeNodeQueryListener)formPlugin);
        selBizUnitTree.addTreeNodeCheckListener((TreeNodeCheckListener)formPlugin);
        Tab mainTab = (Tab)formView.getControl("tabap");
        mainTab.addTabSelectListener((TabSelectListener)formPlugin);
        BasedataEdit buCaRange = (BasedataEdit)formView.getControl("bucarange");
        buCaRange.addBeforeF7SelectListener((BeforeF7SelectListener)formPlugin);
        formPlugin.addClickListeners("btn_addorg", "btn_deleteorg", "btn_addadminorg", "btn_deleteadminorg",
                "btn_addapp", "btn_delapp", "btn_addsys", "btn_delsys", "orgname");
        formPlugin.addItemClickListeners("tbmain", "toolbarap");
    }

    /**
     * Returns function-id to org-id lists for a group, cached per group under "orignBuData" plus
     * the id; once cached, later calls never query again during the page's life.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Object>> queryBuRange(long adminGroupId) {
        final String buRangeStr = getPageCache().get(PAGECACHE_ORIGIN_BUDADATA + adminGroupId);
        if (buRangeStr != null) {
            return (Map<String, List<Object>>)SerializationUtils
                    .fromJsonString(buRangeStr, Map.class);
        }
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        final QFilter filter = new QFilter(FIELD_ADMIN_GROUP + ".id", "=", adminGroupId);
        DynamicObject[] dys = funcHelper.query("bucafunc.id,entryentity.org", new QFilter[] {filter});
        Map<String, List<Object>> ret = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            String buCaId = dy.getString("bucafunc.id");
            // Rows without a function id are skipped, and a function whose entries all lack an org
            // is left out, so, for example, rows (F1, orgs 1 and 2) and (F2, no org) give {F1: [1,
            // 2]}.
            if (buCaId == null) {
                continue;
            }
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            List<Object> objects = entry.stream().filter(it -> it.get("org.id") != null)
                    .map(it -> it.get("org.id")).collect(Collectors.toList());
            if (objects.size() > 0) {
                ret.put(buCaId, objects);
            }
        }
        getPageCache().put(PAGECACHE_ORIGIN_BUDADATA + adminGroupId, SerializationUtils.toJsonString(ret));
        return ret;
    }

    /**
     * 根据管理员可分配应用重建应用范围树形
     */
    public void rebuildAppTree() {
        DynamicObject dataEntity = getModel().getDataEntity();
        long adminGroupId = dataEntity.getLong("parentgroupid.id");
        long level = dataEntity.getLong("level");
        Set<String> assignableApps = queryAssignableApps();
        if (CollectionUtils.isEmpty(assignableApps)) {
            TreeView tv = getControl("apptree");
            tv.deleteAllNodes();
            TreeNode rootNode = new TreeNode("", "-1", getAppRootNodeText(), true);
            rootNode.setIsOpened(true);
            tv.addNode(rootNode);
        } else {
            initAppTree(adminGroupId, level, assignableApps);
        }
        // 填充信息
        hrAdminGroupPermHelper.fillCloudEntryCard(getView(), Maps.newLinkedHashMapWithExpectedSize(0));
        clearSelectApp();
        // Marking the tree loaded stops loadAppTab from rebuilding the full tree over this limited
        // one.
        getPageCache().put("tree_app_loaded", "true");
    }

    /**
     * 查询管理人员可分配应用范围
     *
     * @return 管理员可分配应用范围
     */
    private Set<String> queryAssignableApps() {
        // 所有应用及其内置功能权限
        Map<String, List<Long>> appBuMap = queryAppBuMap();
        // 共有的内置权限
        Set<Long> commonFuncs = getCommonFuncs();
        // 可分配的应用范围
        Set<String> assignableApps = Sets.newHashSetWithExpectedSize(16);
        // An app is assignable when its whole built-in function list lies in the common set; with
        // common {10, 11}, app [10] passes and app [10, 12] does not, and an app with an empty
        // list always passes.
        for (Map.Entry<String, List<Long>> entry : appBuMap.entrySet()) {
            String appId = entry.getKey();
            List<Long> appFuncs = entry.getValue();
            if (commonFuncs.containsAll(appFuncs)) {
                assignableApps.add(appId);
            }
        }
        return assignableApps;
    }

    /**
     * 查询所有应用与内置功能点
     *
     * @return 应用与其内置功能权限
     */
    private Map<String, List<Long>> queryAppBuMap() {
        // 内置功能点与实体关系
        Map<String, Long> allEntitySpecFunc = HRRoleFunctionPermHelper.getAllEntitySpecFunc();

        //根据实体获取应用
        Map<String, HashSet<String>> specNumApp = HrbuCaControlHelper
                .querySpecEntityApp(allEntitySpecFunc.keySet());

        //根据应用，获取对应的内置功能权限
        Map<String, List<Long>> appBuMap = HrbuCaControlHelper.queryAppSelfBuCa();

        //把实体的内置功能点合并到所属应用
        for (Map.Entry<String, HashSet<String>> entry : specNumApp.entrySet()) {
            // An entity that belongs to several apps adds its built-in function to the list of
            // each one.
            String number = entry.getKey();
            Long bucaId = allEntitySpecFunc.get(number);
            HashSet<String> appIds = entry.getValue();
            for (final String appId : appIds) {
                List<Long> buList = appBuMap
                        .computeIfAbsent(appId, key -> Lists.newArrayListWithExpectedSize(10));
                buList.add(bucaId);
            }
        }
        return appBuMap;
    }

    /**
     * 获取管理人员公共内置功能点
     *
     * @return 公共内置功能点
     */
    private Set<Long> getCommonFuncs() {
        // 查询目标管理员与内置功能点对应数据
        List<Long> targetAdminGroupIds = getTargetAdminGroupIds();
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        DynamicObjectCollection coll = funcHelper.queryOriginalCollection(
                "admingroup,bucafunc", new QFilter[] {new QFilter("admingroup", "in", targetAdminGroupIds)});
        // Groups function ids by admin group, so the intersection below compares whole groups.
        Map<Long, Set<Long>> adminFuncMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject row : coll) {
            long adminGroupId = row.getLong("admingroup");
            long bucaFuncId = row.getLong("bucafunc");
            Set<Long> buSet = adminFuncMap
                    .computeIfAbsent(adminGroupId, key -> Sets.newHashSetWithExpectedSize(16));
            buSet.add(bucaFuncId);
        }

        // 取公共内置功能点
        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(16);
        boolean emptyFlag = true;
        // The first group seeds the result and each later group is intersected in; for groups
        // {1,2,3}, {2,3} and {3,4} the result is {3}. The flag keeps an intersection that has
        // become empty from being reseeded by the next group.
        for (Map.Entry<Long, Set<Long>> entry : adminFuncMap.entrySet()) {
            Set<Long> funcs = entry.getValue();
            if (CollectionUtils.isEmpty(resultSet) && emptyFlag) {
                resultSet.addAll(funcs);
                emptyFlag = false;
                continue;
            }
            resultSet.retainAll(funcs);
        }
        // With no target groups the result is empty, so only apps without built-in functions stay
        // assignable.
        return resultSet;
    }

    /**
     * "targetadmingroupids" is a ';'-separated id string such as "12;34", giving [12, 34]; split
     * drops trailing empty pieces, so a trailing ';' is harmless, but any other blank or
     * non-numeric piece makes parseLong throw.
     */
    private List<Long> getTargetAdminGroupIds() {
        String adminGroupIdStr = getModel().getDataEntity().getString("targetadmingroupids");
        if (HRStringUtils.isEmpty(adminGroupIdStr)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        String[] targetAdminGroupIdArr = adminGroupIdStr.split(";");
        return Arrays.stream(targetAdminGroupIdArr).map(Long::parseLong)
                .collect(Collectors.toList());
    }

    /**
     * Handles the org F7 result: the selected keys become the current org-entry row's names joined
     * by ';' and ids joined with a trailing ';', so keys 1 and 2 give "1;2;" in orgrange.
     */
    public void setOrgName(Object returnData) {
        if (null == returnData) {
            return;
        }
        // The target row is the org entry's current row, not a row carried in the returned data.
        int index = getModel().getEntryCurrentRowIndex(KEY_ORG_ENTRY);
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
        Object[] pks = listSelectedRows.getPrimaryKeyValues();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
        DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name", new QFilter[] {
                new QFilter("id", "in", pks)
        });
        String orgTeamNames =
                orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
        // 行政组织或组织团队视图名称 组织范围
        getModel().setValue(FIELD_ORG_NAME, orgTeamNames, index);
        StringBuilder orgIdStr = new StringBuilder();
        for (Object pk : pks) {
            orgIdStr.append(pk).append(';');
        }
        // 行政组织或组织团队视图id拼接字符串 组织范围信息
        getModel().setValue(FIELD_ORG_RANGE, orgIdStr.toString(), index);
    }

    /**
     * Opens a multi-select org F7 for the current org-entry row, pre-checking the ids already
     * stored in its orgrange; the row's struct must be set, as its id is read unconditionally.
     */
    @SuppressWarnings("unchecked")
    public void showOrgF7() {
        int row = getModel().getEntryCurrentRowIndex(KEY_ORG_ENTRY);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject struct = (DynamicObject)getModel().getValue(KEY_STRUCT, row);
        int level = dataEntity.getInt("level");
        long structId = struct.getLong("id");
        long parentStructId = struct.getLong("relyonstructproject.id");

        long otClassId = struct.getLong("otclassify.id");
        // A struct whose classification is one of the custom team types opens the custom team
        // list; all others open the admin-org list.
        List<Long> customOtClazzs = HRAdminGroupService.queryCustomTeamTypes();
        DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection(KEY_ORG_ENTRY);
        String orgRangeStr = orgEntry.get(row).getString("orgrange");
        List<Long> usedOrgIds = Lists.newArrayListWithExpectedSize(10);
        // orgrange is parsed back from the "1;2;" form that setOrgName writes.
        if (HRStringUtils.isNotEmpty(orgRangeStr)) {
            String[] orgIdArr = orgRangeStr.split(";");
            for (String orgId : orgIdArr) {
                usedOrgIds.add(Long.parseLong(orgId));
            }
        }
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("620px");
        styleCss.setWidth("960px");
        if (customOtClazzs.contains(otClassId)) {
            ListShowParameter formShowParameter = new ListShowParameter();
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            openStyle.setInlineStyleCss(styleCss);
            formShowParameter.setBillFormId("haos_cusadminorgteam");
            formShowParameter.setFormId("haos_customottreelistf7");
            formShowParameter.setMultiSelect(true);// 多选
            formShowParameter.setLookUp(true);
            formShowParameter.setShowTitle(false);
            formShowParameter.setHasRight(true);
            formShowParameter.setShowUsed(true);
            formShowParameter.setSelectedRows(usedOrgIds.toArray());// 默认勾选
            formShowParameter.setCustomParam("struct_project_ids",
                SerializationUtils.toJsonString(Collections.singletonList(structId)));
            // Groups above level 3, and every batch edit, may only pick orgs inside the parent
            // group's range, so the list is narrowed by orgContainSub.
            if (level > 3 || isBatchAuth) {
                orgContainSub(formShowParameter, "haos_customotstruct", structId, parentStructId);
            }
            // 用于判断 tree是那种分类
            formShowParameter.setCustomParam("struct_project_classify_id", otClassId);
            // Both F7 variants use the same callback key, so the plugin handles their results in
            // one place.
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "haos_customortreelistf7"));
            this.getView().showForm(formShowParameter);
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            // 行政组织
            listShowParameter.setBillFormId("haos_adminorghr");
            listShowParameter.setMultiSelect(true);
            listShowParameter.setLookUp(true);
            listShowParameter.setShowTitle(false);
            listShowParameter.setF7ClickByFilter(true);
            listShowParameter.setShowUsed(true);
            listShowParameter.setSelectedRows(usedOrgIds.toArray());
            listShowParameter.setFormId("haos_orgtreelistf7");
            listShowParameter.setCustomParam("customHREntityNumber", "hrcs_admingroupdetail");
            listShowParameter.setCustomParam("custom_parent_f7_prop", "orgname");
            this.getView().cacheFormShowParameter();
            listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "haos_customortreelistf7"));
            OpenStyle openStyle = listShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            openStyle.setInlineStyleCss(styleCss);

            // 未依赖上级组织项时，取当前行的组织项
            DynamicObject dynamicObject = getModel().getDataEntity(true)
                    .getDynamicObjectCollection(KEY_ORG_ENTRY).get(row);
            // When the struct depends on no other struct (0), the current row's own struct is used
            // as the list's struct project.
            parentStructId = parentStructId == 0 ? dynamicObject.getLong("struct.id") : parentStructId;
            listShowParameter.setCustomParam("struct_project_ids",
                SerializationUtils.toJsonString(Collections.singletonList(parentStructId)));
            // 区分虚拟化行政组织的参数
            listShowParameter.setCustomParam("isvirtualorg", "1");
            listShowParameter.setCustomParam("struct_project_is_to_all_areas", "true");
            listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "haos_customortreelistf7"));
            if (level > 3 || isBatchAuth) {
                orgContainSub(listShowParameter, "haos_adminorgstructure", structId, parentStructId);
            }
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 使用“下级管理组织含下级”
     */
    private void orgContainSub(ListShowParameter listShowParameter, String orgTeamPage, long structId, long parentStructId) {
        // A struct that depends on no other struct is its own parent struct.
        parentStructId = parentStructId == 0 ? structId : parentStructId;
        // 从缓存中获取组织项id对应的组织id映射数据
        Map<Object, List<Object>> originMap =
            SerializationUtils.fromJsonString(getPageCache().get("parentOrgIds"), Map.class);

        // 转换为Long类型的映射
        Map<Long, List<Long>> parentOrgIdMap = transToLongMap(originMap);
        // Orgs are looked up by the edited struct's id, and a missing entry gives an empty list,
        // so no range is built.
        List<Long> orgIdList = parentOrgIdMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(10));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(orgTeamPage);
        QFilter orgIdFilter = new QFilter("orgteam.id", "in", orgIdList);
        // 查询这些组织在组织项中的长编码
        DynamicObject[] longNumberDys = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[] {orgIdFilter,
            new QFilter("iscurrentversion", "=", "1"), new QFilter("structproject", "=", parentStructId)});
        // 以长编码前缀匹配下级范围，拼接组成filter
        QFilter longNumbreQfilter = null;
        for (DynamicObject dyna : longNumberDys) {
            String longNumber = dyna.getString("structlongnumber");
            // The org itself and "like prefix!%" give everything below it, for example "001"
            // matches "001" and "001!002" but not "0010".
            QFilter qfilter = new QFilter("structlongnumber", "=", longNumber)
                .or(new QFilter("structlongnumber", "like", longNumber + "!%"));
            if (longNumbreQfilter == null) {
                longNumbreQfilter = qfilter;
            } else {
                // Later ranges are chained onto the first filter with or, so one filter object
                // ends up covering every parent org's subtree.
                longNumbreQfilter.or(qfilter);
            }
        }
        LOGGER.info("from parent longNumberQfilterStr:{}", longNumbreQfilter);
        // For the admin-org struct project the list is filtered directly by long number; other
        // structs are turned into org ids first, because their list is keyed by id.
        if (parentStructId == ManageStrategyConstants.ADMINORG_STRUCT_PROJECT) {
            // 按长编码范围过滤
            if (longNumbreQfilter != null) {
                // The serialized filter is also passed as "bizQFilterKey" so the opened page
                // receives the same restriction as its list filter.
                listShowParameter.setCustomParam("bizQFilterKey", longNumbreQfilter.toSerializedString());
                listShowParameter.getListFilterParameter().getQFilters().add(longNumbreQfilter);
            }
        } else {
            // 获取所有下级范围的组织id
            DynamicObject[] orgTeamDys = serviceHelper.queryOriginalArray("orgteam.id",
                new QFilter[] {new QFilter("iscurrentversion", "=", "1"), longNumbreQfilter,
                    new QFilter("structproject", "=", parentStructId)});
            // A set removes orgs that several parent subtrees share.
            Set<Long> subOrgIds =
                Arrays.stream(orgTeamDys).map(dyna -> dyna.getLong("orgteam.id")).collect(Collectors.toSet());
            QFilter idQfilter = new QFilter("adminorg.id", "in", subOrgIds);
            listShowParameter.setCustomParam("bizQFilterKey", idQfilter.toSerializedString());
            // 按下级组织id过滤列表数据
            QFilter idListQfilter = new QFilter("id", "in", subOrgIds);
            listShowParameter.getListFilterParameter().getQFilters().add(idListQfilter);
        }
    }

    /**
     * JSON round trips leave keys as strings and values as mixed number or string types, so both
     * go through toString and parseLong; {"7": ["100", "101"]} becomes {7: [100, 101]}.
     */
    private Map<Long, List<Long>> transToLongMap(Map<Object, List<Object>> map) {
        Map<Long, List<Long>> longMap = Maps.newHashMapWithExpectedSize(map.size());
        map.forEach((key, value) -> {
            List<Long> orgIdList = Lists.newArrayListWithExpectedSize(value.size());
            value.forEach(v -> orgIdList.add(Long.parseLong(v.toString())));
            longMap.put(Long.parseLong(key.toString()), orgIdList);
        });
        return longMap;
    }

    /**
     * Removes checked "app#" nodes from the assigned app tree; cloud nodes and the root are
     * ignored even when checked.
     */
    public void removeSelApp() {
        TreeView tv = getControl("selectedapptree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermEdit_17",
                            "hrmp-hrcs-formplugin"), 2000);
        } else {
            IPageCache pageCache = getPageCache();
            getPageCache().put("dataChanged", "true");
            pageCache.put("app_change", "true");
            pageCache.put(BU_CHANGE, "true");
            pageCache.put(BU_REDRAWN, "true");
            Set<String> removeIds = new HashSet<>(16);
            for (String nodeId : checkedNodeIds) {
                if (nodeId.startsWith("app#")) {
                    int app = nodeId.lastIndexOf('#');
                    // 124 is the char code of '|', so for "app#A1|C9" the app is "A1" and the
                    // cloud is "C9", giving the key "C9|A1"; ids are assumed to contain no '#' or
                    // '|'.
                    int cloud = nodeId.lastIndexOf(124);
                    String appSub = nodeId.substring(app + 1, cloud);
                    String cloudSub = nodeId.substring(cloud + 1);
                    removeIds.add(cloudSub + "|" + appSub);
                }
            }
            // A removed app leaves the pending-add set and, outside batch mode, enters the
            // pending-delete set, so saving can tell new removals from undone additions.
            updateAddCache(removeIds, false, "app_add_ids");
            if (!isBatchAuth) {
                updateDelCache(removeIds, true, "app_del_ids");
            }
            rebuildAppRightTree(false, removeIds);
        }
    }

    /**
     * Loads every struct project that is enabled or disabled and orders them with the team-type
     * preset flags, which come from one batch load of their team types.
     */
    public List<DynamicObject> getOrgStructList() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] results = serviceHelper
                .loadDynamicObjectArray(new QFilter[] {new QFilter("enable", "in", new String[] {"1", "0"})});
        List<Long> typeIdList = Lists.newArrayListWithExpectedSize(results.length);
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            typeIdList.add(result.getLong("otclassify.teamtype.id"));
            dynList.add(result);
        }

        HRBaseServiceHelper typeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject[] typeResults = typeServiceHelper.loadDynamicObjectArray(typeIdList.toArray());
        // Maps each team type id to its preset flag for the sorting step.
        Map<Long, Boolean> typeMap =
                Arrays.stream(typeResults).collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getBoolean("issyspreset")));
        sorted(dynList, typeMap);
        return dynList;
    }

    private void sorted(List<DynamicObject> dynList, Map<Long, Boolean> typeMap) {
        HRAdminGroupService.sorted(dynList, typeMap);
    }

    /**
     * 添加应用
     */
    public void addApp() {
        TreeView tv = getControl("apptree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermEdit_18",
                            "hrmp-hrcs-formplugin"), 2000);
            return;
        }
        IPageCache pageCache = getPageCache();
        getPageCache().put("dataChanged", "true");
        pageCache.put("app_change", "true");
        pageCache.put(BU_CHANGE, "true");
        pageCache.put(BU_REDRAWN, "true");
        Set<String> addIds = new HashSet<>(16);
        for (String nodeId : checkedNodeIds) {
            if (nodeId.startsWith("app#")) {
                int app = nodeId.lastIndexOf('#');
                int cloud = nodeId.lastIndexOf(124);
                String appSub = nodeId.substring(app + 1, cloud);
                String cloudSub = nodeId.substring(cloud + 1);
                addIds.add(cloudSub + "|" + appSub);
            }
        }
        // Mirror of removal: the app joins pending adds and leaves pending deletes, so removing an
        // assigned app and adding it back leaves it off the delete list.
        updateAddCache(addIds, true, "app_add_ids");
        if (!isBatchAuth) {
            updateDelCache(addIds, false, "app_del_ids");
        }
        rebuildAppRightTree(true, addIds);
        // Left-side checks are cleared so the next add starts from nothing.
        tv.uncheckNodes(checkedNodeIds);
    }

    /**
     * 重绘已选应用
     */
    private void rebuildAppRightTree(boolean isAdd, Set<String> apps) {
        IPageCache pageCache = getPageCache();
        String appDataStr = pageCache.get("Current_AppData");
        Set<String> appData = new HashSet<>(16);
        if (StringUtils.isNotEmpty(appDataStr)) {
            appData = SerializationUtils.fromJsonString(appDataStr, Set.class);
        }
        if (isAdd) {
            appData.addAll(apps);
        } else {
            appData.removeAll(apps);
        }
        pageCache.put("Current_AppData", SerializationUtils.toJsonString(appData));
        TreeView tv = getControl("selectedapptree");
        long level = getModel().getDataEntity().getLong("level");
        tv.deleteAllNodes();
        if (appData.size() == 0) {
            TreeNode commonRightRootNode = getCommonRightRootNode(level);
            tv.addNode(commonRightRootNode);
        }
        // The group id is read from "usergroup" for the redraw; since "Current_AppData" was just
        // written, the redraw shows the updated set.
        long adminGroupId = getModel().getDataEntity().getLong("usergroup");
        buildSelectedAppTree(adminGroupId, level);
    }

    /**
     * Draws the assigned app tree, recomputes the built-in functions of the assigned apps and
     * refreshes the cloud cards; below level 2 it shows only the virtual root and no apps.
     */
    public void buildSelectedAppTree(Long adminGroupId, Long level) {
        TreeView tv = getControl("selectedapptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode();
        rootNode.setId("-1");
        rootNode.setParentid("");
        rootNode.setText(getSelectAppRootNodeText());// 已分配
        rootNode.setIsOpened(true);
        Map<String, String> dataSource = new HashMap<>(16);
        if (level >= 2) {
            String appRangeStr = this.getPageCache().get("Current_AppData");
            Set<String> appRanges;
            if (StringUtils.isNotEmpty(appRangeStr)) {
                // The first draw queries the group's assigned apps and stores them as both current
                // and origin data, keeping the loaded set beside the editable one.
                appRanges = SerializationUtils.fromJsonString(appRangeStr, Set.class);
            } else {
                appRanges = queryAssignableAppRange("selectedapptree", adminGroupId, false, null);
                this.getPageCache().put("Current_AppData", SerializationUtils.toJsonString(appRanges));
                this.getPageCache().put("Origin_AppData", SerializationUtils.toJsonString(appRanges));
            }
            if (!CollectionUtils.isEmpty(appRanges)) {
                Map<String, TreeNode> cloudNodes = new HashMap<>(16);
                List<TreeNode> clouds = new ArrayList<>(16);
                Set<String> forBidApps = new HashSet<>(16);
                // The helper fills forBidApps as an out parameter; forbidden apps are left out of
                // the tree and of the search source.
                EntityCtrlServiceHelper.queryEntityForBidInfo(null, forBidApps, null);
                for (String appRange : appRanges) {
                    String[] appInfo = appRange.split("\\|");
                    String cloudId = appInfo[0];
                    // Names come from appNodeNameMap, which initAppTree fills, so keys not seen in
                    // the left tree get null names.
                    String cloudName = appNodeNameMap.get(cloudId);
                    String appId = appInfo[1];
                    String appName = appNodeNameMap.get(appId);
                    TreeNode treeNode = cloudNodes.get(cloudId);
                    //禁用的或虚拟化控制里面有数据的跳过
                    if (forBidApps.contains(appId)) {
                        continue;
                    }
                    if (treeNode == null) {
                        treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                        cloudNodes.put(cloudId, treeNode);
                        clouds.add(treeNode);
                    }
                    // App node ids take the "app#app|cloud" form that addApp and removeSelApp
                    // parse.
                    TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + '|' + cloudId, appName, false);
                    treeNode.addChild(children);
                    dataSource.put(cloudId + '|' + appId, appName);
                }
                List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
                List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(clouds.size());
                //按人力云空间顺序排列云节点
                cloudIds.forEach(id -> clouds.stream().filter(node -> HRStringUtils.equals(id, node.getId()
                        .substring(node.getId().indexOf('#') + 1))).findFirst().ifPresent(nodes::add));
                rootNode.addChildren(nodes);
            }
        } else {
            rootNode.setText(getVirtualRightRootText());
        }
        tv.addNode(rootNode);
        getPageCache().put("appRightSource", SerializationUtils.toJsonString(dataSource));
        Map<String, Set<String>> assignedCloudBuCaFunc = new HashMap<>(16);

        Set<String> allAssignedHRBuCa = new HashSet<>(16);
        // dataSource doubles as the input for the function lookup, so forbidden apps add no
        // functions.
        buildAssignedHRBUCa(dataSource, assignedCloudBuCaFunc, allAssignedHRBuCa);
        getPageCache().put(ALL_ASSIGNED_HR_BUCA, SerializationUtils.toJsonString(allAssignedHRBuCa));

        hrAdminGroupPermHelper.fillCloudEntryCard(getView(), assignedCloudBuCaFunc);
    }

    /**
     * Resets the assigned app tree to an empty root and drops pending adds, current data and
     * search source; "Origin_AppData" and pending deletes are kept.
     */
    public void clearSelectApp() {
        TreeView tv = getControl("selectedapptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode();
        rootNode.setId("-1");
        rootNode.setParentid("");
        rootNode.setText(getSelectAppRootNodeText());
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        getPageCache().remove("app_add_ids");
        getPageCache().remove("Current_AppData");
        getPageCache().remove("appRightSource");
    }

    /**
     * 获取已经分配的的云-> 内置功能权限的对应关系bu(满足条件)
     *
     * @param dataSource            云id|应用id -> 应用名称
     * @param assignedCloudBuCaFunc 是个存放结果的集合
     * @param allAssignedHRBuCa     所有已分配的内置功能权限
     */
    private void buildAssignedHRBUCa(Map<String, String> dataSource,
            Map<String, Set<String>> assignedCloudBuCaFunc, Set<String> allAssignedHRBuCa) {

        for (Map.Entry<String, String> entry : dataSource.entrySet()) {
            String[] split = entry.getKey().split("\\|");
            // A cloud's set is fetched again on each app, so apps of the same cloud accumulate
            // into one set.
            Set<String> cloudBuCa = assignedCloudBuCaFunc.get(split[0]);
            if (null == cloudBuCa) {
                cloudBuCa = new HashSet<>(16);
            }
            Set<String> res = hrAdminGroupPermHelper.getBuCaFunctionsInApp(split[0], split[1]);
            cloudBuCa.addAll(res);
            if (cloudBuCa.size() > 0) {
                allAssignedHRBuCa.addAll(cloudBuCa);
                assignedCloudBuCaFunc.put(split[0], cloudBuCa);
                LOGGER.info("assignedCloudBuCaFunc = {}, allAssignedHRBuCa = {}", assignedCloudBuCaFunc,
                        allAssignedHRBuCa);
            }

        }
    }

    /**
     * Builds the to-assign app tree: groups above level 2 see their parent's apps, except that a
     * level 3 parent with none falls back to every deployed app; levels 1 and 2 always see every
     * deployed app. When assignableApps is given, both queries are limited to those apps.
     */
    public void initAppTree(Long adminGroupId, Long level, Set<String> assignableApps) {
        TreeView tv = getControl("apptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", "-1", getAppRootNodeText(), true);// 待分配
        rootNode.setIsOpened(true);
        Set<String> appRanges = new HashSet<>(16);
        Long currentGroupId = adminGroupId;
        if (level > 2) {
            appRanges = queryAssignableAppRange("apptree", currentGroupId, false, assignableApps);
            if (level == 3L && CollectionUtils.isEmpty(appRanges)) {
                appRanges = queryAssignableAppRange("apptree", currentGroupId, true, assignableApps);
            }
        } else {
            appRanges = queryAssignableAppRange("apptree", currentGroupId, true, assignableApps);
        }
        Set<String> forBidApps = new HashSet<>(16);
        EntityCtrlServiceHelper.queryEntityForBidInfo(null, forBidApps, null);
        Set<String> appIds = Sets.newHashSetWithExpectedSize(0);
        if (appRanges != null) {
            // Rows here are "cloud|cloudName|app|appName", so index 2 is the app id; non-forbidden
            // ids are handed to the helper before the tree is drawn.
            appIds = appRanges.stream().map(it -> it.split("\\|")[2]).filter(it -> !forBidApps.contains(it))
                    .collect(Collectors.toSet());
        }
        hrAdminGroupPermHelper.setAllAppFunc(appIds);
        Map<String, String> dataSource = new HashMap<>(16);
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        List<TreeNode> clouds = new ArrayList<>(16);
        for (String appRange : appRanges) {
            String[] appInfo = appRange.split("\\|");
            String cloudId = appInfo[0];
            // A blank cloud name falls back to the cloud id; app names come from appIdNameMap,
            // then the row's name, then the id.
            String cloudName = StringUtils.isEmpty(appInfo[1]) ? cloudId : appInfo[1];
            String appId = appInfo[2];
            String appName = appIdNameMap.get(appId);
            if (forBidApps.contains(appId)) {
                continue;
            }
            if (StringUtils.isEmpty(appName)) {
                appName = StringUtils.isEmpty(appInfo[3]) ? appId : appInfo[3];
            }
            TreeNode treeNode = cloudNodes.get(cloudId);
            if (treeNode == null) {
                treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                cloudNodes.put(cloudId, treeNode);
                // Names are recorded so the assigned tree and the search can label nodes without
                // querying again.
                appNodeNameMap.put(cloudId, cloudName);
                clouds.add(treeNode);
            }
            // For "C1|Cloud1|A7|App7" this gives a cloud node "cloud#C1" with a child "app#A7|C1"
            // labelled with A7's name.
            TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + '|' + cloudId, appName, false);
            treeNode.addChild(children);
            appNodeNameMap.put(appId, appName);
            dataSource.put(cloudId + '|' + appId, appName);
        }

        List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(clouds.size());
        //按人力云空间顺序排列云节点
        cloudIds.forEach(id -> clouds.stream().filter(node -> HRStringUtils.equals(id, node.getId()
                .substring(node.getId().indexOf('#') + 1))).findFirst().ifPresent(nodes::add));
        rootNode.addChildren(nodes);
        tv.addNode(rootNode);
        getPageCache().put("appLeftSource", SerializationUtils.toJsonString(dataSource));
        // The name map is saved so later requests, which start with a map restored from the cache,
        // still see these names.
        this.getPageCache().put("appNodeNameMap", SerializationUtils.toJsonString(appNodeNameMap));
    }

    /**
     * Lists deployed apps of the HR clouds as strings: "apptree" gets
     * "cloud|cloudName|app|appName" and other trees get "cloud|app". A top tree lists all such
     * apps; otherwise only apps the group has in t_perm_admingroupapp.
     */
    private Set<String> queryAssignableAppRange(String treeView, Long adminGroupId, boolean isTopTree, Set<String> assignableApps) {
        String langName = RequestContext.get().getLang().name();
        String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
        DataSet cloudAppDS = null;
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        // 查询已部署的云空间及应用
        try {
            // The union's first half reports an app's fmasterid as app_id and the second half
            // reports an app with a blank fmasterid under its own fid; both skip apps that are
            // another app's parent, undeployed apps and all-user apps, and exclude one fixed
            // cloud.
            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("SELECT t.cloudl_id, t.cloudl_name, t.cloud_seq, t.app_id, t.app_name, t.app_seq, t.temp_id, t.finheritpath FROM ")
                    .append("(SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fmasterid app_id, b.fname app_name, a.fseq app_seq, a.fid temp_id, a.finheritpath ")
                    .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid = ?) ")
                    .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
                    .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
                    .append("WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ")
                    .append("AND a.fdeploystatus = '2' ")
                    .append("AND a.falluserapp = '0' ")
                    .append("AND a.fmasterid <> ' ' ").append("AND a.fid NOT IN (SELECT a.fparentid FROM t_meta_bizapp a) ")
                    .append("AND cloud.fid != '83bfebc800000bac' ")
                    .append("UNION ")
                    .append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fid app_id, b.fname app_name, a.fseq app_seq, a.fmasterid temp_id, a.finheritpath ")
                    .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ")
                    .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
                    .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
                    .append("WHERE a.fmasterid = ' ' ")
                    .append("AND a.fid NOT IN (select a.fparentid from t_meta_bizapp a) ")
                    .append("AND a.fdeploystatus = '2' ")
                    .append("AND a.falluserapp = '0' ")
                    .append("AND cloud.fid != '83bfebc800000bac' ").append(") t ");
            // 添加云空间过滤
            boolean hasCloudFilter = appendCloudFilter(sbCloudAppSql);
            // 添加应用过滤
            appendAppFilter(sbCloudAppSql, hasCloudFilter, assignableApps);
            // This order decides which row of a repeated app id is kept, because the loops below
            // keep only the first row per app.
            sbCloudAppSql.append(" order by t.cloud_seq, t.app_seq, t.finheritpath desc ");
            // The four parameters fill the four locale placeholders, two in each half of the
            // union.
            cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), new Object[] {langName, langName, langName, langName});
            Set<String> allHRCloudId = HRCloudServiceHelper.getAllHRCloudId();
            Map<String, Object> map = new HashMap<>(1);
            map.put("allHRCloudId", allHRCloudId);
            // The filter expression names the map key, so only rows whose cloud is one of the HR
            // cloud ids remain.
            cloudAppDS = cloudAppDS.filter("cloudl_id in allHRCloudId", map);

            finalDS = null;
            if (!isTopTree) {
                // 该管理员已分配的应用
                String adminAppEntrySql =
                    "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
                adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql,
                    new Object[] {adminGroupId});
                // admin group apps和cloudApp，通过应用id进行关联，得到当前管理员所能看到的应用范围(补充其云等数据)
                finalDS = cloudAppDS.join(adminAppDS).on("app_id", "paae_appid")
                    .select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"},
                        new String[] {})
                    .finish()
                    .orderBy(new String[] {"cloud_seq", "app_seq"});
            } else {
                finalDS = cloudAppDS;
            }

            Set<String> appRange = new HashSet<>(16);
            Set<String> appIds = new HashSet<>(100);
            if ("apptree".equals(treeView)) {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String appId = row.getString("app_id");
                    // The union and the join can both yield an app id more than once, so later
                    // rows of a seen id are skipped.
                    if (appIds.contains(appId)) {
                        continue;
                    }
                    String info = row.getString("cloudl_id") + "|" + row.getString("cloudl_name") + "|" + appId + '|'
                            + (StringUtils.isNotEmpty(row.getString("app_name")) ? row.getString("app_name") :
                            row.getString("app_id"));
                    appRange.add(info);
                    appIds.add(appId);
                }
            } else {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String appId = row.getString("app_id");
                    if (appIds.contains(appId)) {
                        continue;
                    }
                    String info = row.getString("cloudl_id") + "|" + appId;
                    appRange.add(info);
                    appIds.add(appId);
                }
            }
            return appRange;
        } finally {
            // The data sets are closed even when the query or the loops throw.
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }
    }

    /**
     * 添加应用过滤
     *
     * @param sb             sql拼接对象
     * @param hasCloudFilter 是否有云空间过滤
     * @param assignableApps 可分配的应用
     */
    private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter, Set<String> assignableApps) {
        // 添加应用黑名单过滤
        StringBuilder app = new StringBuilder();
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        // 添加appIds黑名单
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            app.append(appIdBlackList);
        }
        // 添加标准黑名单中的appId
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                if (StringUtils.isNotEmpty(app.toString())) {
                    // Runtime "'a1'" plus standard [b2] becomes "'a1','b2'", giving " WHERE
                    // t.app_id NOT IN ('a1','b2')" when no cloud filter came first.
                    app.append(',').append(appIds);
                } else {
                    app.append(appIds);
                }
            }
        }
        String appStr = app.toString();
        if (StringUtils.isNotEmpty(appStr)) {
            if (hasCloudFilter) {
                sb.append(" AND");
            } else {
                sb.append(" WHERE");
            }
            sb.append(" t.app_id NOT IN (").append(appStr).append(')');
        }
        if (!CollectionUtils.isEmpty(assignableApps)) {
            String assignableAppStr = assignableApps.stream().map(it -> "'" + it + "'").collect(Collectors.joining(","));
            // AND is used when either the cloud filter or the blacklist already opened a WHERE
            // clause.
            sb.append(hasCloudFilter || StringUtils.isNotEmpty(appStr) ? " AND" : " WHERE");
            sb.append(" t.app_id IN (").append(assignableAppStr).append(')');
        }
    }

    /**
     * 添加云空间过滤
     *
     * @param sb sql拼接对象
     */
    private boolean appendCloudFilter(StringBuilder sb) {
        // 添加云空间黑名单过滤
        StringBuilder cloud = new StringBuilder();
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        // 添加cloudIds黑名单
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            cloud.append(cloudIdBlackList);
        }
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        // 添加标准黑名单中的cloudId
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                if (StringUtils.isNotEmpty(cloud.toString())) {
                    cloud.append(',').append(cloudIds);
                } else {
                    cloud.append(cloudIds);
                }
            }
        }
        String cloudStr = cloud.toString();
        if (StringUtils.isNotEmpty(cloudStr)) {
            sb.append(" WHERE t.cloudl_id NOT IN (").append(cloudStr).append(')');
            return true;
        }
        return false;
    }

    /**
     * Applies a change to "Current_SysData", a set of "app|entity|item" keys, and redraws the
     * assigned permission tree; an empty set shows the common root instead.
     */
    public void rebuildSysRightTree(boolean isAdd, Set<String> perms) {
        IPageCache pageCache = getPageCache();
        String adminGroupPermStr = pageCache.get("Current_SysData");
        Set<String> adminGroupPerm = new HashSet<>(16);
        if (StringUtils.isNotEmpty(adminGroupPermStr)) {
            adminGroupPerm = SerializationUtils.fromJsonString(adminGroupPermStr, Set.class);
        }
        if (isAdd) {
            adminGroupPerm.addAll(perms);
        } else {
            adminGroupPerm.removeAll(perms);
        }
        pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));
        TreeView tv = getControl("selectedsystree");
        tv.deleteAllNodes();
        if (adminGroupPerm.size() == 0) {
            long level = getModel().getDataEntity().getLong("level");
            TreeNode commonRightRootNode = getCommonRightRootNode(level);
            tv.addNode(commonRightRootNode);
        } else {
            getSelectPermRootNode(tv, adminGroupPerm, getSelectSysRootNodeText(), false);
        }
    }

    /**
     * Adds or removes ids in a JSON set kept under cacheKey; the cache is written only when the
     * set changed, so adding {a} to {a} writes nothing.
     */
    public void updateAddCache(Set<String> ids, boolean isAdd, String cacheKey) {
        String toAddIdsJson = getPageCache().get(cacheKey);
        Set<String> toAddIdSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(toAddIdsJson)) {
            toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
        }
        boolean idsChanged = false;
        if (isAdd) {
            idsChanged = toAddIdSet.addAll(ids);
        } else {
            idsChanged = toAddIdSet.removeAll(ids);
        }
        if (idsChanged) {
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
        }
    }

    @SuppressWarnings("unchecked")
    public void removeSys() {
        TreeView tv = getControl("selectedsystree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermEdit_21",
                            "hrmp-hrcs-formplugin"), 2000);
        } else {
            IPageCache pageCache = getPageCache();
            getPageCache().put("dataChanged", "true");
            pageCache.put("sys_change", "true");
            Map<String, String> dataSource = SerializationUtils
                    .fromJsonString(pageCache.get("sysRightSource"), Map.class);
            Map<String, List<String>> entityPermItems = new HashMap<>(16);
            Set<String> removeIds = new HashSet<>(16);
            for (String nodeId : checkedNodeIds) {
                if (nodeId.startsWith("permitem#")) {
                    int permItem = nodeId.lastIndexOf('#');
                    int entity = nodeId.lastIndexOf('@');
                    // Node ids have the form "permitem#item@entity|app", so "permitem#P1@E2|A3"
                    // gives the key "A3|E2|P1" and groups P1 under "A3|E2".
                    int app = nodeId.lastIndexOf(124);
                    String permItemSub = nodeId.substring(permItem + 1, entity);
                    String entitySub = nodeId.substring(entity + 1, app);
                    String appSub = nodeId.substring(app + 1);
                    removeIds.add(appSub + "|" + entitySub + "|" + permItemSub);
                    entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList<>(10))
                            .add(permItemSub);
                }
            }
            // "sysRightSource" must hold an entry for each touched "app|entity"; when the removed
            // count equals the entry's item count the entry is dropped, otherwise just those items
            // are removed.
            for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {
                String appEntity = entry.getKey();
                List<String> permItems = entry.getValue();
                String source = dataSource.get(appEntity);
                AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
                if (bean.getPermItems().size() == permItems.size()) {
                    dataSource.remove(appEntity);
                } else {
                    bean.getPermItems().removeAll(permItems);
                    dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
                }
            }
            getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
            // Removed items leave pending adds and, outside batch mode, join pending deletes.
            updateAddCache(removeIds, false, "sys_add_ids");
            if (!isBatchAuth) {
                updateDelCache(removeIds, true, "sys_del_ids");
            }
            rebuildSysRightTree(false, removeIds);
        }
    }

    @SuppressWarnings("unchecked")
    public void addSys() {
        TreeView tv = getControl("systree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermEdit_22",
                            "hrmp-hrcs-formplugin"), 2000);
        } else {
            IPageCache pageCache = getPageCache();
            getPageCache().put("dataChanged", "true");
            pageCache.put("sys_change", "true");
            Map<String, String> dataSource = SerializationUtils
                    .fromJsonString(pageCache.get("sysRightSource"), Map.class);
            Map<String, List<String>> entityPermItems = new HashMap<>(16);
            Set<String> addIds = new HashSet<>(16);
            for (String nodeId : checkedNodeIds) {
                if (nodeId.startsWith("permitem#")) {
                    int permItem = nodeId.lastIndexOf('#');
                    int entity = nodeId.lastIndexOf('@');
                    int app = nodeId.lastIndexOf(124);
                    String permItemSub = nodeId.substring(permItem + 1, entity);
                    String entitySub = nodeId.substring(entity + 1, app);
                    String appSub = nodeId.substring(app + 1);
                    String mainId = appSub + "|" + entitySub + "|" + permItemSub;
                    addIds.add(mainId);
                    entityPermItems.computeIfAbsent(appSub + "|" + entitySub, k -> new ArrayList<>(10))
                            .add(permItemSub);
                }
            }
            for (Map.Entry<String, List<String>> entry : entityPermItems.entrySet()) {
                String appEntity = entry.getKey();
                // The entity number is the part after the last '|' of "app|entity" and is used to
                // look up the entity's display name.
                String entityNum = appEntity.substring(appEntity.lastIndexOf(124) + 1);
                List<String> permItems = entry.getValue();
                String source = dataSource.get(appEntity);
                // An entity not yet in the source gets a new search entry; an existing one has the
                // items appended.
                if (StringUtils.isEmpty(source)) {
                    AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(appEntity,
                            sysNodeNameMap.get(entityNum), permItems);
                    dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
                } else {
                    AdminGroupSysSearchBean bean = SerializationUtils.fromJsonString(source, AdminGroupSysSearchBean.class);
                    bean.getPermItems().addAll(permItems);
                    dataSource.put(appEntity, SerializationUtils.toJsonString(bean));
                }
            }
            getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
            // Mirror of removal: items join pending adds and leave pending deletes.
            updateAddCache(addIds, true, "sys_add_ids");
            if (!isBatchAuth) {
                updateDelCache(addIds, false, "sys_del_ids");
            }
            rebuildSysRightTree(true, addIds);
        }
    }

    /**
     * Loads the children of an expanded business-unit node from the cached sorted org rows; only
     * view type "11" sets the cache key and messages.
     */
    public void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, Long adminGroupId,
            String treeRootCache, boolean isLeftTree, String treeNodeIdCheckedCache) {
        String orgDataCacheKey = null;
        String errorMsgNotInView = null, errorMsgNotInView2 = null;
        boolean isBizTree = false;
        if (orgViewType.equals("11")) {
            orgDataCacheKey = "_current_BizDatas";
            orgDataCacheKey = adminGroupId + orgDataCacheKey;
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。", "AdminGroupPermEdit_26",
                    "hrmp-hrcs-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermEdit_27",
                    "hrmp-hrcs-formplugin");
            isBizTree = true;
        }
        String orgDataStr = this.getPageCache().get(orgDataCacheKey);
        List<String> orgData;
        // An empty JSON list counts as missing, so the group's orgs are queried again.
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, isLeftTree);
        }
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        String checkedNodeLongNumber = (String)checkedNodeLongInfo.get("number");
        if (checkedNodeLongNumber == null) {
            return;
        } else {
            // The platform long number uses '!' between levels while cached rows use spaces, so it
            // is converted before prefix tests.
            checkedNodeLongNumber = checkedNodeLongNumber.replace('!', ' ');
        }
        TreeNode treeRootNodeCache =
                SerializationUtils.fromJsonString(this.getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);
        int i = 0;
        int size = orgData.size();
        List<TreeNode> nodes = new ArrayList<TreeNode>(10);
        // "_" starts the run so the first candidate is never treated as part of a previous
        // subtree.
        String lastLongNumber = "_";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }
            String orgLongNumber = orgDataArr[2];
            if (null != orgLongNumber && orgName != null) {
                // Only rows strictly below the expanded node pass; "001" accepts "001 002" but not
                // "001" itself or "0010".
                if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber.startsWith(checkedNodeLongNumber + " ")) {
                    ++i;
                    continue;
                }
            } else {
                this.getView().showTipNotification(errorMsgNotInView2, 7000);
                ++i;
                continue;
            }
            // Rows inside the last added node's subtree are skipped, so only the nearest
            // descendants present in the data become children; with "001 002", "001 002 003" and
            // "001 004" under "001", the nodes added are 002 and 004.
            if (orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                ++i;
                continue;
            }
            TreeNode node = new TreeNode();
            node.setParentid(nodeId);
            if (i + 1 < size) {
                String nextOrg = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrg.split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                // A following row inside this node's subtree means it has children, so it gets an
                // empty child list and shows as expandable.
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                    node.setChildren(new ArrayList<TreeNode>());
                }
            }
            node.setId(orgDataArr[0]);
            node.setText(orgDataArr[1]);
            node.setLongNumber(orgDataArr[2]);
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                node.setIcon("kdfont kdfont-faren");
            }
            nodes.add(node);
            lastLongNumber = orgLongNumber;
            ++i;
        }
        tv.addNodes(nodes);
        // New children already in the checked-id set are checked on arrival, keeping a lazily
        // loaded branch consistent with earlier include-sub checks.
        String treeNodeIdCheckedJson = this.getPageCache().get(treeNodeIdCheckedCache);
        Set<String> ids = new HashSet<>(1000);

        if (StringUtils.isNotEmpty(treeNodeIdCheckedJson)) {
            ids = SerializationUtils.fromJsonString(treeNodeIdCheckedJson, Set.class);
        }
        List<TreeNode> needCheckChildren = new ArrayList<>(10);
        for (TreeNode node : nodes) {
            if (ids.contains(node.getId())) {
                node.setCheckable(true);
                needCheckChildren.add(node);
            }
        }
        tv.checkNodes(needCheckChildren);
        // Loaded children are also added to the cached root, which checkTreeNode and checkAtRoot
        // search for nodes.
        if (!CollectionUtils.isEmpty(nodes)) {
            if (parentTreeNode.getChildren() == null) {
                parentTreeNode.setChildren(new ArrayList<>(10));
            }
            parentTreeNode.getChildren().addAll(nodes);
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }
    }

    /**
     * Only the bucarange field is handled; other F7 fields only get the log line.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // The model's "level" value is cast to Long, so it must be set before the F7 opens.
        long level = (Long)this.getModel().getValue("level");
        // 组织功能范围
        if (HRStringUtils.equals(name, "bucarange")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            int row = beforeF7SelectEvent.getRow();
            String buType = dataEntity.getDynamicObjectCollection(KEY_BU_ENTRY).get(row)
                    .getString("butype.id");

            // Groups above level 3, or above level 2 in batch mode, may only pick orgs their
            // parent has for the row's function type; for parent data {F7: [1, 2]} and a row typed
            // F7 the list is filtered to ids 1 and 2, and a type the parent lacks adds no filter.
            if (level > (isBatchAuth ? 2 : 3)) {
                long adminGroupParentId = dataEntity.getLong("parentgroupid.id");
                Map<String, List<Object>> parentBuData = queryBuRange(adminGroupParentId);
                List<Object> buRange = parentBuData.get(buType);
                if (buRange != null) {
                    QFilter idFilter = new QFilter("id", "in", buRange);
                    listShowParameter.getListFilterParameter().setFilter(idFilter);
                }
            }
            //把组织功能id放到自定义参数，业务单元过滤器过滤匹配使用
            listShowParameter.setCustomParam("orgFuncId", buType);
        }
        LOGGER.info("AdminGroupPermEdit orgrange beforeF7Select formShowParameter customParam:{}",
            listShowParameter.getCustomParams());
    }

    /**
     * Checking the root checks every org of the tree's current source; unchecking it clears every
     * checked node and the checked-id cache; other nodes go to checkTreeNode.
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView tv = (TreeView)event.getSource();
        String nodeId = (String)event.getNodeId();
        Boolean checked = event.getChecked();
        String treeViewKey = tv.getKey();
        if ("-1".equals(nodeId)) {
            if (checked) {
                checkAtRoot(tv, treeViewKey);
            } else {
                tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
                treeNodeUncheckAtRoot(treeViewKey);
            }
        } else {
            checkTreeNode(tv, treeViewKey, nodeId, checked);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void checkTreeNode(TreeView tv, String treeViewKey, String nodeId, boolean checked) {
        IPageCache pageCache = getPageCache();
        String longNumber = "";
        String leftNodesCheckedCacheKey = null;//已勾选节点键值id缓存key
        String orgRootNodeCacheKey = null;//树根节点缓存key
        boolean includeSub = false;
        boolean searchMode = false;
        String treeSource = "";
        if ("orgtree".equals(treeViewKey)) {
            longNumber = bizUnitNodeMap.get(nodeId).split("_split_")[2];
            leftNodesCheckedCacheKey = "orgTreeLeftNodeIds";
            orgRootNodeCacheKey = "orgTreeLeftRoot";
            includeSub = (Boolean)getModel().getValue("bizleftincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("orgtree_search"));
            treeSource = "bizLeftSource";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                //缓存中没有该组织时，从数据库查询长编码
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 15);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }

            leftNodesCheckedCacheKey = "orgTreeRightNodeIds";
            orgRootNodeCacheKey = "orgTreeRightRoot";
            includeSub = (Boolean)getModel().getValue("bizrightincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("selectedorgtree_search"));
            treeSource = "bizRightSource";
        }
        String leftTreeNodeIdsJson = pageCache.get(leftNodesCheckedCacheKey);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
            ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
        }
        if (checked) {
            ids.add(nodeId);
        } else {
            ids.remove(nodeId);
        }
        TreeNode treeRootFromCache = SerializationUtils.fromJsonString(pageCache.get(orgRootNodeCacheKey), TreeNode.class);
        TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);
        // The cached node's checkable flag records its checked state, which later redraws and root
        // checks rely on.
        parentTreeNode.setCheckable(checked);
        if (includeSub) {
            List<TreeNode> childrenNodes2Handle = new ArrayList<TreeNode>(10);
            List<String> childrenNodes2HandleId = new ArrayList<String>(10);
            if (searchMode) {
                // In search mode only nodes already in the cached subtree are touched, since the
                // filtered source may not hold every descendant.
                synchronizeSubOrg(parentTreeNode, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            } else {
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils
                        .fromJsonStringToList(pageCache.get(treeSource), AdminGroupOrgSearchBean.class);
                // The space keeps siblings such as "0010" out of "001"'s subtree; descendants
                // still unloaded in the tree are added to the id set anyway, so they are included
                // when added or removed.
                longNumber = longNumber + ' ';
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getLongNumber().startsWith(longNumber)) {
                        String currentNodeId = bean.getId();
                        TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
                        if (treeNode != null) {
                            childrenNodes2Handle.add(treeNode);
                            childrenNodes2HandleId.add(currentNodeId);
                            treeNode.setCheckable(checked);
                        }
                        if (checked) {
                            ids.add(currentNodeId);
                        } else {
                            ids.remove(currentNodeId);
                        }
                    }
                }
            }
            if (checked) {
                tv.checkNodes(childrenNodes2Handle);
            } else {
                tv.uncheckNodes(childrenNodes2HandleId);
            }
        }
        pageCache.put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
        pageCache.put(leftNodesCheckedCacheKey, SerializationUtils.toJsonString(ids));
    }

    /**
     * Walks a cached subtree depth first, setting each node's flag and id-set membership; ids are
     * collected only when unchecking, nodes only for checking, and deeper nodes come before their
     * parents.
     */
    private void synchronizeSubOrg(TreeNode treeNode, Set<String> ids, List<TreeNode> childrenNodes2Handle,
            List<String> childrenNodes2HandleId, boolean checked) {
        List<TreeNode> children = treeNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                String id = child.getId();
                child.setCheckable(checked);
                if (checked) {
                    ids.add(id);
                } else {
                    ids.remove(id);
                    childrenNodes2HandleId.add(id);
                }
                synchronizeSubOrg(child, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            }
            childrenNodes2Handle.addAll(children);
        }
    }

    /**
     * Checks every org of the tree's source, using the filtered source while a search is active,
     * and marks every node of the cached root; without a cached root nothing is saved.
     */
    private void checkAtRoot(TreeView tv, String treeViewKey) {
        IPageCache pageCache = getPageCache();
        String treeNodeCacheId = "";//树根节点缓存key
        String treeNodesCheckedCacheId = "";//已勾选节点键值id缓存key
        String treeSource = "";
        if ("orgtree".equals(treeViewKey)) {
            treeNodeCacheId = "orgTreeLeftRoot";
            treeNodesCheckedCacheId = "orgTreeLeftNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("orgtree_search")) ? "bizLeftSource"
                    : "bizLeftSource_search";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeCacheId = "orgTreeRightRoot";
            treeNodesCheckedCacheId = "orgTreeRightNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedorgtree_search")) ? "bizRightSource"
                    : "bizRightSource_search";
        }
        String orgTreeLeftNodeIdsJson = pageCache.get(treeNodesCheckedCacheId);
        Set<String> orgTreeLeftNodeIds;
        if (orgTreeLeftNodeIdsJson != null) {
            orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
        } else {
            orgTreeLeftNodeIds = new HashSet<>(16);
        }
        String treeSourceData = pageCache.get(treeSource);
        if (StringUtils.isNotEmpty(treeSourceData)) {
            List<AdminGroupOrgSearchBean> dataSource = SerializationUtils
                    .fromJsonStringToList(treeSourceData, AdminGroupOrgSearchBean.class);
            for (AdminGroupOrgSearchBean bean : dataSource) {
                orgTreeLeftNodeIds.add(bean.getId());
            }
        }
        String orgTreeRootCache = pageCache.get(treeNodeCacheId);
        if (StringUtils.isNotEmpty(orgTreeRootCache)) {
            TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
            if (rootOrgNode != null) {
                rootOrgNode.setCheckable(true);
                List<TreeNode> childNodeNeedChecked = new ArrayList<>(1000);
                List<String> childrenNodes2HandleId = new ArrayList<String>(10);
                synchronizeSubOrg(rootOrgNode, orgTreeLeftNodeIds, childNodeNeedChecked, childrenNodes2HandleId, true);
                tv.checkNodes(childNodeNeedChecked);
                this.getPageCache().put(treeNodesCheckedCacheId, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
                this.getPageCache().put(treeNodeCacheId, SerializationUtils.toJsonString(rootOrgNode));
            }
        }
    }

    /**
     * Removes the checked assigned business units: they leave pending adds, enter pending deletes
     * outside batch mode, are cut from the current data and source, and the assigned tree is
     * redrawn before the checked-id cache is cleared.
     */
    public void removeSelOrg(Long adminGroupId, Long level, String viewType) {
        String noticeMsg = null;
        String rightNodeIdCacheKey = null;//右边树已勾选节点键值id缓存key
        String toDelIdCacheKey = null;//待删除节点键值id缓存key
        String toAddIdCacheKey = null;//待增加节点键值id缓存key
        String modelChangeKey = null;
        if (viewType.equals("11")) {
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermEdit_19",
                    "hrmp-hrcs-formplugin");
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        }
        // Only view type "11" sets the keys, and an absent or empty checked set just shows the
        // tip.
        String rightNodeIds = this.getPageCache().get(rightNodeIdCacheKey);
        if (StringUtils.isEmpty(rightNodeIds)) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        Set<String> rightNodeIdSets = SerializationUtils.fromJsonString(rightNodeIds, Set.class);
        if (rightNodeIdSets.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        getPageCache().put("dataChanged", "true");
        getPageCache().put(modelChangeKey, "true");
        updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
        //批量授权时，不记录删除缓存
        if (!isBatchAuth) {
            updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);
        }
        deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
        buildSelectedOrgTree(adminGroupId, viewType, level);
        this.getPageCache().remove(rightNodeIdCacheKey);
    }

    /**
     * Deletes rows whose id, the first "_split_" part, is in toDeleteIds from both the current row
     * list and the assigned search source, then saves both.
     */
    private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String viewType) {
        IPageCache pageCache = getPageCache();
        String currentOrgDataCacheKey, orgSourceKey;
        if ("11".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            orgSourceKey = "bizRightSource";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            orgSourceKey = "adminRightSource";
        }
        List<AdminGroupOrgSearchBean> dataSource = SerializationUtils
                .fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
        }
        Iterator<String> it = orgData.iterator();
        while (it.hasNext()) {
            String data = it.next();
            String orgId = data.split("_split_")[0];
            if (StringUtils.isEmpty(orgId)) {
                continue;
            }
            if (toDeleteIds.contains(orgId)) {
                it.remove();
            }
        }
        dataSource.removeIf(bean -> toDeleteIds.contains(bean.getId()));
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }

    /**
     * Moves the left tree's checked business units to the assigned side, then clears all left
     * checks in both the view and the cached root.
     */
    public void addOrg(Long adminGroupId, Long level, String viewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rootTreeNodeCacheKey = null;//树根节点缓存key
        String leftNodeIdCacheKey = null;//左边树已勾选节点键值id缓存key
        String rightNodeIdCacheKey = null;//右边树已勾选节点键值id缓存key
        String toDelIdCacheKey = null;//待删除节点键值id缓存key
        String toAddIdCacheKey = null;//待增加节点键值id缓存key
        String modelChangeKey = null;
        if (viewType.equals("11")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermEdit_20",
                    "hrmp-hrcs-formplugin");
            rootTreeNodeCacheKey = "orgTreeLeftRoot";
            leftNodeIdCacheKey = "orgTreeLeftNodeIds";
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        }
        String leftNodeIdCacheJson = getPageCache().get(leftNodeIdCacheKey);
        if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
            getView().showTipNotification(noticeMsg, 2000);
            return;
        }
        Set<String> leftNodeIds = SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
        if (leftNodeIds.size() == 0) {
            getView().showTipNotification(noticeMsg, 2000);
            return;
        }
        getPageCache().put("dataChanged", "true");
        getPageCache().put(modelChangeKey, "true");
        updateAddCache(leftNodeIds, true, toAddIdCacheKey);
        //批量授权时，不记录删除缓存
        if (!isBatchAuth) {
            updateDelCache(leftNodeIds, false, toDelIdCacheKey);
        }
        // Both checked-id caches are cleared before the redraw so no stale checks carry into the
        // new trees.
        this.getPageCache().remove(leftNodeIdCacheKey);
        this.getPageCache().remove(rightNodeIdCacheKey);
        adjustEntry(adminGroupId, leftNodeIds, true, viewType);
        buildSelectedOrgTree(adminGroupId, viewType, level);

        TreeView tree = getControl(treeViewKey);
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        tree.uncheckNodes(checkedNodeIdList);
        TreeNode rootTreeNode =
                SerializationUtils.fromJsonString(getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
        rootTreeNode.setCheckable(false);
        List<TreeNode> children = rootTreeNode.getChildren();
        uncheckChildNodes(children);
        getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
    }

    /**
     * 更新待删除缓存
     *
     * @param ids      节点id
     * @param isDelete 是否加入待删除
     * @param cacheKey 缓存key
     */
    public void updateDelCache(Set<String> ids, boolean isDelete, String cacheKey) {
        String toDeleteIdsJson = this.getPageCache().get(cacheKey);
        Set<String> toDeletegIdSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
            toDeletegIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
        }
        boolean idsChanged = false;
        if (isDelete) {
            idsChanged = toDeletegIdSet.addAll(ids);
        } else {
            idsChanged = toDeletegIdSet.removeAll(ids);
        }
        if (idsChanged) {
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeletegIdSet));
        }
    }

    /**
     * Adds the rows of the given node ids to the group's current business-unit data and search
     * source; the keys are always the business-unit ones whatever the view type, and nothing
     * changes when isAdd is false.
     */
    private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String viewType) {
        IPageCache pageCache = getPageCache();
        RequestContext.get().getLang().name();
        String currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
        Map<String, String> orgNodeMap = bizUnitNodeMap;
        String orgSourceKey = "bizRightSource";
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType, false);
        }
        List<AdminGroupOrgSearchBean> dataSource = SerializationUtils
                .fromJsonStringToList(pageCache.get(orgSourceKey), AdminGroupOrgSearchBean.class);
        if (isAdd) {
            Set<String> orgDataSet = new HashSet<>(orgData);
            for (String nodeId : nodeIds) {
                String info = orgNodeMap.get(nodeId);
                // The set skips rows already assigned; only new rows with all five parts become
                // search entries.
                boolean success = orgDataSet.add(info);
                if (success) {
                    String[] details = info.split("_split_");
                    if (details.length == 5) {
                        dataSource.add(new AdminGroupOrgSearchBean(details[0], details[1], details[2],
                                Boolean.parseBoolean(details[3]), info, details[4]));
                    }
                }
            }
            // A HashSet loses order, so the list is sorted by long number again because the tree
            // builders rely on ancestors coming first.
            orgData = new ArrayList<>(orgDataSet);
            orgData.sort((org1, org2) -> {
                String[] orgFromArr = org1.split("_split_");
                String[] orgToArr = org2.split("_split_");
                if (orgFromArr.length < 5 || orgToArr.length < 5) {
                    return 0;
                }
                String longNumber1 = orgFromArr[2];
                String longNumber2 = orgToArr[2];
                return longNumber1.compareTo(longNumber2);
            });
        }
        pageCache.put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        pageCache.put(orgSourceKey, SerializationUtils.toJsonString(dataSource));
    }

    /**
     * Clears a tree's checked-id cache and resets every checkable flag in its cached root; four
     * tree keys are known, including the admin-org ones.
     */
    public void treeNodeUncheckAtRoot(String treeViewKey) {
        String treeNodeRootCache = null;//树根节点缓存key
        if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeRightRoot";
            getPageCache().remove("orgTreeRightNodeIds");
        } else if ("orgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeLeftRoot";
            getPageCache().remove("orgTreeLeftNodeIds");
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeRightRoot";
            getPageCache().remove("AdminOrgTreeRightNodeIds");
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeLeftRoot";
            getPageCache().remove("AdminOrgTreeLeftNodeIds");
        }
        TreeNode treeNodeRoot =
                SerializationUtils.fromJsonString(this.getPageCache().get(treeNodeRootCache), TreeNode.class);
        treeNodeRoot.setCheckable(false);
        List<TreeNode> children = treeNodeRoot.getChildren();
        uncheckChildNodes(children);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }

    private void uncheckChildNodes(List<TreeNode> nodes) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                x.setCheckable(false);
                List<TreeNode> children = x.getChildren();
                uncheckChildNodes(children);
            });
        }
    }

    /**
     * Builds the left business-unit tree from the parent group's enabled, unfrozen orgs; when the
     * parent has none it falls back to the whole view.
     */
    private void initUnitTreeNormal(String viewType, Long adminGroupParentId, long level) {
        String currentOrgDataCacheKey;
        if ("11".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatas";
        }
        Long currentGroupId = adminGroupParentId;
        List<String> orgData = queryOrgLongNumberByAdminGroupId(currentGroupId, viewType, true);
        // A top-level group with no orgs goes straight to the whole-view tree without caching the
        // empty list.
        if (level == 1 && CollectionUtils.isEmpty(orgData)) {
            initUnitTreeSuper(viewType);
        } else {
            this.getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            if (CollectionUtils.isEmpty(orgData)) {
                initUnitTreeSuper(viewType);
            } else {
                loadUnitTree(viewType, orgData);
            }
        }
    }

    /**
     * Groups at or below level 2, or level 3 when modifyAdmin is true, see the whole view; a level
     * 3 group without modifyAdmin sees its parent's orgs.
     */
    public void initUnitTree(String viewType, Long adminGroupParentId, long level, boolean modifyAdmin) {
        int superAdminLevel = modifyAdmin ? 3 : 2;
        if (level <= superAdminLevel) {
            initUnitTreeSuper(viewType);
        } else {
            initUnitTreeNormal(viewType, adminGroupParentId, level);
        }
    }

    /**
     * Builds only the first level of the left tree from sorted rows: each row that is not inside
     * the last added node's subtree becomes a root child, so "001", "001 002" and "003" give 001,
     * marked expandable, and 003.
     */
    private void loadUnitTree(String viewType, List<String> orgData) {
        String treeViewKey, rootNodeText, errorMsg, rootNodeCacheKey;
        treeViewKey = "orgtree";
        rootNodeText = getBizUnitRootNodeText();// 待分配
        errorMsg = ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermEdit_14", "hrmp-hrcs-formplugin");
        rootNodeCacheKey = "orgTreeLeftRoot";
        TreeView tv = getControl(treeViewKey);
        tv.deleteAllNodes();

        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setText(rootNodeText);
        root.setIsOpened(true);
        int i = 0;
        int size = orgData.size();
        String lastLongNumber = "";
        String longNumber = "";
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                ++i;
                continue;
            }
            // The empty start value makes the prefix " ", which no long number is expected to
            // start with.
            if (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + " ")) {
                ++i;
                continue;
            }
            lastLongNumber = longNumber;
            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            if (Boolean.parseBoolean(orgDataArr[3])) {
                childNode.setIcon("kdfont kdfont-faren");
            }
            if (i + 1 < size) {
                String[] orgDataArrNext = orgData.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (StringUtils.isEmpty(nextLongNumber)) {
                    // A following row without a long number shows the error and returns before the
                    // root is cached or added to the tree.
                    getView().showTipNotification(errorMsg, 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + " ")) { // 包含子节点 设置为节点
                    childNode.setChildren(new ArrayList<>(10));
                }
            }
            root.addChild(childNode);
            ++i;
        }
        this.getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(root));
        tv.addNode(root);
        String firstNodeId = null;
        List<TreeNode> childNodes = root.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        if (StringUtils.isNotEmpty(firstNodeId)) {
            // The first node's children are loaded and expanded at once so the tree opens one
            // level deep.
            tv.queryTreeNodeChildren("-1", firstNodeId);// 自动加载第一层子节点
            tv.expand(firstNodeId);// 展开第一个节点
        }

    }

    /**
     * Draws the assigned business-unit tree's first level from the group's current rows; a level 1
     * group shows only the virtual root, which is still cached so root checks find it.
     */
    public void buildSelectedOrgTree(Long adminGroupId, String orgViewType, long level) {
        boolean isBizTree = false;//是否业务单元树，用于判断是否显示法人图标
        String selTreeKey, rootNodeText, currentOrgDataCacheKey, originOrgDataCacheKey, treeNodeRootCache;
        selTreeKey = "selectedorgtree";
        rootNodeText = getSelBizUnitRootText();// 已分配
        currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
        originOrgDataCacheKey = adminGroupId + "_BizDatas";
        treeNodeRootCache = "orgTreeRightRoot";
        isBizTree = true;
        TreeView tree = getControl(selTreeKey);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        if (level == 1) {// 顶级
            root.setText(getVirtualRightRootText());
            tree.addNode(root);
            getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
            return;
        }
        root.setText(rootNodeText);
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        List<String> orgData;
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgData = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            // The first load stores the rows as both origin and current data, keeping the loaded
            // set apart from later edits.
            orgData = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType, false);
            getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
            getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        }
        int i = 0;
        int size = orgData.size();
        String lastLongNumber = "_";
        String firstOrgNodeId = null;
        for (String data : orgData) {
            String[] orgDataArr = data.split("_split_");
            if (orgDataArr.length < 5) {
                ++i;
                continue;
            }
            String orgId = orgDataArr[0];
            String orgName = orgDataArr[1];
            String orgLongNumber = orgDataArr[2];
            if (null == orgId || orgLongNumber.startsWith(lastLongNumber + " ") || orgLongNumber.equals(lastLongNumber)) {
                ++i;
                continue;
            }
            TreeNode newNode = new TreeNode();
            newNode.setParentid("-1");
            newNode.setId(orgId);
            if (isBizTree && Boolean.parseBoolean(orgDataArr[3])) {
                newNode.setIcon("kdfont kdfont-faren");
            }
            newNode.setText(orgName);
            if (firstOrgNodeId == null) {
                firstOrgNodeId = orgId;
            }
            if (i + 1 < size) {
                String nextOrgData = orgData.get(i + 1);
                String[] orgDataArrNext = nextOrgData.split("_split_");
                if (orgDataArrNext.length < 5) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orgLongNumber + " ")) {
                    newNode.addChildren(new ArrayList<>(10));
                }
            }
            lastLongNumber = orgLongNumber;
            root.addChild(newNode);
            ++i;
        }
        if (size == 0) {
            // With no rows the root says the range matches the left side for levels up to 2, or
            // assigned above that.
            root.setText(level <= 2 ? getCommonRootText() : getSelBizUnitRootText());
        }
        tree.addNode(root);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
        if (StringUtils.isNotEmpty(firstOrgNodeId)) {
            tree.queryTreeNodeChildren("-1", firstOrgNodeId);// 自动加载第一层子节点
            tree.expand(firstOrgNodeId);
        }
    }

    /**
     * Queries orgs as sorted "_split_" rows and, as a side effect, refreshes the search source:
     * the left business-unit tree also replaces bizUnitNodeMap, the right one writes
     * "bizRightSource", and other view types write "adminRightSource".
     */
    private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType, boolean isLeftTree) {
        // The row handler reads the name and pattern maps, so they are loaded first.
        initBizUnitMap();
        String originOrgDataCacheKey = "";
        if (orgViewType.equals("01")) {
        } else if (orgViewType.equals("11")) {
            originOrgDataCacheKey = adminGroupId + "_BizDatas";
        }
        StringBuilder sql = new StringBuilder();
        // Group 0 means the whole default view of this tree type, limited to enabled and unfrozen
        // orgs.
        if (adminGroupId == 0) {
            sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ").append(" FROM ")
                    .append(" t_org_org org ").append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ")
                    .append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ")
                    .append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = '")
                    .append(orgViewType).append("' AND ov.FISDEFAULT = '1') ");
        } else {
            Set<Long> orgIdSet = filterHROrgIds(adminGroupId);
            sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid ").append(" FROM ")
                    .append("  t_org_org org ").append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
            if (CollectionUtils.isEmpty(orgIdSet)) {
                // With no ids the clause still yields valid SQL.
                sql.append(" WHERE  org.fid = 0 ");
            } else {
                sql.append("WHERE  org.fid in ").append(splitId(orgIdSet));
            }
            // Only the left tree requires enabled, unfrozen orgs, so assigned orgs that were later
            // disabled still show on the right.
            if (isLeftTree) {
                sql.append(" AND  org.fenable = '1' ").append(" AND os.fisfreeze = '0' ");
            }
            sql.append(
                    " AND EXISTS (SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FTREETYPE = '")
                    .append(orgViewType).append("' AND ov.FISDEFAULT = '1') ");
        }
        List<String> orgData = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> result = new ArrayList<>(1000);
                Map<String, String> orgNodeMap = new HashMap<>(1000);
                List<AdminGroupOrgSearchBean> dataSource = new ArrayList<>(1000);
                while (rs.next()) {
                    boolean isCorporateOrg = false;
                    String orgPatternId = rs.getString(4);
                    String patternType = orgPatternTypeMap.get(orgPatternId);
                    if ("1".equals(patternType) || "2".equals(patternType)) {// 法人类型组织
                        isCorporateOrg = true;
                    }
                    String orgId = rs.getString(1);
                    String longNumber = rs.getString(2).replace('!', ' ');
                    String number = rs.getString(3);
                    // Org 100 with number "S01", long number "01!02" and a corporate pattern gives
                    // "100_split_(S01) Sales_split_01 02_split_true_split_S01" when its name is
                    // "Sales".
                    String orgName = '(' + number + ") " + allOrgNameMap.get(orgId);
                    String orgAndLongNumber =
                            orgId + "_split_" + orgName + "_split_" + longNumber + "_split_" + isCorporateOrg
                                    + "_split_" + number;
                    result.add(orgAndLongNumber);
                    orgNodeMap.put(orgId, orgAndLongNumber);
                    dataSource.add(new AdminGroupOrgSearchBean(orgId, orgName, longNumber, isCorporateOrg,
                            orgAndLongNumber, number));
                }
                if (isLeftTree && orgViewType.equals("11")) {
                    bizUnitNodeMap = orgNodeMap;
                    getPageCache().put("bizUnitNodeMap", SerializationUtils.toJsonString(bizUnitNodeMap));
                    getPageCache().put("bizLeftSource", SerializationUtils.toJsonString(dataSource));
                } else if (!isLeftTree && orgViewType.equals("11")) {
                    getPageCache().put("bizRightSource", SerializationUtils.toJsonString(dataSource));
                } else {
                    getPageCache().put("adminRightSource", SerializationUtils.toJsonString(dataSource));
                }
                return result;
            }
        });
        orgDataSort(orgData);
        // The origin key is empty for view types other than "11".
        getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        return orgData;
    }

    /**
     * Loads the org name and pattern type maps from the big-object cache, or from OrgHelper once,
     * storing them for later requests.
     */
    public void initBizUnitMap() {
        String allOrgNameMapStr = this.getPageCache().getBigObject("allOrgNameMap");
        if (StringUtils.isNotEmpty(allOrgNameMapStr)) {
            allOrgNameMap = SerializationUtils.fromJsonString(allOrgNameMapStr, Map.class);
        } else {
            allOrgNameMap = OrgHelper.getAllOrgNameMap();
            this.getPageCache().putBigObject("allOrgNameMap", SerializationUtils.toJsonString(allOrgNameMap));
        }
        String orgPatternTypeMapStr = this.getPageCache().getBigObject("orgPatternTypeMap");
        if (StringUtils.isNotEmpty(orgPatternTypeMapStr)) {
            orgPatternTypeMap = SerializationUtils.fromJsonString(orgPatternTypeMapStr, Map.class);
        } else {
            orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();
            this.getPageCache().putBigObject("orgPatternTypeMap", SerializationUtils.toJsonString(orgPatternTypeMap));
        }
    }

    /**
     * Returns the distinct org ids recorded for the group in hrcs_admingroupfile.
     */
    private Set<Long> filterHROrgIds(Long adminGroupId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_admingroupfile");
        DynamicObject[] orgDyns = helper.queryOriginalArray("org", new QFilter[] {
                new QFilter(FIELD_ADMIN_GROUP, "=", adminGroupId)
        });
        return Arrays.stream(orgDyns).map(el -> el.getLong("org")).collect(Collectors.toSet());
    }

    /**
     * Renders ids as an SQL list, so {1, 2, 3} gives "(1,2,3)"; an empty set gives "()", which
     * callers avoid by checking first.
     */
    private String splitId(Set<Long> idSet) {
        final List arrayList = Lists.newArrayList(idSet);
        StringBuilder sql = new StringBuilder("(");
        int size = arrayList.size();
        for (int idx = 0; idx < size; idx++) {
            sql.append(arrayList.get(idx));
            if (idx < size - 1) {
                sql.append(',');
            }
        }
        return sql + ")";
    }

    /**
     * Builds the left tree from the whole view; the view type string doubles as the view id, so
     * "11" means view 11, and a missing root shows an error and stops.
     */
    private void initUnitTreeSuper(String viewType) {
        String currentOrgDataCacheKey;
        if ("11".equals(viewType)) {
            currentOrgDataCacheKey = "0_current_BizDatas";
        } else {
            currentOrgDataCacheKey = "0_current_AdminOrgDatas";
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(Long.parseLong(viewType));
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (firstOrgNode == null) {
            if ("11".equals(viewType)) {
                getView().showErrorNotification(ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。", "AdminGroupPermEdit_15",
                        "hrmp-hrcs-formplugin"));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。", "AdminGroupPermEdit_16",
                        "hrmp-hrcs-formplugin"));
            }
            return;
        }
        List<String> orgData = queryOrgLongNumberByAdminGroupId(0L, viewType, true);
        // The "_super" flag lets the search reset rebuild the whole-view tree rather than the
        // parent group's.
        this.getPageCache().put(viewType + "_super", "true");
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgData));
        loadUnitTree(viewType, orgData);
    }

    /**
     * Builds a fully nested tree from sorted search rows, attaching each row to its nearest
     * ancestor present in the rows, or to the root when none is.
     */
    private TreeNode buildOrgTreeForSearch(String rootCache, TreeView tv, String rootNodeName, List<String> orgData,
            boolean isBizTree) {
        TreeNode root = new TreeNode("", "-1", rootNodeName, false);
        root.setIsOpened(true);
        tv.addNode(root);
        if (!CollectionUtils.isEmpty(orgData)) {
            root.setChildren(new ArrayList<>(10));
            Map<String, TreeNode> nodeMap = new HashMap<>(orgData.size());
            for (String data : orgData) {
                String[] infos = data.split("_split_");
                String id = infos[0];
                String orgName = infos[1];
                String longNumber = infos[2];
                String parentLongNumber = infos[2];
                TreeNode node = new TreeNode("-1", id, orgName);
                node.setIsOpened(true);
                if (isBizTree && Boolean.parseBoolean(infos[3])) {
                    node.setIcon("kdfont kdfont-faren");
                }
                if (!longNumber.contains(" ")) {
                    root.addChild(node);
                } else {
                    // Trailing levels are cut until an added ancestor is found or no space
                    // remains; for "001 002 003" with only "001" present, "001 002" is tried and
                    // then "001" matches.
                    do {
                        // 将最后一个空格之后的字符串丢弃
                        parentLongNumber = parentLongNumber.substring(0, parentLongNumber.lastIndexOf(32));
                    } while (nodeMap.get(parentLongNumber) == null && parentLongNumber.contains(" "));
                    TreeNode parentNode = nodeMap.get(parentLongNumber);
                    if (parentNode != null) {// 下级节点
                        node.setParentid(parentNode.getId());
                        parentNode.addChild(node);
                    } else {// 根节点
                        root.addChild(node);
                    }
                }
                // Nodes are indexed by their own long number so later descendants can find them.
                nodeMap.put(longNumber, node);
            }
        }
        getPageCache().put(rootCache, SerializationUtils.toJsonString(root));
        return root;
    }

    /**
     * Builds the app search tree from "cloud|app" keys, creating each cloud node on first use with
     * names from appNodeNameMap; cloud order follows the set's iteration order.
     */
    private TreeNode getAppTreeRootNodeForSearch(TreeView tv, Set<String> selectData, String rootNodeText) {
        TreeNode rootNode = new TreeNode("", "-1", rootNodeText, true);
        rootNode.setIsOpened(true);
        Map<String, TreeNode> cloudNodes = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(selectData)) {
            for (String data : selectData) {
                String[] dataInfo = data.split("\\|");
                String cloudId = dataInfo[0];
                String appId = dataInfo[1];
                TreeNode treeNode = cloudNodes.get(cloudId);
                if (treeNode == null) {
                    treeNode = new TreeNode("-1", "cloud#" + cloudId, appNodeNameMap.get(cloudId), true);
                    treeNode.setIsOpened(true);
                    cloudNodes.put(cloudId, treeNode);
                    rootNode.addChild(treeNode);
                }
                TreeNode children =
                        new TreeNode(treeNode.getId(), "app#" + appId + '|' + cloudId, appNodeNameMap.get(appId), false);
                treeNode.addChild(children);
            }
        }
        tv.addNode(rootNode);
        return rootNode;
    }

    /**
     * Sorts rows by long number; since a space sorts below digits and letters, a subtree stays
     * contiguous, giving "001", "001 002", "0010"; rows with fewer than five parts compare as
     * equal.
     */
    private void orgDataSort(List<String> orgData) {
        orgData.sort(new Comparator<String>() {
            @Override
            public int compare(String org1, String org2) {
                String[] orgFromArr = org1.split("_split_");
                String[] orgToArr = org2.split("_split_");
                if (orgFromArr.length < 5 || orgToArr.length < 5) {
                    return 0;
                }
                String longNumber1 = orgFromArr[2];
                String longNumber2 = orgToArr[2];
                return longNumber1.compareTo(longNumber2);
            }
        });
    }

    /**
     * Same as the other rebuildSysRightTree but uses the given view's cache and controls, as the
     * search listener does.
     */
    @SuppressWarnings("unchecked")
    public void rebuildSysRightTree(boolean isAdd, Set<String> perms, IFormView formView) {
        IPageCache pageCache = formView.getPageCache();
        String adminGroupPermStr = pageCache.get("Current_SysData");
        Set<String> adminGroupPerm = new HashSet<>(16);
        if (StringUtils.isNotEmpty(adminGroupPermStr)) {
            adminGroupPerm = SerializationUtils.fromJsonString(adminGroupPermStr, Set.class);
        }
        if (isAdd) {
            adminGroupPerm.addAll(perms);
        } else {
            adminGroupPerm.removeAll(perms);
        }
        pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));
        TreeView tv = (TreeView)formView.getControl("selectedsystree");
        tv.deleteAllNodes();
        if (adminGroupPerm.size() == 0) {
            long level = formView.getModel().getDataEntity().getLong("level");
            TreeNode commonRightRootNode = getCommonRightRootNode(level);
            tv.addNode(commonRightRootNode);
        } else {
            getSelectPermRootNode(tv, adminGroupPerm, getSelectSysRootNodeText(), false);
        }
    }

    /**
     * Above level 2 the empty root says assigned; otherwise it says the range matches the left
     * side.
     */
    private TreeNode getCommonRightRootNode(long level) {
        return new TreeNode("", "-1", level > 2L ? getSelectCommonRootNodeText() : getCommonRootText(), false);
    }

    private TreeNode getVirtualRightRootNode() {
        return new TreeNode("", "-1", getVirtualRightRootText(), false);
    }

    /**
     * Runs once per page, guarded by "tree_app_loaded"; the left tree is built first because the
     * assigned tree takes its names from what the left one records.
     */
    public void loadAppTab(Long adminGroupParentId, Long adminGroupId, Long level) {
        String treeLoaded = this.getPageCache().get("tree_app_loaded");
        if (StringUtils.isNotEmpty(treeLoaded)) {
            return;
        }
        initAppTree(adminGroupParentId, level, null);
        buildSelectedAppTree(adminGroupId, level);
        this.getPageCache().put("tree_app_loaded", "true");
    }

    @SuppressWarnings("unchecked")
    public void initSysRightTree(Long adminGroupId, Long level) {
        TreeView sysTvRight = getControl("selectedsystree");
        sysTvRight.deleteAllNodes();
        IPageCache pageCache = getPageCache();
        String rootNodeStr = pageCache.get("sysTreeRightRoot");
        TreeNode rootNode;
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            sysTvRight.addNode(rootNode);
        } else {
            if (level <= 1L) {
                rootNode = getVirtualRightRootNode();
            } else {
                Map<String, String> dataSource = new HashMap<>(100);
                String entityNum = "";
                String lastAppEnt = "";
                String lastEntityNum = "";
                List<String> entityPermItems = new ArrayList<>(10);
                Set<String> groupPerm = new HashSet<>(16);
                DynamicObject[] adminGroupPerm = null;
                // Rows are sorted by app and entity so each entity's items arrive together, which
                // the grouping below depends on.
                adminGroupPerm = BusinessDataServiceHelper.load(
                    "perm_admingroupfunperm",
                    "app, entitynum, permitem",
                        new QFilter[]{new QFilter("usergroup", "=", adminGroupId)},
                        "app, entitynum");
                if (adminGroupPerm.length > 0){
                    if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
                        HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
                        DynamicObjectCollection funcPermDynaColl =
                            functionPermHelper.queryOriginalCollection("entitytype.id,permitem.id", null);
                        allEntityFuncPerms = funcPermDynaColl.stream()
                            .map(dyna -> dyna.getString("entitytype.id") + '_' + dyna.getString("permitem.id"))
                            .collect(Collectors.toSet());
                    }
                    for (DynamicObject perm : adminGroupPerm) {
                        String appId = perm.getString("app.id");
                        entityNum = perm.getString("entitynum.number");
                        String permitemId = perm.getString("permitem.id");
                        // 不是三大云的应用数据的过滤掉
                        if (cloudSet.contains(getCloudId(appId))){
                            // When "app|entity" changes, the previous entity's items are saved as
                            // one search entry before a new run starts, and the final run is saved
                            // after the loop.
                            if (!lastAppEnt.equals(appId + '|' + entityNum)) {
                                if (!CollectionUtils.isEmpty(entityPermItems)) {
                                    // Entity names come from sysNodeNameMap, which only the
                                    // left-tree builders fill, so the left tree should be built
                                    // first.
                                    AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt, sysNodeNameMap.get(lastEntityNum), entityPermItems);
                                    dataSource.put(lastAppEnt, SerializationUtils.toJsonString(bean));
                                    entityPermItems.clear();
                                }
                                lastAppEnt = appId + '|' + entityNum;
                                lastEntityNum = entityNum;
                            }
                            entityPermItems.add(permitemId);
                            String permKey = appId + '|' + entityNum + '|' + permitemId;
                            groupPerm.add(permKey);
                        }
                    }
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        AdminGroupSysSearchBean bean = new AdminGroupSysSearchBean(lastAppEnt, sysNodeNameMap.get(lastEntityNum), entityPermItems);
                        dataSource.put(lastAppEnt, SerializationUtils.toJsonString(bean));
                    }
                    rootNode = getSelectPermRootNode(sysTvRight, groupPerm, getSelectSysRootNodeText(), false);
                } else {
                    rootNode = getCommonRightRootNode(level);
                }
                getPageCache().put("sysRightSource", SerializationUtils.toJsonString(dataSource));
                getPageCache().put("Current_SysData", SerializationUtils.toJsonString(groupPerm));
                // Origin keeps the loaded set beside the editable current set.
                getPageCache().put("Origin_SysData", SerializationUtils.toJsonString(groupPerm));
            }
            rootNode.setIsOpened(true);
            sysTvRight.addNode(rootNode);
            getView().getPageCache().put("sysTreeRightRoot", SerializationUtils.toJsonString(rootNode));
        }
    }

    @SuppressWarnings("unchecked")
    public void initSysLeftTree(Long adminGroupId, long level, IFormView formView) {
        TreeView tv = (TreeView)formView.getControl("systree");
        tv.deleteAllNodes();
        IPageCache pageCache = formView.getPageCache();
        String rootNodeStr = pageCache.get("sysTreeLeftRoot");
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            tv.addNode(rootNode);
        } else {
            String langStr = RequestContext.get().getLang().name();
            DynamicObject adminGroup = (DynamicObject)formView.getModel().getValue("parentgroupid");
            long adminScheme = 0L;
            long adminType = 0L;
            // Without a parent group, the first enabled admin scheme and its admin type are used;
            // at least one enabled scheme must exist, as the first element is read directly.
            if (Objects.isNull(adminGroup)){
                HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_adminscheme");
                DynamicObject[] dys =
                        helper.queryOriginalArray("entryentity.admintype, id", new QFilter[]{new QFilter("enable", "=", "1")});
                DynamicObject dy = dys[0];
                if (Objects.nonNull(dy)){
                    adminScheme = dy.getLong("id");
                    adminType = dy.getLong("entryentity.admintype");
                }
            } else {
                adminScheme = adminGroup.getLong("adminscheme.id");
                adminType = adminGroup.getLong("admintype.id");
            }
            if (level <= 2L && !isBatchAuth) {
                initSysLeftTreeSuper(tv, adminScheme, adminType, langStr, pageCache);
            } else {
                initSysLeftTreeNormal(tv, adminGroupId, pageCache);
            }
        }
    }

    /**
     * Lists the parent group's permissions, sorted by app and entity so items of one entity arrive
     * together; every name seen is recorded, but only pairs found in allEntityFuncPerms become
     * tree items.
     */
    private void initSysLeftTreeNormal(TreeView tv, long adminGroup, IPageCache pageCache) {
        DynamicObject[] adminGroupPerm = null;

        adminGroupPerm = BusinessDataServiceHelper.load(
            "perm_admingroupfunperm",
            "app, entitynum, permitem",
                new QFilter[]{new QFilter("usergroup", "=", adminGroup)},
                "app, entitynum");

        Map<String, String> dataSource = new HashMap<>(adminGroupPerm.length);
        String entityName = "";
        String lastAppEnt = "";
        String lastEntityName = "";
        List<String> entityPermItems = new ArrayList<>(10);
        Set<String> groupPerm = new HashSet<>(16);
        if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
            HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
            DynamicObjectCollection funcPermDynaColl =
                functionPermHelper.queryOriginalCollection("entitytype.id,permitem.id", null);
            allEntityFuncPerms = funcPermDynaColl.stream()
                .map(dyna -> dyna.getString("entitytype.id") + '_' + dyna.getString("permitem.id"))
                .collect(Collectors.toSet());
        }
        for (DynamicObject perm : adminGroupPerm) {
            String appId = perm.getString("app.id");
            // 不是三大云的应用数据的过滤掉
            if (cloudSet.contains(getCloudId(appId))){
                // Names fall back from the shared maps to the row's own fields, and an entity name
                // finally to its number.
                String appName = appIdNameMap.get(appId);
                if (StringUtils.isEmpty(appName)) {
                    appName = perm.getString("app.name");
                }
                String entityNum = perm.getString("entitynum.number");
                entityName = entityNumNameMap.get(entityNum);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = StringUtils.isEmpty(perm.getString("entitynum.name")) ? entityNum : perm.getString("entitynum.name");
                }
                String permitemId = perm.getString("permitem.id");
                String permitemName = perm.getString("permitem.name");
                if (HRStringUtils.isNotEmpty(appId)) {
                    sysNodeNameMap.putIfAbsent(appId, appName);
                }
                if (HRStringUtils.isNotEmpty(entityNum)) {
                    sysNodeNameMap.putIfAbsent(entityNum, entityName);
                }
                if (HRStringUtils.isNotEmpty(permitemId)) {
                    sysNodeNameMap.putIfAbsent(permitemId, permitemName);
                }
                //功能点为全实体功能才需要
                if (allEntityFuncPerms.contains(entityNum + '_' + permitemId)){
                    if (!lastAppEnt.equals(appId + '|' + entityNum)) {
                        if (!CollectionUtils.isEmpty(entityPermItems)) {
                            AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
                            dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
                            entityPermItems.clear();
                        }
                        lastAppEnt = appId + '|' + entityNum;
                        lastEntityName = entityName;
                    }
                    entityPermItems.add(permitemId);
                    String permKey = appId + '|' + entityNum + '|' + permitemId;
                    groupPerm.add(permKey);
                }
            }
        }
        if (!CollectionUtils.isEmpty(entityPermItems)) {
            AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
            dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
        }
        LOGGER.info("AdminGroupPermEdit.initSysLeftTreeNormal sysLeftSource:{}", dataSource.toString());
        LOGGER.info("AdminGroupPermEdit.initSysLeftTreeNormal sysNodeNameMap:{}", sysNodeNameMap.toString());
        pageCache.put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
        // The name map is saved so the assigned tree and later requests can label these nodes.
        pageCache.put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
        TreeNode rootNode = getSelectPermRootNode(tv, groupPerm, getSysRootNodeText(), false);
        pageCache.put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Builds the full range of an admin scheme entry: the system part comes from the scheme's
     * detail entities joined with deployed apps, entity names and their localized permission
     * items, and initHRCloud then adds the HR cloud branch.
     */
    private void initSysLeftTreeSuper(TreeView tv, long adminScheme, long adminType, String langStr,
            IPageCache pageCache) {
        String selectEntryIdSql =
                " SELECT fentryid From t_perm_adminschemeentry where fid = ? AND fadmintype = ? ";
        // The first non-null entry id for the scheme and type is used.
        Long entryId = DB.query(DBRoute.permission, selectEntryIdSql, new Object[] {adminScheme, adminType},
                rs -> {
                    Long entryId1 = null;
                    while (rs.next()) {
                        entryId1 = rs.getLong("fentryid");
                        if (entryId1 != null) {
                            break;
                        }
                    }
                    return entryId1;
                });
        TreeNode rootNode = new TreeNode("", "-1", getSysRootNodeText(), true);
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        TreeNode cloudNode = new TreeNode("-1", "cloud#83bfebc800000bac", getSysCloudName(), true);
        cloudNode.setIsOpened(true);

        Map<String, String> dataSource = new HashMap<>(16);

        DataSet hasPermEntityDS = null;
        DataSet appDS = null;
        DataSet hasPermEntityAppDS = null;
        DataSet entityDS = null;
        DataSet hasPermEntityEntityDS = null;
        DataSet funcPermDS = null;
        DataSet finalDS = null;
        try {
            String selectHasPermEntitySql =
                    " SELECT distinct fbizappid app_id, fentitynum entity_num FROM t_perm_adminschemedetail WHERE fentryid = ? ";
            hasPermEntityDS =
                    DB.queryDataSet("hasPermEntityDS", DBRoute.permission, selectHasPermEntitySql, new Object[] {entryId});

            String selectAppSql =
                    " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename FROM t_meta_bizapp app "
                            + " LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "') "
                            + " LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '"
                            + langStr + "') " + " WHERE app.fdeploystatus = '2' ";
            appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql);

            String selectEntitySql =
                    " SELECT e.fid entity_id, e.fnumber entity_num, el.fname entity_name FROM t_meta_entitydesign e "
                            + "LEFT JOIN t_meta_entitydesign_l el ON (e.fid = el.fid and el.flocaleid = '" + langStr
                            + "') ";
            entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql);

            // Joins attach app names to each scheme entity and then entity ids and names.
            hasPermEntityAppDS = hasPermEntityDS.join(appDS).on("app_id", "app_id")
                    .select(new String[] {"app_id", "entity_num"}, new String[] {"app_num", "app_name", "app_runtimename"}).finish();
            hasPermEntityEntityDS = hasPermEntityAppDS.join(entityDS).on("entity_num", "entity_num").select(
                    new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_num"}, new String[] {"entity_id", "entity_name"}).finish();

            funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission,
                    "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm "
                            + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");
            // Keeps only entities that have at least one function permission.
            hasPermEntityEntityDS = hasPermEntityEntityDS.join(funcPermDS).on("entity_id", "funcperm_entid")
                    .select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num",
                            "entity_name"})
                    .finish();

            String selectFuncPermSql =
                    "SELECT DISTINCT funcperm.fdentitytypeid funcperm_entid, funcperm.fid funcperm_id,  permiteml.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num FROM t_perm_functionperm funcperm "
                            + " INNER JOIN t_perm_permitem permitem ON permitem.fid = funcperm.fpermitemid "
                            + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.fid = permitem.fid AND permiteml.flocaleid = '"
                            + langStr + "') ";
            funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql);

            // The left join keeps entities whose items lack a name in this language; ordering by
            // app and entity keeps each entity's items together for grouping.
            finalDS = hasPermEntityEntityDS.leftJoin(funcPermDS).on("entity_id", "funcperm_entid")
                    .select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id",
                            "entity_num", "entity_name"}, new String[] {"permiteml_id", "permiteml_name"})
                    .finish().orderBy(new String[] {"app_id", "entity_id"});

            String entityName = "";
            String lastAppEnt = "";
            String lastEntityName = "";
            List<String> entityPermItems = new ArrayList<>(10);

            Set<String> cloudIds = new HashSet<>(16);
            Set<Object> appIds = new HashSet<>(16);
            Set<Object> entityIds = new HashSet<>(16);

            TreeNode appNode = null;
            TreeNode entityNode = null;
            TreeNode permItemNode = null;
            String cloudId = null;
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appId = row.getString("app_id");
                row.getString("app_num");
                String appName = row.getString("app_runtimename");
                if (StringUtils.isEmpty(appName)) {
                    appName = row.getString("app_name");
                }
                String entityId = row.getString("entity_id");
                String entityNum = row.getString("entity_num");
                entityName = StringUtils.isEmpty(row.getString("entity_name")) ? entityNum : row.getString("entity_name");
                String permitemId = row.getString("permiteml_id");
                String permitemName = row.getString("permiteml_name");
                // Rows of apps outside cloudSet, or missing an app name, entity number or entity
                // name, are skipped.
                if (!cloudSet.contains(getCloudId(appId)) || HRStringUtils.isEmpty(appName) || HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(entityName)) {
                    continue;
                }
                if (HRStringUtils.isNotEmpty(appId)) {
                    sysNodeNameMap.putIfAbsent(appId, appName);
                }
                if (HRStringUtils.isNotEmpty(entityNum)) {
                    sysNodeNameMap.putIfAbsent(entityNum, entityName);
                }
                if (HRStringUtils.isNotEmpty(permitemId)) {
                    sysNodeNameMap.putIfAbsent(permitemId, permitemName);
                }
                String cloudInfoStr = appCloudInfoMap.get(appId);
                if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
                    String[] cloudInfo = cloudInfoStr.split("\\|");
                    cloudId = cloudInfo[0];
                    // A cloud node is created once per cloud from appCloudInfoMap and found again
                    // by id on later rows.
                    if (cloudIds.contains(cloudId)) {
                        cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
                    } else {
                        cloudIds.add(cloudId);
                        String cloudNumber = cloudInfo[1];
                        String cloudName = cloudInfo[2];
                        cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                        cloudNode.setIsOpened(true);
                        rootNode.addChild(cloudNode);
                    }
                }
                if (!lastAppEnt.equals(appId + '|' + entityNum)) {
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt,
                                lastEntityName, entityPermItems);
                        dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
                        entityPermItems.clear();
                    }
                    lastAppEnt = appId + '|' + entityNum;
                    lastEntityName = entityName;
                }
                entityPermItems.add(permitemId);

                // App nodes are created once per app and entity nodes once per entity and app
                // pair; each row adds one item leaf.
                if (appIds.contains(appId)) {
                    appNode = cloudNode.getTreeNode("app#" + appId, 100);
                } else {
                    appIds.add(appId);
                    appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId, appName, true);
                    cloudNode.addChild(appNode);
                }
                if (entityIds.contains(entityId + '@' + appId)) {
                    entityNode = appNode.getTreeNode("entity#" + entityNum + '@' + appId, 100);
                } else {
                    entityIds.add(entityId + '@' + appId);
                    entityNode =
                            new TreeNode("app#" + appId, "entity#" + entityNum + '@' + appId, entityName, true);
                    appNode.addChild(entityNode);
                }
                permItemNode = new TreeNode("entity#" + entityNum + '@' + appId,
                        "permitem#" + permitemId + '@' + entityNum + '|' + appId, permitemName);
                entityNode.addChild(permItemNode);
            }
            if (!CollectionUtils.isEmpty(entityPermItems)) {
                AdminGroupSysSearchBean adminGroupSysSearchBean =
                        new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
                dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
            }
            LOGGER.info("sysNodeNameMap:{}", sysNodeNameMap.toString());
            pageCache.put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
            pageCache.put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
            pageCache.put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
        } finally {
            PermCommonUtil.closeDataSet(hasPermEntityDS, appDS, hasPermEntityAppDS, entityDS, hasPermEntityEntityDS,
                    funcPermDS, finalDS);
        }
        //加载人力云节点
        initHRCloud(rootNode,dataSource,pageCache);
    }

    /**
     * Adds the HR cloud branch from the "hr" admin domain, leaving out forbidden apps, entities
     * and items, then saves the combined search source, names and root.
     */
    private void initHRCloud(TreeNode rootNode,Map<String, String> dataSource, IPageCache pageCache){
        TreeNode cloudNode = new TreeNode("-1", "cloud#0PEIU203SX4Y", getHRCloudText(), true);
        cloudNode.setIsOpened(true);
        rootNode.addChild(cloudNode);
        List<String> entityNums = Lists.newArrayListWithExpectedSize(10);
        List<String> apps = Lists.newArrayListWithExpectedSize(10);
        Map<String, java.util.List<String>> appEntity = Maps.newHashMapWithExpectedSize(16);
        Map<String, java.util.List<String>> entityPerm = Maps.newHashMapWithExpectedSize(16);
        Map<String, java.util.Map<String, java.util.List<String>>> appEntityPerm = Maps.newHashMapWithExpectedSize(16);

        //查询禁用的应用、实体及权限项
        EntityCtrlServiceHelper.queryEntityForBidInfo(entityNums, apps, appEntity, entityPerm, appEntityPerm);

        //人力云要展示的实体
        String entityName = "";
        String lastAppEnt = "";
        String lastEntityName = "";
        List<String> entityPermItems = new ArrayList<>(10);
        Set<String> hrEntityPermSet = Sets.newHashSetWithExpectedSize(16);
        TreeNode appNode = null;  //一级节点
        TreeNode entityNode = null;

        Set<Object> appIds = new HashSet<>(16);
        Set<Object> entityIds = new HashSet<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admindomain");
        // Forbidden apps and entities are excluded in the query; forbidden item combinations are
        // checked per row below.
        QFilter forbidFilter = new QFilter("entryentity.app", "not in", apps)
                .and("entryentity.entity", "not in", entityNums);
        DynamicObject[] data = helper.queryOriginalArray("entryentity.app,entryentity.app.name,entryentity.entity," +
                        "entryentity.entity.name,entryentity.entity.number,entryentity.permitem," +
                        "entryentity.permitem.number, entryentity.permitem.name",
                new QFilter[] {new QFilter("number", "=", "hr"), forbidFilter},
                "entryentity.app asc,entryentity.entity.number asc");

        // When still empty, function permissions are loaded only for the apps in the domain rows.
        if (CollectionUtils.isEmpty(allEntityFuncPerms)) {
            Set<String> domainFuncPermAppIds =
                Arrays.stream(data).map(dyna -> dyna.getString("entryentity.app")).collect(Collectors.toSet());
            HRBaseServiceHelper functionPermHelper = new HRBaseServiceHelper("perm_functionperm");
            DynamicObjectCollection funcPermDynaColl = functionPermHelper.queryOriginalCollection(
                "entitytype.id,permitem.id",
                    new QFilter[]{new QFilter("entitytype.bizappid.id", "in", domainFuncPermAppIds)});
            allEntityFuncPerms = funcPermDynaColl.stream().map(dyna ->
                    dyna.getString("entitytype.id") + '_' + dyna.getString("permitem.id")).collect(Collectors.toSet());
        }

        for (DynamicObject obj : data) {
            String appId = obj.getString("entryentity.app");
            String appName = obj.getString("entryentity.app.name");
            String entityId = obj.getString("entryentity.entity");
            String entityNum = obj.getString("entryentity.entity.number");
            entityName = obj.getString("entryentity.entity.name");
            String permitemId = obj.getString("entryentity.permitem");
            String permitemName = obj.getString("entryentity.permitem.name");

            //跳过实体编码或名称为空的数据
            if (HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(entityName)) {
                continue;
            }

            String key = appId + '|' + entityId + '|' + permitemId;
            // A repeated "app|entity|item" key is logged and skipped.
            if (!hrEntityPermSet.add(key)) {
                LOGGER.info("initHRCloud the same permitem {}. ", key);
                continue;
            }

            //禁用的实体和权限项跳过
            if ((appEntity.containsKey(appId) && appEntity.get(appId).contains(entityNum))
                    || (entityPerm.containsKey(entityNum)
                    && entityPerm.get(entityNum).contains(permitemId))
                    || (appEntityPerm.containsKey(appId) && appEntityPerm.get(appId).containsKey(entityNum)
                    && appEntityPerm.get(appId).get(entityNum).contains(permitemId))) {
                continue;
            }

            if (HRStringUtils.isNotEmpty(appId)) {
                sysNodeNameMap.putIfAbsent(appId, appName);
            }
            if (HRStringUtils.isNotEmpty(entityNum)) {
                sysNodeNameMap.putIfAbsent(entityNum, entityName);
            }
            if (HRStringUtils.isNotEmpty(permitemId)) {
                sysNodeNameMap.putIfAbsent(permitemId, permitemName);
            }

            //功能点为全实体功能才需要
            if (allEntityFuncPerms.contains(entityNum + '_' + permitemId)) {
                if (!lastAppEnt.equals(appId + '|' + entityNum)) {
                    if (!CollectionUtils.isEmpty(entityPermItems)) {
                        AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
                        dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
                        entityPermItems.clear();
                    }
                    lastAppEnt = appId + '|' + entityNum;
                    lastEntityName = entityName;
                }
                entityPermItems.add(permitemId);

                if (appIds.contains(appId)) {
                    appNode = cloudNode.getTreeNode("app#" + appId, 100);
                } else {
                    appIds.add(appId);
                    appNode = new TreeNode("cloud#0PEIU203SX4Y", "app#" + appId, appName, true);
                    cloudNode.addChild(appNode);
                }
                if (entityIds.contains(entityId + '@' + appId)) {
                    entityNode = appNode.getTreeNode("entity#" + entityNum + '@' + appId, 100);
                } else {
                    entityIds.add(entityId + '@' + appId);
                    entityNode = new TreeNode("app#" + appId, "entity#" + entityNum + '@' + appId, entityName, true);
                    appNode.addChild(entityNode);
                }
                TreeNode permItemNode = new TreeNode("entity#" + entityNum + '@' + appId, "permitem#" + permitemId + '@' + entityNum + '|' + appId, permitemName);
                entityNode.addChild(permItemNode);
            }
        }
        if (!CollectionUtils.isEmpty(entityPermItems)) {
            AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
            dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
        }
        pageCache.put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
        pageCache.put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
        pageCache.put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Builds a permission tree from "app|entity|item" keys; a key is dropped when its app's cloud
     * is outside cloudSet or its app, entity or item name cannot be found.
     */
    private TreeNode getSelectPermRootNode(TreeView tv, Set<String> adminGroupPerm, String rootName,
            boolean searchMode) {
        TreeNode rootNode = new TreeNode("", "-1", rootName, true);
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        boolean isAddHR = false;
        TreeNode cloudNode = new TreeNode("-1", "cloud#83bfebc800000bac", getSysCloudName(), true);
        cloudNode.setIsOpened(true);

        TreeNode hrCloudNode = new TreeNode("-1", "cloud#0PEIU203SX4Y", getHRCloudText(), true);
        hrCloudNode.setIsOpened(true);
        Set<Object> appIds = new HashSet<>(16);
        Set<Object> entityIds = new HashSet<>(16);
        String appId, appName, entityId, entityName, permitemId, permitemName;
        TreeNode appNode = null;
        TreeNode entityNode = null;
        TreeNode permItemNode = null;
        String cloudId;
        Set<String> cloudIds = new HashSet<>(16);
        // Keys are sorted so the tree is built in a stable order, since the input is a set.
        List<String> adminGroupPermList = new ArrayList<>(adminGroupPerm);
        adminGroupPermList.sort(Comparator.naturalOrder());
        for (String perm : adminGroupPermList) {
            String[] ids = perm.split("\\|");
            appId = ids[0];
            appName = sysNodeNameMap.get(appId);
            entityId = ids[1];
            entityName = sysNodeNameMap.get(entityId);
            permitemId = ids[2];
            permitemName = sysNodeNameMap.get(permitemId);
            // 不是三大云的应用数据的过滤掉
            if (!cloudSet.contains(getCloudId(appId))){
                continue;
            }
            // The entity name falls back to entityNumNameMap when the shared name map lacks it.
            if (HRStringUtils.isEmpty(entityName)) {
                entityName = entityNumNameMap.get(entityId);
            }
            if (HRStringUtils.isEmpty(appName) || HRStringUtils.isEmpty(permitemName) || HRStringUtils.isEmpty(entityName)) {
                continue;
            }
            String cloudInfoStr = appCloudInfoMap.get(appId);
            if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
                String[] cloudInfo = cloudInfoStr.split("\\|");
                cloudId = cloudInfo[0];
                // Non-HR clouds get one node each, created on first use; the HR cloud id is left
                // to the separate HR node.
                if (cloudIds.contains(cloudId) && !"0PEIU203SX4Y".equals(cloudId)) {
                    cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
                } else if (!"0PEIU203SX4Y".equals(cloudId)){
                    cloudIds.add(cloudId);
                    String cloudName = cloudInfo[2];
                    cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                    cloudNode.setIsOpened(true);
                    rootNode.addChild(cloudNode);
                }
            }

            if (appIds.contains(appId)) {   //如果应用已存在
                // Apps in HRapp go under the HR cloud node, which is added to the root after the
                // loop only when at least one such app was seen.
                if (HRapp.contains(appId)) {
                    isAddHR = true;
                }
                appNode = getCloudNode(appId, cloudNode, hrCloudNode).getTreeNode("app#" + appId, 100);
            } else {
                if(HRapp.contains(appId)){
                    isAddHR = true;
                }
                appIds.add(appId);
                appNode =
                        new TreeNode("cloud#" + getCloudNodeId(appId), "app#" + appId, appName, true);
                if (searchMode) {
                    appNode.setIsOpened(true);
                }
                getCloudNode(appId, cloudNode, hrCloudNode).addChild(appNode);
            }
            if (entityIds.contains(entityId + '@' + appId)) {
                entityNode = appNode.getTreeNode("entity#" + entityId + '@' + appId, 100);
            } else {
                entityIds.add(entityId + '@' + appId);
                entityNode = new TreeNode("app#" + appId, "entity#" + entityId + '@' + appId, entityName, true);
                appNode.addChild(entityNode);
            }
            // "A1|E1|P1" gives the nodes "app#A1", "entity#E1@A1" and "permitem#P1@E1|A1", the
            // last being the form removeSys and addSys parse.
            permItemNode = new TreeNode("entity#" + entityId + '@' + appId, "permitem#" + permitemId + '@' + entityId + '|' + appId, permitemName);
            entityNode.addChild(permItemNode);
        }
        //存在人力云应用时添加人力云节点
        if (isAddHR){
            rootNode.addChild(hrCloudNode);
        }
        return rootNode;
    }

    /**
     * Returns the long number of the first matching row with '!' replaced by spaces, or "" when
     * there is none.
     */
    private String queryOrgLongNumber(long orgId, long viewId) {
        String sql = "SELECT flongnumber FROM t_org_structure WHERE forgid = ? and fviewid = ? ";
        return DB.query(DBRoute.base, sql, new Object[] {orgId, viewId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                String longNumber = "";
                if (rs.next()) {
                    longNumber = rs.getString(1);
                }
                if (StringUtils.isNotEmpty(longNumber)) {
                    longNumber = longNumber.replace('!', ' ');
                }
                return longNumber;
            }
        });
    }

    /*
     * 获取云空间具体节点
     */
    private TreeNode getCloudNode(String appId, TreeNode cloudNode, TreeNode hrCloudNode){
        if(HRapp.contains(appId)){
            return hrCloudNode;
        } else {
            return cloudNode;
        }
    }

    private String getCloudNodeId(String appId){
        if(HRapp.contains(appId)){
            return "0PEIU203SX4Y";
        } else {
            return "83bfebc800000bac";
        }
    }

    /**
     * Returns the first '|' part of the app's cloud info, or "" when the app has none, which no
     * entry of cloudSet matches.
     */
    private String getCloudId(String appId){
        String cloudInfoStr = appCloudInfoMap.get(appId);
        if (HRStringUtils.isNotEmpty(cloudInfoStr)) {
            String[] cloudInfo = cloudInfoStr.split("\\|");
            return cloudInfo[0];
        }
        return "";
    }

    /**
     * 获取属于人力云空间的应用
     */
    public static Set<String> getHRApp() {
        // Lists app ids of the "hr" admin domain's entries; an app listed in several entries
        // appears once in the set.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admindomain");
        DynamicObject[] data =
                helper.queryOriginalArray("entryentity.app", new QFilter[] {new QFilter("number", "=", "hr")});
        return Arrays.stream(data).map(el -> el.getString("entryentity.app")).collect(Collectors.toSet());
    }

    private String getSysCloudName() {
        // Loads the name of the cloud numbered "SYS"; such a cloud must exist, as the first
        // element is read directly.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name",
                new QFilter[] {new QFilter("number", "=", "SYS")});
        return load[0].getString("name");
    }

    private String getSelectCommonRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin");
    }

    private String getSelectAppRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin");
    }

    private String getAppRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin");
    }

    private String getSelBizUnitRootText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin");
    }

    private String getCommonRootText() {
        return ResManager.loadKDString("管理员范围与左侧范围一致", "AdminGroupPermEdit_3", "hrmp-hrcs-formplugin");
    }

    private String getVirtualRightRootText() {
        return ResManager.loadKDString("顶级管理员范围与左侧一致", "AdminGroupPermEdit_4", "hrmp-hrcs-formplugin");
    }

    private String getSelectSysRootNodeText() {
        return ResManager.loadKDString("已分配", "AdminGroupPermEdit_0", "hrmp-hrcs-formplugin");
    }

    private String getSysRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin");
    }

    private String getBizUnitRootNodeText() {
        return ResManager.loadKDString("待分配", "AdminGroupPermEdit_1", "hrmp-hrcs-formplugin");
    }

    /**
     * Matches the 1000-row cap in the business-unit searches.
     */
    private String getSearchTips() {
        return ResManager.loadKDString("查询数据大于1000条，请完善搜索关键字。", "AdminGroupPermEdit_5", "hrmp-hrcs-formplugin");
    }
    private String getHRCloudText(){
        // Queries the name on every call; each permission tree build calls it once.
        return new HRBaseServiceHelper("bos_devportal_bizcloud").queryOriginalOne("name", new QFilter("id", "=", "0PEIU203SX4Y")).getString("name");
    }
    /**
     * All persistent state goes through the host plugin's page cache, so every instance on the
     * same form shares it.
     */
    private IPageCache getPageCache() {
        return this.formPlugin.getPageCache();
    }

    private IDataModel getModel() {
        return this.formPlugin.getView().getModel();
    }

    private IFormView getView() {
        return this.formPlugin.getView();
    }

    private TreeView getControl(String treeViewKey) {
        return (TreeView)formPlugin.getControl(treeViewKey);
    }
}
