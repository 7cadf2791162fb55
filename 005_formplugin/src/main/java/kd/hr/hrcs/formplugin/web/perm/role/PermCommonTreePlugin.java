/*
 * Runs a tree-picker dialog: the user checks nodes in a tree, and the checked values appear as
 * rows in an entry grid with an "include sub" flag on each row. The full tree is built once when
 * the form is created and cached as JSON under "rootNode". Previously chosen values come from a
 * cached grid snapshot, the grid itself or the "checkValue" permission model, in that order. Those
 * values check tree nodes and fill the grid. The page cache holds the shared state: "rootNode",
 * "originalEntryValue" (the full grid kept while the grid is filtered by search), "notHasRightIds"
 * and a short-lived "deleteEntry" marker. Clicks confirm, clear or open a modal tree preview built
 * from the grid rows.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 通用树选择：树中勾选，右侧列表展示已选值
 */
@ExcludeFromJacocoGeneratedReport
public class PermCommonTreePlugin extends HRDynamicFormBasePlugin implements IDataModelChangeListener, TreeNodeQueryListener,
        TreeNodeCheckListener, SearchEnterListener {


    /**
     * Page-cache key for a JSON list of ids of selected values whose node is disabled or was not
     * in the original tree; fillEntry writes it and treeNodeCheck reads it back for the helper.
     */
    private static final String KEY_NOT_HAS_RIGHT_IDS = "notHasRightIds";

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        // The form refuses to open when the "entityNumber" custom parameter is missing or its text
        // is empty, so getDataForForm can cast it to String without a check.
        super.preOpenForm(evt);
        Object entityNumber = evt.getFormShowParameter().getCustomParam("entityNumber");
        if (Objects.isNull(entityNumber) || HRStringUtils.isEmpty(entityNumber.toString())) {
            evt.setCancel(true);
            evt.setCancelMessage(ResManager.loadKDString("所查询的实体不存在", "PermCommonTreePlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        // Wires up the confirm button and the two labels for click, the tree for check events and
        // lazy child loading, and both search boxes for Enter; search() tells the two boxes apart
        // by key.
        super.registerListener(evt);
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(this);
        TreeView treeView = this.getControl("treeview");
        treeView.addTreeNodeCheckListener(this);
        treeView.addTreeNodeQueryListener(this);
        // 清空已选
        Label clearall = this.getControl("clearall");
        clearall.addClickListener(this);
        // 树形预览
        Label previewAll = this.getControl("previewall");
        previewAll.addClickListener(this);
        // 搜索
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);

        Search search1 = this.getView().getControl("searchap1");
        search1.addEnterListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 构建树形结构，并存入缓存 用于后续筛选
        TreeNode treeNode = PermCommonTreeHelper.getInstance().buildTree(this.getView(), null);
        this.getPageCache().put("rootNode", SerializationUtils.toJsonString(treeNode));
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Nothing is checked or filled when no selected values can be found; the grid then keeps
        // whatever rows it already had.
        Optional<Pair<Map<String, Map<String, Object>>, Map<String, TreeNode>>> optionalData = this.getDataForForm();
        if (optionalData.isPresent()) {
            // Insertion order of this map becomes the row order of the grid in fillEntry, and it
            // follows the iteration order of the HashMap of values, not tree order.
            LinkedHashMap<TreeNode, Triple<Boolean, Boolean, Boolean>> withChild2Node = Maps.newLinkedHashMapWithExpectedSize(16);
            fillValue(optionalData.get().getKey(), optionalData.get().getValue(), withChild2Node);
            fillEntry(withChild2Node);
        }
    }


    /**
     * Collects the values to show as selected, keyed by node id, each a map with "id", "name" and
     * "includeSub" (and possibly "number"). If a grid snapshot is cached it is used, otherwise the
     * current grid rows; only when both give nothing does it fall back to the org map or a
     * dimension's values inside the "checkValue" model. Returns the values paired with the
     * flattened cached tree, or empty when no values or no permission model are found.
     */
    private Optional<Pair<Map<String, Map<String, Object>>, Map<String, TreeNode>>> getDataForForm() {
        // 回显的数据：<nodeId,map<key,value>>
        Map<String, Map<String, Object>> valueMap = Maps.newHashMapWithExpectedSize(16);

        // 缓存中没有数据，取分录中的数据
        if (!hasMemoryEnry()) {
            // Grid columns are lower case ("includesub") while the value maps use "includeSub";
            // fillValue reads the camel-case key.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            entryEntity.forEach(entry -> {
                Map<String, Object> item = new HashMap<>();
                item.put("id", entry.getString("id"));
                item.put("name", entry.getString("name"));
                item.put("includeSub", entry.getBoolean("includesub"));
                valueMap.put(entry.getString("id"), item);
            });
        } else {
            PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView()).forEach(model -> {
                Map<String, Object> item = new HashMap<>();
                item.put("id", model.getId());
                item.put("name", model.getName());
                item.put("includeSub", model.isIncludesub());
                valueMap.put(model.getId(), item);
            });
        }

        // 角色数据权限模型
        JSONObject jsonValue = (JSONObject) this.getView().getFormShowParameter().getCustomParam("checkValue");
        // A missing "checkValue" parameter gives a null model, and the method then returns empty
        // even if grid or snapshot rows were collected above.
        RoleDataPermModel permModel;
        permModel = JSONObject.toJavaObject(jsonValue, RoleDataPermModel.class);
        if (Objects.isNull(permModel)) {
            return Optional.empty();
        }

        // 实体
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");

        // 从缓存读取树并扁平化
        String rootNodeStr = this.getPageCache().get("rootNode");
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        LinkedHashMap<String, TreeNode> treeNodes = Maps.newLinkedHashMapWithExpectedSize(16);
        flatTree(rootNode, treeNodes);
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Optional.empty();
        }

        // An absent "isOrgDim" parameter counts as false; a present one must be a Boolean or the
        // cast throws.
        Object isOrgDimParam = this.getView().getFormShowParameter().getCustomParam("isOrgDim");
        boolean isOrgDim = false;
        if (isOrgDimParam != null) {
            isOrgDim = (Boolean) isOrgDimParam;
        }
        // The permission model is consulted only when neither the snapshot nor the grid supplied
        // any row, so values the user already edited win over the incoming model.
        if (valueMap.isEmpty()) {
            //业务组织维度
            if ("bos_org".equals(entityNumber) && !isOrgDim) {
                // Used for the "bos_org" entity unless "isOrgDim" is true; the org map values are
                // copied as they are, so their keys must match the ones fillValue reads.
                valueMap.putAll(permModel.getOrgMap());//设置组织。
            } else {
                // 其他维度
                Map<String, DimGrpModel> dimGroupMap = permModel.getDimGroupMap();
                //维度组
                String controlId = (String) this.getView().getFormShowParameter().getCustomParam("controlId");
                // The third '#'-separated part of "controlId" is the dimension group key, e.g.
                // "a#b#g1" gives "g1"; a controlId with fewer than three parts makes split[2]
                // throw.
                String[] split = controlId.split("#");
                DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
                if (Objects.isNull(dimGrpModel)) {
                    return Optional.empty();
                }
                // 这个是具体编码
                String dimNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
                // Inside the group, the dimension is looked up by the "dimensionNumber" parameter;
                // an unknown number leaves valueMap empty and the method returns empty below.
                TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
                // 具体维度
                DimModel dimModel = dimMap.get(dimNumber);
                if (!Objects.isNull(dimModel)) {
                    // Values whose "valueType" is "2" are dropped, so they are neither checked in
                    // the tree nor listed in the grid.
                    Map<String, Map<String, Object>> values = dimModel.getDimValues().entrySet().stream()
                            .filter(it -> !HRStringUtils.equals("2", it.getValue().get("valueType")))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue));

                    valueMap.putAll(values);
                }
            }
        }

        if (CollectionUtils.isEmpty(valueMap)) {
            return Optional.empty();
        }
        // The tree map is a pre-order flattening of the cached full tree, so ids from a
        // search-filtered tree still resolve.
        return Optional.of(Pair.of(valueMap, treeNodes));
    }

    /**
     * 勾选树节点，并收集右侧列表所需数据
     *
     * @param valueMap
     * @param treeNodes
     */
    private void fillValue(Map<String, Map<String, Object>> valueMap, Map<String, TreeNode> treeNodes, LinkedHashMap<TreeNode, Triple<Boolean, Boolean, Boolean>> withChild2Node) {

        // 赋值拷贝下
        Map<String, TreeNode> currentTreeNodes = new HashMap<>(treeNodes);
        // Copies are needed because removeAll on the key set below writes through to
        // currentValueMap and would otherwise remove entries from the caller's valueMap, which the
        // loop further down still reads in full.
        Map<String, Map<String, Object>> currentValueMap = new HashMap<>(valueMap);

        /* 补充不在树中维度值的名称、编码：
         * 根据树和选中的值，区分出不在树中的选中节点，拼装成节点，存入后续处理数据
         */
        // 已经存在的
        Set<String> originalTreeNodeIds = treeNodes.keySet();
        // 选中值的
        Set<String> selectedNodeIdSet = currentValueMap.keySet();
        // originalTreeNodeIds is a view of the caller's map, not of the copy, so placeholder nodes
        // added to currentTreeNodes later never appear in it; that is how fillValue marks them as
        // out of the tree.
        Set<String> treeNodeIdSet = currentTreeNodes.keySet();

        // 选中值的id与树中节点id求差集，就是不在树中的选中节点。
        selectedNodeIdSet.removeAll(treeNodeIdSet);

        // Each selected id missing from the tree becomes a placeholder node with parent "0", its
        // text from "name" and its long number from "number" or "". E.g. selected id "101" absent
        // from the tree gives a node "101" under "0". A value without "name" makes toString throw.
        Map<String, TreeNode> prepareNodes = selectedNodeIdSet.stream().map(nodeId -> {
            Map<String, Object> valueItem = valueMap.get(nodeId);
            // id name 应该符合节点的格式。
            TreeNode tempItem = new TreeNode("0", nodeId, valueItem.get("name").toString());
            tempItem.setLongNumber(valueItem.getOrDefault("number", "").toString());
            return tempItem;
        }).collect(Collectors.toMap(TreeNode::getId, valueItem -> valueItem, (oldValue, newValue) -> oldValue));

        // After this merge, every non-empty selected id has a node, so the loop below reaches all
        // selected values.
        currentTreeNodes.putAll(prepareNodes);

        // 选中值的节点id，map【key,value】、作为entity的值

        for (Map.Entry<String, Map<String, Object>> entry : valueMap.entrySet()) {
            String orgId = entry.getKey();
            TreeNode currentNode = currentTreeNodes.get(orgId);

            Map<String, Object> value = entry.getValue();
            if (!HRStringUtils.isEmpty(orgId) && null != currentNode) {
                // 明细表,下层包含
                Object includeSub = value.get("includeSub");
                boolean flag;
                // "includeSub" arrives as a String such as "true" from JSON-built values or as a
                // Boolean from grid or snapshot rows; a missing value would be cast to a null
                // Boolean and throw when unboxed.
                if (includeSub instanceof String) {
                    flag = Boolean.parseBoolean((String) value.get("includeSub"));
                } else {
                    flag = (Boolean) includeSub;
                }
                // 每个节点是否包含下层，该节点是否存在子节点，该节点是否存在（非禁用，且树中存在）
                withChild2Node.put(currentNode, Triple.of(flag, !CollectionUtils.isEmpty(currentNode.getChildren()),
                        !currentNode.isDisabled() && originalTreeNodeIds.contains(orgId)));
            }
        }

        // 勾选树节点
        TreeView treeView = this.getControl("treeview");
        // Checks every collected node in the tree control, placeholders included.
        treeView.checkNodesWithoutChild(new ArrayList<>(withChild2Node.keySet()));
    }

    /**
     * 扁平化树
     *
     * @param rootNode
     * @param treeNodes
     */
    private void flatTree(TreeNode rootNode, LinkedHashMap<String, TreeNode> treeNodes) {
        // Pre-order: a node is put before its children; a repeated id replaces the stored node but
        // keeps its first position. A null root makes this throw.
        treeNodes.put(rootNode.getId(), rootNode);
        List<TreeNode> children = rootNode.getChildren();

        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                flatTree(child, treeNodes);
            }
        }
    }

    /**
     * 填充数据模型
     *
     * @param withChild2Node
     */
    private void fillEntry(LinkedHashMap<TreeNode, Triple<Boolean, Boolean, Boolean>> withChild2Node) {
        // The rows are written between beginInit and endInit, and the grid is refreshed once by
        // updateView at the end.
        this.getModel().beginInit();
        List<String> notHasRightIds = new ArrayList<>();
        List<Integer> rowIndexList = new ArrayList<>();
        int index = 0;
        for (Map.Entry<TreeNode, Triple<Boolean, Boolean, Boolean>> entry : withChild2Node.entrySet()) {
            TreeNode node = entry.getKey();
            // A skipped entry does not advance index, so inserted rows stay contiguous from 0.
            if (Objects.isNull(node)) {
                continue;
            }
            Boolean containSub = entry.getValue().getLeft();
            Boolean hasChildren = entry.getValue().getMiddle();
            Boolean hasRight = entry.getValue().getRight();
            // Rows for nodes without right are remembered by grid index and node id, for locking
            // and for treeNodeCheck.
            if (!hasRight) {
                rowIndexList.add(index);
                notHasRightIds.add(node.getId());
            }
            // Rows are appended at rising indexes, so row i holds the i-th entry of the map.
            this.getModel().insertEntryRow("entryentity", index);
            this.getModel().setValue("id", node.getId(), index);
            this.getModel().setValue("name", node.getText(), index);
            this.getModel().setValue("number", node.getLongNumber(), index);
            this.getModel().setValue("includesub", containSub, index);
            this.getModel().setValue("haschildren", hasChildren, index);

            index++;
        }

        this.getModel().endInit();
        // The two checkbox cells are locked on rows without right, and their ids are cached; when
        // no such row exists the cache entry is not written.
        if (!rowIndexList.isEmpty()) {
            rowIndexList.forEach(rowIndex ->
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"includesub", "haschildren"}));
            this.getPageCache().put(KEY_NOT_HAS_RIGHT_IDS, SerializationUtils.toJsonString(notHasRightIds));
        }

        this.getView().updateView("entryentity");
    }


    @Override

    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Handles the grid's "donothing" operation by deleting the current row and keeping tree,
        // selection and snapshot in step with it.
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if (HRStringUtils.equals("donothing", operationKey)) {
            // The "deleteEntry" marker sits in the page cache only while the node is unchecked and
            // the row deleted, and is removed right after.
            this.getPageCache().put("deleteEntry", "1");

            // The selected rows are read before the delete, because deleteEntryRow shifts later
            // rows up and the old indexes then need remapping.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            EntryGrid eg = this.getControl("entryentity");
            int[] selectRows = eg.getSelectRows();

            String id = (String) this.getModel().getValue("id", index);
            TreeView treeView = this.getControl("treeview");
            // The row's id is read and the tree node unchecked before the row is deleted, since
            // the value cannot be read from a row that no longer exists.
            treeView.uncheckNode(id);

            this.getModel().deleteEntryRow("entryentity", index);

            selectUndeletedRow(index, selectRows, eg);

            this.getPageCache().remove("deleteEntry");
            //删除对象同时需要删除静态内存记录
            if (hasMemoryEnry()) {
                List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
                memoryEntry.removeIf(model -> HRStringUtils.equals(id, model.getId()));
                this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
            }
        }

    }


    /**
     * Remaps selections after one row is deleted: the deleted index is dropped and higher ones
     * shift down by one. E.g. deleting row 2 with rows {1, 2, 4} selected gives {1, -1, 3}, then
     * {1, 3} after the filter.
     */
    private void selectUndeletedRow(int index, int[] selectRows, EntryGrid eg) {
        // 取消掉了的行对应到选中行数组位置，则将选中行信息置为-1，然后再筛掉
        int[] rows = new int[selectRows.length];
        for (int idx = 0; idx < selectRows.length; idx++) {
            // 当前被勾选的索引 == 被删除那行的索引，该选中值抹去
            if (index == selectRows[idx]) {
                rows[idx] = -1;
            } else if (selectRows[idx] > index) {
                // 当前的索引在删除一处值的后面，代表位移；因此转化为 当前选择值-1,即为真正的索引。
                rows[idx] = selectRows[idx] - 1;
            } else {
                rows[idx] = selectRows[idx];
            }
        }

        // 删除前面置为-1的选中信息
        int[] ints = Arrays.stream(rows).filter(it -> it != -1).toArray();
        eg.selectRows(ints, -1);
    }

    /**
     * 确定、清空已选、树形预览的点击处理
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by control key; unknown keys do nothing.
        super.click(evt);
        Control field = (Control) evt.getSource();
        String key = field.getKey();

        switch (key) {
            case "btnok":
                // 搜索过滤后，用内存记录恢复完整的表格数据
                if (hasMemoryEnry()) {
                    List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
                    this.getModel().beginInit();

                    this.getModel().deleteEntryData("entryentity");

                    insertEntryByModel(memoryEntry);

                    this.getModel().endInit();
                }

                PermCommonTreeHelper.handleOk(this.getView());
                break;
            case "clearall":
                PermCommonTreeHelper.handleClearAll(this.getView());
                break;
            case "previewall":
                // Maps each grid row id to its include-sub flag; for a repeated id the first row
                // wins.
                DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity");
                Map<String, Boolean> entryOtSubMap = items.stream().collect(Collectors.
                        toMap(it -> it.getString("id"), it -> it.getBoolean("includesub"), (oldValue, newValue) -> oldValue));

                // 获取原树节点
                TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("rootNode"), TreeNode.class);

                // otSub is "1" when the row includes sub or any ancestor listed in the grid does.
                // E.g. row B without include sub whose parent A is a grid row with include sub
                // gives "1". The walk starts at the row itself, climbs by parent id through the
                // cached tree, and stops at an id not found in the tree or an empty id; a
                // placeholder row thus stays "0".
                List<Map<String, String>> nodes = items.stream().map(it -> {
                    String currentItemOtSub = it.getBoolean("includesub") ? "1" : "0";
                    /*currentItemOtSub 是指每一项若不含下层，是否挂在含下层的节点上：
                     查找所有父节点，父节点中含下层，即子节点currentItemOtSub = 1*/
                    if (HRStringUtils.equals(currentItemOtSub, "0")) {
                        String tempNodeId = it.getString("id");
                        TreeNode tempTreeNode = treeNode.getTreeNode(tempNodeId);
                        // 逐级寻父，并判断是否包含下层。
                        while (null != tempTreeNode && HRStringUtils.isNotEmpty(tempNodeId)) {
                            if (entryOtSubMap.getOrDefault(tempNodeId, false)) {
                                currentItemOtSub = "1";
                                break;
                            }
                            tempNodeId = tempTreeNode.getParentid();
                            tempTreeNode = treeNode.getTreeNode(tempNodeId);
                        }
                    }

                    // One preview node per grid row; the icon is empty, the type is the admin-org
                    // constant and "crossOtSub" is always "0".
                    Map<String, String> map = new HashMap<>();
                    map.put("nodeId", it.getString("id"));
                    map.put("nodeName", it.getString("name"));
                    map.put("nodeIcon", "");
                    map.put("nodeType", HRCSBaseConstants.NODE_TYPE_ADMIN_ORG);
                    map.put("hasChildren", it.getBoolean("haschildren") ? "1" : "0");
                    map.put("otSub", currentItemOtSub);// 是否属于含下层节点
                    map.put("crossOtSub", "0");
                    return map;
                }).collect(Collectors.toList());


                // identify picks the caption and tip; a null identify makes the switch in
                // getCaptionAndTips throw.
                String identify = (String) this.getView().getFormShowParameter().getCustomParam("identify");
                Pair<String, String> captionAndTips = getCaptionAndTips(identify);
                String caption = captionAndTips.getLeft();
                String tips = captionAndTips.getRight();
                Map<String, Object> otherParam = new HashMap<>();
                otherParam.put("entityNumber", this.getView().getFormShowParameter().getCustomParam("entityNumber"));
                otherParam.put("currentHRbuCaFunc", this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc"));
                otherParam.put("tips", tips);
                //是否需要跳过权限控制
                otherParam.put("skipPermissionControl", this.getView().getFormShowParameter().getCustomParam("skipPermissionControl"));
                // isAll "1" and "1010" are passed as fixed values under "isAll" and "from".
                showPreviewForm(SerializationUtils.toJsonString(nodes), "1", "1010", caption, identify, otherParam);
                break;
            default:break;
        }
    }


    /**
     * 显示预览界面，树形选择结构静态预览
     *
     * @param nodes
     * @param isAll
     * @param ot
     * @param caption
     * @param identify
     */
    private void showPreviewForm(String nodes, String isAll, String ot, String caption, String identify, Map<String, Object> otherParams) {
        // Opens "hrcs_ottreepreview" as a modal in view status. otherParams is merged after the
        // fixed custom params, so it would replace any of them with the same key.
        FormShowParameter parameter = new FormShowParameter();

        parameter.setFormId("hrcs_ottreepreview");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("nodes", nodes);
        parameter.setCustomParam("isAll", isAll);
        parameter.setCustomParam("from", ot);
        parameter.setCustomParam("identify", identify);
        parameter.getCustomParams().putAll(otherParams);
        parameter.setCaption(caption);

        this.getView().showForm(parameter);
    }

    /**
     * 预览的标题和tips
     *
     * @param identify
     * @return
     */
    private Pair<String, String> getCaptionAndTips(String identify) {
        // "bizOrg" reads the main page's HR unit function key from that page's cache and uses the
        // name of the matching assigned entry as caption. "funcDim" and "common" load the
        // dimension by the numeric "dimId" parameter and use its name plus the "preview" label.
        // These two differ only in the fields queried. Any other identify yields empty caption and
        // tip.
        String caption = "";
        String tips = "";
        switch (identify) {
            case "bizOrg":
                IFormView mainPageView = this.getView().getView((String) this.getView().getFormShowParameter().getCustomParam("mainPageId"));

                String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
                PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);
                Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
                // The function key must be present in the assigned map, otherwise get returns null
                // and reading "name" throws.
                caption = (String) assignedHrBuCaMap.get(HRbuFunc).get("name");
                tips = ResManager.loadKDString("业务组织", "HRDataPermCtrlContainerPlugin_3", "hrmp-hrcs-formplugin", new Object[0]);
                break;
            case "funcDim":
                String dimId = (String) this.getView().getFormShowParameter().getCustomParam("dimId");
                DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension")
                        .queryOne("number,name,entitytype,hrbu", Long.parseLong(dimId));
                String dimensionName = dimension.getLocaleString("name").getLocaleValue();
                String previewLabelName = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
                caption = dimensionName + previewLabelName;
                tips = dimensionName;
                break;
            case "common":
                String dimId1 = (String) this.getView().getFormShowParameter().getCustomParam("dimId");
                DynamicObject dimension1 = new HRBaseServiceHelper("hrcs_dimension")
                        .queryOne("number,name,entitytype", Long.parseLong(dimId1));
                String dimensionName1 = dimension1.getLocaleString("name").getLocaleValue();
                String previewLabelName1 = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
                caption = dimensionName1 + previewLabelName1;
                tips = dimensionName1;
                break;
            default:break;
        }
        return Pair.of(caption, tips);
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Lazy loading: "parentMap" maps a parent id to its children, each child id to an
        // attribute map; the helper turns every child entry into tree nodes added to the list.
        String nodeId = (String) evt.getNodeId();
        HRPageCache pageCache = new HRPageCache(this.getView());
        Map<String, Map<String, Map<String, String>>> parentMap = pageCache.get("parentMap", Map.class);
        Map<String, Map<String, String>> childrenMap = parentMap.get(nodeId);
        // 当前节点存在子节点
        if (null != childrenMap && !childrenMap.isEmpty()) {
            List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(childrenMap.size());
            for (Map.Entry<String, Map<String, String>> entry : childrenMap.entrySet()) {
                PermCommonTreeHelper.queryChildren(parentMap, treeNodeList, entry);
            }
            TreeView treeView = this.getControl("treeview");
            // A node without cached children gets no nodes added.
            treeView.addNodes(treeNodeList);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // With no cached ids the helper gets an empty list rather than null.
        List<String> notHasRightIds = new ArrayList<>();
        String notHasRightIdsStr = this.getPageCache().get(KEY_NOT_HAS_RIGHT_IDS);
        if (HRStringUtils.isNotEmpty(notHasRightIdsStr)) {
            notHasRightIds = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(KEY_NOT_HAS_RIGHT_IDS), List.class);
        }
        PermCommonTreeHelper.getInstance().handleTreeNodeCheck(this.getView(), treeNodeCheckEvent, notHasRightIds);

    }

    /**
     * 公共搜索框，搜索树与选中结果列表
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // The "searchap" box filters the tree; any other registered box ("searchap1") filters the
        // result grid.
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        String searchText = evt.getText();
        if (HRStringUtils.equals(key, "searchap")) {
            TreeView tv = this.getView().getControl("treeview");
            // The tree control is cleared and rebuilt from the search text; the rebuilt tree is
            // not written back to "rootNode", so the cached full tree stays intact.
            tv.deleteAllNodes();

            // 按搜索文本重建树
            PermCommonTreeHelper.getInstance().buildTree(this.getView(), searchText);

            // Only tree checks are restored after a tree search; fillEntry is not called, so the
            // grid rows are left unchanged.
            Optional<Pair<Map<String, Map<String, Object>>, Map<String, TreeNode>>> optionalData = this.getDataForForm();
            if (optionalData.isPresent()) {
                LinkedHashMap<TreeNode, Triple<Boolean, Boolean, Boolean>> withChild2Node =
                        Maps.newLinkedHashMapWithExpectedSize(16);
                fillValue(optionalData.get().getKey(), optionalData.get().getValue(), withChild2Node);
            }
        } else {
            //搜索结果框的过滤
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The first grid filter snapshots the full grid into the page cache; from then on
            // filtering runs against that snapshot, not the already filtered grid.
            if (!hasMemoryEnry()) {
                this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
            }
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
            // An empty snapshot with a non-empty grid is refreshed from the grid, so a cleared
            // snapshot does not hide rows.
            if (CollectionUtils.isEmpty(memoryEntry) && !CollectionUtils.isEmpty(entryEntity)) {
                this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
                memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
            }
            if (CollectionUtils.isEmpty(memoryEntry)) {
                return;
            }
            this.getModel().beginInit();
            this.getModel().deleteEntryData("entryentity");
            List<PermDimTreeEntryModel> newValue = Lists.newArrayListWithExpectedSize(16);
            for (PermDimTreeEntryModel model : memoryEntry) {
                String name = model.getName();
                String number = model.getNumber();
                // A row matches when its name or number contains the text, case-sensitively. E.g.
                // "01" keeps number "0101" and drops "0202".
                if (!HRStringUtils.isEmpty(searchText) && (name.contains(searchText) || number.contains(searchText))) {
                    newValue.add(model);
                }
            }
            // An empty search text restores every snapshot row.
            if (HRStringUtils.isEmpty(searchText)) {
                newValue.addAll(memoryEntry);
            }
            insertEntryByModel(newValue);

            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 下层勾选监听，决定是否更新内存表记录
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Grid edits to "include sub" are copied into the snapshot while one exists, so the full
        // list restored on OK or by a new filter keeps the edited flag.
        String name = e.getProperty().getName();
        if ("includesub".equals(name) && hasMemoryEnry()) {
            //搜索框记录算作内存
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            // Relies on the edited row being the grid's current row; the id then finds the
            // matching snapshot entry.
            String id = (String) this.getModel().getValue("id", index);
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());

            memoryEntry.forEach(entry -> {
                if (HRStringUtils.equals(id, entry.getId())) {
                    entry.setIncludesub((Boolean) this.getModel().getValue("includesub", index));
                }
            });
            this.getView().getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        }
    }

    /**
     * 静态内存记录转化为界面表格数据
     *
     * @param memoryEntry
     */
    private void insertEntryByModel(List<PermDimTreeEntryModel> memoryEntry) {
        // Appends rows 0..n-1 in list order; callers clear the grid first and wrap the call in
        // beginInit and endInit.
        for (int index = 0; index < memoryEntry.size(); index++) {
            PermDimTreeEntryModel model = memoryEntry.get(index);
            this.getModel().insertEntryRow("entryentity", index);
            this.getModel().setValue("id", model.getId(), index);
            this.getModel().setValue("name", model.getName(), index);
            this.getModel().setValue("number", model.getNumber(), index);
            this.getModel().setValue("includesub", model.isIncludesub(), index);
            this.getModel().setValue("haschildren", model.isHaschildren(), index);
        }
    }


    private boolean hasMemoryEnry() {
        // A non-empty "originalEntryValue" entry marks that the grid has been snapshotted, which
        // happens the first time the result grid is filtered.
        return !HRStringUtils.isEmpty(this.getView().getPageCache().get("originalEntryValue"));
    }

}
