/*
 * Drives a role member's field-permission page: a tree of cloud, app and entity nodes on the left
 * and a grid of fields with "not allow query" and "not allow edit" flags on the right. Clicking an
 * entity node stores its entity number and app id in the page cache and fills the grid from a JSON
 * map keyed "app@entity", falling back to the hrcs_userfield table. Flag edits, field picking,
 * batch setting and row deletion each rebuild that entity's list from the grid rows and write the
 * map to this page's cache and to the main page's cache named by the mainPageId custom parameter.
 * beforeBindData loads the map before it builds the tree, so the map is in place before any node
 * can be clicked.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.RoleMemberService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 角色字段权限
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HRRoleMemberFieldPermPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, TreeNodeClickListener {

    /**
     * Assigned each time initBucaFunPermTree rebuilds the tree; registerListener and the other
     * methods fetch the control themselves instead.
     */
    private TreeView fieldPermTreeView;

    /**
     * Regex form of the "||" separator that joins a field number and its name in the picker's row
     * keys.
     */
    private static final String FIELD_SEPERATOR = "\\|\\|";

    private static final String NEW_ENTRY_FIELD="selectfields";

    private final static String BATCHSET_ENTRY_FIELD = "btn_batchset";

    private static final String CALLBACK_CHOOSE_FIELD="perm_choosefieldpage";

    private static final String CALLBACK_BATCHSET_CHOOSE_FIELD="callback_batchset_choose_field";

    private static final String FIELD_NUM="fieldperm_fieldnum";

    private static final String FIELD_NAME="fieldperm_fieldname";

    private static final String NOT_ALLOW_QUERY="fieldperm_not_allow_query";

    private static final String NOT_ALLOW_EDIT="fieldperm_not_allow_edit";

    public static final String FIELDPERM_ENTITY="fieldperm_entity";

    private static final String FIELD_ENTRY="list_fieldperm";

    private static final String FIELD_ENTRY_ID="fieldperm_entryid";

    private static  final String DELETE_FIELD_PERM_ENTRY="delfieldpermentry";

    /**
     * Page-cache key for the snapshot loaded from the database; loadRoleFieldPerm treats a
     * non-empty value as "already loaded" and returns early.
     */
    private static final String ORIGIN_FIELD_CACHE="originFieldCache";

    /**
     * Page-cache key for the working JSON map from "app@entity" to the field permission info being
     * edited; the same key is used in the main page's cache.
     */
    protected static final String FIELD_PERM_CACHE="fieldPermCache";

    protected static final String ENTITY_INFO_SPLIT="@";

    protected static final String TREE_FIELDPERM_VIEW="tree_fieldperm_view";

    /**
     * Page-cache key holding the entity number of the last clicked entity node, read by every
     * load, save and picker step.
     */
    private static String ENTITY_NUM_CACH = "fieldPermTreeEntityNum";

    // 缓存树的服务号
    private static String FIELD_PERM_TREE_APP = "fieldPermTreeApp";

    /**
     * Check box whose change rebuilds the tree; when true the rebuilt tree is fully expanded down
     * to the app level.
     */
    private static final String ALERDY_SET_CHECK_BOX = "alerdysetcheckbox";

    private static final String SHOW_RELATE ="showrelate";

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void registerListener(EventObject e) {
        // The tree search below keeps its state in the page cache, so repeated Enter presses
        // survive between requests.
        super.registerListener(e);
        TreeView fieldPermTreeView = this.getControl("tree_fieldperm_view");
        fieldPermTreeView.addTreeNodeClickListener(this);
        Search allFuncPermSearch  = this.getControl("fieldtreesearch");
        allFuncPermSearch.addEnterListener(new SearchEnterListener() {
            @Override
            @ExcludeFromJacocoGeneratedReport
            public void search(SearchEnterEvent see) {
                IPageCache pageCache = getView().getPageCache();
                TreeView tv = getView().getControl("tree_fieldperm_view");
                String searchText = see.getText();
                if(StringUtils.isNotEmpty(searchText)) {
                    // Pressing Enter again with the same text steps through the stored matches
                    // instead of searching again.
                    String lastSearchText = pageCache.get("lastSearchText");
                    if (searchText.equals(lastSearchText)) {//同样的值，查询下一条
                        String searchResultStr = pageCache.get("searchResult");
                        if (StringUtils.isNotEmpty(searchResultStr)) {
                            // Each match is a String[] whose index 1 is the node id and index 2
                            // its parent id; index 0 is the text searched.
                            List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr, String[].class);
                            int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));//下一条数据位置
                            // Wraps around: with 3 matches the presses show matches 0, 1, 2, then
                            // the stored index 3 equals the size and the next press shows match 0
                            // again.
                            if (searchIndex == searchResult.size()) {//到最后一条记录
                                searchIndex = 0;//从第一条开始
                            }
                            String[] searchInfo = searchResult.get(searchIndex);//查询下一条信息
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            // Stores the index of the match to show on the next press, one past
                            // the match shown now.
                            pageCache.put("searchIndex", (searchIndex + 1) + "");//加载下的搜索索引
                            tv.focusNode(treeNode);
                            // Firing the click as well as focusing makes treeNodeClick run, so the
                            // grid shows the found entity's fields.
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                            expendNode(tv, treeNode);
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
                                    "AdminGroupTreeListPlugin_13", "bos-permission-formplugin", new Object[0]));
                        }

                    } else {
                        // New text: scans every cached node entry for a substring match on its
                        // text, keeping the tree order.
                        List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(pageCache.get("treeNodeInfos"), String[].class);
                        List<String[]> searchResult = new ArrayList(treeNodeInfos.size());
                        for (String[] treeNodeInfo : treeNodeInfos) {//查询所有
                            if (treeNodeInfo[0].contains(searchText)) {
                                searchResult.add(treeNodeInfo);
                            }
                        }
                        if (CollectionUtils.isEmpty(searchResult)) {
                            getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
                                    "AdminGroupTreeListPlugin_13", "bos-permission-formplugin", new Object[0]));
                        } else {
                            // Saves the matches and the text so the next Enter with the same text
                            // continues from match 1.
                            pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
                            pageCache.put("lastSearchText", searchText);
                            String[] searchInfo = searchResult.get(0);//查询第一条信息
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            pageCache.put("searchIndex", "1");//加载下的搜索索引
                            tv.focusNode(treeNode);
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                            expendNode(tv, treeNode);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        RoleServiceHelper.setInitCheckBoxView(getView());
        // viewStatus "1" opens the page read-only by hiding the choose-field and delete-field
        // toolbar items.
        String viewStatus = (String)this.getView().getFormShowParameter().getCustomParam("viewStatus");
        if(viewStatus != null && viewStatus.equals("1")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritem_choosefield", "baritem_delfield"});
        }
        // Must run before the tree is built so the permission map is in the page cache before any
        // entity node is clicked.
        this.loadRoleFieldPerm();
        initBucaFunPermTree();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        final FormOperate opt = (FormOperate) evt.getSource();
        final String opKey = opt.getOperateKey();
        // Both the field picker and batch set need a selected entity node, so they are checked
        // here and cancelled before they run.
        if (NEW_ENTRY_FIELD.equals(opKey)|| BATCHSET_ENTRY_FIELD.equals(opKey)) {
            checkBeforeShowF7(evt);
        }
    }

    /**
     * Cancels the operation with a tip unless the focused tree node is an entity leaf, i.e. its id
     * ends in "#entity".
     */
    private void checkBeforeShowF7(BeforeDoOperationEventArgs args) {
        TreeView fieldPermTreeView = this.getControl(TREE_FIELDPERM_VIEW);
        Map<String, Object> focusNode = fieldPermTreeView.getTreeState().getFocusNode();
        // No focused node at all, e.g. right after the tree is loaded.
        if (CollectionUtils.isEmpty(focusNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("请在左侧选择具体的业务对象", "HRRoleDataRuleContainerPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String focusNodeId = (String) focusNode.get("id");
        // Node ids are "#"-joined segments whose last segment gives the node type: cloud, app or
        // entity.
        String[] split = focusNodeId.split("#");
        if (!"entity".equals(split[split.length - 1])) {
            //当前焦点为非叶子节点，不允许添加字段
            this.getView().showTipNotification(ResManager.loadKDString("请在左侧选择具体的业务对象", "HRRoleDataRuleContainerPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case NEW_ENTRY_FIELD:
                // 选择字段
                showFieldF7();
                break;
            // The delete operation has already removed the grid rows, so the cache is rebuilt from
            // the rows that remain.
            case DELETE_FIELD_PERM_ENTRY:
                updateFieldCache();
                break;
            case BATCHSET_ENTRY_FIELD:
                setBatchSet();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the batch-set dialog only when the grid has rows and at least one is selected; the
     * dialog's result is applied in closedCallBack.
     */
    private void setBatchSet() {
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(FIELD_ENTRY);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(fieldEntry)) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加业务对象的字段",
                    "HRRoleDataRuleContainerPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        EntryGrid entry = this.getView().getControl(FIELD_ENTRY);
        if (entry.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象的字段",
                    "HRRoleDataRuleContainerPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hrcs_fieldbatchset");
        parameter.setShowTitle(true);
        parameter.setHasRight(true);
        parameter.setCustomParam("ServiceAppId", "hrcs");
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_BATCHSET_CHOOSE_FIELD));
        this.getView().showForm(parameter);

    }

    /**
     * Entity nodes load their fields into the grid; any other node type empties it, so the grid
     * never shows fields of a non-entity node.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        String parentNodeId = (String) evt.getParentNodeId();
        String nodeId = (String) evt.getNodeId();
        String[] parentIdArr = parentNodeId.split("#");
        String[] nodeIdArr = nodeId.split("#");
        if ("entity".equals(nodeIdArr[nodeIdArr.length - 1])) {
            // 业务实体节点，刷新字段列表
            getPageCache().put(ENTITY_NUM_CACH, nodeIdArr[nodeIdArr.length - 2]);
            getPageCache().put(FIELD_PERM_TREE_APP,parentIdArr[parentIdArr.length - 2]);
            refreshFiledList();
        } else {
            // 清空字段列表
            clearAllEntryRow();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CALLBACK_CHOOSE_FIELD.equals(actionId)) {
            refreshFieldListByF7(evt);
        } else if (CALLBACK_BATCHSET_CHOOSE_FIELD.equals(actionId)) {
            // A null return means the dialog was closed without confirming, so nothing changes.
            Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
            if (ret == null) {
                return;
            }
            // The dialog returns the chosen read and edit flags as strings, stored in the models
            // as they are.
            String isBanRead = (String) ret.get("comboview");
            String isBanWrite = (String) ret.get("comboedit");
            String appId = getPageCache().get(FIELD_PERM_TREE_APP);
            String entityNum = getPageCache().get(ENTITY_NUM_CACH);
            UserRoleFieldPermInfo userRoleFieldPermInfo = getFieldPermInfoFromCache(appId, entityNum);
            // Reuses the cached info object so fields such as its id are kept, but its field list
            // is rebuilt from scratch from the grid.
            List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
            fieldPermModelList.clear();
            EntryGrid entry = this.getView().getControl(FIELD_ENTRY);
            DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(FIELD_ENTRY);
            int[] selectRows = entry.getSelectRows();
            //将原实体数据加入集合
            for (DynamicObject row : fieldEntry) {
                FieldPermModel fieldPermModel = new FieldPermModel();
                fieldPermModel.setFiledName(row.getString(FIELD_NAME));
                fieldPermModel.setEntityNum(entityNum);
                fieldPermModel.setFiledNum(row.getString(FIELD_NUM));
                fieldPermModel.setIsBanRead(row.getString(NOT_ALLOW_QUERY));
                fieldPermModel.setIsBanWrite(row.getString(NOT_ALLOW_EDIT));
                fieldPermModelList.add(fieldPermModel);
            }
            // Selected grid row indexes address the list directly; e.g. selecting rows 0 and 2 of
            // three fields overwrites the flags of the first and third models only.
            for (int idx : selectRows) {
                FieldPermModel fieldModel = fieldPermModelList.get(idx);
                fieldModel.setIsBanRead(isBanRead);
                fieldModel.setIsBanWrite(isBanWrite);
            }
            // 刷新页面
            fillFieldPermListByInfo(userRoleFieldPermInfo);
            if (HRStringUtils.isNotEmpty(entityNum)) {
                setFieldPermInfoToCache(getPageCache().get(FIELD_PERM_TREE_APP), entityNum, userRoleFieldPermInfo);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String fieldKey = event.getProperty().getName();
        // Only the first change in the change set is used to find the affected row.
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        switch (fieldKey) {
            case NOT_ALLOW_QUERY:
                // Adjusts the edit cell for the row before the cache is rebuilt, so the saved
                // snapshot holds the adjusted edit flag.
                setEditBtn(rowIndex);
                updateFieldCache();
                break;
            case NOT_ALLOW_EDIT:
                updateFieldCache();
                break;
            case ALERDY_SET_CHECK_BOX:
            // Both check boxes change which nodes the tree shows, so the whole tree is built
            // again.
            case SHOW_RELATE:
                initBucaFunPermTree();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the tree under a fixed "root#FIRST" node, adds cloud, app and entity nodes through
     * RoleMemberService, prunes empty branches, then adds it to the view and refreshes the root.
     */
    private TreeNode initBucaFunPermTree() {
        TreeNode rootNode = createRootNode();
        rootNode.setIsOpened(true);
        // Read before the nodes are added because RoleMemberService.addCloudNode takes it as an
        // argument along with the view.
        Boolean alerdysetcheckbox = (Boolean) getModel().getValue(ALERDY_SET_CHECK_BOX);
        RoleMemberService.addCloudNode(this.getView(), rootNode, alerdysetcheckbox, "2");
        this.fieldPermTreeView =  this.getControl("tree_fieldperm_view");
        // 根据结构中节点是否分配情况, 过滤没有分配的节点
        rootNodeFilter(rootNode);
        rootNodeFilter(rootNode);
        this.fieldPermTreeView.addNode(rootNode);
        // 更新根节点
        this.fieldPermTreeView.updateNode(rootNode);
        // With the check box on, the root, every cloud node and every app node are expanded so
        // entity leaves are visible at once.
        if (alerdysetcheckbox) {
            this.fieldPermTreeView.expand("root#FIRST");
            List<TreeNode> children = rootNode.getChildren();
            children.forEach((clouCchildrenNode) -> {
                this.fieldPermTreeView.expand(clouCchildrenNode.getId());
                List<TreeNode> appchildrens = clouCchildrenNode.getChildren();
                appchildrens.forEach((appchildren) -> {
                    this.fieldPermTreeView.expand(appchildren.getId());
                });
            });
        }
        return rootNode;
    }
    /**
     * The root id "root#FIRST" is the id expendNode and initBucaFunPermTree expand by name.
     */
    public static TreeNode createRootNode() {
        return new TreeNode("", "root#FIRST", getAssignedName(), false);
    }

    public static String getAssignedName() {
        return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * Removes cloud nodes that have no app children and app nodes that have no entity children,
     * and sorts each remaining app's entity nodes.
     */
    private void rootNodeFilter(TreeNode rootNode) {
        List<TreeNode> children = rootNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        Iterator<TreeNode> iterator = children.iterator();

        while (iterator.hasNext()) {
            TreeNode cloudNode = iterator.next();
            List<TreeNode> appNodeList = cloudNode.getChildren();
            if (CollectionUtils.isEmpty(appNodeList)) {
                // Iterator removal keeps the loop valid while the children list shrinks.
                iterator.remove();
                continue;
            }
            Iterator<TreeNode> appIterator = appNodeList.iterator();

            while (appIterator.hasNext()) {
                TreeNode appNode = appIterator.next();
                List<TreeNode> entityNodeList = appNode.getChildren();
                if (CollectionUtils.isEmpty(entityNodeList)) {
                    appIterator.remove();
                }

                if (entityNodeList != null) {
                    String appNodeId = appNode.getId();
                    // The sort key is the second "#" segment of the app node id.
                    HRDataPermCtrlContainerPlugin.sortEntitySeq(appNodeId.split("#")[1], entityNodeList);
                }
            }
        }
    }

    /**
     * Opens the field picker in a modal window for the cached entity, pre-selecting the fields
     * already in the grid; nothing opens when no entity is cached.
     */
    private void showFieldF7() {
        String entityNum = getPageCache().get(ENTITY_NUM_CACH);
        if (HRStringUtils.isEmpty(entityNum)) {
            return;
        }
        ListShowParameter fsp = ShowFormHelper.createShowListForm(CALLBACK_CHOOSE_FIELD, true,
                0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CHOOSE_FIELD));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The picker is told which entity's fields to list through the paramEntityName custom
        // parameter.
        fsp.setCustomParam("paramEntityName",entityNum);
        fsp.setCustomParam("ServiceAppId","hrcs");
        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        DynamicObjectCollection fieldPermColl = getModel().getEntryEntity(FIELD_ENTRY);
        if (!CollectionUtils.isEmpty(fieldPermColl)) {
            List<String> selectRows = Lists.newArrayListWithCapacity(fieldPermColl.size());
            fieldPermColl.forEach(fieldPermEntry -> {
                // Keys use the "number||name" form that the picker returns as primary keys and
                // that refreshFieldListByF7 splits again.
                String collKey = fieldPermEntry.getString(FIELD_NUM) + "||" + fieldPermEntry.getString(FIELD_NAME);
                selectRows.add(collKey);
            });
            fsp.setSelectedRows(selectRows.toArray(new String[0]));
        }
        this.getView().showForm(fsp);
    }



    /**
     * Merges the picker result into the grid: existing rows keep their flags, and picked fields
     * not yet in the grid are appended with both bans set.
     */
    private void refreshFieldListByF7(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        IDataModel model = getModel();
        if (returnData == null) {
            return;
        }
        // 先收集列表中已有的字段
        List<FieldPermModel> fieldPermModelList = Lists.newArrayListWithCapacity(16);
        DynamicObjectCollection selectedCol = model.getEntryEntity(FIELD_ENTRY);
        for (DynamicObject selectDy : selectedCol) {
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setFiledName(selectDy.getString(FIELD_NAME));
            fieldPermModel.setEntityNum(selectDy.getString(FIELDPERM_ENTITY + ".number"));
            fieldPermModel.setFiledNum(selectDy.getString(FIELD_NUM));
            fieldPermModel.setIsBanRead(selectDy.getString(NOT_ALLOW_QUERY));
            fieldPermModel.setIsBanWrite(selectDy.getString(NOT_ALLOW_EDIT));
            fieldPermModelList.add(fieldPermModel);
        }
        // Field numbers already in the grid; a picked field whose number is in this set is
        // skipped, so no field appears twice.
        Set<String> selectedNumSet = selectedCol.stream()
                .map(dy -> dy.getString(FIELD_NUM))
                .collect(Collectors.toSet());
        String entityNum = getPageCache().get(ENTITY_NUM_CACH);
        // 将F7界面选择的数据添加到 模型中的数据
        for (ListSelectedRow row : returnData) {
            String longStrId = row.getPrimaryKeyValue().toString();
            // Splits the "number||name" key; for "age||Age" the number is "age" and the name
            // "Age".
            String[] longStrSplit = longStrId.split("\\|\\|");
            String fieldNum = longStrSplit[0];
            String fieldName = longStrSplit[1];
            FieldPermModel fieldPermModel = new FieldPermModel();
            if (selectedNumSet.contains(fieldNum)) {
                continue;
            }
            fieldPermModel.setEntityNum(entityNum);
            fieldPermModel.setFiledName(fieldName);
            fieldPermModel.setFiledNum(fieldNum);
            // New fields start with both query and edit banned ("1").
            fieldPermModel.setIsBanRead("1");
            fieldPermModel.setIsBanWrite("1");
            fieldPermModelList.add(fieldPermModel);
        }
        // 刷新界面
        UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
        userRoleFieldPermInfo.setEmptyFlag(false);
        userRoleFieldPermInfo.setFieldPermModelList(fieldPermModelList);
        fillFieldPermListByInfo(userRoleFieldPermInfo);
        // 更新临时的缓存内容
        if (HRStringUtils.isNotEmpty(entityNum)) {
            setFieldPermInfoToCache(getPageCache().get(FIELD_PERM_TREE_APP), entityNum, userRoleFieldPermInfo);
        }
    }

    /**
     * Redraws the grid from the given info: it is cleared first, and an info flagged empty leaves
     * the grid empty.
     */
    protected void fillFieldPermListByInfo(UserRoleFieldPermInfo userRoleFieldPermInfo) {
        this.clearAllEntryRow();
        if (userRoleFieldPermInfo.isEmptyFlag()) {
            return;
        }
        List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
        IDataModel model = getModel();
        model.getEntryEntity(FIELD_ENTRY);
        if (fieldPermModelList.size() > 0) {
            // The writes are wrapped in beginInit and endInit so they load as initial values
            // rather than as user edits reaching propertyChanged.
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_ENTRY, fieldPermModelList.size());
            for (int i = 0; i < fieldPermModelList.size(); i++) {
                FieldPermModel fieldPermModel = fieldPermModelList.get(i);
                model.setValue(FIELDPERM_ENTITY, fieldPermModel.getEntityNum(), i);
                model.setValue(FIELD_ENTRY_ID, fieldPermModel.getEntryId(), i);
                model.setValue(FIELD_NAME, fieldPermModel.getFiledName(), i);
                model.setValue(FIELD_NUM, fieldPermModel.getFiledNum(), i);
                String isBanRead = fieldPermModel.getIsBanRead();
                String isBanWrite = fieldPermModel.getIsBanWrite();
                // The stored flags are strings, so getBlValue turns each one into the boolean the
                // check box fields hold.
                model.setValue(NOT_ALLOW_QUERY, HRListFieldPermServiceHelper.getBlValue(isBanRead), i);
                model.setValue(NOT_ALLOW_EDIT, HRListFieldPermServiceHelper.getBlValue(isBanWrite), i);
                // 注意设置到模型中的值是boolean型
                if (Objects.equals(isBanRead, "1") || Objects.equals(isBanRead, "true")) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{NOT_ALLOW_EDIT});
                }
            }
            model.endInit();
        }
        // Refreshes the grid on the client after the model rows change.
        this.getView().updateView(FIELD_ENTRY);

    }

    protected void clearAllEntryRow() {
        this.getModel().deleteEntryData(FIELD_ENTRY);
        // Called after deleting the rows so the model's cache matches the empty grid.
        this.getModel().updateCache();
    }

    /**
     * Writes one entity's info into the JSON map under "app@entity" and stores the whole map in
     * both this page's cache and the main page's cache.
     */
    private void setFieldPermInfoToCache(String appId, String entityNum, UserRoleFieldPermInfo userRoleFieldPermInfo) {
        String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
        String jsonStr = this.getPageCache().get(FIELD_PERM_CACHE);
        // Other entities' entries are read back and kept, so saving one entity does not drop the
        // edits made on the others.
        Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
        userRoleFieldPermInfoMap.put(fieldPermInfoMapKey, userRoleFieldPermInfo);
        this.getPageCache().put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(userRoleFieldPermInfoMap));
        PermPageCacheUtil pageCachUtil = getPageCachUtil();
        pageCachUtil.put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(userRoleFieldPermInfoMap));
    }

    /**
     * 获取主页面的权限缓存
     */
    private PermPageCacheUtil getPageCachUtil() {
        // The mainPageId custom parameter names the main page whose cache shares the permission
        // map; a new cache wrapper is built on each call.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        IPageCache pageCache = new PageCache(mainPageId, false);
        return new PermPageCacheUtil(pageCache);
    }

    /**
     * Rebuilds the current entity's field list from every grid row and saves it, so the cache
     * always mirrors what the grid shows.
     */
    private void updateFieldCache() {
        // 更新当前实体的缓存内容
        String appId = getPageCache().get(FIELD_PERM_TREE_APP);
        String entityNum = getPageCache().get(ENTITY_NUM_CACH);
        UserRoleFieldPermInfo userRoleFieldPermInfo = getFieldPermInfoFromCache(appId, entityNum);
        // The cached object is kept and its list replaced, so values such as its id survive the
        // rebuild.
        List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
        fieldPermModelList.clear();
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(FIELD_ENTRY);
        // 刷新缓存
        for (DynamicObject row : fieldEntry) {
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setEntityNum(entityNum);
            fieldPermModel.setFiledNum(row.getString(FIELD_NUM));
            fieldPermModel.setFiledName(row.getString(FIELD_NAME));
            fieldPermModel.setIsBanRead(row.getString(NOT_ALLOW_QUERY));
            fieldPermModel.setIsBanWrite(row.getString(NOT_ALLOW_EDIT));
            fieldPermModelList.add(fieldPermModel);
        }
        setFieldPermInfoToCache(appId, entityNum, userRoleFieldPermInfo);
    }

    /**
     * Returns the cached info for "app@entity": with no cached JSON at all a new info flagged
     * empty is returned; with JSON but no entry for the key a new UserRoleFieldPermInfo(true) is
     * returned.
     */
    protected UserRoleFieldPermInfo getFieldPermInfoFromCache(String appId, String entityNum) {
        String jsonStr = this.getPageCache().get(FIELD_PERM_CACHE);
        UserRoleFieldPermInfo fieldPermInfo;
        if (StringUtils.isEmpty(jsonStr)) {
            fieldPermInfo = new UserRoleFieldPermInfo();
            fieldPermInfo.setEmptyFlag(true);
        } else {
            Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
            String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
            fieldPermInfo = fieldPermInfoMap.getOrDefault(fieldPermInfoMapKey, new UserRoleFieldPermInfo(true));
        }
        return fieldPermInfo;
    }

    // 自定义刷新列表
    private void refreshFiledList() {
        String appId = getPageCache().get(FIELD_PERM_TREE_APP);
        String entityNum = getPageCache().get(ENTITY_NUM_CACH);
        if (HRStringUtils.isEmpty(entityNum)) {
            return;
        }
        UserRoleFieldPermInfo userRoleFieldPermInfo = getFieldPermInfoFromCache(appId, entityNum);
        if (userRoleFieldPermInfo.isEmptyFlag()) {
            // 缓存里没有数据，从数据库中加载数据
            userRoleFieldPermInfo = getFieldPermInfoFromData(appId, entityNum);
            // The database result is cached at once, so the next click on this entity is served
            // from the cache.
            setFieldPermInfoToCache(appId, entityNum, userRoleFieldPermInfo);
        }
        fillFieldPermListByInfo(userRoleFieldPermInfo);
    }

    /**
     * Reads the role member's saved field rules for one app and entity from hrcs_userfield; the
     * result is flagged non-empty even when nothing is found, so an entity with no rules is cached
     * as an empty list and not queried again.
     */
    protected UserRoleFieldPermInfo getFieldPermInfoFromData(String appId, String entityNum) {
        UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
        userRoleFieldPermInfo.setEmptyFlag(false);
        List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
        Object userRoleRelateId = getUserRoleRelateId();
        if (HRStringUtils.isEmpty(entityNum)) {
            return userRoleFieldPermInfo;
        }
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // The record is matched on the role member relation id from the form parameters, the
        // entity type and the app together.
        QFilter qFilter = new QFilter("userrolerealt", "=", userRoleRelateId)
                .and(new QFilter("entitytype", "=", entityNum)).and(new QFilter("app", "=", appId));
        String queryFields = "id, entryentity, entryentity.id, entryentity.fieldname, entryentity.isbanread, entryentity.isbanwrite";
        DynamicObject userFieldDy = userFieldHelper.queryOne(queryFields, new QFilter[]{qFilter});
        if(userFieldDy== null) {
            // 数据库中没有当前实体的相关权限信息
            return userRoleFieldPermInfo;
        }
        // Stored rows hold only the field number, so display names come from the entity's field
        // map, keyed by that number.
        Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
        userRoleFieldPermInfo.setId(userFieldDy.getLong("id"));
        DynamicObjectCollection userFieldEntry = userFieldDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject userFieldRow : userFieldEntry) {
            FieldPermModel fieldPermModel = new FieldPermModel();
            fieldPermModel.setRoleFieldId(userRoleRelateId);
            // Keeps the database entry id so the grid row can carry it in its entry id field.
            fieldPermModel.setEntryId(userFieldRow.get("id"));
            String fieldName = userFieldRow.getString("fieldname");
            fieldPermModel.setFiledNum(fieldName);
            fieldPermModel.setFiledName(fieldMap.get(fieldName));
            fieldPermModel.setIsBanRead(userFieldRow.getString("isbanread"));
            fieldPermModel.setIsBanWrite(userFieldRow.getString("isbanwrite"));
            fieldPermModelList.add(fieldPermModel);
        }
        return userRoleFieldPermInfo;
    }

    /**
     * Comes from the form's custom parameters; loadRoleFieldPerm casts it to Long.
     */
    protected Object getUserRoleRelateId() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return params.get("userRoleRelateId");
    }

    private void setFieldPermInfoToOriginCache(String appId, String entityNum, UserRoleFieldPermInfo userRoleFieldPermInfo) {
        String fieldPermInfoMapKey = appId + ENTITY_INFO_SPLIT + entityNum;
        String currentCacheJson = this.getPageCache().get(ORIGIN_FIELD_CACHE);
        Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(currentCacheJson);
        userRoleFieldPermInfoMap.put(fieldPermInfoMapKey, userRoleFieldPermInfo);
        this.getPageCache().put(ORIGIN_FIELD_CACHE, SerializationUtils.toJsonString(userRoleFieldPermInfoMap));
    }



    /**
     * Called from propertyChanged when a row's query-ban check box changes, to set that row's edit
     * flag and edit cell.
     */
    private void setEditBtn(int rowIndex){
        // The value is read from the row whose check box changed.
        String value = String.valueOf(this.getModel().getValue(NOT_ALLOW_QUERY, rowIndex));
        // When read is not banned the edit ban may be changed; otherwise it stays disabled.
        if(!HRListFieldPermServiceHelper.getBlValue(value)){
            this.getModel().setValue(NOT_ALLOW_EDIT, Boolean.TRUE, rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{NOT_ALLOW_EDIT});
        }else{
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{NOT_ALLOW_EDIT});
            this.getModel().setValue(NOT_ALLOW_EDIT, Boolean.TRUE, rowIndex);
        }

    }

    /**
     * Expands the ancestors of the given node so it is visible: for an entity node its parent app,
     * the cloud node formed from the id's first segment plus "#cloud", and the root.
     */
    private void expendNode(TreeView tv, TreeNode treeNode) {
        //展开并定位到focus节点
        String id = treeNode.getId();
        String[] treeNodeInfoSplit = id.split("#");



        String nodeType = treeNodeInfoSplit[treeNodeInfoSplit.length - 1];
        // An entity id's first segment is the cloud id, so "c#...#entity" expands "c#cloud".
        if ("entity".equals(nodeType)) {//实体节点
            tv.expand(treeNode.getParentid());
            tv.expand(treeNodeInfoSplit[0] + "#cloud");
            tv.expand("root#FIRST");
        } else if ("app".equals(nodeType)) {
            tv.expand(treeNode.getParentid());
            tv.expand("root#FIRST");
        } else if ("cloud".equals(nodeType)) {
            tv.expand("root#FIRST");
        }
    }


    /**
     * Seeds the page cache with the permission map: first from the main page's cache if it already
     * holds a non-empty map, otherwise from the database.
     */
    public void loadRoleFieldPerm() {
        String currentCacheJson = this.getView().getPageCache().get(ORIGIN_FIELD_CACHE);
        // A non-empty origin snapshot means this page already loaded from the database, so no
        // reload happens.
        if (HRStringUtils.isNotEmpty(currentCacheJson)) {
            return;
        }
        Long userRoleRelateId =(Long) getUserRoleRelateId();
        PermPageCacheUtil pageCachUtil = getPageCachUtil();
        String jsonStr = pageCachUtil.get(FIELD_PERM_CACHE);
        if (StringUtils.isNotEmpty(jsonStr)) {
            Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
            // The map read from the main page is written back to it and copied into this page's
            // cache; only the database path sets the origin snapshot, so this copy runs again on
            // the next bind.
            if (!CollectionUtils.isEmpty(fieldPermInfoMap)) {
                pageCachUtil.put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(fieldPermInfoMap));
                getPageCache().put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(fieldPermInfoMap));
            }else {
                setFieldPermCach(userRoleRelateId, pageCachUtil);
            }

        } else {
            setFieldPermCach(userRoleRelateId, pageCachUtil);
        }
    }

    /**
     * Loads every entity's field rules for the role member in one call and stores them as the
     * origin snapshot and as the working map in both caches.
     */
    private void setFieldPermCach(Long userRoleRelateId, PermPageCacheUtil pageCachUtil) {
        // Passing null for the first two arguments leaves only the role member relation id as
        // input to the database read.
        Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromData = RoleMemberService.getUserFieldPermInfoFromDatabase(null, null, userRoleRelateId);
        this.getView().getPageCache().put(ORIGIN_FIELD_CACHE, SerializationUtils.toJsonString(roleFieldPermInfoFromData));
        this.getView().getPageCache().put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(roleFieldPermInfoFromData));
        pageCachUtil.put(FIELD_PERM_CACHE, SerializationUtils.toJsonString(roleFieldPermInfoFromData));
    }
}
