/*
 * Drives a tree-list page whose tree holds administrative organizations and whose list shows
 * records narrowed to the organization focused in the tree. A node click builds the list filter
 * from that node and either its whole subtree or only its direct children, using the static
 * helpers that query haos_adminorgstruct. The page cache carries shared state between events: each
 * click records the focused node's parent so refreshNode can fall back to it, and search keeps
 * per-page keys so pressing search again with the same text steps through the matches. The two
 * checkboxes either re-run the node click or refresh the tree, so the new setting takes effect.
 */
package kd.hr.hrcs.formplugin.web.managestrategy;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * Tree-list plugin over administrative organizations; it adds to the base tree list a
 * subtree-based list filter, status filters and a search that loads the path around each match.
 */
@ExcludeFromJacocoGeneratedReport
public class ManageStrategyTreeListPlugin extends HRAdminOrgTreeList implements TabSelectListener, TreeNodeClickListener {

    /**
     * Field path of the organization id on struct rows; used both in filters and, in
     * searchTreeNodesByKey, as the id key for building tree nodes.
     */
    private static final String ADMINORG_ID = "adminorg.id";

    /**
     * Returns the given organizations plus their direct children (parentorg in ids OR adminorg.id
     * in ids), limited to current versions in the admin org struct project. When isEnabled is true
     * no enable filter is added, so disabled organizations are kept; when false, rows with
     * adminorg.enable "0" are dropped. For ids [10] with children 11 and 12, the result holds 10,
     * 11 and 12 in query order. Null or empty input gives an empty list without querying.
     */
    public static List<Long> getSubAdminOrgListNotIncludeGrand(List<Long> orgIds, boolean isEnabled) {

        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter orgStructFilter = new QFilter("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
        QFilter filter = new QFilter("parentorg", "in", orgIds);
        filter = filter.or(new QFilter(ADMINORG_ID, "in", orgIds));
        QFilter[] filters;
        if (isEnabled) {
            filters = new QFilter[]{filter, currentFilter, orgStructFilter};
        }else {
            QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
            filters = new QFilter[]{filter, enableFilter, currentFilter, orgStructFilter};
        }

        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl(
            "adminorg.id adminorg", filters, null);
        int size = dynCol.size();
        List<Long> ids = new ArrayList<>(size);
        for (DynamicObject dynamicObject : dynCol) {
            ids.add(dynamicObject.getLong("adminorg"));
        }
        return ids;
    }

    /**
     * 包含子孙级
     *
     * @param orgIds    选中的组织
     * @param isEnabled 是否包含停用
     * @return 组织ID列表
     */
    public static List<Long> getSubOrgIdIncludeGrand(List<Long> orgIds, Boolean isEnabled) {

        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }

        // This id filter serves twice: first to fetch the selected nodes' long numbers, then, with
        // the subtree patterns OR-ed onto it, as the final filter that also keeps the selected
        // roots.
        QFilter orgIdFilter = new QFilter(ADMINORG_ID, "in", orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter orgStructFilter = new QFilter("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
        // 查出长编码
        DynamicObject[] focusNodeDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
                .query("structlongnumber", new QFilter[]{orgIdFilter, currentFilter, orgStructFilter});
        // Null from the query yields an empty list, so the second query is skipped.
        if (focusNodeDys == null) {
            return new ArrayList<>();
        }

        // 若节点存在，则获取所有子节点长编码，如A0!A1
        for (DynamicObject focusNodeDy : focusNodeDys) {
            String longNumber = (String) focusNodeDy.get("structlongnumber");
            // 若长编码存在，则获取该节点的子树包括根节点
            QFilter filter = new QFilter("structlongnumber", "like", longNumber + "!" + "%");
            orgIdFilter.or(filter);
        }
        QFilter[] filters;
        // Same flag meaning as the direct-children helper: true keeps disabled organizations,
        // false filters out adminorg.enable "0".
        if (isEnabled) {
            filters = new QFilter[]{orgIdFilter, currentFilter, orgStructFilter};
        } else {
            QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
            filters = new QFilter[]{orgIdFilter, currentFilter, orgStructFilter, enableFilter};
        }
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
                .queryColl("adminorg.id adminorg", filters, null);
        List<Long> ids = new ArrayList<>(dyColl.size());
        for (DynamicObject dynamicObject : dyColl) {
            ids.add(dynamicObject.getLong("adminorg"));
        }
        return ids;
    }

    /**
     * 注册事件
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Clicks on these keys reach click(), which also records the focused node's parent before
        // any key-specific handling.
        this.addClickListeners("btntreefilter");
        this.addClickListeners("btncardedit");
        TreeView tv = this.getView().getControl("treeview");
        tv.addTreeNodeClickListener(this);
        this.addClickListeners("chkshowdisable");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();

        // 如果组织树刷新的情况下，将组织pageCache的数据都清空
        if ("refresh".equals(key)) {
            // Clearing these cached organization lists forces them to be rebuilt after the tree
            // reloads instead of reusing stale values.
            getPageCache().put("treeOrgIds", null);
            getPageCache().put("permorgids", null);
            getPageCache().put("permfilter", null);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Runs for every registered click so the parent id of the focused node is in the cache
        // before refreshNode may need it.
        findParentNode();
        if ("btntreefilter".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            this.showTreeFilterDialog();
        }
    }

    /**
     * 显示树形高级筛选框
     */
    private void showTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        // Shows the filter form as a small floating panel anchored to the right of the filter
        // button.
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        // The closing form's result comes back to this plugin under the action id
        // treefilteroperation.
        formShowParameter.setCloseCallBack(genClosedCallBack(this, "treefilteroperation"));
        formShowParameter.setFormId("hbp_orgtreefiter");
        String chkShowDisable = this.getPageCache().get("chkshowdisable");
        // Passes the cached show-disabled value so the filter form can start from the current
        // setting.
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 弹窗关闭回调函数
     *
     * @param plugin
     * @param actionId
     * @return 关闭回调
     */
    private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
        return new CloseCallBack(plugin, actionId);
    }

    /**
     * Looks up the focused node's organization and caches its parent id under parentId; if no row
     * is found, the cached value from an earlier click is left unchanged.
     */
    private void findParentNode() {
        String nodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
        QFilter filter = new QFilter( ADMINORG_ID, "=", Long.valueOf(nodeId));
        QFilter[] filters = { filter };
        DynamicObject parent = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("adminorg.parentorg", filters);
        if (parent!=null) {
            String parentId = parent.getString("adminorg.parentorg.id");
            getPageCache().put("parentId", parentId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if ("chkincludechild".equals(args.getProperty().getName())) {
            // Re-clicking the current node rebuilds the list filter, since getBillListFilter reads
            // chkincludechild through isIncludeGrand.
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            if (StringUtils.isNotBlank(currentNodeId)) {
                this.treeListView.getTreeView().treeNodeClick("", currentNodeId.toString());
            }
        } else if ("chkshowdisable".equals(args.getProperty().getName())) {
            // The new value is written into the form's custom parameters before the tree is
            // refreshed, so the reload can read it from there.
            boolean isShowDisable = Boolean.parseBoolean(getModel().getValue("chkshowdisable").toString());
            Map<String, Object> customParamMap = getView().getFormShowParameter().getCustomParams();
            customParamMap.put("chkshowdisable", isShowDisable);
            this.treeListView.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // Keeps the base filters and appends the status filters; the ordering puts organizations
        // by level, then boid, then the business field index.
        super.setFilter(evt);
        if (getListFilterArrayByFilterParams(isShowDepartment(),isShowDisable(),isShowUnUsing()).size() > 0) {
            evt.getQFilters().addAll(getListFilterArrayByFilterParams(isShowDepartment(),isShowDisable(),isShowUnUsing()));
        }
        evt.setOrderBy("orgteam.level ASC,orgteam.boid ASC,entryentity.bussinessfield.index ASC");
    }

    /**
     * 设置部门/停用状态/未使用/的filter
     *
     * @return 过滤条件列表
     */
    private List<QFilter> getListFilterArrayByFilterParams(boolean isShowDepartment, boolean isShowDisable, boolean isShowUnUsing) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(20);
        // 业务状态是否使用
        if (!isShowUnUsing) {
            QFilter unUsingFilter = new QFilter("enable", "!=", "2");
            qFilters.add(unUsingFilter);
        }
        // 不显示部门时只保留单位类型的组织
        if (isShowDepartment == Boolean.FALSE.booleanValue()) {
            Set<Long> idSet = new HashSet<>();
            idSet.add(Long.valueOf("1020"));
            idSet.add(Long.valueOf("1010"));
            idSet.add(Long.valueOf("1030"));
            QFilter companyTypeFilter = new QFilter("orgteam.orgtype.adminorgtypestd", "in", idSet);// 组织形态为单位
            if (isShowDisable) {
                qFilters.add(companyTypeFilter);
            } else {
                QFilter filterShowEnable = new QFilter("orgteam.enable", "!=", "0");// 过滤掉停用的
                qFilters.add(companyTypeFilter);
                qFilters.add(filterShowEnable);
            }
        } else if (!isShowDisable) {
            QFilter filterShowEnable = new QFilter("orgteam.enable", "!=", "0");// 过滤掉停用的
            qFilters.add(filterShowEnable);
        }
        //只显示已生效的组织
        qFilters.add(new QFilter("orgteam.initstatus", "in", "2"));
        List<String> dstatus = Lists.newArrayListWithExpectedSize(16);
        dstatus.add("1");
        dstatus.add("2");
        qFilters.add(new QFilter("orgteam.datastatus", "in", dstatus));
        return qFilters;
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent event) {
        // Called when a tree node is clicked; the node id must parse as a long, as
        // getBillListFilter converts it with Long.valueOf.
        Object nodeId = event.getNodeId();
        return this.getBillListFilter(nodeId.toString());
    }

    /**
     * Maps a node id to an orgteam.id IN filter over the node and its subtree or direct children,
     * chosen by the include-child checkbox. An empty id returns null, which adds no node
     * condition.
     */
    private QFilter getBillListFilter(String nodeId) {
        QFilter listFilter = null;
        if (HRStringUtils.isEmpty(nodeId)) {
            return listFilter;
        }
        // isIncludeFreeze() returns true, which the helpers read as keeping disabled organizations
        // in the list filter.
        List<Long> subOrgList = this.getSubOrgId(Collections.singletonList(Long.valueOf(nodeId)), this.isIncludeGrand(), this.isIncludeFreeze());
        return new QFilter("orgteam.id", "in", subOrgList);
    }

    /**
     * Defaults to true when the checkbox has no value, so the whole subtree is used unless the
     * user unticks it.
     */
    private boolean isIncludeGrand() {
        boolean isIncludeGrand = true;
        Object includeChild = this.getModel().getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
        }
        return isIncludeGrand;
    }

    /**
     * 最终过滤是否需要包含停用的组织节点
     *
     * @return 停用的组织是否可用
     */
    public boolean isIncludeFreeze() {
        return true;
    }

    /**
     * Chooses the subtree query or the direct-children query; the flag is handed through
     * unchanged.
     */
    private List<Long> getSubOrgId(List<Long> orgIds, boolean isIncludeGrand, boolean isEnabled) {
        if (isIncludeGrand) {
            return getSubOrgIdIncludeGrand(orgIds,isEnabled);
        } else {
            return getSubAdminOrgListNotIncludeGrand(orgIds,isEnabled);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent args) {
    }

    /**
     * When the node still exists in this entity the normal refresh runs. Otherwise the refresh is
     * redirected to the cached parentId: the parent becomes current, is reloaded, redrawn and
     * focused, then the base refresh runs for it. With no cached parent nothing happens.
     */
    @Override
    public void refreshNode(RefreshNodeEvent event) {
        String nodeId = event.getNodeId().toString();
        if (hasNodes(nodeId)){
            super.refreshNode(event);
        }else {
            String parentId = getPageCache().get("parentId");
            if (!HRStringUtils.isEmpty(parentId)) {
                event.setNodeId(parentId);
                getTreeModel().setCurrentNodeId(parentId);
                TreeNode parentNode = getTreeModel().refreshNode(parentId);
                getTreeListView().getTreeView().updateNode(parentNode);
                getTreeListView().getTreeView().focusNode(parentNode);
                super.refreshNode(event);
            }
        }
    }

    /**
     * True when at least one row of this entity has the given organization id.
     */
    private boolean hasNodes(String nodeId) {
        QFilter filter = new QFilter(ADMINORG_ID, "=", Long.valueOf(nodeId));
        QFilter[] filters = { filter };
        DynamicObjectCollection nodeCollection = QueryServiceHelper.query(this.getEntityName(),"id", filters);
        return nodeCollection.size() != 0;
    }

    /**
     * Search keeps four per-page cache entries: the last text, the first match list, the working
     * match list and the next index. The same text as before (or a first search) with a non-blank
     * cached match list reuses the cached list, preferring the working list; new text re-collects
     * matches and resets the index to 0. Each press focuses the match at the stored index and
     * stores index + 1. With 3 matches, presses focus 0, 1, 2, then the index reaches 3 and wraps
     * to 0.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        if (!StringUtils.isBlank(searchText)) {
            TreeNode rootNode = this.getTreeModel().getRoot();
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
            String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
            String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
            String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
            List<TreeNode> treeNodes;
            String oldSearchText = pageCache.get(oldSearchTextCacheKey);
            pageCache.put(oldSearchTextCacheKey, searchText);
            String matchNodesCache = pageCache.get(matchNodesCacheKey);
            TreeView treeView = this.getTreeListView().getTreeView();
            // A non-blank cache can still hold an empty list, such as "[]", when the tree search
            // found nothing; the working list then carries the database fallback results saved at
            // the end.
            if ((oldSearchText == null || oldSearchText.equals(searchText))&&!StringUtils.isBlank(matchNodesCache)) {
                String searchNodesCache = pageCache.get(searchNodesCacheKey);
                if (StringUtils.isBlank(searchNodesCache)) {
                    treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
                } else {
                    treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
                }
            } else {
                // Looks only through tree nodes, loading children through loadChildNodes, and
                // stops at 100 matches.
                treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText,node ->loadChildNodes(node), 100);
                pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
                if (treeNodes.isEmpty()) {
                    // Falls back to a database name search only when the tree gave no match; the
                    // results go into the same list and are cached at the end.
                    searchTreeNodesByKey(searchText, treeNodes);
                }
            }
            if (treeNodes.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。",
                        "StandardTreeListPlugin_6", "bos-form-core", new Object[0]));
            } else {
                int indexCache;
                if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                    indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                    if (indexCache == treeNodes.size()) {
                        indexCache = 0;
                    }
                    this.addNodeAndfocus(treeView, treeNodes.get(indexCache));
                    int cacheNum = indexCache + 1;
                    pageCache.put(searchIndexCacheKey, String.valueOf(cacheNum));
                } else {
                    this.addNodeAndfocus(treeView, treeNodes.get(0));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
                // Rewritten after every press, so the working list also holds fallback results
                // that were not in the first match list.
                pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            }
        }
    }

    /**
     * 通过key从数据库中查询对应的节点，并放入追踪list中
     * @param key 关键字
     * @param treeNodes 追踪list
     */
    private void searchTreeNodesByKey(String key, List<TreeNode> treeNodes) {
        QFilter qFilter = new QFilter("adminorg.name","ilike", key + "%");
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl(
                "adminorg.id,adminorg.name,adminorg,structlongnumber,parentorg", new QFilter[]{qFilter}, "structlongnumber");
        dynCol.forEach(dy ->treeNodes.add(createTreeNode(dy,ADMINORG_ID, "adminorg.name", "structlongnumber")));
    }
    /**
     * Makes the found node visible by loading the tree around it before focusing it. A node
     * without a long number is focused as is. Otherwise, for each ancestor row it adds the
     * children that getTreeViewCollection returns for that ancestor. Then it adds the node's
     * siblings with their children, the node itself, and its children with their children, and
     * finally focuses the node.
     */
    private void addNodeAndfocus(TreeView treeView, TreeNode searchTreeNode) {
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
        String searchLongNumber = searchTreeNode.getLongNumber();
        if (StringUtils.isBlank(searchLongNumber)) {
            focusNode(treeView,searchTreeNode);
            return;
        }
        String[] split = searchTreeNode.getLongNumber().split("!");
        Set<String> longNumber = Sets.newHashSetWithExpectedSize(split.length);
        // This collects the long number of every ancestor, not the node itself. For "A0!A1!A2" the
        // split gives [A0, A1, A2]. Index 0 joins [A0] and gives "A0", and index 1 joins
        // [A0, A1] and gives "A0!A1". The segments are joined back with "!".
        for (int index = 0; index < split.length-1;index ++) {
            longNumber.add(String.join("!", Arrays.copyOfRange(split, 0, index + 1)));
        }

        // Ancestors are matched by long number, restricted to current, enabled rows in the admin
        // org struct project.
        QFilter qFilter = new QFilter("structlongnumber", "in", longNumber);
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl(
                "adminorg.id,adminorg.name,adminorg,structlongnumber,parentorg", new QFilter[]{qFilter}, "structlongnumber");
        //load the ancestor nodes which may not have been loaded yet
        dynCol.forEach(dy -> {
            DynamicObjectCollection parentNodes = super.getTreeViewCollection("haos_adminorgstruct",dy.getString(ADMINORG_ID));
            parentNodes.forEach(childDy -> treeView.addNode(createTreeNode(childDy, "id", "name", "longnumber")));
        });
        //load same levels of nodes
        DynamicObjectCollection sameLevelNodes =  super.getTreeViewCollection("haos_adminorgstruct",searchTreeNode.getParentid());
        // The node itself is skipped among its siblings because it is added on its own after them.
        sameLevelNodes.stream().filter(node -> !node.getString("id").equals(searchTreeNode.getId())).forEach(sameLevelNode->{
            treeView.addNode(createTreeNode(sameLevelNode, "id", "name","longnumber"));
            //load the children of the same levels of nodes
            DynamicObjectCollection childrenSecond =  super.getTreeViewCollection("haos_adminorgstruct",sameLevelNode.getString("id"));
            childrenSecond.forEach(dy3 -> treeView.addNode(createTreeNode(dy3, "id", "name", "longnumber")));
        });
        treeView.addNode(searchTreeNode);
        //load the children of the findOut nodes
        DynamicObjectCollection children =  super.getTreeViewCollection("haos_adminorgstruct",searchTreeNode.getId());
        children.forEach(dy -> {
            treeView.addNode(createTreeNode(dy, "id", "name", "longnumber"));
            DynamicObjectCollection childrenSecond =  super.getTreeViewCollection("haos_adminorgstruct",dy.getString("id"));
            childrenSecond.forEach(dy3 -> treeView.addNode(createTreeNode(dy3, "id", "name", "longnumber")));
        });
        focusNode(treeView, searchTreeNode);
    }

    /**
     * Shows the node, fires a click on it so click-driven handling such as the list filter runs,
     * then checks and focuses it.
     */
    private void focusNode(TreeView treeView, TreeNode searchTreeNode) {
        treeView.showNode(searchTreeNode.getId());
        treeView.treeNodeClick(searchTreeNode.getParentid(), searchTreeNode.getId());
        treeView.checkNode(searchTreeNode);
        treeView.focusNode(searchTreeNode);
    }

    /**
     * The parent id is always read from the parentorg field, whatever keys are given for id, name
     * and long number.
     */
    private TreeNode createTreeNode(DynamicObject dy, String idKey,String nameKey,String longNumKey) {
        TreeNode treeNode = new TreeNode(dy.getString("parentorg"),dy.getString(idKey), dy.getString(nameKey));
        treeNode.setLongNumber(dy.getString(longNumKey));
        return treeNode;
    }

    /**
     * 是否显示失效组织
     *
     * 影响范围：树节点和列表数据
     *
     * @return true：显示失效组织，false：不显示
     */
    @Override
    protected boolean isShowDisable() {
        // Fixed to true here, so setFilter never adds the orgteam.enable condition for this class.
        return true;
    }

    @Override
    protected String getListPermProKey() {
        // The permission property is orgteam, the same field that the list filters and ordering in
        // this class use.
        return "orgteam";
    }

}
