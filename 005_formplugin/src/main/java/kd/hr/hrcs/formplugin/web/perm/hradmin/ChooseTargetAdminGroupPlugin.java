/*
 * Runs a dialog where the user checks target admin groups in a tree and sends the checked ids back
 * to the opening form. afterCreateNewData copies the source group's id, long number and name into
 * the page cache and builds the tree, and every later rebuildTree hands that page cache to
 * HRAdminGroupService. treeNodeCheck keeps the pending id list "toCheckNodeIds" in the page cache:
 * a checked node brings along its ancestors up to the source group and, with "containsub" on, its
 * descendants; unchecking is refused while any descendant is still pending. "parentNodeMap" and
 * "childNodeMap" are read from the page cache but are not written in this class. "save" returns
 * the tree's checked ids, and "donothing" removes the current entry row and unchecks its node.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;

/**
 * 选择目标管理组表单
 **/
public class ChooseTargetAdminGroupPlugin extends HRDynamicFormBasePlugin implements TreeNodeCheckListener {

    private static final Log logger = LogFactory.getLog(ChooseTargetAdminGroupPlugin.class);
    private static final String TREE_ADMIN_GROUP = "treeview";
    private static final String FIELD_ADMIN_GROUP = "admingroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeview = this.getControl(TREE_ADMIN_GROUP);
        // Without this registration treeNodeCheck would never be called for the tree.
        treeview.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // 初始化为空list
        this.getPageCache().put("toCheckNodeIds", SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(0)));
        String adminGroupLongNumber = (String) this.getView().getFormShowParameter().getCustomParam("adminGroupLongNumber");
        String adminGroupId = (String) this.getView().getFormShowParameter().getCustomParam("adminGroupId");
        String adminGroupName = (String) this.getView().getFormShowParameter().getCustomParam("adminGroupName");
        IPageCache pageCache = this.getView().getPageCache();
        // These values are put in the page cache before rebuildTree because the tree is built from
        // the page cache passed to the service.
        pageCache.put("justSub", "1");
        pageCache.put("adminGroupLongNumber", adminGroupLongNumber);
        pageCache.put("adminGroupId", adminGroupId);
        pageCache.put("adminGroupName", adminGroupName);
        rebuildTree();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();

        if(HRStringUtils.equals("donothing", operateKey)) {
            // 取消勾选，移除分录中的管理组
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            // The admin group is read from the current row of "entryentity", and its id is also
            // the tree node id.
            DynamicObject adminGroup = (DynamicObject)this.getModel().getValue(FIELD_ADMIN_GROUP, index);
            // 设置树节点选中状态
            String adminGroupId = adminGroup.getString("id");
            // 取消选中
            TreeView treeView = this.getControl(TREE_ADMIN_GROUP);
            treeView.uncheckNode(adminGroupId);
            List<Long> toCheckNodeIds = (List<Long>)SerializationUtils.fromJsonString(this.getPageCache().get("toCheckNodeIds"), List.class);
            // Long.valueOf makes this remove by value; with an int argument List.remove would drop
            // the element at that position.
            toCheckNodeIds.remove(Long.valueOf(adminGroupId));
            this.getPageCache().put("toCheckNodeIds", SerializationUtils.toJsonString(toCheckNodeIds));

            // 移除该条数据
            this.getModel().deleteEntryRow("entryentity", index);
        }
        else if(HRStringUtils.equals("save", operateKey)) {
            TreeView treeView =this.getControl(TREE_ADMIN_GROUP);
            // The result comes from the tree's own checked state, not from the cached list; node
            // ids are strings, so each is parsed to Long before return.
            List<Long> toCheckNodeIds = treeView.getTreeState().getCheckedNodeIds()
                    .stream().map(Long::parseLong).collect(Collectors.toList());
            this.getView().returnDataToParent(toCheckNodeIds);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        boolean checked = evt.getChecked();
        String curNodeIdStr = (String) evt.getNodeId();
        Long curNodeId = Long.parseLong(curNodeIdStr);

        boolean containSub = (Boolean) this.getModel().getValue("containsub");

        List<Long> toCheckNodeIds = (List<Long>)SerializationUtils.fromJsonString(this.getPageCache().get("toCheckNodeIds"), List.class);
        // 子孙节点映射
        Map<String, List<Long>> childNodeMap = (Map<String, List<Long>>)SerializationUtils.fromJsonString(this.getPageCache().get("childNodeMap"), Map.class);


        // Example with source group 1 and parentNodeMap {"3": 2, "2": 1}: checking node 3 adds 3,
        // then its parent 2, then stops at 1 because it equals adminGroupId, giving [3, 2].
        if(checked) {
            toCheckNodeIds.add(curNodeId);
            // 逐级添加祖先节点
            String adminGroupId = (String) this.getView().getFormShowParameter().getCustomParam("adminGroupId");
            // 父节点映射
            Map<String, Long> parentNodeMap = (Map<String, Long>)SerializationUtils.fromJsonString(this.getPageCache().get("parentNodeMap"), Map.class);

            Long parentNodeId = parentNodeMap.get(curNodeIdStr);

            // The loop also ends at a node with no parent entry, when the map returns null.
            while(parentNodeId != null) {
                String parentNodeIdStr = String.valueOf(parentNodeId);

                if(HRStringUtils.equals(adminGroupId, parentNodeIdStr)) {
                    // 遇到目前管理组，终止
                    break;
                }

                toCheckNodeIds.add(parentNodeId);
                parentNodeId = parentNodeMap.get(parentNodeIdStr);
            }

            // 是否包含子
            if(containSub && childNodeMap.containsKey(curNodeIdStr)) {
                // 有子孙节点，需要勾选
                List<Long> childNodeIds = childNodeMap.get(curNodeIdStr);
                // The list may now hold ids already present; the Set used when saving below
                // removes those duplicates.
                toCheckNodeIds.addAll(childNodeIds);
            }
        }
        else {
            // 去勾选，检查子节点
            if(childNodeMap.containsKey(curNodeIdStr)) {
                List<Long> curNodeChildren = childNodeMap.get(curNodeIdStr);
                // Example: if node 2 has descendants [3] and 3 is still pending, unchecking 2 is
                // cancelled and the list keeps 2.
                boolean present = curNodeChildren.stream().anyMatch(toCheckNodeIds::contains);

                if(present) {
                    // 已勾选下级，不允许取消
                    this.getView().showTipNotification(ResManager.loadKDString("已勾选下级，不允许取消", "ChooseTargetAdminGroupPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                else {
                    // curNodeId is a Long, so this removes by value rather than by position.
                    toCheckNodeIds.remove(curNodeId);
                }
            }
            else {
                toCheckNodeIds.remove(curNodeId);
            }
        }

        this.getPageCache().put("curNodeId", curNodeIdStr);
        // 设置待勾选节点
        this.getPageCache().put("toCheckNodeIds", SerializationUtils.toJsonString(Sets.newHashSet(toCheckNodeIds)));
        // 更新树勾选状态
        rebuildTree();
    }


    /**
     * Rebuilds the tree from the page cache; any failure is shown as an error notification and
     * logged, so the event that called it does not throw.
     */
    private void rebuildTree() {
        TreeNode root = null;
        try {
            TreeView treeView = this.getControl(TREE_ADMIN_GROUP);
            root = HRAdminGroupService.initAdminGroupTreeForScheme(treeView, this.getPageCache());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            logger.error(ex);
        }
    }

}
