/*
 * Keeps the user-side permission trees (the function and field trees, plus the view and data trees
 * when set) in step with what the user picks in the all-permissions tree, and loads children when
 * a node is expanded. All state lives in two maps that are stored as JSON in the page cache.
 * nodeMap maps a node id to its children (child id to display name); parentMap maps a node id to
 * its parent id and name. addFuncPermNode reduces the selection to the coarsest picked levels,
 * queries the metadata and permission tables, lets queryDataBySQL grow both maps, and pushes nodes
 * to the trees. Removal, search and role loading rebuild the trees from the maps, and updateCache
 * stores the maps so the next request sees the change.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleDuplicateCodeUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermTreeUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 更新用户权限树的树节点
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    /**
     * Column aliases that the SQL strings and DataSet joins below select and read back. Renaming
     * one means renaming the matching alias inside the query text as well, or Row.getString fails
     * at runtime.
     */
    private static final String ENTD_NUM = "entd_num";
    private static final String APP_ID = "app_id";
    private static final String PERMITEML_ID = "permiteml_id";
    private static final String CLOUDL_ID = "cloudl_id";
    private static final String ROLEPD_ENTNUM = "rolepd_entnum";
    private static final String ROLEPD_PERMITEMID = "rolepd_permitemid";
    private static final String ROLEPD_APPID = "rolepd_appid";
    private static final String PERM_ITEM_DS = "permItemDS";
    private static final String ENTITY_DS = "entityDS";
    private static final String PARENT_ID = "parentId";
    private static final String ALL_INDEPENDENT_PERM = "allIndependentPerm";
    private static final String CLOUDL_NAME = "cloudl_name";
    private static final String APP_INDUSTRY = "app_industry";
    private static final String APP_NUM = "app_num";
    private static final String CLOUD_APP_DS = "cloudAppDS";
    private static final String ENTD_ID = "entd_id";
    private static final String PERMITEML_NAME = "permiteml_name";
    private static final String FUNCPERM_ID = "funcperm_id";
    private static final String PERMITEM_NUM = "permitem_num";
    private static final String BURF_APPID = "burf_appid";
    private static final String FUNCPERM_ENTID = "funcperm_entid";
    private static final String PARENTID = "parentid";
    /**
     * Fragments of the event keys kept in the hasDoneTreeViewEvents sets. Those sets stop the same
     * expand or add operation from being sent to a tree twice in one pass.
     */
    private static final String EXPAND = "_expand_";
    private static final String ADD_NODES = "_addNodes_";

    private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);

    /**
     * 用户树
     */
    private TreeView[] userTreeViews;
    /**
     * 功能权限树
     */
    private TreeView funcPermTreeView;
    /**
     * 查看功能权限树
     */
    private TreeView viewFuncPermTreeView = null;
    /**
     * 字段权限树
     */
    private TreeView fieldPermTreeView;
    /**
     * 数据权限树
     */
    private TreeView dataPermTreeView = null;

    /**
     * 全部权限树
     */
    private TreeView allFuncPermTreeView;
    /**
     * 授权云
     */
    private List<String> clouds = new ArrayList<>(16);
    /**
     * 当前树Map
     */
    private Map<String, Map<String, String>> nodeMap;
    /**
     * 父节点Map
     */
    private Map<String, Map<String, String>> parentMap;
    /**
     * Page-cache key prefixes for the serialized maps. The constructor appends an org-id suffix or
     * a tree key after the "$" delimiter, so for example "nodeMap$12_30" holds the node map for
     * orgs 12 and 30.
     */
    public static final String PGCACHE_NODEMAP = "nodeMap";
    public static final String DELIMITER = "$";
    public static final String PGCACHE_PARENTMAP = "parentMap";
    public static final String PGCACHE_NODEMAP_PREFIX = PGCACHE_NODEMAP + DELIMITER;
    public static final String PGCACHE_PARENTMAP_PREFIX = PGCACHE_PARENTMAP + DELIMITER;

    /**
     * Page-cache key under which updatePermItemInfoMap stores the JSON map from perm item id to
     * perm item number, gathered while rows are walked.
     */
    public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";
    /**
     * Page-cache key of this instance's nodeMap, fixed in the constructor and used by updateCache.
     * Instances built with the same org ids share the cached tree.
     */
    private String nodeMapPgKey = "";
    /**
     * Permission dimension. The constructor replaces a null argument with "DIM_ORG".
     */
    private String dimension = "";//维度
    private PermPageCacheUtil permPageCacheUtil;
    private String parentMapPgKey = "";

    /**
     * String form of the org that started the call, or "" when none was given. loadDataByIfHasSet
     * uses it to choose which has-set-data-permission cache key to read.
     */
    private String orgId = "";
    // 所属产品的code值
    private String appNum;

    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    /**
     * 特殊实体（无实体权控）
     */
    private Set<String> noCtrlPermEntitys;

    /**
     * 初始化构造，从页面缓存加载树数据
     *
     * @param allFuncPermTreeView 全部权限树
     * @param userTreeViews       用户权限树
     * @param pOrgIds             组织id，用于拼接缓存key
     * @param curorgId            组织id 主动发起调用的权限组织
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds, String pAppNum, String pDimension, Long curorgId) {
        // The all-permissions tree is the source of selections, and its view provides the page
        // cache that every cached map in this class goes through.
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.userTreeViews = userTreeViews;
        // For a non-null Long, toString is never empty, so in practice this check only guards
        // against null.
        if (null != curorgId && StringUtils.isNotEmpty(curorgId.toString())) {
            this.orgId = curorgId.toString();
        }
        // The array must hold at least two entries: index 0 is the function tree and index 1 is
        // the field tree. The view and data tree fields are not set here and stay null.
        this.funcPermTreeView = userTreeViews[0];
        this.fieldPermTreeView = userTreeViews[1];
        IPageCache pageCache = allFuncPermTreeView.getView().getService(IPageCache.class);
        permPageCacheUtil = new PermPageCacheUtil(pageCache);

        LOGGER.info("Init UserFuncPermTreeUtil with porgids:[{}]", pOrgIds, userTreeViews[0].getKey());
        // The caller's org-id list is sorted in place before joining, so the same set of orgs in
        // any order gives one cache key. For example, [30, 12] becomes "12_30", giving
        // "nodeMap$12_30" and "parentMap$12_30".
        if (pOrgIds != null && pOrgIds.size() != 0) {
            Collections.sort(pOrgIds);
            StringBuilder sbOrgId = new StringBuilder();
            for (int index = 0; index < pOrgIds.size(); index++) {
                sbOrgId.append(pOrgIds.get(index));
                if (index != pOrgIds.size() - 1) {
                    sbOrgId.append('_');
                }
            }
            String adminOrgId = sbOrgId.toString();
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + adminOrgId;
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + adminOrgId;
        } else {
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
        }

        // A null org argument makes getTreeCacheMap use the key as built above. A key with nothing
        // cached yields empty maps, which means no node has been assigned yet.
        nodeMap = getTreeCacheMap(permPageCacheUtil, nodeMapPgKey, null);
        parentMap = getTreeCacheMap(permPageCacheUtil, parentMapPgKey, null);
        appNum = pAppNum;
        if (pDimension == null) {
            dimension = "DIM_ORG";
        } else {
            dimension = pDimension;
        }
        // 查询出所有关联权限，存储在缓存中
        String allRelatedPermsStr = permPageCacheUtil.get("allRelatedPerms");
        if (allRelatedPermsStr == null) {
            Map<String, List<Map<String, String>>> allRelatedPerms = queryAllRelatedPerms();
            permPageCacheUtil.put("allRelatedPerms", SerializationUtils.toJsonString(allRelatedPerms));
        }

        // clouds starts as an empty list, so a new instance always loads the ordered HR cloud ids
        // here. That order decides cloud order in addCloudNodeDataToCache and doSetDataToTree.
        if (CollectionUtils.isEmpty(clouds)) {
            clouds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        }

        //特殊实体范围(无实体权控实体范围)
        noCtrlPermEntitys = RoleManageService.getNoCtrlPermEntitysFromCache();
    }

    @ExcludeFromJacocoGeneratedReport
    private String getNodeNotExistMsg() {
        // Message template whose %s receives the node id that parentMap lacks. It is used only in
        // the log lines of the database fallbacks in addEntityNode and addAppNode.
        return ResManager.loadKDString("parentMap中没有包含ID为%s的节点数据", "UserFuncPermTreeUtil_1", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * 判断是否无实体权控实体
     *
     * @param entityNum 实体编码
     * @return
     */
    private boolean isEntityCtrlPerm(String entityNum) {
        // Returns false for entities in the no-control set. queryDataBySQL skips rows for those
        // entities, so they never appear in any user tree.
        return !noCtrlPermEntitys.contains(entityNum);
    }

    @SuppressWarnings("rawtypes")
    public Map<String, Map<String, String>> getNodeMap() {
        // Returns the live map, not a copy. Changes a caller makes to it are written to the page
        // cache by the next updateCache.
        return nodeMap;
    }

    /**
     * @param nodeMap 设置nodeMap
     */
    @ExcludeFromJacocoGeneratedReport
    public void setNodeMap(Map<String, Map<String, String>> nodeMap) {
        this.nodeMap = nodeMap;
    }

    /**
     * @return 父节点Map
     */
    public Map<String, Map<String, String>> getParentMap() {
        return parentMap;
    }

    /**
     * 重置两个Map
     */
    @SuppressWarnings("rawtypes")
    @ExcludeFromJacocoGeneratedReport
    public void reSet() {
        // Swaps in empty maps only in memory. The cached JSON still holds the old trees until
        // updateCache overwrites it.
        parentMap = new HashMap();
        nodeMap = new HashMap();
    }

    /**
     * Builds the page-cache key and deserializes the map. With orgId null or -1 the key is used as
     * is. Otherwise "$" plus the org is appended unless the key already has a "$": "nodeMap" with
     * org 5 becomes "nodeMap$5", while "nodeMap$12" stays unchanged. A missing cache entry yields
     * a new empty HashMap, never null.
     */
    public static Map<String, Map<String, String>> getTreeCacheMap(PermPageCacheUtil pPermPageCacheUtil, String cacheKey, Long orgId) {
        String mapPgKey = "";
        if (orgId == null || orgId == -1L) {
            mapPgKey = cacheKey;
        } else {
            if (!cacheKey.contains(DELIMITER)) {
                mapPgKey = cacheKey + DELIMITER + orgId;
            } else {
                mapPgKey = cacheKey;
            }
        }

        Map<String, Map<String, String>> map;
        if (pPermPageCacheUtil.get(mapPgKey) == null) {
            map = new HashMap<>();

        } else {
            map = SerializationUtils.fromJsonString(pPermPageCacheUtil.get(mapPgKey), Map.class);
        }
        return map;
    }

    /**
     * 查出根节点
     *
     * @return 前台界面展示树
     */
    public static TreeNode createRootNode() {
        // The root's id "root#FIRST" is the parent id that every cloud node uses in parentMap and
        // in TreeNode construction. Its parent id is the empty string, and it is created without
        // children.
        return new TreeNode("", "root#FIRST", getAssignedName(), false);
    }

    public static String getAssignedName() {
        // Localized label of the root node, loaded from the form plugin's resource bundle.
        return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * 初始化监听器
     */
    public void initListener() {
        // Registers this object as the expand listener of each non-null user tree, so that
        // expanding a node calls queryTreeNodeChildren. Null slots in the array are skipped.
        for (TreeView userTreeView : userTreeViews) {
            if (!Objects.isNull(userTreeView)) {
                userTreeView.addTreeNodeQueryListener(this);
            }
        }
    }

    private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, Set<String> hasDoneTreeViewEvents) {

        // Runs only when no single tree is targeted (null) or when the target is the function or
        // view tree. Expansions coming from the field or data tree must not change the function
        // tree.
        if (!(tvForSingleShow == null || tvForSingleShow == funcPermTreeView || tvForSingleShow == viewFuncPermTreeView)) {
            return;
        }

        Set<String> needExpandNodeIds = new HashSet<>(16);
        List<TreeNode> newAddNodeList = new ArrayList<>(16);

        // Works on copies of the incoming nodes and records each copy's parent, so the parents can
        // be opened once the nodes are in place.
        for (TreeNode addNode : addNodeList) {
            TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
            newAddNodeList.add(newAddNode);

            needExpandNodeIds.add(newAddNode.getParentid());
        }
        // Nodes are replaced before expansion, so opening a parent shows the new children and not
        // stale ones.
        doAddNodeToFuncTree(hasDoneTreeViewEvents, newAddNodeList);

        // 根据级次排序
        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        // Sorts parents by tree level so that ancestors open before their descendants. A child
        // cannot be expanded on the client while its parent is still closed.
        needExpandNodeIdList.sort((s1, s2) -> {
            int l1 = PermTreeUtil.getTreeNodeLevel(s1);
            int l2 = PermTreeUtil.getTreeNodeLevel(s2);

            return l1 - l2;
        });
        // The event key contains the whole sorted parent list. Set.add returns false when the
        // identical expansion was already sent during this pass, which skips the loop.
        String expandEventStr = funcPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
        if (hasDoneTreeViewEvents.add(expandEventStr)) {
            for (String nodeId : needExpandNodeIdList) {
                // Entity parents are left closed, so their perm items stay folded until the user
                // opens them.
                if (nodeId.endsWith("#entity")) {
                    //展开节点时不展开实体节点
                    continue;
                }
                // The view tree is a mirror of the function tree and receives the same expansions.
                funcPermTreeView.expand(nodeId);
                if (viewFuncPermTreeView != null) {
                    viewFuncPermTreeView.expand(nodeId);
                }
            }
        }
    }

    /**
     * Deletes the same ids and then adds the nodes again, so a node already in the tree is
     * replaced rather than shown twice. Each of the two steps has its own event key, so a repeat
     * within the same pass is ignored. An empty list does nothing.
     */
    private void doAddNodeToFuncTree(Set<String> hasDoneTreeViewEvents, List<TreeNode> newAddNodeList) {
        if (!CollectionUtils.isEmpty(newAddNodeList)) {
            List<String> nodeIds = new ArrayList<>(16);
            for (TreeNode treeNode : newAddNodeList) {
                nodeIds.add(treeNode.getId());
            }
            String delNodesEventStr = funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
            if (hasDoneTreeViewEvents.add(delNodesEventStr)) {
                funcPermTreeView.deleteNodes(nodeIds);
                if (viewFuncPermTreeView != null) {
                    viewFuncPermTreeView.deleteNodes(nodeIds);
                }
            }

            String addNodesEventStr = funcPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
            if (hasDoneTreeViewEvents.add(addNodesEventStr)) {
                funcPermTreeView.addNodes(newAddNodeList);
                if (viewFuncPermTreeView != null) {
                    viewFuncPermTreeView.addNodes(newAddNodeList);
                }
            }
        }
    }


    private void addNodeToFieldTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
        // Only acts when no tree is targeted or when the target is the field tree itself.
        if (!(tvForSingleShow == null || tvForSingleShow == fieldPermTreeView)) {
            return;
        }

        List<TreeNode> newAddNodeList = new ArrayList<>(16);
        Set<String> needExpandNodeIds = new HashSet<>(16);
        // The field tree stops at entity level. getNewNodeList drops perm items and removes the
        // children of entity nodes.
        getNewNodeList(addNodeList,needExpandNodeIds, newAddNodeList);

        // When the batch starts with an entity, the copies are reordered by that app's sequence.
        // The app id is the text between '@' and '#': "100|E1@200#entity" gives "200".
        if(addNodeList.size()>0 && addNodeList.get(0).getId().endsWith("#entity")) {
            String nodeId = newAddNodeList.get(0).getId();
            String appId = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
            sortEntityNodes(appId, newAddNodeList);
        }

        // With no wizard tab index in the page cache and viewStatus "1" or absent, the nodes are
        // narrowed to those that have stored field permissions for the role in the form's roleId
        // parameter.
        String viewStatus = permPageCacheUtil.get("viewStatus");
        if(null == permPageCacheUtil.getPageCache().get("wizardTabIndex") && (HRStringUtils.equals("1",viewStatus) || null == viewStatus)){
            String roleId = (String)funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
            Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null,null,roleId);
            // Keys of the field permission map have the form "appId@entityNumber", so the first
            // part of each key is the app id.
            Set<String> appIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[0]).collect(Collectors.toSet());
            // When no parent needs expanding, the method returns here, and in this branch no node
            // is added to the field tree.
            if(org.apache.commons.collections.CollectionUtils.isEmpty(needExpandNodeIds)){
                return;
            }

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            // Resolves the cloud of every app that has field permissions, so nodes at cloud level
            // can be filtered the same way.
            Set<String> cloudIds = (Set)serviceHelper.queryOriginalCollection("bizcloud.id",new QFilter[]{new QFilter("id","in",appIds)}).stream().map(it -> it.getString("bizcloud.id")).collect(Collectors.toSet());
            // The filter level is chosen from one parent id taken from the set. Under the root,
            // cloud nodes are kept when their id before '#' is a cloud of an app with field
            // permissions.
            if(needExpandNodeIds.iterator().next().equals("root#FIRST")){
                newAddNodeList = newAddNodeList.stream().filter(it -> {return cloudIds.contains(it.getId().split("#")[0]);}).collect(Collectors.toList());
            } else if(needExpandNodeIds.iterator().next().endsWith("#cloud")){
                // Under a cloud, app nodes are kept when their id before '#' is one of the apps
                // with field permissions.
                newAddNodeList = newAddNodeList.stream().filter(it -> {return appIds.contains(it.getId().split("#")[0]);}).collect(Collectors.toList());
            } else {
                // Under an app, entity nodes are compared on the text between '|' and '#'. The map
                // key "200@E1" is turned into "E1@200", which matches the id "100|E1@200#entity".
                Set<String> entityIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[1]+"@"+it.split("@")[0]).collect(Collectors.toSet());
                newAddNodeList = newAddNodeList.stream().filter(it ->{return entityIds.contains(it.getId().substring(it.getId().indexOf("|")+1,it.getId().indexOf("#")));}).collect(Collectors.toList());
            }

        }

        // The event key is built from the node list itself, so the same batch is added only once
        // per pass, and an empty batch is never sent.
        String addNodesEvtInfo = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
        if (hasDoneTreeViewEvents.add(addNodesEvtInfo)) {
            int newAddNodeListCount = newAddNodeList.size();
            if (newAddNodeListCount > 0) {
                doAddNodeToFieldTree(ifListLikeTree, newAddNodeList, newAddNodeListCount);
            }
        }

        // Parents are opened from the shallowest level down, for the same reason as in
        // addNodeToFuncTree.
        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        needExpandNodeIdList.sort((nodeA, nodeB) -> {
            int level1 = PermTreeUtil.getTreeNodeLevel(nodeA);
            int level2 = PermTreeUtil.getTreeNodeLevel(nodeB);
            return level1 - level2;
        });
        String expandEvtStr = fieldPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
        if (hasDoneTreeViewEvents.add(expandEvtStr)) {
            for (String nodeId : needExpandNodeIdList) {
                fieldPermTreeView.expand(nodeId);
            }
        }
    }

    /**
     * Fills both output collections. Perm items are skipped because the field tree does not show
     * them. Entity copies lose their children so they appear as leaves. Every node that is kept
     * adds its parent id to the expansion set.
     */
    private void getNewNodeList(List<TreeNode> needAddNodeList,Set<String> needExpandNodeIds, List<TreeNode> newAddNodeList) {
        for (TreeNode node : needAddNodeList) {
            String addNodeId = node.getId();
            TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(node);
            if (addNodeId.contains("#permItem")) {
                continue;
            }
            if (addNodeId.contains("#entity")) {
                newAddNode.setChildren(null);
            }
            newAddNodeList.add(newAddNode);
            needExpandNodeIds.add(newAddNode.getParentid());
        }
    }

    /**
     * In list-like mode each node is added one by one, and only the last one is deleted first. In
     * the other mode every node is deleted first and then the whole list is added in one batch, so
     * existing nodes are replaced and not repeated.
     */
    private void doAddNodeToFieldTree(boolean ifListLikeTree, List<TreeNode> newAddNodeList, int newAddNodeListCount) {
        if (ifListLikeTree) {
            for (int i= 0; i<newAddNodeListCount; i++) {
                TreeNode newAddNode = newAddNodeList.get(i);
                if (i == newAddNodeListCount - 1) {
                    String nodeId = newAddNode.getId();
                    fieldPermTreeView.deleteNode(nodeId);
                    fieldPermTreeView.addNode(newAddNode);
                } else {
                    fieldPermTreeView.addNode(newAddNode);
                }
            }
        } else {
            newAddNodeList.forEach(node -> fieldPermTreeView.deleteNode(node.getId()));
            fieldPermTreeView.addNodes(newAddNodeList);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void addNodeToDataTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
        // Only acts for the data tree or when no tree is targeted. The add itself is done by
        // RoleServiceHelper.
        if (!(tvForSingleShow == null || tvForSingleShow == dataPermTreeView)) {
            return;
        }
        RoleServiceHelper.addNodeToDataTree(dataPermTreeView, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
    }

    private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {

        // Entity nodes are taken out, sorted by the app sequence, and put back at the end of the
        // batch. The app id of the first entity is used for all of them, so the batch is expected
        // to hold entities of one app.
        List<TreeNode> entityNodes = addNodeList.stream().filter(node -> node.getId().endsWith("#entity"))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(entityNodes)) {
            addNodeList.removeIf(entityNodes::contains);
            String nodeId = entityNodes.get(0).getId();
            String appId = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
            sortEntityNodes(appId, entityNodes);
            addNodeList.addAll(entityNodes);
        }

        // The function tree is always offered the batch. The field and data trees only receive it
        // when they exist.
        addNodeToFuncTree(tvForSingleShow, addNodeList, hasDoneTreeViewEvents);
        if (fieldPermTreeView != null) {
            addNodeToFieldTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
        }
        if (dataPermTreeView != null) {
            addNodeToDataTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
        }
    }

    /**
     * A null selection returns right away and does not touch the cache. Otherwise the steps run in
     * this order: data-rule cache cleanup, map pruning, tree deletion, and finally storing the
     * pruned maps.
     */
    public void removeFuncPermNode(PermPageCacheUtil permPageCacheUtil, List<Map<String, Object>> selectedNodes) {
        if (selectedNodes == null) {
            return;
        }
        SaveRoleServiceHelper.removeRoleDataRuleCach(permPageCacheUtil,selectedNodes);
        List<String> ids = new ArrayList<>(16);
        buildRemoveMap(permPageCacheUtil, selectedNodes, ids);
        if (ids.size() > 0) {
            doRemove(ids);
        }
        updateCache();
    }

    private void buildRemoveMap(PermPageCacheUtil permPageCacheUtil, List<Map<String, Object>> selectedNodes, List<String> ids) {
        // Groups the selected (id, parentid) pairs by parent id, which gives a map from parent to
        // its selected children. This map feeds the subtree counts below.
        Map<String, List<Pair<String, String>>> selectNodesMap = selectedNodes.stream().map(
                it -> Pair.of(it.get("id").toString(),it.get("parentid").toString())).collect(Collectors.groupingBy(it -> it.getValue()));

        // 搜索模式下，仅当节点的子孙节点全部被选中时才递归删除
        String isUserFuncPermTreeSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
        // In search mode, a selected node is deleted with its whole subtree only when every
        // descendant is also selected. With an app and its two entities all selected,
        // getChildCount(app) = 1 + 1 + 1 = 3 and the selected count is also 3, so the app is
        // removed. With one entity unticked the counts are 3 and 2, and the app stays.
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            ids.add(id);
            String parentId = selectNode.get("parentid").toString();
            if (nodeMap.containsKey(id)) {
                if(HRStringUtils.isNotEmpty(isUserFuncPermTreeSearchMode)){
                    if(getChildCount(id) == getChildCount(selectNodesMap,id)){
                        recursionDel(id, nodeMap, parentMap);
                        Map<String, String> childMap = nodeMap.get(parentId);
                        if (Objects.nonNull(childMap)) {
                            childMap.remove(id);
                        }
                    }
                } else {
                    recursionDel(id, nodeMap, parentMap);
                    Map<String, String> childMap = nodeMap.get(parentId);
                    if (Objects.nonNull(childMap)) {
                        childMap.remove(id);
                    }
                }
            }

            // Whatever happened above, a selected node with no selected children is detached from
            // its parent's child map. This is how perm-item leaves, which have no nodeMap entry of
            // their own, are removed.
            Map<String, String> childMap = nodeMap.get(parentId);
            if (Objects.nonNull(childMap)) {
                if(!selectNodesMap.containsKey(id)){
                    childMap.remove(id);
                }
            }
        }
    }

    /**
     * Every tree gets the same deletion. When the root is among the ids, the whole tree is reset:
     * the field tree is rebuilt through an empty-text search, and any other tree is cleared and
     * given a new bare root.
     */
    private void doRemove(List<String> ids) {
        for (TreeView userTreeView : userTreeViews) {
            if (!Objects.isNull(userTreeView)) {
                if (!ids.contains("root#FIRST")) {
                    userTreeView.deleteNodes(ids);
                } else {
                    //根节点删除，应该删除该树的所有节点
                    if (HRStringUtils.equals(userTreeView.getKey(), "tree_fieldperm")) {
                        doSearchFieldPermTree(userTreeView.getView(),"");
                        continue;
                    }
                    TreeNode userTree = createRootNode();
                    userTreeView.deleteAllNodes();
                    userTreeView.addNode(userTree);
                }
                // Unticks the root after deletion so that the next selection starts unchecked.
                userTreeView.uncheckNode("root#FIRST");
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private int getChildCount(String id){
        if(id.endsWith("#entity")){
            return 1;
        }
        Map<String, String> map = nodeMap.get(id);
        if(null == map){
            return 0;
        }
        int current = 1;
        for(String childId:map.keySet()){
            current += getChildCount(childId);
        }
        return current;
    }

    @ExcludeFromJacocoGeneratedReport
    private int getChildCount(Map<String, List<Pair<String, String>>> selectNodesMap,String id){
        if(id.endsWith("#permItem")){
            return 0;
        }
        int current = 1;
        List<Pair<String, String>> list = selectNodesMap.get(id);
        if(null == list){
            return current;
        }
        for(Pair<String, String> item:list){
            current += getChildCount(selectNodesMap,item.getKey());
        }
        return current;
    }

    /*
     * @Description 递归删除子、孙子节点
     * @Param [id, pNodeMap, pParentMap]
     */
    private void recursionDel(String id, Map<String, Map<String, String>> pNodeMap, Map<String, Map<String, String>> pParentMap) {
        // The walk runs over a copy whose inner maps are copied as well, so removing keys from
        // pNodeMap during the recursion does not disturb the child set being iterated. The copy is
        // rebuilt at every level of recursion.
        Map<String, Map<String, String>> pNodeMapCopy = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(pNodeMap)) {
            pNodeMap.forEach((key, value) -> {
                Map<String, String> nodeMap = Maps.newHashMap();
                nodeMap.putAll(value);
                pNodeMapCopy.put(key, nodeMap);
            });
        }
        Map<String, String> dataMap = pNodeMapCopy.get(id);
        if (dataMap == null) {
            return;
        }
        // Before the subtree goes, an entity node is also detached from its app's child map.
        // Without this the app would keep listing a child that no longer exists.
        removeAppContainsEntity(id, pNodeMap);

        // Depth first: each child's subtree is removed before the child itself, and the node
        // itself is removed last, from both maps.
        for (String key : dataMap.keySet()) {
            recursionDel(key, pNodeMap, pParentMap);
            pNodeMap.remove(key);
            pParentMap.remove(key);
        }
        pNodeMap.remove(id);
        pParentMap.remove(id);
    }

    private void removeAppContainsEntity(String id, Map<String, Map<String, String>> pNodeMap) {
        // Only entity ids ("id|number@app#entity") pass these checks. The app id between '@' and
        // '#' locates the "app#app" node, which must exist in pNodeMap, and the entity is detached
        // from it.
        if (id.contains("|") && id.contains("@") && id.contains("#")) {
            String[] idSplit = id.split("#");
            if (idSplit.length < 1 || !"entity".equals(idSplit[idSplit.length - 1])) {
                return;
            }
            String appNum = id.substring(id.indexOf("@") + 1, id.indexOf("#"));
            Map<String, String> appMap = pNodeMap.get(appNum + "#" + "app");
            appMap.remove(id);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void appendUserType(StringBuilder stringBuilder) {
        // Adds one OR group per user type configured for the app. Each type matches when it is the
        // whole comma list or appears at its start, its middle or its end. Type "2" matches "2",
        // "2,3", "1,2" and "1,2,3", but not "12".
        String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(appNum);
        if (StringUtils.isNotEmpty(userTypes)) {
            stringBuilder.append(" and (");
            String[] userTypeArr = userTypes.split(",");
            for (int i = 0; i < userTypeArr.length; i++) {
                String userType = userTypeArr[i];
                if (i != 0) {
                    stringBuilder.append(" or ");
                }
                stringBuilder.append(" app.fusertype = '").append(userType)
                        .append("' ")
                        .append("  or app.fusertype like '").append(userType).append(",%' ")
                        .append("  or app.fusertype like '%,").append(userType).append("' ")
                        .append("  or app.fusertype like '%,").append(userType).append(",%' ");
            }
            stringBuilder.append(')');
        }
    }

    /**
     * 从数据库加载数据加入右侧树，从allFuncPermTree获取选中的节点
     *
     * @param filterAppId
     */
    public void addFuncPermNode(String filterAppId) {
        // Uses the current selection of the all-permissions tree and no replacement nodes.
        addFuncPermNode(filterAppId, null);
    }

    /**
     * 从数据库加载数据加入右侧树，从allFuncPermTree获取选中的节点
     *
     * @param filterAppId
     * @param toAddAssignedEntity
     */
    public void addFuncPermNode(String filterAppId, List<Map<String, Object>> toAddAssignedEntity) {

        // The form may narrow the apps through the cached FormShowParam_appNum value. "BASE" and
        // "SCP" mean no narrowing, a comma list is resolved app by app, and a single number is
        // resolved directly to its app id.
        List<String> filterAppIds = new ArrayList<>();
        String customFilterAppNumCache = permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache) && !"SCP".equals(customFilterAppNumCache)) {
            if (customFilterAppNumCache.contains(",")) {
                addCustomApp(filterAppIds, customFilterAppNumCache);
            } else {
                filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNumCache).getId());
            }
        }

        // Nodes passed in by the recursive call in queryDataBySQL replace the user's selection.
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        // 传入待补充的节点时，以传入节点代替选中节点
        if (Objects.nonNull(toAddAssignedEntity)) {
            selectedNodes = toAddAssignedEntity;
        }
        // Stores the effective selection so that addRightTreeNode can add these nodes again after
        // the data load.
        permPageCacheUtil.put("selectNodes", SerializationUtils.toJsonString(selectedNodes));

        Map<String, String> appInfos = new HashMap<>(16);
        Map<String, String> entityInfos = new HashMap<>(16);
        Map<String, String> permItemInfos = new HashMap<>(16);
        List<String> cloudIds = new ArrayList<>(16);
        List<String> appIds = new ArrayList<>(16);
        List<String> entityKeys = new ArrayList<>(16);
        List<String> funcPermIds = new ArrayList<>(16);

        // Sorts the selected ids into four collections by type. The two modes then reduce them to
        // the lists of cloud, app, entity and perm-item ids to load.
        collectNodeInfo(selectedNodes, appInfos, entityInfos, permItemInfos, cloudIds);
        String isSearchMode = permPageCacheUtil.get("isSearchMode");
        if (StringUtils.isEmpty(isSearchMode)) {
            handleNoSearchMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
        } else {
            handleSearChMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);

        }

        // Every level list is filtered from the same joined data. Lists left empty add nothing.
        loadDataFromDB(filterAppIds, cloudIds, appIds, entityKeys, funcPermIds);
    }

    private void loadDataFromDB(List<String> filterAppIds, List<String> cloudIds, List<String> appIds, List<String> entityKeys, List<String> funcPermIds) {

        // The request language is bound as the locale parameter of every localized name query
        // below.
        String langStr = RequestContext.get().getLang().name();
        // Prefix that gives each algo DataSet query a unique name within this class.
        String algoKeyPrefix = getClass().getName() + ".addFuncPermNode.";
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet entityDesignDS = null;
        DataSet appEntDS = null;
        DataSet funcPermDS = null;
        DataSet appEntPermItemDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet copyDS = null;

        // 此处查询分为三部分，查询出组合ds
        try{
            bizUnitRelFormDS = getBizUnitRelFormDS(algoKeyPrefix);

            bizObjAppDS = getBizObjAppDS(algoKeyPrefix);

            entityDesignDS = getEntityDesignDS(algoKeyPrefix);

            // Links perm-side app-to-object records to entity design ids, giving a second source
            // of app-to-form pairs.
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
                    .on("entapp_entnum", "ent_num")
                    .select(new String[]{"entapp_appid", "ent_id"})
                    .finish();
            // Apps listed under forBidApps in the page cache are passed into the HR filter
            // condition.
            String forBidAppStr = permPageCacheUtil.get("forBidApps");
            List<String> forBidApps = Lists.newArrayListWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(forBidAppStr)) {
                forBidApps = SerializationUtils.fromJsonString(forBidAppStr, List.class);
            }
            // 现将查询对应产品的实体id
            String whereCondition = AllFuncPermTreeUtil.getHRCondition(forBidApps);
            LOGGER.info("Got HRCondition: {}.", whereCondition);

            // Unites both app-to-form sources and keeps only rows that meet the HR condition built
            // from the forbidden apps.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS)
                    .where(whereCondition);

            funcPermDS = getFuncPermDS(langStr, algoKeyPrefix);

            // Attaches the function permissions of each form, with their perm item number and
            // localized name.
            appEntPermItemDS = appEntDS.join(funcPermDS)
                    .on("burf_formid", "funcperm_entid")
                    .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid", "funcperm_id", "permitem_num", PERMITEML_ID, "permiteml_name"}).finish();

            // Adds the localized name and number of each non-template entity, which later become
            // the entity nodes' labels and ids.
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, buildEntitySql().toString(), new Object[]{langStr});

            appEntPermItemDS2 = appEntPermItemDS.join(entDS)
                    .on("funcperm_entid", "entd_id")
                    .select(new String[]{"burf_appid", "funcperm_id", "permitem_num", PERMITEML_ID, "permiteml_name", "entd_name"}, new String[]{ENTD_NUM, "entd_id"}).finish();

            // Entities whose numbers are listed under forBids in the page cache are removed before
            // any node is built.
            List<String> forBids = SerializationUtils.fromJsonString(permPageCacheUtil.get("forBids"), List.class);
            if (forBids.size() > 0) {
                Map<String, Object> filterMap = new HashMap<>(1);
                filterMap.put("valid", forBids);
                appEntPermItemDS2 = appEntPermItemDS2.filter("entd_num not in valid", filterMap);
            }

            // Cloud and app rows for deployed apps, narrowed to the form's custom apps and to the
            // apps matching the configured user types.
            StringBuilder sbCloudAppSql = buildCloudAppSql();
            appendAppFilter(sbCloudAppSql, filterAppIds);
            appendUserType(sbCloudAppSql);

            // 查询云和产品
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    sbCloudAppSql.toString(), new Object[]{langStr});

            doSetDataToFunctree(appEntPermItemDS2, cloudAppDS, copyDS, cloudIds, appIds, entityKeys, funcPermIds);
        } catch (NullPointerException ex){
            LOGGER.error(String.format(Locale.ROOT,"there is NullPointerException %s",ex.getMessage()), ex);
        }finally {
            // Closes every DataSet this method may have opened, including those never assigned, on
            // both the normal and the exception path.
            PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS, copyDS});
        }
    }

    private void doSetDataToFunctree(DataSet appEntPermItemDS2, DataSet cloudAppDS, DataSet copyDS, List<String> cloudIds, List<String> appIds, List<String> entityKeys, List<String> funcPermIds) {
        // The joined rows are ordered by cloud, app, entity and perm item. queryDataBySQL creates
        // a node only when the id changes from the previous row, so this order is what keeps nodes
        // from repeating.
        try (DataSet finalDS = appEntPermItemDS2.join(cloudAppDS)
                .on("burf_appid", APP_ID)
                .select(new String[]{"funcperm_id", "permitem_num", PERMITEML_ID,
                        "permiteml_name", ENTD_NUM, "entd_id", "entd_name"}, new String[]{CLOUDL_ID, "cloudl_name", APP_ID, "app_num", "app_industry", "app_deploy"}).finish()
                .orderBy(new String[]{CLOUDL_ID, APP_ID, "entd_id", ENTD_NUM, "permitem_num"})) {
            // Each level filter reads its own copy. A filter that ran uses up its copy, so a new
            // copy is taken before the next level. The perm-item level reads finalDS itself, since
            // it comes last.
            copyDS = finalDS.copy();

            boolean addCloudFlag = addCloudNodeDataToCache(cloudIds, copyDS);
            if (addCloudFlag) {
                copyDS = finalDS.copy();
            }

            boolean addAppFlag = addAppNodeDataToCache(appIds, copyDS);
            if (addAppFlag) {
                copyDS = finalDS.copy();
            }

            boolean addEntFlag = addEntNodeDataToCache(entityKeys, copyDS);
            if (!addEntFlag) {
                copyDS.close();
            }

            boolean addPermItemFlag = addPermItemNodeDataToCache(funcPermIds, finalDS);
            if (!addPermItemFlag) {
                finalDS.close();
            }

            // With the maps filled, the selected nodes and their siblings are pushed to the trees.
            // The roots are then unticked and the maps are stored in the page cache.
            addRightTreeNode();
            allFuncPermTreeView.uncheckNode("root#FIRST");
            funcPermTreeView.uncheckNode("root#FIRST");

            //全量更新缓存一下吧
            updateCache();
        }
    }

    private StringBuilder buildCloudAppSql() {
        // Cloud and app rows for deployed apps (status '2'). Apps whose runtime record, matched by
        // id or by master id, is flagged as an all-user app are left out. Cloud names come in the
        // request locale.
        return new StringBuilder(
                "select cloudl.fid cloudl_id, cloudl.fname cloudl_name, ")
                .append(
                        " app.FID app_id, app.fnumber app_num, app.findustry app_industry, app.FDEPLOYSTATUS app_deploy ")
                .append(" from t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (app.fbizcloudid = cloudl.fid and cloudl.FLOCALEID = ?)")
                .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                .append(" AND app.fdeploystatus = '2' ");
    }

    private static StringBuilder buildEntitySql() {
        // Entity id, localized name and number for non-template entity designs, with the locale
        // passed as the only parameter.
        return new StringBuilder().append("select entd.FID entd_id, entdl.fname entd_name, entd.fnumber entd_num ")
                .append("  from t_meta_entitydesign entd ")
                .append(" INNER JOIN t_meta_entitydesign_l entdl on (entd.fid = entdl.fid and entdl.FLOCALEID = ?) ")
                .append(" where entd.FISTEMPLATE = '0'");
    }

    private DataSet getFuncPermDS(String langStr, String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, buildFuncPermSql().toString(), new Object[]{langStr});
    }

    private StringBuilder buildFuncPermSql() {
        // Distinct function permissions, one per entity type and perm item, with the perm item's
        // number and its name in the requested locale.
        return new StringBuilder().append("select distinct funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ").append(" permitem.fnumber permitem_num, permiteml.fid permiteml_id, permiteml.FNAME permiteml_name ").append(" from t_perm_functionperm funcperm ").append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ").append(" INNER JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
    }

    private DataSet getEntityDesignDS(String algoKeyPrefix) {
        // Every entity design id and number, used to turn entity numbers into design ids.
        return DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
    }

    private DataSet getBizObjAppDS(String algoKeyPrefix) {
        // Perm-side app-to-object records, read from the permission database route.
        return DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
    }

    private DataSet getBizUnitRelFormDS(String algoKeyPrefix) {
        // Metadata app-to-form relations, the first source of app-to-form pairs.
        return DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
    }

    private void collectNodeInfo(List<Map<String, Object>> selectedNodes, Map<String, String> appInfos, Map<String, String> entityInfos, Map<String, String> permItemInfos, List<String> cloudIds) {

        // The node type is everything from the first '#' on: "300#cloud" gives "#cloud". For
        // clouds only the id before '#' is kept. The other types keep their full id mapped to the
        // parent id, so ancestors can be matched later.
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            String parentId = selectNode.get("parentid").toString();
            if (id.equals("root#FIRST")) {
                continue;
            }
            String nodeType = id.substring(id.indexOf('#'));

            switch (nodeType) {
                case "#cloud":
                    String cloudId = id.substring(0, id.indexOf('#'));
                    cloudIds.add(cloudId);
                    break;
                case "#app":
                    appInfos.put(id, parentId);
                    break;
                case "#entity":
                    entityInfos.put(id, parentId);
                    break;
                case "#permItem":
                    permItemInfos.put(id, parentId);
                    break;
                default:
                    break;
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void addCustomApp(List<String> filterAppIds, String customFilterAppNumCache) {
        List<String> customFilterAppNums = Arrays.asList(customFilterAppNumCache.split(","));
        if (!CollectionUtils.isEmpty(customFilterAppNums)) {
            for (String customFilterAppNum : customFilterAppNums) {
                if (StringUtils.isEmpty(customFilterAppNum)) {
                    continue;
                }
                customFilterAppNum = customFilterAppNum.trim();
                filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNum).getId());
            }
        }
    }

    /**
     * Outside search mode, a picked ancestor covers its descendants, so only the coarsest picks
     * are kept. The order matters: perm items under a picked entity are dropped first, then
     * entities under a picked app, then apps under a picked cloud. Picking cloud C and an app A
     * under it loads C only.
     */
    private void handleNoSearchMode(Map<String, String> appInfos, Map<String, String> entityInfos,
                                    Map<String, String> permItemInfos, List<String> cloudIds, List<String> appIds, List<String> entityKeys, List<String> funcPermIds) {
        // entity被选先考虑
        List<String> permItemInfoRemoveList = Lists.newArrayListWithExpectedSize(16);
        removeEntitySelected(entityInfos, permItemInfos, funcPermIds, permItemInfoRemoveList);

        removeAppSelected(appInfos, entityInfos, entityKeys);

        removeCloudSelected(appInfos, cloudIds, appIds);
    }

    @ExcludeFromJacocoGeneratedReport
    private void removeCloudSelected(Map<String, String> appInfos, List<String> cloudIds, List<String> appIds) {
        // cloud被选
        List<String> appInfosRemoveList = Lists.newArrayListWithExpectedSize(16);

        for (Map.Entry<String, String> entry : appInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String cloudId = parentId.substring(0, parentId.indexOf('#'));
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            if (cloudIds.contains(cloudId)) {
                appInfosRemoveList.add(nodeId);
            } else {
                appIds.add(appId);
            }
        }
        for (String key : appInfosRemoveList) {
            appInfos.remove(key);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void removeAppSelected(Map<String, String> appInfos, Map<String, String> entityInfos,
                                   List<String> entityKeys) {
        // app被选
        List<String> entityInfosRemoveList = Lists.newArrayListWithExpectedSize(16);

        for (Map.Entry<String, String> entry : entityInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String appId = parentId.substring(0, parentId.indexOf('#'));
            String entityId = nodeId.substring(0, nodeId.indexOf('|'));
            if (appInfos.containsKey(parentId)) {
                entityInfosRemoveList.add(nodeId);
            } else {
                String entityKey = entityId + '@' + appId;
                entityKeys.add(entityKey);
            }
        }
        for (String key : entityInfosRemoveList) {
            entityInfos.remove(key);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void removeEntitySelected(Map<String, String> entityInfos, Map<String, String> permItemInfos, List<String> funcPermIds, List<String> permItemInfoRemoveList) {
        for (Map.Entry<String, String> entry : permItemInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String appId = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
            String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
            if (entityInfos.containsKey(parentId)) {
                permItemInfoRemoveList.add(nodeId);
            } else {
                funcPermIds.add(funcPermId + '@' + appId);
            }
        }
        for (String key : permItemInfoRemoveList) {
            permItemInfos.remove(key);
        }
    }

    /**
     * In search mode the selection also holds the ancestors of each hit, so the deepest picked
     * level wins and its ancestors are struck from the coarser lists. For example, app A under
     * cloud C adds A and removes C; an entity under A adds its key and removes A.
     */
    private void handleSearChMode(Map<String, String> appInfos, Map<String, String> entityInfos, Map<String, String> permItemInfos, List<String> cloudIds, List<String> appIds, List<String> entityKeys, List<String> funcPermIds) {
        for (Map.Entry<String, String> entry : appInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String cloudId = parentId.substring(0, parentId.indexOf('#'));
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds.add(appId);
            cloudIds.remove(cloudId);
        }

        for (Map.Entry<String, String> entry : entityInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String appId = parentId.substring(0, parentId.indexOf('#'));
            String entityId = nodeId.substring(0, nodeId.indexOf('|'));
            String entityKey = entityId + '@' + appId;

            entityKeys.add(entityKey);
            appIds.remove(appId);
        }

        for (Map.Entry<String, String> entry : permItemInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String entityId = parentId.substring(0, parentId.indexOf('|'));
            String appId = parentId.substring(parentId.indexOf('@') + 1, parentId.indexOf('#'));
            String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
            String entityKey = entityId + '@' + appId;

            funcPermIds.add(funcPermId + '@' + appId);
            entityKeys.remove(entityKey);
        }
    }

    /**
     * An empty list returns false, which tells the caller the copy was not used. Picked clouds are
     * reordered to the order of the clouds field, and ids that are not in it are dropped. The
     * filter is then a quoted IN list on cloudl_id.
     */
    private boolean addCloudNodeDataToCache(List<String> cloudIds, DataSet ds) {

        if (CollectionUtils.isEmpty(cloudIds)) {
            return false;
        }
        List<String> list = Lists.newArrayListWithExpectedSize(cloudIds.size());
        clouds.forEach(cloudId -> cloudIds.stream()
                .filter(it -> HRStringUtils.equals(cloudId, it))
                .findFirst()
                .ifPresent(list::add));
        StringBuilder sbWhereExpr = new StringBuilder(" ");
        sbWhereExpr.append(" cloudl_id IN (");

        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i);
            sbWhereExpr.append(" '").append(id).append("' ");
            if (i != list.size() - 1) {
                sbWhereExpr.append(',');
            }
        }
        sbWhereExpr.append(')');

        // The where clause is plain expression text over the joined columns. The re-sort keeps
        // rows grouped the way queryDataBySQL expects.
        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[]{CLOUDL_ID, APP_ID, "entd_id", ENTD_NUM, "permitem_num"});

        queryDataBySQL(ds);

        return true;
    }

    /**
     * Builds one OR branch per perm item. Example for item F in app A with extension app X:
     * "(funcperm_id = 'F' AND ((app_id = 'A' AND app_deploy = '2') OR app_id in ('X')))". With no
     * extension apps, only the closing brackets are appended. The extension app list is looked up
     * once per app and kept in tempMap.
     */
    private boolean addPermItemNodeDataToCache(List<String> funcPermIds, DataSet ds) {
        if (CollectionUtils.isEmpty(funcPermIds)) {
            return false;
        }
        StringBuilder sbWhereExpr = new StringBuilder(" ");

        Map<String, List<String>> tempMap = new HashMap<>();

        for (int i = 0; i < funcPermIds.size(); i++) {
            String id = funcPermIds.get(i);
            String funcPermId = id.substring(0, id.indexOf('@'));
            String appId = id.substring(id.indexOf('@') + 1);

            List<String> extAppIds = tempMap.get(appId);
            if (extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                tempMap.put(appId, extAppIds);
            }
            sbWhereExpr.append("(funcperm_id = '").append(funcPermId).append("' ").append(" AND ((app_id = '").append(appId).append("' ").append(" AND app_deploy = '2' ) ");
            appendAppid(sbWhereExpr, extAppIds, " OR app_id in (", ")) ");

            if (i != funcPermIds.size() - 1) {
                sbWhereExpr.append(" OR ");
            }
        }

        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[]{CLOUDL_ID, APP_ID, "entd_id", ENTD_NUM, "permitem_num"});

        queryDataBySQL(ds);

        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean addAppNodeDataToCache(List<String> appIds, DataSet ds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return false;
        }
        StringBuilder sbWhereExpr = new StringBuilder(" ");
        Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIds);

        sbWhereExpr.append(" app_id IN (");
        List<String> finalFilterAppIds = new ArrayList<>(appIds);

        if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
            for (String appId : appIds) {
                List<String> extAppIds = allExtAppIdMap.get(appId);
                if (extAppIds != null && !extAppIds.isEmpty()) {
                    finalFilterAppIds.addAll(extAppIds);
                }
            }
        }

        for (int i = 0; i < finalFilterAppIds.size(); i++) {
            String id = finalFilterAppIds.get(i);
            sbWhereExpr.append(" '").append(id).append("' ");
            if (i != finalFilterAppIds.size() - 1) {
                sbWhereExpr.append(',');
            }
        }
        sbWhereExpr.append(')');

        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[]{CLOUDL_ID, APP_ID, "entd_id", ENTD_NUM, "permitem_num"});

        queryDataBySQL(ds);

        return true;
    }

    /**
     * Groups entity ids by app so that each app becomes one bracketed branch of the filter. An
     * empty list returns false.
     */
    private boolean addEntNodeDataToCache(List<String> entityKeys, DataSet ds) {
        if (CollectionUtils.isEmpty(entityKeys)) {
            return false;
        }
        Map<String, List<String>> orgnlAppExtAppMap = new HashMap<>();
        Map<String, List<String>> appEntMap = new HashMap<>();
        for (String entityKey : entityKeys) {
            String entityId = entityKey.substring(0, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);
            appEntMap.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityId);
        }

        StringBuilder sbWhereExpr = buildWhereSql(orgnlAppExtAppMap, appEntMap);

        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[]{CLOUDL_ID, APP_ID, "entd_id", ENTD_NUM, "permitem_num"});

        queryDataBySQL(ds);

        return true;
    }


    private StringBuilder buildWhereSql(Map<String, List<String>> orgnlAppExtAppMap, Map<String, List<String>> appEntMap) {
        // Each app branch is "( app_id in (ext ids, app) AND entd_id in( e1, e2 ))", and the
        // branches are joined with OR. App A with extension X and entities E1 and E2 gives "(
        // app_id in ('X','A') AND entd_id in('E1','E2'))". The app itself is appended to the
        // extension list first, so the app_id clause is never empty.
        StringBuilder sbWhereExpr = new StringBuilder(" ");
        int index = 0;
        for(Map.Entry<String, List<String>> entry : appEntMap.entrySet()){
            String appId = entry.getKey();

            List<String> extAppIds = orgnlAppExtAppMap.get(appId);
            if (extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                orgnlAppExtAppMap.put(appId, extAppIds);
            }
            extAppIds.add(appId);

            List<String> entityIds = entry.getValue();
            int subIndex = 0;
            for (String entityId : entityIds) {
                if (subIndex == 0) {
                    appendAppid(sbWhereExpr, extAppIds, " ( app_id in (", " AND entd_id in( ");
                }
                sbWhereExpr.append(" '").append(entityId).append("' ");
                if (subIndex != entityIds.size() - 1) {
                    sbWhereExpr.append(',');
                } else {
                    sbWhereExpr.append(" )) ");
                }
                subIndex++;
            }
            if (index != appEntMap.size() - 1) {
                sbWhereExpr.append(" OR ");
            }
            index++;
        }
        return sbWhereExpr;
    }

    private void appendAppid(StringBuilder sbWhereExpr, List<String> extAppIds, String preSql, String suffixSql) {
        // Writes the prefix and a quoted, comma-separated id list only when the list has entries.
        // The suffix is appended in every case, so callers can put closing brackets there.
        if (extAppIds.size() > 0) {
            // 只有orgnlAppId存在扩展Id的情况下，才走下边赋值
            sbWhereExpr.append(preSql);
            for (int j = 0; j < extAppIds.size(); j++) {
                String extAppId = extAppIds.get(j);
                sbWhereExpr.append(" '").append(extAppId).append("' ");
                if (j != extAppIds.size() - 1) {
                    sbWhereExpr.append(',');
                }
            }
            sbWhereExpr.append(')');
        }
        sbWhereExpr.append(suffixSql);
    }

    private void queryDataBySQL(DataSet ds) {
        // Walks the ordered rows and turns each into a chain of node ids: "cloud#cloud",
        // "app#app", "designId|entityNumber@app#entity" and
        // "entityNumber|permItemId@app#permItem". Each node is recorded in both maps the first
        // time its id differs from the one before. The rows must stay ordered for this to work.
        Map<Long, String> industryMap = PermFormCommonUtil.getAllIndustryInfo();
        Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();
        Map<String, String> appNumNameMap = Maps.newHashMapWithExpectedSize(16);

        String preAppNodeId = "";
        String preCloudId = "";
        String preEntityId = "";
        String prePermItemId = "";
        String allRelatedPermsStr = permPageCacheUtil.get("allRelatedPerms");
        // Deserialized fresh on each call, so the list edits made in supplyIndependentPerm only
        // change this copy.
        Map<String, List<Map<String, String>>> allPermRelateInfo = SerializationUtils.fromJsonString(allRelatedPermsStr, Map.class);
        //表单-独立权限点
        Map<String, Map<String, List<String>>> allIndependentPerm = getAllIndependentPerm();
        ArrayList<Map<String, Object>> toAddAssignedNodes = new ArrayList<>(16);
        Set<String> toAddAssignedEntity = new HashSet<>(16);

        // Perm item id to number map, added to for every row and stored back by
        // updatePermItemInfoMap after the loop.
        Map<String, String> permItemMap = PermRoleDuplicateCodeUtil.getPermItemInfoMap(permPageCacheUtil);
        // Read from the key "AllRelatedPerms", which is a different page-cache entry from
        // "allRelatedPerms" because keys differ by case. It holds app to entity to perm numbers.
        String allRelatedPerms = permPageCacheUtil.get("AllRelatedPerms");
        String forBidAppEntityStr = permPageCacheUtil.get("forBidAppEntity");
        Map<String, List<String>> forbidEntityPerm = SerializationUtils.fromJsonString(permPageCacheUtil.get("entityPerm"), Map.class);
        Map<String, Map<String, List<String>>> appEntityPerm = SerializationUtils.fromJsonString(permPageCacheUtil.get("appEntityPerm"), Map.class);
        Map<String, List<String>> appEntity = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(forBidAppEntityStr)) {
            appEntity = SerializationUtils.fromJsonString(forBidAppEntityStr, Map.class);
        }

        //APP实体权限
        Map<String, Map<String, List<String>>> entityPermMap = Maps.newHashMapWithExpectedSize(16);
        if (null != allRelatedPerms) {
            entityPermMap = SerializationUtils.fromJsonString(allRelatedPerms, Map.class);
        }

        // 获取角色下的权限
        List<Map<String, String>> rolePerms = Optional.ofNullable(getRolePerms()).orElseGet(()->new ArrayList<>(16));
        // The role's saved perms in perm-item node-id form, so supplyIndependentPerm can test them
        // against prePermItemId.
        List<String> permStrs = rolePerms.stream().map(it -> it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId") + "#permItem")
                .collect(Collectors.toList());

        while (ds.hasNext()) {
            Row row = ds.next();
            //无实体权控实体不显示
            if(!isEntityCtrlPerm(row.getString(ENTD_NUM))){
                continue;
            }
            // 更新云节点
            preCloudId = handleNewCloudNode(preCloudId, row);

            // 更新应用节点
            String newAppId = row.getString(APP_ID);
            // Rows stored under an extension app are moved to their original app, so both kinds
            // share one app node.
            newAppId = extAppAndOrgnlAppRel.get(newAppId);
            preAppNodeId = handleNewAppNode(industryMap, appNumNameMap, preCloudId, preAppNodeId, row, newAppId);

            // 更新实体节点
            String newEntityNumber = row.getString(ENTD_NUM);

            // Entities forbidden for this app in the forBidAppEntity cache entry are skipped.
            if (appEntity.get(newAppId) != null && appEntity.get(newAppId).contains(newEntityNumber)) {
                continue;
            }
            String permItemId = row.getString("permiteml_id");
            // Skips a perm item forbidden either for the entity as a whole ("entityPerm") or for
            // the entity inside this app ("appEntityPerm"). Both compare the perm item id.
            if((forbidEntityPerm.containsKey(newEntityNumber) && forbidEntityPerm.get(newEntityNumber).contains(permItemId)) ||
                    (appEntityPerm.containsKey(newAppId)&&appEntityPerm.get(newAppId).containsKey(newEntityNumber)&&appEntityPerm.get(newAppId).get(newEntityNumber).contains(permItemId))){
                continue;
            }

            preEntityId = handleNewEntityNode(preAppNodeId, preEntityId, row, newAppId, newEntityNumber);

            // The entity number is the text between '|' and '@' of the entity node id:
            // "100|E1@200#entity" gives "E1".
            String entityId = preEntityId.substring(preEntityId.indexOf('|') + 1,
                    preEntityId.indexOf('@'));

            //APP实体权限业务控，保存树只显示APP实体权限
            if(entityPermMap.get(newAppId)!=null && entityPermMap.get(newAppId).get(entityId)!=null && entityPermMap.get(newAppId).get(entityId).contains(row.getString("permitem_num"))){
                continue;
            }

            // 更新权限点节点
            prePermItemId = handleNewPermItemNode(preEntityId, prePermItemId, permItemMap, row, newAppId, newEntityNumber);

            //补充独立权限
            supplyIndependentPerm(allIndependentPerm, prePermItemId, allPermRelateInfo, toAddAssignedNodes, toAddAssignedEntity, permStrs);

        }
        //去除没有权限的实体节点
        removeNoPermEntityNode();

        // Stores the id-to-number map for this pass so later steps can read it from the page
        // cache.
        updatePermItemInfoMap(permItemMap);
        //存在未在nodeMap里的幽灵权限点节点,递归添加
        if (toAddAssignedNodes.size() > 0) {
            LOGGER.info("queryDataBySQL have toAddAssignedNodes:{}", toAddAssignedNodes);
            if (invokeAddFuncPermNodeNumber >= 1) {
                LOGGER.info("queryDataBySQL have toAddAssignedNodes,invokeAddFuncPermNodeNumber:{},maybe have recursion.", invokeAddFuncPermNodeNumber);
                return;
            }
            invokeAddFuncPermNodeNumber++;
            replaceNodes(toAddAssignedNodes, toAddAssignedEntity);
            this.addFuncPermNode(null, toAddAssignedNodes);
        }
    }
    //递归调用时加个标记
    private int invokeAddFuncPermNodeNumber = 0;

    @ExcludeFromJacocoGeneratedReport
    private void supplyIndependentPerm(Map<String, Map<String, List<String>>> allIndependentPerm, String prePermItemId, Map<String, List<Map<String, String>>> allPermRelateInfo, ArrayList<Map<String, Object>> toAddAssignedNodes, Set<String> toAddAssignedEntity, List<String> permStrs) {
        if (MapUtils.isEmpty(allIndependentPerm)) {
            return;
        }
        List<Map<String, String>> maps = allPermRelateInfo.get(prePermItemId);

        if (CollectionUtils.isEmpty(maps)) {
            return;
        }
        if (permStrs.contains(prePermItemId)) {
            maps.removeIf(it -> !permStrs.contains(it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId") + "#permItem"));
        }

        for (Map<String, String> map : maps) {
            String entityId = map.get("entityId");
            String entityNum = map.get("entityNumber");
            String permItemId = map.get("permItemId");
            String permItemNum = map.get("permItemNumber");
            String appId = map.get("appId");
            if (allIndependentPerm.get(appId) != null && allIndependentPerm.get(appId).get(entityNum) != null && allIndependentPerm.get(appId).get(entityNum).contains(permItemNum)) {
                Map<String, Object> temp = new LinkedHashMap<>(4);
                // The queued id starts with the entity design id, not the number. replaceNodes
                // later swaps the part before '@' for the function-perm form.
                String nodeId = entityId + '|' + permItemId + '@' + appId + "#permItem";
                temp.put("id", nodeId);
                String parentId = map.get("entityId") + '|' + entityNum + '@' + appId + "#entity";
                temp.put("parentid", parentId);
                temp.put("isParent", Boolean.FALSE);
                temp.put("text", map.get("permItemName"));
                toAddAssignedNodes.add(temp);
                toAddAssignedEntity.add(entityId);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void replaceNodes(ArrayList<Map<String, Object>> toAddAssignedNodes, Set<String> toAddAssignedEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        DynamicObject[] objects = serviceHelper.query("id,entitytypeid,permitem", new QFilter[]{new QFilter("entitytypeid", "in", toAddAssignedEntity)});
        Map<String, String> funcPermMap = Arrays.stream(objects)
                .collect(Collectors.toMap(
                        it -> it.getString("entitytypeid") + '|' + it.getString("permitem.id"),
                        it -> it.getString("id") + '|' + it.getString("permitem.id"),
                        (newVal, oldVal) -> newVal
                ));
        for (Map<String, Object> toAddAssignedNode : toAddAssignedNodes) {
            String id = (String) toAddAssignedNode.get("id");
            String prefix = id.split("@")[0];
            String permId = funcPermMap.get(prefix);
            if (HRStringUtils.isNotEmpty(permId)) {
                toAddAssignedNode.put("id", id.replace(prefix, permId));
            }
        }
    }

    /**
     * Pruning runs in two passes, and the order matters. First each app drops entity children that
     * have no nodeMap entry, meaning no perm item survived. Then each cloud drops apps whose child
     * map is missing or now empty. Removals are collected first and applied after, so no map is
     * changed while it is being iterated.
     */
    private void removeNoPermEntityNode() {
        Map<String, Set<String>> toDelNode = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String key = entry.getKey();
            String nodeType = key.substring(key.indexOf('#'));
            if ("#app".equals(nodeType)) {
                Set<String> toDelEntityNodes = entry.getValue().keySet().stream().filter(it -> nodeMap.get(it) == null).collect(Collectors.toSet());
                toDelNode.put(key, toDelEntityNodes);
            }
        }
        for (Map.Entry<String, Set<String>> entry : toDelNode.entrySet()) {
            String appId = entry.getKey();
            Map<String, String> childInfo = nodeMap.get(appId);
            entry.getValue().forEach(it -> childInfo.remove(it));
        }


        toDelNode.clear();
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String key = entry.getKey();
            String nodeType = key.substring(key.indexOf('#'));
            if ("#cloud".equals(nodeType)) {
                Set<String> toDelEntityNodes = entry.getValue().keySet().stream().filter(it -> CollectionUtils.isEmpty(nodeMap.get(it))).collect(Collectors.toSet());
                toDelNode.put(key, toDelEntityNodes);
            }
        }

        for (Map.Entry<String, Set<String>> entry : toDelNode.entrySet()) {
            String appId = entry.getKey();
            Map<String, String> childInfo = nodeMap.get(appId);
            entry.getValue().forEach(it -> childInfo.remove(it));
        }
    }

    private Map<String, List<Map<String, String>>> queryAllRelatedPerms() {
        // Builds the relation map from every hrcs_permrelat record. Each record is stored under
        // two keys holding the same list: entity + app + main perm joined with nothing (read by
        // getCurPermDataAll), and the perm-item node-id shape (read by queryDataBySQL and
        // checkRelatePerms).
        Map<String, String> permIdNumberMap = PermRelateServiceHelper.queryPermItems();
        Map<String, String> permIdName = getPermIdName();

        HRBaseServiceHelper relatedServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        DynamicObject[] relateds = relatedServiceHelper.loadDynamicObjectArray(new QFilter[0]);

        Map<String, List<Map<String, String>>> relatedPermMap = new HashMap<>(relateds.length);
        for (DynamicObject related : relateds) {
            String id = related.getString("entitytype.id") + related.getString("bizapp.id") + permIdNumberMap.get(related.getString("mainpermitem"));
            String key = related.getString("entitytype.id") + '|' + permIdNumberMap.get(related.getString("mainpermitem")) + '@' + related.getString("bizapp.id") + "#permItem";
            DynamicObjectCollection collection = related.getDynamicObjectCollection("entryentity");
            List<Map<String, String>> entries = new ArrayList<>(collection.size());
            for (DynamicObject tmp : collection) {
                // One relation row can list several perm numbers separated by commas. Each number
                // becomes its own entry, with an id and a name resolved through the perm maps.
                String[] permNumber = tmp.getString("permitemid").split(","); //关系权限点号
                for (String number : permNumber) {
                    // number是主权限关联的另一个权限
                    Map<String, String> relatedPermInfo = new HashMap<>(3);
                    relatedPermInfo.put("entityId", tmp.getString("entitytypeid.dentityid"));
                    relatedPermInfo.put("entityNumber", tmp.getString("entitytypeid.id"));
                    String permId = permIdNumberMap.get(number);
                    String permName = permIdName.get(permId);
                    relatedPermInfo.put("permItemNumber", number);
                    relatedPermInfo.put("permItemId", permId);
                    relatedPermInfo.put("permItemName", permName);
                    relatedPermInfo.put("appId", tmp.getString("app.id"));
                    entries.add(relatedPermInfo);
                }
            }
            relatedPermMap.put(id, entries);
            relatedPermMap.put(key, entries);
        }
        return relatedPermMap;
    }

    private String handleNewPermItemNode(String preEntityId, String prePermItemId, Map<String, String> permItemInfoMap, Row row,
                                         String newAppId, String newEntNum) {
        // The id-to-number pair is recorded for every row, even when the node already exists.
        String permItemNum = row.getString("permitem_num");
        String permItemId = row.getString("permiteml_id");
        permItemInfoMap.put(permItemId, permItemNum);
        StringBuilder newPermItemIdSb = new StringBuilder(newEntNum)
                .append('|').append(permItemId).append('@')
                .append(newAppId).append("#permItem");
        String newPermItemId = newPermItemIdSb.toString();
        // A new perm item is added under the current entity. A missing or empty child map is
        // replaced with a fresh one before the put, and parentMap gets the name and parent of the
        // new node.
        if (!prePermItemId.equals(newPermItemId)) {
            Map<String, String> permItemMap = nodeMap.get(preEntityId);
            if (CollectionUtils.isEmpty(permItemMap)) {
                permItemMap = new HashMap<>();
            }
            String newPermItemName = row.getString("permiteml_name");
            permItemMap.put(newPermItemId, newPermItemName);
            nodeMap.put(preEntityId, permItemMap);
            updateNodeParent(parentMap, newPermItemId, preEntityId, newPermItemName);
            prePermItemId = newPermItemId;
        }

        return prePermItemId;
    }

    private String handleNewEntityNode(String preAppNodeId, String preEntityId,
                                       Row row, String newAppId, String newEntityNum) {
        String newEntityName = row.getString("entd_name");
        // Entity node id is "designId|entityNumber@appId#entity", for example "100|E1@200#entity".
        // A new id is added under the current app node in both maps.
        String newEntityId = row.getString("entd_id") + '|' + newEntityNum + '@'
                + newAppId + "#entity";
        if (!HRStringUtils.equals(preEntityId, newEntityId)) {
            Map<String, String> entityMap = nodeMap.get(preAppNodeId);
            if (CollectionUtils.isEmpty(entityMap)) {
                entityMap = new HashMap<>(16);
            }
            entityMap.put(newEntityId, newEntityName);
            nodeMap.put(preAppNodeId, entityMap);
            updateNodeParent(parentMap, newEntityId, preAppNodeId, newEntityName);
            preEntityId = newEntityId;
        }

        return preEntityId;
    }

    private String handleNewCloudNode(String preCloudId, Row row) {
        // Cloud node id is the cloud id plus "#cloud". A new cloud is added under "root#FIRST" in
        // both maps.
        String newCloudId = row.getString(CLOUDL_ID) + "#cloud";
        if (!preCloudId.equals(newCloudId)) {
            Map<String, String> cloudMap = nodeMap.get("root#FIRST");
            if (CollectionUtils.isEmpty(cloudMap)) {
                cloudMap = new HashMap<>();
            }
            String cloudName = row.getString("cloudl_name");
            cloudMap.put(newCloudId, cloudName);
            nodeMap.put("root#FIRST", cloudMap);
            updateNodeParent(parentMap, newCloudId, "root#FIRST", cloudName);
            preCloudId = newCloudId;
        }

        return preCloudId;
    }

    private String handleNewAppNode(Map<Long, String> industryMap, Map<String, String> appNumNameMap, String preCloudId,
                                    String preAppNodeId, Row row, String newAppId) {
        // App node id is the original app id plus "#app". The label comes from the app metadata
        // cache in the current locale and falls back to the zh_CN value; it is stored in
        // appNumNameMap for the rest of this pass. A known industry is appended in full-width
        // brackets: "Payroll" with industry "Retail" gives "Payroll（Retail）".
        String newAppNodeId = newAppId + "#app";
        if (!preAppNodeId.equals(newAppNodeId)) {
            Map<String, String> appMap = nodeMap.get(preCloudId);
            if (CollectionUtils.isEmpty(appMap)) {
                appMap = new HashMap<>();
            }

            String curAppNum = row.getString("app_num");
            String appNameFromMap = appNumNameMap.get(curAppNum);
            String newAppName = null;
            if (StringUtils.isEmpty(appNameFromMap)) {
                // 从缓存中获取产品名称，不要去数据库查，太慢了！！这里要做国际化
                LocaleString name = AppMetadataCache.getAppInfo(curAppNum).getName();
                newAppName = name.getLocaleValue();
                newAppName = HRStringUtils.isEmpty(newAppName) ? name.getLocaleValue_zh_CN() : newAppName;
                appNumNameMap.put(curAppNum, newAppName);
            } else {
                newAppName = appNameFromMap;
            }

            Long appIndustryId = row.getLong("app_industry");
            if (appIndustryId != null && appIndustryId != 0L) {
                String industryName = industryMap.get(appIndustryId);
                if (StringUtils.isNotEmpty(industryName)) {
                    newAppName += "（" + industryName + "）";
                }
            }

            appMap.put(newAppNodeId, newAppName);
            nodeMap.put(preCloudId, appMap);
            updateNodeParent(parentMap, newAppNodeId, preCloudId, newAppName);
            preAppNodeId = newAppNodeId;
        }

        return preAppNodeId;
    }

    /**
     * 将权限点id与编码的映射存入页面缓存
     */
    private void updatePermItemInfoMap(Map<String, String> permItemInfoMap) {
        // A null map is stored as an empty JSON object, so readers of this key always find a map.
        if (null == permItemInfoMap) {
            permItemInfoMap = new HashMap<>();
        }
        permPageCacheUtil.put(PGCACHE_PERMITEMIDNUMMAP, SerializationUtils.toJsonString(permItemInfoMap));
    }

    @SuppressWarnings("unchecked")
    private void addRightTreeNode() {
        String nodeType = null;
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();

        String selectNodeStr = permPageCacheUtil.get("selectNodes");
        if (HRStringUtils.isNotEmpty(selectNodeStr)) {
            List<Map<String, Object>> assignedSelectedNodes = SerializationUtils.fromJsonString(selectNodeStr, List.class);
            selectedNodes.addAll(assignedSelectedNodes);
        }

        Set<String> hasDoneEvents = new HashSet<>(16);

        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            if (id.equals("root#FIRST")) {
                continue;
            }

            nodeType = id.substring(id.indexOf('#'));

            String parentId = selectNode.get("parentid").toString();

            String name = selectNode.get("text").toString();

            List<TreeNode> addNodeList = new ArrayList<>(16);

            switch (nodeType) {
                case "#cloud":
                    // A cloud goes out alone and opens lazily later. List-like mode adds it
                    // without first deleting the other clouds.
                    TreeNode cloudNode = new TreeNode(parentId, id, name, true);
                    //云也需要更新
                    addNodeList.add(cloudNode);
                    userTreeAddNode(addNodeList, null, true, hasDoneEvents);
                    break;
                case "#app":
                    addAppNode(hasDoneEvents, id, parentId, name, addNodeList);
                    break;
                case "#entity":
                    addEntityNode(hasDoneEvents, id, parentId, name, addNodeList);
                    break;
                case "#permItem":
                    addPermItemNode(hasDoneEvents, id, parentId, name, addNodeList);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Matches any character in the basic CJK ideograph range. A match means the text is already a
     * display name and not an entity number.
     */
    private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");

    private static boolean isContainChinese(String str) {
        Matcher m = chinesePattern.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    private Map<String, String> allEntNumAndNameMap;

    /**
     * Text containing CJK ideographs is returned as it is. Otherwise it is treated as an entity
     * number, looked up in a name map loaded once per instance in the request language, and then
     * in the runtime form name as a fallback.
     */
    private String getEntityRealName(String entityNum) {
        if (isContainChinese(entityNum)) {
            return entityNum;
        }
        if (allEntNumAndNameMap == null) {
            // 主动设置国际化
            allEntNumAndNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
        }

        String entityName = allEntNumAndNameMap.get(entityNum);
        if (StringUtils.isEmpty(entityName)) {
            entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
        }
        return entityName;
    }

    @ExcludeFromJacocoGeneratedReport
    private void addPermItemNode(Set<String> hasDoneEvents, String id, String parentId, String name, List<TreeNode> addNodeList) {
        String entityNodeId = parentId;
        String permItemNodeId = id;
        if (!parentMap.containsKey(entityNodeId)) {
            return;
        }

        String appNodeId = parentMap.get(entityNodeId).get(PARENT_ID);
        String cloudNodeId = parentMap.get(appNodeId).get(PARENT_ID);

        String cloudName = parentMap.get(cloudNodeId).get("name");
        TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
        cloudNode.setIsOpened(true);
        addNodeList.add(cloudNode);

        String appName = parentMap.get(appNodeId).get("name");
        TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
        appNode.setIsOpened(true);
        supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);

        String entityName = parentMap.get(entityNodeId).get("name");
        entityName = getEntityRealName(entityName);
        TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);
        entityNode.setIsOpened(true);
        supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode);

        TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, name, false);
        supplyOtherPermItemByApp(hasDoneEvents, addNodeList, entityNodeId, permItemNodeId, permItemNode);
        userTreeAddNode(addNodeList, null, false, hasDoneEvents);
    }

    @ExcludeFromJacocoGeneratedReport
    private void addEntityNode(Set<String> hasDoneEvents, String id, String parentId, String name, List<TreeNode> addNodeList) {
        String appNodeId = parentId;
        String entityNodeId = id;

        String cloudNodeId = null;
        String cloudName = null;
        try {
            cloudNodeId = parentMap.get(appNodeId).get(PARENT_ID);
        } catch (Exception e) {
            LOGGER.info(String.format(Locale.ROOT, getNodeNotExistMsg(),appNodeId));
            DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp",
                    "bizcloud", new QFilter[]{new QFilter("id", "=", appNodeId.subSequence(0, appNodeId.indexOf("#app")))});
            cloudNodeId = bizapp.getString("bizcloud")+"#cloud";
        }
        try {
            cloudName = parentMap.get(cloudNodeId).get("name");
        }catch (Exception e){
            LOGGER.info(String.format(Locale.ROOT, getNodeNotExistMsg(),cloudNodeId));
            DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud",
                    "name", new QFilter[]{new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud")))});
            cloudName = bizcloud.getString("name");
        }
        // The cloud goes first in the list, followed by its apps and the entities of the picked
        // app, so parents reach the tree before their children.
        TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
        cloudNode.setIsOpened(true);
        addNodeList.add(cloudNode);
        //补充自己且删除其他

        String appName = parentMap.get(appNodeId).get("name");
        TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
        appNode.setIsOpened(true);
        supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);

        TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, name, true);
        supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode);

        userTreeAddNode(addNodeList, null, false, hasDoneEvents);
    }

    /**
     * Adds the cloud, then every app under it in nodeMap order with the picked app among them. The
     * cloud name falls back to a database lookup when parentMap lacks it.
     */
    private void addAppNode(Set<String> hasDoneEvents, String id, String parentId, String name, List<TreeNode> addNodeList) {
        String cloudNodeId = parentId;
        String appNodeId = id;

        String cloudNodeName;
        try {
            cloudNodeName = parentMap.get(cloudNodeId).get("name");
        } catch (Exception e) {
            LOGGER.info(String.format(Locale.ROOT, getNodeNotExistMsg(),cloudNodeId));
            DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud",
                    "name", new QFilter[]{new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud")))});
            cloudNodeName = bizcloud.getString("name");
        }

        TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
        cloudNode.setIsOpened(true);
        addNodeList.add(cloudNode);

        TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
        supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);

        userTreeAddNode(addNodeList, null, false, hasDoneEvents);
    }

    @ExcludeFromJacocoGeneratedReport
    private void supplyOtherPermItemByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String entityNodeId,
                                          String permItemNodeId, TreeNode permItemNode) {
        String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
        if (hasDoneEvents.add(hasSupplyOtherPermItemStr)) {
            Map<String, String> permItemInfo = nodeMap.get(entityNodeId);

            List<Map.Entry<String, String>> permItemInfoEntryList = new ArrayList<>(permItemInfo.entrySet());
            permItemInfoEntryList = PermRoleDuplicateCodeUtil.sortForAddNodes(permItemInfoEntryList, permPageCacheUtil);
            for (Map.Entry<String, String> permItemEntry : permItemInfoEntryList) {
                String tempPermItemNodeId = permItemEntry.getKey();
                if (tempPermItemNodeId.equals(permItemNodeId)) {
                    addNodeList.add(permItemNode);
                    continue;
                }
                String permItemNodeName = permItemEntry.getValue();
                TreeNode otherPermItemNode = new TreeNode(entityNodeId, tempPermItemNodeId, permItemNodeName, false);
                addNodeList.add(otherPermItemNode);
            }
        }
    }

    /**
     * 树节点展开监听，将当前节点的子节点加载到树中
     *
     * @param evt
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Events without a node id are ignored. While a search result is shown, cloud and app
        // expansions are ignored too: the search already built those children, and a lazy load
        // would replace them with the full set.
        if (evt.getNodeId() == null) {
            return;
        }
        String nodeId = evt.getNodeId().toString();
        //上一次是否为查询状态 并且是产品或者产品云节点
        String isUserFuncPermTreeSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
        if (null != isUserFuncPermTreeSearchMode && (nodeId.endsWith("#cloud") || nodeId.endsWith("#app"))) {
            return;
        }

        TreeView tv = (TreeView) evt.getSource();
        queryNode(nodeId, tv);
    }

    private void queryNode(String nodeId, TreeView treeView) {
        Map<String, String> childNodeMapTemp = nodeMap.get(nodeId);
        // Works on a copy, so the filters below never change nodeMap. A node that is not in
        // nodeMap gives an empty copy.
        Map<String, String> childNodeMap = null == childNodeMapTemp ? new HashMap<>(16) : new HashMap<>(childNodeMapTemp);
        String curTreeViewKey = treeView.getKey();

        IFormView view = treeView.getView();
        // Reads the "show related" checkbox whatever the tree. On the field tree it swaps in
        // children taken from maps that also hold entities added by addRelateEntity.
        boolean showRelated = (Boolean) view.getModel().getValue("fieldshowrelated");
        if(HRStringUtils.equals(curTreeViewKey,"tree_fieldperm") && showRelated){
            Map<String, Map<String, String>> nodeMapTemp = new LinkedHashMap<>(16);
            Map<String, Map<String, String>> parentMapTemp = new LinkedHashMap<>(16);
            addRelateEntity(nodeMapTemp, parentMapTemp);
            childNodeMap = nodeMapTemp.get(nodeId);
        }

        if (childNodeMap == null) {
            return;
        }


        List<Map.Entry<String, String>> childNodeMapList = new ArrayList<>(childNodeMap.entrySet());

        // 下列过滤逻辑处理的是 只勾选已设置实体点问题
        loadDataByIfHasSet(treeView, childNodeMap, curTreeViewKey, childNodeMapList);

        List<TreeNode> addNodeList = getChildrenNode(nodeId, curTreeViewKey, childNodeMapList);

        // 如果节点是产品，将该产品下的所有实体按系统设置的树上的顺序排列
        if (nodeId.endsWith("#app") && addNodeList.size() > 0) {
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            sortEntityNodes(appId, addNodeList);
        }
        userTreeAddNode(addNodeList, treeView, false, new HashSet<>(16));

        // Perm items go in by map order and are then re-added in the sequence sortPermItemSeq
        // gives for the entity.
        if (nodeId.endsWith("#entity") && addNodeList.size() > 0) {
            sortPermItemNodes(nodeId, treeView);
        }
    }

    /**
     * 对实体权限点排序
     *
     * @param nodeId
     * @param treeView
     */
    private void sortPermItemNodes(String nodeId, TreeView treeView) {
        // Deletes every perm item under the entity and adds them again in the computed order,
        // since adding alone cannot reorder existing nodes. The entity number is the text between
        // '|' and '@'.
        Map<String, String> childNodeMapTemp = nodeMap.get(nodeId);
        String entityNum = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
        List<String> nodeIdList = Lists.newArrayList(childNodeMapTemp.keySet());
        List<TreeNode> sortedNodeList = Lists.newArrayListWithExpectedSize(childNodeMapTemp.size());

        for (Map.Entry<String, String> entry : childNodeMapTemp.entrySet()) {
            sortedNodeList.add(new TreeNode(nodeId, entry.getKey(), entry.getValue()));
        }
        AllFuncPermTreeUtil.sortPermItemSeq(entityNum, sortedNodeList);
        treeView.deleteNodes(nodeIdList);
        treeView.addNodes(sortedNodeList);
    }

    /**
     * 将实体按照顺序排列
     *
     * @param appId
     * @param addNodeList
     */
    @ExcludeFromJacocoGeneratedReport
    private void sortEntityNodes(String appId, List<TreeNode> addNodeList) {
        // Entities listed in the app's sequence map sort by their position. Unlisted ones count as
        // Integer.MAX_VALUE and go last, sorted among themselves by locale collation of their
        // labels. With sequence {E1:2, E2:0}, the nodes E1, E2, E3 become E2, E1, E3. Without a
        // sequence map, all entities sort by collation.
        if (CollectionUtils.isEmpty(addNodeList)) {
            return;
        }
        Map<String, Integer> permTreeSeq = EntityCtrlServiceHelper.getPermTreeSeq(appId);
        if (permTreeSeq != null) {
            addNodeList.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    String id1 = o1.getId();
                    String id2 = o2.getId();
                    Integer index1 = permTreeSeq.get(id1.substring(id1.indexOf('|') + 1, id1.indexOf('@')));
                    Integer index2 = permTreeSeq.get(id2.substring(id2.indexOf('|') + 1, id2.indexOf('@')));
                    if (null == index1) {
                        index1 = Integer.MAX_VALUE;
                    }
                    if (null == index2) {
                        index2 = Integer.MAX_VALUE;
                    }

                    if (Integer.MAX_VALUE == index1 && Integer.MAX_VALUE == index2) {
                        Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                        return cltr.compare(o1.getText(), o2.getText());
                    } else {
                        return index1.compareTo(index2);
                    }
                }
            });
        } else {
            final Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
            addNodeList.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    return cltr.compare(o1.getText(), o2.getText());
                }
            });
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void loadDataByIfHasSet(TreeView treeView, Map<String, String> childNodeMap,
                                    String curTreeViewKey, List<Map.Entry<String, String>> childNodeMapList) {
        boolean hasSetPerm = false;
        List<String> hasSetEntityKeyList = null;

        if (curTreeViewKey.equals("tree_dataperm")) {
            hasSetPerm = (Boolean) treeView.getModel().getValue("datashowsetup");
            // 要获取已经设过数据权限的实体权限点
            if (StringUtils.isNotEmpty(orgId + "") && !"-1".equals(orgId)) {
                hasSetEntityKeyList = getHasSetPermEntityKeys("pageCache_hasSetDataPerm_" + orgId);
            } else {
                hasSetEntityKeyList = getHasSetPermEntityKeys("pageCache_hasSetDataPerm");
            }

        }

        // 如果checkBox被勾选，只展示设置数据权限的实体，并展示对应的实体权限点
        if (hasSetPerm) {
            getChildrenNode(childNodeMap, childNodeMapList, hasSetEntityKeyList);
        }
    }

    private List<TreeNode> getChildrenNode(String nodeId, String curTreeViewKey, List<Map.Entry<String, String>> childNodeMapList) {
        // A child is expandable unless it is a perm item, or an entity in the field or data tree,
        // where entities are leaves. Entity labels are taken again from the entity number in the
        // id, not from the stored map value.
        childNodeMapList = PermRoleDuplicateCodeUtil.sortForAddNodes(childNodeMapList, permPageCacheUtil);
        List<TreeNode> addNodeList = new ArrayList<>(16);
        for (Map.Entry<String, String> childEntry : childNodeMapList) {
            String newChildNodeId = childEntry.getKey();
            //后续还需要添加其子树，设为true
            boolean hasChild = true;
            if (newChildNodeId.contains("#permItem")) {
                hasChild = false;
            }
            //字段权限和数据权限，实体节点没有子节点
            if (newChildNodeId.contains("#entity") && (curTreeViewKey.equals("tree_fieldperm") || curTreeViewKey.equals("tree_dataperm"))) {
                hasChild = false;
            }

            String nodeName = childEntry.getValue();
            if (newChildNodeId.endsWith("#entity")) {
                String entityId = newChildNodeId.substring(newChildNodeId.indexOf('|') + 1,
                        newChildNodeId.indexOf('@'));
                nodeName = getEntityRealName(entityId);
            }
            TreeNode newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);

            addNodeList.add(newChildNode);
        }

        return addNodeList;
    }

    @ExcludeFromJacocoGeneratedReport
    private void getChildrenNode(Map<String, String> childNodeMap, List<Map.Entry<String, String>> childNodeMapList,
                                 List<String> hasSetEntityKeys) {
        childNodeMapList.clear();
        // 过滤出已经设置了数据权限的实体
        for (Map.Entry<String, String> sonEntry : childNodeMap.entrySet()) {
            String newSonNodeId = sonEntry.getKey();

            String entityNum = "";
            String appId = "";
            String entityKey = "";
            if (newSonNodeId != null && newSonNodeId.contains("#entity")) {
                entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newSonNodeId);
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newSonNodeId);
                entityKey = entityNum + '@' + appId;
            } else {
                entityNum = null;
            }

            if (StringUtils.isNotEmpty(entityNum)) {
                handleEntityNotEmpty(sonEntry, hasSetEntityKeys, childNodeMapList, entityKey);
            } else {
                getPermSetupList(newSonNodeId, sonEntry, hasSetEntityKeys, childNodeMapList);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void getPermSetupList(String newChildNodeId, Map.Entry<String, String> childEntry,
                                  List<String> hasSetEntityKeys, List<Map.Entry<String, String>> childNodeMapList) {
        Map<String, String> tempChildNodeMap = nodeMap.get(newChildNodeId);
        List<Map.Entry<String, String>> tempNodeMapList = new ArrayList<>(tempChildNodeMap.entrySet());
        for (Map.Entry<String, String> childSonEntry : tempNodeMapList) {
            String newChildSonNodeId = childSonEntry.getKey();

            String entityNumber = "";
            String appId = "";
            String entityKey = "";
            if (newChildSonNodeId != null && newChildSonNodeId.contains("#entity")) {
                entityNumber = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildSonNodeId);
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildSonNodeId);
                entityKey = entityNumber + '@' + appId;
            } else {
                entityNumber = null;
            }

            if (StringUtils.isNotEmpty(entityNumber)) {
                handleEntityNotEmpty(childEntry, hasSetEntityKeys, childNodeMapList, entityKey);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void handleEntityNotEmpty(Map.Entry<String, String> childEntry, List<String> hasSetEntityKeys, List<Map.Entry<String, String>> childNodeMapList, String entityKey) {
        for (String tempEntityKey : hasSetEntityKeys) {
            if (entityKey.equals(tempEntityKey)) {
                childNodeMapList.add(childEntry);
            }
        }
    }

    public List<Map<String, String>> getCurPermDataAll() {
        // Lists one "entityNumber, permItemId, appId" entry for each perm item under every entity
        // node. It then adds the perms related to each one, found under the key entityNumber +
        // appId + permItemId with nothing between. Related perms that are independent for their
        // app and entity, compared by perm number, are left out.
        List<Map<String, String>> dataLists = new ArrayList<>();
        Map<String, List<Map<String, String>>> allRelatedPerms = SerializationUtils.fromJsonString(permPageCacheUtil.get("allRelatedPerms"), Map.class);

        StringBuilder builderInfo = new StringBuilder();
        String roleId = (String) funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        builderInfo.append("roleId = [").append(roleId).append(']');
        //表单-独立权限点
        Map<String, Map<String, List<String>>> allIndependentPerm = getAllIndependentPerm();
        Set<String> independentPerms = new HashSet<>(16);
        for (Map.Entry<String, Map<String, List<String>>> entry : allIndependentPerm.entrySet()) {
            String appId = entry.getKey();
            Map<String, List<String>> value = entry.getValue();
            for (Map.Entry<String, List<String>> entityEntry : value.entrySet()) {
                String entity = entityEntry.getKey();
                List<String> perms = entityEntry.getValue();
                perms.forEach(it -> independentPerms.add(entity+'|'+it+'@'+appId));
            }
        }

        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            Map<String, String> permItemMap = entry.getValue();

            if (permItemMap != null && nodeId.contains("#entity")) {
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                //如果有子权限点，子权限点放到这里
                for (String permItemId : permItemMap.keySet()) {
                    Map<String, String> data = new HashMap<>(3);
                    permItemId = permItemId.substring(permItemId.indexOf('|') + 1, permItemId.indexOf('@'));
                    data.put("entityNumber", entityNum);
                    data.put("permItemId", permItemId);
                    data.put("appId", appId);
                    dataLists.add(data);

                    // entityNum + appId + 当前权限组合，然后遍历allRelatedPerms，搜索出有关联关系的的权限节点
                    String mainPermId = entityNum + appId + permItemId;
                    List<Map<String, String>> maps = allRelatedPerms.get(mainPermId);
                    if (maps != null) {
                        builderInfo.append(" main permId = ").append(mainPermId).append(" relate permId = ").append(maps.toString());
                        // Removing items here changes only the list in this call's deserialized
                        // copy, not the cached JSON.
                        maps.removeIf(it -> independentPerms.contains(it.get("entityNumber")+"|"+it.get("permItemNumber")+"@"+it.get("appId")));
                        dataLists.addAll(maps);
                    }

                }
            }
        }
        // Logs the role id and each main-to-related pair found, in one message.
        LOGGER.info(builderInfo.toString());
        return dataLists;
    }


    public List<Map<String, String>> getCurPermData() {
        // Same walk as getCurPermDataAll without related perms: one entry per perm item under each
        // entity node. The perm item id is the text between '|' and '@'.
        List<Map<String, String>> dataLists = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            Map<String, String> permItemMap = entry.getValue();

            if (permItemMap != null && nodeId.contains("#entity")) {
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                //如果有子权限点，子权限点放到这里
                for (String permItemId : permItemMap.keySet()) {
                    Map<String, String> data = new HashMap<>(3);
                    permItemId = permItemId.substring(permItemId.indexOf('|') + 1, permItemId.indexOf('@'));
                    data.put("entityNumber", entityNum);
                    data.put("permItemId", permItemId);
                    data.put("appId", appId);
                    dataLists.add(data);
                }
            }
        }
        return dataLists;
    }
    // 检查关联权限
    protected void checkRelatePerms() {
        // An empty tree shows an error notification, but the method goes on and still opens the
        // dialog, with no entries.
        List<Map<String, String>> curPermData = getCurPermData();
        IFormView view = funcPermTreeView.getView();
        if(curPermData.isEmpty()){
            view.showErrorNotification(ResManager.loadKDString("暂无功能权限数据", "UserFuncPermTreeUtil_2", "hrmp-hrcs-formplugin", new Object[0]));
        }
        Set<String> permData = new HashSet<>(curPermData.size());
        for (Map<String, String> curPermDatum : curPermData) {
            // Turns each current perm into its node-id shape, the form used as the second key of
            // the relation map.
            String permStr = curPermDatum.get("entityNumber") + '|' + curPermDatum.get("permItemId") + '@' + curPermDatum.get("appId") + "#permItem";
            permData.add(permStr);
        }

        String allRelatedPermsStr = permPageCacheUtil.get("allRelatedPerms");
        Map<String, List<Map<String, String>>> allRelatedPerms = SerializationUtils.fromJsonString(allRelatedPermsStr, Map.class);

        Set<String> allIndependentPermInfos = getAllIndependentPermInfos();
        Map<String, List<Map<String, String>>> toShowRelatedPerms = new HashMap<>(16);
        String roleId = (String) funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        List<String> newRelatePerm = new ArrayList<>(16);

        // On a role page, perms added since the page opened are found first. Related perms that
        // are among them are later hidden under perms the role already had.
        boolean flag = false;
        if(HRStringUtils.isNotEmpty(roleId)){
            //如果是角色界面，需要去除角色界面已分配的功能权限点
            newRelatePerm = sortNewRelatePerm();
            if(newRelatePerm.size()>0){
                flag = true;
            }
        }
        // The perms present when the page was first loaded, in the same node-id shape, used to
        // spot perms that were already there.
        List<String> originPermIds = permPageCacheUtil.getOriginalFuncPermDataList().stream().map(
                it -> it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId") + "#permItem"
        ).collect(Collectors.toList());

        for (String permDatum : permData) {
            List<Map<String, String>> value = allRelatedPerms.get(permDatum);
            if(null == value){
                continue;
            }
            // 过滤掉独立权限
            value = value.stream().filter(it -> !allIndependentPermInfos.contains(
                    it.get("entityNumber") + '|' + it.get("permItemNumber") + '@' + it.get("appId")
            )).collect(Collectors.toList());

            if(flag && originPermIds.contains(permDatum)){
                List<String> finalNewRelatePerm = newRelatePerm;
                value = value.stream().filter(it -> !finalNewRelatePerm.contains(
                        it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId")
                )&& !allIndependentPermInfos.contains(
                        it.get("entityNumber") + '|' + it.get("permItemNumber") + '@' + it.get("appId")
                )).collect(Collectors.toList());
            }
            // Only perms that still have related entries left appear in the dialog.
            if (value.size() > 0) {
                toShowRelatedPerms.put(permDatum, value);
            }
        }

        // 弹窗显示
        FormShowParameter fsp = new FormShowParameter();
        // Shows the hrcs_checkrelate form as an 840px-wide modal, with the map from perm to
        // related perms passed as a custom parameter.
        fsp.setFormId("hrcs_checkrelate");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("840px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        fsp.setOpenStyle(style);
        fsp.setCustomParam("toShowRelatedPerms", toShowRelatedPerms);
        view.showForm(fsp);

    }

    private List<String> sortNewRelatePerm() {
        // Worked out once and then read from the cache: the current perms with their related ones,
        // minus the role's saved perms, as "entityNumber|permItemId@appId". With current {a, b, c}
        // and saved {a}, the result is [b, c].
        String newRelatePermStr = permPageCacheUtil.get("newRelatePerm");
        List<String> newRelatePerm;
        if(HRStringUtils.isNotEmpty(newRelatePermStr)){
            newRelatePerm = SerializationUtils.fromJsonString(newRelatePermStr, List.class);
        } else {
            List<Map<String, String>> rolePerms = getRolePerms();
            List<Map<String, String>> curPermDataAll = getCurPermDataAll();
            List<String> rolePermIds = rolePerms.stream().map(
                    it -> it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId")
            ).collect(Collectors.toList());
            List<String> curPermDataAllIds = curPermDataAll.stream().map(
                    it -> it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId")
            ).collect(Collectors.toList());
            curPermDataAllIds.removeAll(rolePermIds);
            newRelatePerm = curPermDataAllIds;
            permPageCacheUtil.put("newRelatePerm",SerializationUtils.toJsonString(newRelatePerm));
        }
        return newRelatePerm;
    }

    public List<Map<String, String>> getRolePerms() {
        // Cached after the first load. Returns null when the form has no roleId. Otherwise it
        // joins the role's perm details with deployed apps and entity designs, keeping only rows
        // whose app and entity both resolve.
        String rolePermStr = permPageCacheUtil.get("rolePerms");
        if(HRStringUtils.isNotEmpty(rolePermStr)){
            return SerializationUtils.fromJsonString(rolePermStr, List.class);
        }

        String roleId = (String) funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        if(HRStringUtils.isEmpty(roleId)){
            return null;
        }
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = getClass().getName() + ".loadRolePermFromDB.";

        DataSet rolePermDS = null;
        DataSet entityDS = null;
        DataSet cloudAppDS = null;
        DataSet tempDS1 = null, tempDS2 = null;

        // 查询产品树的数据，再根据角色维度查询出角色的权限信息，两者取交集
        try {

            rolePermDS = getRolePermDS(roleId, algoKeyPrefix);

            cloudAppDS = getCloudAppDS(langStr, algoKeyPrefix);

            entityDS = getEntityDS(algoKeyPrefix);

            tempDS1 = rolePermDS.join(cloudAppDS).on(ROLEPD_APPID, APP_ID).select(new String[]{ROLEPD_ENTNUM, ROLEPD_PERMITEMID},
                    new String[]{CLOUDL_ID, "cloudl_name", APP_ID, "app_num", "app_industry"}).finish();
            tempDS2 = tempDS1.join(entityDS).on(ROLEPD_ENTNUM, ENTD_NUM).select(new String[]{CLOUDL_ID, "cloudl_name", APP_ID, "app_num", "app_industry", ROLEPD_PERMITEMID,
                    "entd_name"}, new String[]{ENTD_NUM, "entd_id"}).finish();
            List<Map<String, String>> dataLists = new ArrayList<>(16);
            while (tempDS2.hasNext()) {
                Row row = tempDS2.next();
                Map<String, String> data = new HashMap<>(3);
                data.put("entityNumber", row.getString(ENTD_NUM));
                data.put("permItemId", row.getString(ROLEPD_PERMITEMID));
                data.put("appId", row.getString(APP_ID));
                dataLists.add(data);
            }
            // Times the serialization and the cache write and logs how long they took and the JSON
            // length.
            long start = System.currentTimeMillis();
            String dataStr = SerializationUtils.toJsonString(dataLists);
            permPageCacheUtil.put("rolePerms", dataStr);
            long end = System.currentTimeMillis();
            LOGGER.info("PutRolePermsCoast: {}ms, dataStrLength: {}.", (end - start), dataStr.length());
            return dataLists;
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{rolePermDS, entityDS, cloudAppDS, tempDS1, tempDS2});

        }

    }

    /**
     * 角色列表界面查看权限功能
     *
     * @param roleId
     */
    public void loadRolePermFromDB(String roleId) {
        // Trees are reset to a bare root before the role id is checked, so an empty role id leaves
        // empty trees.
        initRootNode();
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }

        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = getClass().getName() + ".loadRolePermFromDB.";

        DataSet permItemDS = null;
        DataSet finalDS = null;
        DataSet rolePermDS = null;
        DataSet entityDS = null;
        DataSet cloudAppDS = null;
        DataSet tempDS1 = null, tempDS2 = null;

        // 根据角色维度查询出角色的权限信息
        try {

            rolePermDS = getRolePermDS(roleId, algoKeyPrefix);

            cloudAppDS = getCloudAppDS(langStr, algoKeyPrefix);

            entityDS = getEntityDS(algoKeyPrefix);

            permItemDS = getPermItemDS(langStr, algoKeyPrefix);

            tempDS1 = rolePermDS.join(cloudAppDS).on(ROLEPD_APPID, APP_ID).select(new String[]{ROLEPD_ENTNUM, ROLEPD_PERMITEMID},
                    new String[]{CLOUDL_ID, "cloudl_name", APP_ID, "app_num", "app_industry"}).finish();
            tempDS2 = tempDS1.join(entityDS).on(ROLEPD_ENTNUM, ENTD_NUM).select(new String[]{CLOUDL_ID, "cloudl_name", APP_ID, "app_num", "app_industry", ROLEPD_PERMITEMID,
                    "entd_name"}, new String[]{ENTD_NUM, "entd_id"}).finish();

            // Adds perm item names and numbers and orders the rows for queryDataBySQL.
            finalDS = getFinalDS(permItemDS, tempDS2);

            // 主要是加载权限点和权限点顺序
            queryDataBySQL(finalDS);

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            // An empty cloud set means every cloud is pushed to the trees and the root is opened.
            doSetDataToTree(new HashSet<>(), rootNode);

            //全量更新缓存一下吧
            updateCache();
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2});

        }
    }

    private void initRootNode() {
        // One root node object is added to both the function and the field tree.
        TreeNode funcPermTree = createRootNode();
        funcPermTreeView.deleteAllNodes();
        funcPermTreeView.addNode(funcPermTree);

        fieldPermTreeView.deleteAllNodes();
        fieldPermTreeView.addNode(funcPermTree);
    }

    public static DataSet getPermItemDS(String langStr, String algoKeyPrefix) {
        // Every perm item with its name in the given locale, joined to role rows by perm item id.
        return DB.queryDataSet(algoKeyPrefix + PERM_ITEM_DS, DBRoute.permission,
            "  SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num " +
                " FROM t_perm_permitem permitem " +
                " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
            new Object[]{langStr});
    }

    public static DataSet getEntityDS(String algoKeyPrefix) {
        // The same entity query as buildEntitySql, but it always binds the current request
        // language, whatever the caller's language.
        return DB.queryDataSet(algoKeyPrefix + ENTITY_DS, DBRoute.meta, buildEntitySql().toString(),
            new Object[]{RequestContext.get().getLang().name()});
    }

    public static DataSet getCloudAppDS(String langStr, String algoKeyPrefix) {
        // Deployed apps with their cloud names, without the all-user-app exclusion that
        // buildCloudAppSql applies.
        return DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, " SELECT " +
                " cloudl.fid cloudl_id, cloudl.fname cloudl_name, " +
                " app.fid app_id, app.fnumber app_num, " +
                " app.findustry app_industry " +
                " FROM t_meta_bizapp app " +
                " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) " +
                " WHERE app.FDEPLOYSTATUS = '2' ",
            new Object[]{langStr});
    }

    public static DataSet getRolePermDS(String roleId, String algoKeyPrefix) {
        // A role's perm detail rows (entity type, app, perm item), with the role id bound as a
        // parameter.
        return DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, " SELECT " +
                " rolepd.fentitytypeid rolepd_entnum, " +
                " rolepd.FBIZAPPID rolepd_appid, " +
                " rolepd.FPERMITEMID rolepd_permitemid " +
                " FROM t_perm_roleperm rolep " +
                " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID) " +
                " WHERE rolep.FROLEID = ?",
            new Object[]{roleId});
    }

    @ExcludeFromJacocoGeneratedReport
    public static DataSet getFinalDS(DataSet permItemDS, DataSet tempDS2) {
        // Adds perm item data to the role rows and sorts them by cloud, app, entity number and
        // perm item id. queryDataBySQL groups nodes on this order.
        return tempDS2.join(permItemDS).on(ROLEPD_PERMITEMID, PERMITEML_ID).
                    select(new String[]{CLOUDL_ID, "cloudl_name", APP_ID, "app_num", "app_industry", ENTD_NUM, "entd_id", "entd_name"},
                            new String[]{PERMITEML_ID, "permitem_num", "permiteml_name"}).finish()
            .orderBy(new String[]{CLOUDL_ID + "   asc", APP_ID + "   asc",
                    ENTD_NUM + " asc", PERMITEML_ID + "  asc"});
    }

    /**
     * 将缓存数据展示给树
     *
     * @param cloudSet
     * @param rootNode
     */
    private void doSetDataToTree(Set<String> cloudSet, TreeNode rootNode) {
        // 获取全量的cloudids
        List<String> cloudIds = extractCloudIds();
        // Clouds are visited in the order of the clouds field. A cached cloud id matches when its
        // part before '#' equals an entry, and cloud ids not in the field are skipped.
        List<String> list = Lists.newArrayListWithExpectedSize(cloudIds.size());
        clouds.forEach(cloudId -> cloudIds.stream()
                .filter(it -> HRStringUtils.equals(cloudId, it.substring(0, it.indexOf('#'))))
                .findFirst()
                .ifPresent(list::add));
        // 遍历查询
        for (String tempCloudId : list) {
            // A non-empty cloudSet limits the rebuild to those clouds. An empty set means all
            // clouds.
            if (cloudSet.size() > 0 && !cloudSet.contains(tempCloudId)) {
                continue;
            }
            Map<String, String> cloudInfo = nodeMap.get(tempCloudId);
            Iterator<String> appIds = cloudInfo.keySet().iterator();

            Map<String, Set<String>> removedMap = new HashMap<>(16);
            // Before display, entities with no perm items are removed from their apps. Apps left
            // empty are dropped from nodeMap and from their cloud, and a cloud left empty is
            // dropped and not shown.
            while (appIds.hasNext()) {
                String appId = appIds.next();
                Map<String, String> appInfo = nodeMap.get(appId);
                for (String entityId : appInfo.keySet()) {
                    if (null == nodeMap.get(entityId)) {
                        Set<String> removedEntityIds = removedMap.computeIfAbsent(appId, k -> new HashSet<>(16));
                        removedEntityIds.add(entityId);
                    }
                }
            }


            Set<String> removedAppIds = new HashSet<>(16);

            for (Map.Entry<String, Set<String>> entry : removedMap.entrySet()) {
                String appId = entry.getKey();
                Set<String> removedIds = entry.getValue();
                Map<String, String> appInfo = nodeMap.get(appId);
                for (String removedId : removedIds) {
                    appInfo.remove(removedId);
                }
                if (appInfo.isEmpty()) {
                    nodeMap.remove(appId);
                    // 记录被删除的app
                    removedAppIds.add(appId);
                }
            }

            for (String removedAppId : removedAppIds) {
                cloudInfo.remove(removedAppId);
            }

            if (cloudInfo.isEmpty()) {
                nodeMap.remove(tempCloudId);
                continue;
            }
            String cloudName = parentMap.get(tempCloudId).get("name");
            TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
            // Only cloud nodes are attached to the root. Apps and lower levels load when the user
            // expands them.
            rootNode.addChild(cloudNode);
        }
        List<TreeNode> addNodeList = rootNode.getChildren();

        doAddNodeToUserTree(cloudSet, addNodeList);
    }

    private void doAddNodeToUserTree(Set<String> cloudSet, List<TreeNode> addNodeList) {
        // Nothing happens when no cloud survived the pruning. The function tree's root is opened
        // only when no cloud was specified, while the view tree's root is always opened.
        if (!CollectionUtils.isEmpty(addNodeList)) {
            userTreeAddNode(addNodeList, null, false, new HashSet<>(16));
            //未指定云时才展开根节点
            if (CollectionUtils.isEmpty(cloudSet)) {
                funcPermTreeView.expand("root#FIRST");
            }
            if (!Objects.isNull(viewFuncPermTreeView)) {
                viewFuncPermTreeView.expand("root#FIRST");
            }
        }
    }

    private List<String> extractCloudIds() {
        // Cloud node ids are the parentMap entries whose parent is "root#FIRST".
        List<String> cloudIds = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : parentMap.entrySet()) {
            String nodeId = entry.getKey();
            Map<String, String> map = entry.getValue();
            if (map == null || !map.get(PARENT_ID).equals("root#FIRST")) {
                continue;
            }
            cloudIds.add(nodeId);
        }
        return cloudIds;
    }

    private void updateCache() {
        // Writes both maps as JSON under this instance's keys. Every change to the maps must end
        // with this call, or the next request reads the old trees.
        LOGGER.info("Update cache with parentMapPgKey:[{}], parentMap:[{}]", parentMapPgKey, parentMap);
        // 存入nodemap和parentmap
        permPageCacheUtil.put(nodeMapPgKey, SerializationUtils.toJsonString(nodeMap));
        permPageCacheUtil.put(parentMapPgKey, SerializationUtils.toJsonString(parentMap));
    }

    @ExcludeFromJacocoGeneratedReport
    public List<String> getHasSetPermEntityKeys(String hasSetCacheKey) {
        List<String> hasSetEntityKeys = new ArrayList<>();
        String hasSetPermCache = permPageCacheUtil.get(hasSetCacheKey);
        if (StringUtils.isNotEmpty(hasSetPermCache)) {
            hasSetEntityKeys = SerializationUtils.fromJsonStringToList(hasSetPermCache, String.class);
        }
        return hasSetEntityKeys;
    }

    @ExcludeFromJacocoGeneratedReport
    private void appendAppFilter(StringBuilder sb, List<String> filterAppIds) {
        if (filterAppIds == null || filterAppIds.isEmpty()) {
            return;
        }

        Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
        sb.append(" AND app.FID IN (");

        List<String> finalFilterAppIds = new ArrayList<>(filterAppIds);

        if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
            for (String filterAppId : filterAppIds) {
                List<String> extAppIds = allExtAppIdMap.get(filterAppId);
                if (extAppIds != null && !extAppIds.isEmpty()) {
                    finalFilterAppIds.addAll(extAppIds);
                }
            }
        }

        for (int i = 0; i < finalFilterAppIds.size(); i++) {
            String id = finalFilterAppIds.get(i);
            sb.append(" '").append(id).append("' ");
            if (i != finalFilterAppIds.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
    }

    /**
     * 初始化树
     */
    public void initRightTree() {
        // Resets the function and field trees to one shared bare root. The maps are left as they
        // are.
        TreeNode funcPermTree = createRootNode();
        funcPermTreeView.deleteAllNodes();
        funcPermTreeView.addNode(funcPermTree);

        fieldPermTreeView.deleteAllNodes();
        fieldPermTreeView.addNode(funcPermTree);
    }

    /**
     * 按字段显示设置和搜索条件刷新字段权限树
     *
     * @param view
     */
    public void fieldTreeShowSetUp(IFormView view) {
        // Rebuilds the field tree from the search text and the two checkboxes. It then clears the
        // field-permission entry list and refreshes the model cache, so the list does not keep
        // showing the entity that was selected before.
        Search fieldTreeSearch = view.getControl("fieldtreesearch");
        String searchKey = fieldTreeSearch.getSearchKey();
        boolean showSetup = (boolean) view.getModel().getValue("fieldshowsetup");
        boolean showRelated = (boolean) view.getModel().getValue("fieldshowrelated");

        if (HRStringUtils.isEmpty(searchKey)) {
            searchNullForField(showSetup, showRelated);
        } else {
            searchFiledPermTreeByText(searchKey, showSetup, showRelated);
        }
        view.getModel().deleteEntryData("list_fieldperm");
        view.getModel().updateCache();
    }

    /**
     * 初始化树搜索控件的监听
     */
    public void initTreeViewCtrl(IFormView formView, PermPageCacheUtil permPageCacheUtil, TreeView funcPermTreeView) {
        // An empty search on the function tree restores the cloud level and clears the search-mode
        // flag. Any other text sets the flag, which queryTreeNodeChildren and buildRemoveMap read,
        // and then shows the matching entities.
        Search userTreeSearch = formView.getControl("searchap1");
        userTreeSearch.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            if (StringUtils.isEmpty(searchText)) {
                searchNull(funcPermTreeView);
                permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
            } else {
                permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");
                searchUserFuncPermTreeByText(searchText);
            }
        });

        Search filedTreeSearch = formView.getControl("fieldtreesearch");
        filedTreeSearch.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            doSearchFieldPermTree(formView, searchText);
        });
    }

    public void doSearchFieldPermTree(IFormView formView, String searchText) {
        // Reads and writes the same search-mode flag key as the function-tree search, so a search
        // in either tree affects both.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());

        boolean showSetup = (boolean) formView.getModel().getValue("fieldshowsetup");
        boolean showRelated = (boolean) formView.getModel().getValue("fieldshowrelated");
        if (StringUtils.isEmpty(searchText)) {
            searchNullForField(showSetup, showRelated);
            permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
        } else {
            permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");
            searchFiledPermTreeByText(searchText, showSetup, showRelated);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public void searchUserFuncPermTreeByText(String text) {
        DataSet dataSet = null;
        try {
            HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
            QFilter filter = new QFilter("bizappid.bizcloud.id", "in", HRCloudServiceHelper.getAllHRCloudId())
                    .and(new QFilter("name", "like", "%" + text + "%"));

            dataSet = entityHelper.queryDataSet(getClass().getName() + ".searchUserFuncPermTree." + text, "id,name", new QFilter[]{filter});

            // 过滤掉禁用的实体
            String filterStr = AllFuncPermTreeUtil.buildEntityForBidFilterStr(permPageCacheUtil.get("forBids"), "id");
            if (filterStr != null) {
                dataSet = dataSet.filter(filterStr);
            }

            funcPermTreeView.deleteAllNodes();
            TreeNode rootNode = createRootNode();

            funcPermTreeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();

            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();
            String appEntityStr = permPageCacheUtil.get("forBidAppEntity");
            Map<String, List<String>> appEntity = new HashMap<>(16);
            if (appEntityStr != null) {
                appEntity = SerializationUtils.fromJsonString(appEntityStr, Map.class);
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityNum = row.getString("id");
                String entityName = row.getString("name");

                for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
                    String nodeKey = entry.getKey();
                    if (!nodeKey.endsWith("#entity") ||
                            !nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@')).equals(entityNum)) {
                        continue;
                    }

                    String appId = parentMap.get(nodeKey).get(PARENT_ID);
                    String cloudId = parentMap.get(appId).get(PARENT_ID);
                    String appName = parentMap.get(appId).get("name");
                    String cloudName = parentMap.get(cloudId).get("name");
                    String app = appId.substring(0, appId.indexOf("#"));
                    if (appEntity.get(app) != null && appEntity.get(app).contains(entityNum)) {
                        continue;
                    }
                    if (cloudIds.contains(cloudId)) {
                        if (appIds.contains(appId)) {
                            // Level 2 finds an app node and level 1 a cloud node under the root.
                            TreeNode appNode = rootNode.getTreeNode(appId, 2);
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                            appNode.addChild(entityNode);
                            funcPermTreeView.expand(appId);
                        } else {
                            TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                            TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            funcPermTreeView.expand(cloudId);
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                            appNode.addChild(entityNode);
                            funcPermTreeView.expand(appId);
                        }
                    } else {
                        TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);

                        cloudIds.add(cloudId);
                        rootNode.addChild(cloudNode);
                        funcPermTreeView.expand(rootNodeId);

                        TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                        appIds.add(appId);
                        cloudNode.addChild(appNode);
                        funcPermTreeView.expand(cloudId);
                        TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                        appNode.addChild(entityNode);
                        funcPermTreeView.expand(appId);
                    }
                }
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{dataSet});
        }
    }

    /**
     * 搜索为null
     *
     * @param resetTreeView
     */
    @ExcludeFromJacocoGeneratedReport
    public void searchNull(TreeView resetTreeView) {
        // Clears the tree and adds back the root and one node per cached cloud. Lower levels load
        // on expansion again.
        resetTreeView.deleteAllNodes();
        TreeNode rootNode = createRootNode();

        resetTreeView.addNode(rootNode);
        String rootNodeId = rootNode.getId();

        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String nodeKey = entry.getKey();
            if (nodeKey.endsWith("#cloud")) {
                String cloudName = parentMap.get(nodeKey).get("name");
                TreeNode cloudNode = new TreeNode(rootNodeId, nodeKey, cloudName, true);
                rootNode.addChild(cloudNode);
                resetTreeView.expand(rootNodeId);
            }
        }
    }

    /**
     * Rebuilds the field tree from the maps, or from copies that also hold related entities when
     * showRelated is set. When showSetup is set, only entities with field-permission models are
     * placed, under cloud and app nodes created once each. Otherwise only clouds are added, and
     * the rest loads on expansion.
     */
    public void searchNullForField(boolean showSetup, boolean showRelated) {
        fieldPermTreeView.deleteAllNodes();
        TreeNode rootNode = createRootNode();

        fieldPermTreeView.addNode(rootNode);
        String rootNodeId = rootNode.getId();

        Map<String, UserRoleFieldPermInfo> fieldPermData = permPageCacheUtil.getFieldPermData();

        Set<String> cloudIds = new HashSet<>(16);
        Set<String> appIds = new HashSet<>(16);

        Map<String, Map<String, String>> nodeMapTemp;
        Map<String, Map<String, String>> parentMapTemp;

        if(showRelated){
            nodeMapTemp = new LinkedHashMap<>(16);
            parentMapTemp= new LinkedHashMap<>(16);
            addRelateEntity(nodeMapTemp,parentMapTemp);
        } else {
            nodeMapTemp = nodeMap;
            parentMapTemp = parentMap;
        }


        for (Map.Entry<String, Map<String, String>> entry :nodeMapTemp.entrySet()) {
            String nodeKey = entry.getKey();
            if (showSetup) {
                if (!nodeKey.endsWith("#entity")) {
                    continue;
                }
                String entityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                String appId = nodeKey.substring(nodeKey.indexOf('@') + 1, nodeKey.indexOf('#'));
                // Field permission data is keyed "appId@entityNumber", the reverse of the order
                // used in node ids.
                String fieldPermKey = appId + '@' + entityNum;
                UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermData.get(fieldPermKey);
                if (Objects.isNull(userRoleFieldPermInfo) || CollectionUtils.isEmpty(userRoleFieldPermInfo.getFieldPermModelList())) {
                    continue;
                }
                String appNodeId = parentMapTemp.get(nodeKey).get(PARENT_ID);
                Map<String, String> cloudNodeInfo = parentMapTemp.get(appNodeId);
                String cloudNodeId = cloudNodeInfo.get(PARENT_ID);
                String cloudName = parentMapTemp.get(cloudNodeId).get("name");
                String appName = parentMapTemp.get(appNodeId).get("name");

                TreeNode appNode;

                if (cloudIds.contains(cloudNodeId)) {
                    if (appIds.contains(appNodeId)) {
                        appNode = rootNode.getTreeNode(appNodeId, 2);
                    } else {
                        TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
                        appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                        appIds.add(appNodeId);
                        cloudNode.addChild(appNode);
                        fieldPermTreeView.expand(cloudNodeId);
                    }
                } else {
                    TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudName, true);

                    cloudIds.add(cloudNodeId);
                    rootNode.addChild(cloudNode);
                    fieldPermTreeView.expand(rootNodeId);

                    appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                    appIds.add(appNodeId);
                    cloudNode.addChild(appNode);
                    fieldPermTreeView.expand(cloudNodeId);
                }

                String entityName = parentMapTemp.get(nodeKey).get("name");
                TreeNode entityNode = new TreeNode(appNodeId, nodeKey, entityName, false);
                appNode.addChild(entityNode);
                fieldPermTreeView.expand(appNodeId);
            } else {
                if (nodeKey.endsWith("#cloud")) {
                    String cloudName =parentMapTemp.get(nodeKey).get("name");
                    TreeNode cloudNode = new TreeNode(rootNodeId, nodeKey, cloudName, true);
                    rootNode.addChild(cloudNode);
                    fieldPermTreeView.expand(rootNodeId);
                }
            }

        }
        fieldPermTreeView.focusNode(rootNode);
    }

    @ExcludeFromJacocoGeneratedReport
    private void addRelateEntity(Map<String, Map<String, String>> nodeMapTemp, Map<String, Map<String, String>> parentMapTemp) {
        nodeMapTemp.putAll(nodeMap);
        parentMapTemp.putAll(parentMap);

        Set<String> addedEntityNodes = new HashSet<>(16);

        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String nodeKey = entry.getKey();
            if (!nodeKey.endsWith("#entity")) {
                continue;
            }
            String entityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
            String appId = nodeKey.substring(nodeKey.indexOf('@') + 1, nodeKey.indexOf('#'));
            String fieldPermKey = appId + '@' + entityNum;
            addedEntityNodes.add(fieldPermKey);
        }
        List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();

        Set<String> funcPermData = new HashSet<>(16);
        for (Map<String, String> map : funcPermDataList) {
            funcPermData.add(map.get("appId") + '@' + map.get("entityNumber"));
        }

        funcPermData.removeAll(addedEntityNodes);
        if (funcPermData.size() <= 0) {
            return;
        }

        // 查询实体名称
        Set<String> entityIds = new HashSet<>(16);
        Set<String> appIds = new HashSet<>(16);

        for (String funcPermDatum : funcPermData) {
            String[] split = funcPermDatum.split("@");
            appIds.add(split[0]);
            entityIds.add(split[1]);
        }

        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject[] objects = entityHelper.queryOriginalArray("id,name,bizappid,dentityid", new QFilter[]{new QFilter("id", "in", entityIds)});
        Map<String, Map<String, String>> entityInfos = new HashMap<>(objects.length);
        for (DynamicObject object : objects) {
            Map<String, String> temp = new HashMap<>(3);
            String entityNum = object.getString("id");
            temp.put("entityId", object.getString("dentityid"));
            temp.put("entityNum", entityNum);
            temp.put("name", object.getString("name"));
            entityInfos.put(entityNum, temp);
        }

        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");

        DynamicObject[] apps = appHelper.query("id,name,bizcloud", new QFilter[]{new QFilter("id", "in", appIds)});

        Map<String, Map<String, String>> appInfos = new HashMap<>(apps.length);

        for (DynamicObject app : apps) {
            Map<String, String> temp = new HashMap<>(3);
            String appId = app.getString("id");
            temp.put("appId", appId);
            temp.put("appName", app.getString("name"));
            temp.put("cloudId", app.getString("bizcloud.id"));
            temp.put("cloudName", app.getString("bizcloud.name"));
            appInfos.put(appId, temp);
        }

        List<Map<String, String>> toSupplyNodeInfos = new ArrayList<>(16);

        for (String funcPermDatum : funcPermData) {
            String[] split = funcPermDatum.split("@");
            Map<String, String> map = new LinkedHashMap<>(16);
            if (appInfos.get(split[0]) == null || entityInfos.get(split[1]) == null) {
                continue;
            }
            map.putAll(appInfos.get(split[0]));
            map.putAll(entityInfos.get(split[1]));
            toSupplyNodeInfos.add(map);
        }

        supplyMaps(toSupplyNodeInfos, nodeMapTemp, parentMapTemp);

    }

    @ExcludeFromJacocoGeneratedReport
    private void supplyMaps(List<Map<String, String>> toSupplyNodeInfos, Map<String, Map<String, String>> nodeMapCopy, Map<String, Map<String, String>> parentMapCopy) {
        if (toSupplyNodeInfos.size() <= 0) {
            return;
        }
        nodeMapCopy.putAll(nodeMap);
        parentMapCopy.putAll(parentMap);

        for (Map<String, String> toSupplyNodeInfo : toSupplyNodeInfos) {
            String entityId = toSupplyNodeInfo.get("entityId");
            String entityNum = toSupplyNodeInfo.get("entityNum");
            String entityName = toSupplyNodeInfo.get("name");

            String appId = toSupplyNodeInfo.get("appId");
            String appName = toSupplyNodeInfo.get("appName");

            String cloudId = toSupplyNodeInfo.get("cloudId");
            String cloudName = toSupplyNodeInfo.get("cloudName");

            String entityNodeId = entityId + '|' + entityNum + '@' + appId + "#entity";
            String appNodeId = appId + "#app";
            String cloudNodeId = cloudId + "#cloud";

            Map<String, String> entityTemp = new LinkedHashMap<>(16);
            nodeMapCopy.put(entityNodeId, new LinkedHashMap<>(16));
            entityTemp.put("name", entityName);
            entityTemp.put(PARENT_ID, appNodeId);
            parentMapCopy.put(entityNodeId, entityTemp);

            Map<String, String> appNodeInfoOld = nodeMapCopy.get(appNodeId);
            Map<String, String> appNodeInfos = new LinkedHashMap<>(1);

            Map<String, String> appTemp = new LinkedHashMap<>(2);
            if (null == appNodeInfoOld) {
                appTemp.put("name", appName);
                appTemp.put(PARENT_ID, cloudNodeId);
                parentMapCopy.put(appNodeId, appTemp);
            } else {
                appNodeInfos.putAll(appNodeInfoOld);
            }
            Map<String, String> temp = new LinkedHashMap<>(1);
            temp.put(entityNodeId, entityName);
            appNodeInfos.putAll(temp);
            nodeMapCopy.put(appNodeId, appNodeInfos);

            Map<String, String> cloudNodeInfoOld = nodeMapCopy.get(cloudNodeId);
            Map<String, String> cloudNodeInfos = new LinkedHashMap<>(1);

            Map<String, String> cloudTemp = new LinkedHashMap<>(2);
            if (null == cloudNodeInfoOld) {
                cloudTemp.put("name", cloudName);
                cloudTemp.put(PARENT_ID, "root#FIRST");
                parentMapCopy.put(cloudNodeId, cloudTemp);
            } else {
                cloudNodeInfos.putAll(cloudNodeInfoOld);
            }

            temp = new LinkedHashMap<>(1);
            temp.put(appNodeId, appName);
            cloudNodeInfos.putAll(temp);
            nodeMapCopy.put(cloudNodeId, cloudNodeInfos);
        }
    }

    public void searchFiledPermTreeByText(String text, boolean showSetup, boolean showRelated) {
        // Same shape as the function-tree search, but limited to the permission clouds and with
        // showSetup and showRelated applied. The entities are added as leaves, since the field
        // tree stops at entity level.
        DataSet dataSet = null;
        try {
            HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
            QFilter filter = new QFilter("bizappid.bizcloud.id", "in", clouds)
                    .and(new QFilter("name", "like", "%" + text + "%"));

            dataSet = entityHelper.queryDataSet(getClass().getName() + ".searchUserFuncPermTree." + text, "id,name", new QFilter[]{filter});

            Map<String, UserRoleFieldPermInfo> fieldPermData = permPageCacheUtil.getFieldPermData();

            fieldPermTreeView.deleteAllNodes();
            TreeNode rootNode = createRootNode();

            fieldPermTreeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();

            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();

            Map<String, Map<String, String>> nodeMapTemp;
            Map<String, Map<String, String>> parentMapTemp;
            if(showRelated){
                nodeMapTemp = new LinkedHashMap<>(16);
                parentMapTemp = new LinkedHashMap<>(16);
                addRelateEntity(nodeMapTemp,parentMapTemp);
            } else {
                nodeMapTemp = nodeMap;
                parentMapTemp = parentMap;
            }

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityNum = row.getString("id");
                String entityName = row.getString("name");

                for (Map.Entry<String, Map<String, String>> entry : nodeMapTemp.entrySet()) {
                    String nodeKey = entry.getKey();
                    if (!nodeKey.endsWith("#entity")
                            || !nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@')).equals(entityNum)) {
                        continue;
                    }

                    String appNodeId = parentMapTemp.get(nodeKey).get(PARENT_ID);
                    String cloudNodeId = parentMapTemp.get(appNodeId).get(PARENT_ID);

                    String[] appArray = appNodeId.split("#");
                    String appId = appArray[0];
                    // 查询实体是否需要显示
                    String fieldPermKey = appId + '@' + entityNum;
                    UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermData.get(fieldPermKey);
                    if (showSetup && (Objects.isNull(userRoleFieldPermInfo) || CollectionUtils.isEmpty(userRoleFieldPermInfo.getFieldPermModelList()))) {
                        continue;
                    }
                    String appName = parentMapTemp.get(appNodeId).get("name");
                    String cloudName = parentMapTemp.get(cloudNodeId).get("name");

                    TreeNode appNode;
                    if (cloudIds.contains(cloudNodeId)) {
                        if (appIds.contains(appNodeId)) {
                            appNode = rootNode.getTreeNode(appNodeId, 2);
                        } else {
                            TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
                            appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                            appIds.add(appNodeId);
                            cloudNode.addChild(appNode);
                            fieldPermTreeView.expand(cloudNodeId);
                        }
                    } else {
                        TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudName, true);
                        cloudIds.add(cloudNodeId);
                        rootNode.addChild(cloudNode);
                        fieldPermTreeView.expand(rootNodeId);

                        appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                        appIds.add(appNodeId);
                        cloudNode.addChild(appNode);
                        fieldPermTreeView.expand(cloudNodeId);
                    }

                    TreeNode entityNode = new TreeNode(appNodeId, nodeKey, entityName, false);
                    appNode.addChild(entityNode);
                    fieldPermTreeView.expand(appNodeId);
                }
            }
            fieldPermTreeView.focusNode(rootNode);
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{dataSet});
        }
    }

    private void supplyOtherEntityByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList,
                                        String appNodeId, String entityNodeId, TreeNode entityNode) {
        // Runs once per app in each pass. It adds every entity of the app in sortForAddNodes
        // order, resolves sibling labels through getEntityRealName, and reuses the given node for
        // the picked entity.
        String hasSupplyOtherEntityStr = "hasSupplyOtherEntity_" + appNodeId;
        if (hasDoneEvents.add(hasSupplyOtherEntityStr)) {
            Map<String, String> entityInfo = nodeMap.get(appNodeId);

            List<Map.Entry<String, String>> entityInfoEntryList = new ArrayList<>(entityInfo.entrySet());
            entityInfoEntryList = PermRoleDuplicateCodeUtil.sortForAddNodes(entityInfoEntryList, permPageCacheUtil);
            for (Map.Entry<String, String> entityEntry : entityInfoEntryList) {
                String tempEntityNodeId = entityEntry.getKey();
                if (tempEntityNodeId.equals(entityNodeId)) {
                    addNodeList.add(entityNode);
                    continue;
                }
                String entityNodeName = getEntityRealName(entityEntry.getValue());

                TreeNode otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityNodeName, true);
                addNodeList.add(otherEntityNode);
            }
        }
    }

    private void supplyOtherAppByCloud(Set<String> hasDoneEvents, List<TreeNode> addNodeList,
                                       String cloudNodeId, String appNodeId, TreeNode cloudNode, TreeNode appNode) {
        // Runs once per cloud in each pass. It adds every app of the cloud to the batch and also
        // sets them as the cloud node's children, so the cloud arrives with its full app list.
        String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;
        if (hasDoneEvents.add(hasSupplyOtherAppStr)) {
            List<TreeNode> otherAppNodes = new ArrayList<>();
            Map<String, String> appInfo = nodeMap.get(cloudNodeId);

            List<Map.Entry<String, String>> appInfoEntryList = new ArrayList<>(appInfo.entrySet());
            appInfoEntryList = PermRoleDuplicateCodeUtil.sortForAddNodes(appInfoEntryList, permPageCacheUtil);
            for (Map.Entry<String, String> appEntry : appInfoEntryList) {
                String tempAppNodeId = appEntry.getKey();
                if (tempAppNodeId.equals(appNodeId)) {
                    otherAppNodes.add(appNode);
                    addNodeList.add(appNode);
                    continue;
                }

                String appNodeName = appEntry.getValue();
                TreeNode otherAppNode = new TreeNode(cloudNodeId, tempAppNodeId, appNodeName, true);
                otherAppNodes.add(otherAppNode);
                addNodeList.add(otherAppNode);
            }
            cloudNode.setChildren(otherAppNodes);
        }
    }

    private void updateNodeParent(Map<String, Map<String, String>> parentMap, String id,
                                  String parentId, String name) {
        // Creates the entry or updates it in place, and overwrites an earlier parent and name for
        // the same id.
        Map<String, String> map = parentMap.computeIfAbsent(id, key -> new HashMap<>());
        map.put(PARENT_ID, parentId);
        map.put("name", name);
        parentMap.put(id, map);
    }

    private Map<String, String> getPermIdName() {
        // Maps perm item id to localized name and caches the result for the page. Items with an
        // empty id or name are skipped, and when ids repeat the first name is kept.
        String permIdNameStr = permPageCacheUtil.get("permIdName");
        if (HRStringUtils.isNotEmpty(permIdNameStr)) {
            return SerializationUtils.fromJsonString(permIdNameStr, Map.class);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_permitem");
        DynamicObject[] objects = serviceHelper.query("id,name", new QFilter[0]);
        Map<String, String> result = Arrays.stream(objects)
                .filter(it -> HRStringUtils.isNotEmpty(it.getString("id"))
                        && HRStringUtils.isNotEmpty(it.getLocaleString("name").getLocaleValue()))
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getLocaleString("name").getLocaleValue(),
                        (oldValue, newValue) -> oldValue));
        permPageCacheUtil.put("permIdName", SerializationUtils.toJsonString(result));
        return result;
    }

    private Map<String, Map<String, List<String>>> getAllIndependentPerm() {
        // Maps app id to entity to independent perm numbers, loaded once per page and then read
        // from the cache.
        String str = permPageCacheUtil.get(ALL_INDEPENDENT_PERM);
        Map<String, Map<String, List<String>>> result;
        if(HRStringUtils.isEmpty(str)){
            //appid->实体->权限点
            result = PermRelateServiceHelper.queryAllIndependentPerm();
            permPageCacheUtil.put(ALL_INDEPENDENT_PERM, SerializationUtils.toJsonString(result));
        } else {
            result = SerializationUtils.fromJsonString(str, Map.class);
        }
        return result;
    }

    private Set<String> getAllIndependentPermInfos(){
        // Flattens the independent perms into "entity|perm@appId" strings, so they can be tested
        // with a single set lookup.
        Map<String, Map<String, List<String>>> allIndependentPerm = getAllIndependentPerm();
        Set<String> infos = new HashSet<>(16);
        for (Map.Entry<String, Map<String, List<String>>> appEntry : allIndependentPerm.entrySet()) {
            String appId = appEntry.getKey();
            for (Map.Entry<String, List<String>> entry : appEntry.getValue().entrySet()) {
                String entity = entry.getKey();
                List<String> perms = entry.getValue();
                perms.forEach(perm -> infos.add(entity+'|'+perm+'@'+appId));
            }
        }
        return infos;
    }
}
