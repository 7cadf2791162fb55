/*
 * Edits the administrator-group range of one dynamic authorization scheme, whose id arrives as the
 * custom parameter "authSchemeId". On open, the saved ranges are loaded into the "entryentity"
 * grid and their group ids are cached for the admin-group tree. After that, checking or unchecking
 * a tree node adds or removes a grid row. On save, a permission check runs first, and afterwards
 * the scheme's stored ranges are replaced by the grid rows and an operation log is written. A
 * search box steps through tree nodes whose cached text contains the typed text, using page-cache
 * keys to remember its position between searches.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;

/**
 * @Description: 设置动态授权方案的管理员范围插件
 */
@ExcludeFromJacocoGeneratedReport
public class SetOpenRangePlugin extends HRDynamicFormBasePlugin implements TreeNodeCheckListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(SetOpenRangePlugin.class);
    private static final String TREE_ADMIN_GROUP = "treeview";
    private static final String BTN_SEARCH = "searchap";
    private static final String FIELD_ADMIN_GROUP= "admingroup";
    private static final String FIELD_INCLUDE_SUB = "includesub";

    /**
     * Enter in the search box goes to search(), and node check changes go to treeNodeCheck().
     * Without these registrations, neither method would run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Search search = this.getControl(BTN_SEARCH);
        search.addEnterListener(this);

        TreeView treeview = getControl(TREE_ADMIN_GROUP);
        treeview.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        TreeNode root = null;
        try {
            // 存储所有需要勾选的节点id
            List<Long> toCheckNodeIds = fillAssignAdminRange();
            // The ids are cached before the tree is built, and the same view page cache is passed
            // to the tree builder. Any failure while loading is shown to the user and logged, and
            // the tree is then left unfocused.
            this.getPageCache().put("toCheckNodeIds", SerializationUtils.toJsonString(toCheckNodeIds));
            TreeView treeView = this.getControl(TREE_ADMIN_GROUP);
            root = HRAdminGroupService.initAdminGroupTreeForScheme(treeView, this.getView().getPageCache());
            treeView.focusNode(root);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            logger.error(ex);
        }
    }

    /**
     * 回填单据体
     */
    private List<Long> fillAssignAdminRange() {
        // The cast unboxes the parameter, so the caller must pass it as a Long. A missing value
        // fails here.
        long authSchemeId = (long) this.getView().getFormShowParameter().getCustomParam("authSchemeId");

        HRBaseServiceHelper adminRangeHelper = new HRBaseServiceHelper("hrcs_dynaschemerange");
        DynamicObject[] adminRangeArr = adminRangeHelper.queryOriginalArray("admingroup.id,includesub",
                new QFilter[]{new QFilter("scheme", "=", authSchemeId)});
        // For a scheme with no saved ranges, an empty list is returned and the grid is left empty.
        List<Long> toCheckNodeIds = Lists.newArrayListWithExpectedSize(adminRangeArr.length);
        int length = adminRangeArr.length;
        if (length <= 0) {
            return toCheckNodeIds;
        }
        TableValueSetter setter = new TableValueSetter(new String[]{FIELD_ADMIN_GROUP, FIELD_INCLUDE_SUB});
        for (DynamicObject adminRange : adminRangeArr) {
            long adminGroupId = adminRange.getLong("admingroup.id");
            setter.addRow(new Object[] {adminGroupId, adminRange.getBoolean(FIELD_INCLUDE_SUB)});
            toCheckNodeIds.add(adminGroupId);
        }
        // Rows are added between beginInit and endInit so the batch load runs as initialisation
        // rather than as user edits.
        this.getModel().beginInit();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.batchCreateNewEntryRow("entryentity", setter);
        this.getModel().endInit();
        return toCheckNodeIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // 保存操作需要判断是否有方案的配置权限
        if (HRStringUtils.equals("save", operateKey)) {
            // The save is checked against the current user's permission on the "hrcs_dynascheme"
            // entity. Without that right, a tip is shown and the save is cancelled, so
            // afterDoOperation does not persist anything.
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "15NPDX/GJFOO", "hrcs_dynascheme", "3WETX3ZXS3EC");
            if (!hasRight) {
                this.getView().showTipNotification(ResManager.loadKDString("无“动态授权方案”的“设置管理员范围”" +
                    "权限，请联系管理员。", "SetOpenRangePlugin_3", "hrmp-hrcs-formplugin", new Object[] {}));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        // 取消选中
        if (HRStringUtils.equals("donothing", operateKey)) {
            // "donothing" removes the grid's current row and unchecks its tree node. This keeps
            // the grid and the tree in step.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject adminGroup = (DynamicObject)this.getModel().getValue(FIELD_ADMIN_GROUP, index);
            String adminGroupId = adminGroup.getString("id");
            TreeView treeView = getControl(TREE_ADMIN_GROUP);
            treeView.uncheckNode(adminGroupId);
            this.getModel().deleteEntryRow("entryentity", index);
        } else if (HRStringUtils.equals("save", operateKey)) {
            long authSchemeId = (long) this.getView().getFormShowParameter().getCustomParam("authSchemeId");
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            HRBaseServiceHelper adminRangeHelper = new HRBaseServiceHelper("hrcs_dynaschemerange");

            // Each grid row becomes a new range record for this scheme, copying the group id and
            // the include-sub flag.
            List<DynamicObject> toSaveRange = Lists.newArrayListWithExpectedSize(collection.size());
            for (DynamicObject row : collection) {
                DynamicObject dynamicObject = adminRangeHelper.generateEmptyDynamicObject();
                dynamicObject.set("scheme", authSchemeId);
                dynamicObject.set(FIELD_ADMIN_GROUP, row.getLong("admingroup.id"));
                dynamicObject.set(FIELD_INCLUDE_SUB, row.getBoolean(FIELD_INCLUDE_SUB));
                toSaveRange.add(dynamicObject);
            }

            // 保存前先删除该授权方案已有的管理员范围记录
            adminRangeHelper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", authSchemeId)});
            adminRangeHelper.save(toSaveRange.toArray(new DynamicObject[] {}));

            String opName = ResManager.loadKDString("设置管理员范围", "SetOpenRangePlugin_1", "hrmp-hrcs-formplugin", new Object[] {});
            String desc = ResManager.loadKDString("分配授权方案管理员范围成功", "SetOpenRangePlugin_2",
                    "hrmp-hrcs-formplugin", new Object[] {});
            ESignDBServiceUtil.writeOpLog("hrcs_dynaschemerange", "15NPDX/GJFOO", opName, desc);
        }
    }

    /**
     * 查询管理组
     */
    @Override
    public void search(SearchEnterEvent see) {
        IPageCache pageCache = this.getView().getPageCache();
        TreeView tv = getView().getControl("treeview");
        String searchText = see.getText();
        // An empty search text does nothing.
        if (!StringUtils.isNotEmpty(searchText)) {
            return;
        }
        // 重新查询的操作，要保证查询结果集与查询条件强相关
        String lastSearchText = pageCache.get("lastSearchText");
        // A changed text starts a new search, while repeating the same text moves to the next
        // match of the previous result.
        if (!searchText.equals(lastSearchText)) {
            // Each cached entry is a String array. Element 0 is the text matched by a
            // case-sensitive substring test, element 1 is the node id, and element 2 is the parent
            // id.
            List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(pageCache.get("treeNodeInfos"), String[].class);
            List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
            for (String[] treeNodeInfo : treeNodeInfos) {
                if (treeNodeInfo[0].contains(searchText)) {
                    searchResult.add(treeNodeInfo);
                }
            }

            // When nothing matches, lastSearchText is left unchanged, so entering the same text
            // again repeats the full search.
            if (CollectionUtils.isEmpty(searchResult)) {
                //如果未找到节点，给个提示
                getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
                        "AdminGroupTreeListPlugin_13", "bos-permission-formplugin", new Object[0]));
            } else {
                pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
                pageCache.put("lastSearchText", searchText);
                // 如果重新查询，那么就从搜索结果的第一个开始聚焦
                String[] searchInfo = searchResult.get(0);
                TreeNode treeNode = new TreeNode();
                treeNode.setId(searchInfo[1]);
                treeNode.setParentid(searchInfo[2]);
                // 这里特意多加了一个1，因为后面的逻辑里，判断searchResult和searchIndex相等的话就会从0开始
                pageCache.put("searchIndex", "1");
                tv.focusNode(treeNode);
                tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            }
        } else {
            String searchResultStr = pageCache.get("searchResult");
            //正常查询逻辑，searchResult里面没有结果就提示用户找不到对应查询条件
            if (StringUtils.isNotEmpty(searchResultStr)) {
                List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr, String[].class);
                int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
                // 多次重复查询，如果查询结果提前遍历到尾，则循环重置，从第一条开始
                if (searchIndex == searchResult.size()) {
                    searchIndex = 0;
                }
                String[] searchInfo = searchResult.get(searchIndex);
                TreeNode treeNode = new TreeNode();
                treeNode.setId(searchInfo[1]);
                treeNode.setParentid(searchInfo[2]);
                // The incremented index is stored for the next repeat.
                pageCache.put("searchIndex", ++searchIndex + "");
                tv.focusNode(treeNode);
                tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            } else {
                getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。", "AdminGroupTreeListPlugin_13",
                "bos-permission-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        IDataModel model = this.getView().getModel();

        boolean checked = evt.getChecked();
        // Tree node ids are strings, so they are parsed to the long id used in the grid.
        long adminGroupId = Long.parseLong((String) evt.getNodeId());
        // 默认插入到末尾
        int entryRowCount = model.getEntryRowCount("entryentity");
        if (checked) {
            // Each check appends a new row at the end, with only the admin group set, so the
            // include-sub flag keeps its default.
            model.insertEntryRow("entryentity", entryRowCount);
            model.setValue(FIELD_ADMIN_GROUP, adminGroupId, entryRowCount);
        } else {
            DynamicObjectCollection collection = model.getEntryEntity("entryentity");
            Optional<DynamicObject> toDeleteRow = collection.stream()
                    .filter(it -> it.getLong("admingroup.id") == adminGroupId)
                    .findFirst();
            // Only the first row with this group id is removed. The seq field counts from 1 while
            // row indexes count from 0, so seq 3 deletes row index 2.
            toDeleteRow.ifPresent(dynamicObject -> model.deleteEntryRow("entryentity", dynamicObject.getInt("seq") - 1));
        }
    }

}
