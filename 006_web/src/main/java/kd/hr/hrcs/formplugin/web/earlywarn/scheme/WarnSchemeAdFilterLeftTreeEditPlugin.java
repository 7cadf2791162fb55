/*
 * Builds the field tree for an early-warning scheme's condition editor from the selected warning
 * scene, stores it and several lookup maps in the page cache, and serves the tree's click,
 * double-click and search events from that cache. renderFieldTree runs before binding and whenever
 * warnscene changes. It flattens the scene's FieldTreeNode hierarchy into TreeNodeItem/CalItem
 * rows, adds calculated fields under their own root, and calls updateCache before loading the tree
 * control. A single click on a base-data or enum field sends a page of up to 20 selectable values
 * to the "float" control. A double click on a leaf inserts "[name]" into "conditioneditor", and
 * the float control's events either pass through to that editor or request further or filtered
 * pages.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.CalFieldHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeAdConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * Each event handler wraps its body in try/catch and only logs the exception, so a failure leaves
 * the tree, float and editor as they were rather than surfacing an error to the user.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeAdFilterLeftTreeEditPlugin extends HRDataBaseEdit implements WarnSchemeFieldConstants, WarnSchemeAdConditionConstants, TreeNodeClickListener, SearchEnterListener {
    private static final Log LOG = LogFactory.getLog(WarnSchemeAdFilterLeftTreeEditPlugin.class);
    /**
     * Control keys and float event names; the event names must match what the float control sends
     * in customEvent.
     */
    private static final String FIELD_TREE_VIEW = "fieldtreeview";
    private static final String SEARCHAP = "searchap";
    private static final String FLOAT = "float";
    private static final String APPEND_LOAD_DATA = "appendLoadData";
    private static final String SEARCH_LIST_ITEM = "searchListItem";
    /**
     * Passed to WarnObjUtils.parseFieldAliasGetProperty when a field alias is resolved to a
     * metadata property name.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    @Override
    public void registerListener(EventObject e) {
        try {
            // Without these registrations treeNodeClick, treeNodeDoubleClick and search are never
            // called for the tree and search box.
            super.registerListener(e);
            TreeView treeView = this.getView().getControl(FIELD_TREE_VIEW);
            treeView.addTreeNodeClickListener(this);
            Search search = this.getView().getControl(SEARCHAP);
            search.addEnterListener(this);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            // The tree and all page-cache entries are filled here so that the click and search
            // handlers find data on the first interaction.
            renderFieldTree();
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        try {
            super.propertyChanged(args);
            String fieldKey = args.getProperty().getName();
            if (HRStringUtils.equals("warnscene", fieldKey)) {
                // The tree and caches are rebuilt whenever the scene changes, including a switch
                // from one scene to another.
                Object oldValue = args.getChangeSet()[0].getOldValue();
                // Only the first change-set row is compared. Clearing the scene (old value set,
                // new null) still rebuilds, and renderFieldTree then stores empty caches and
                // clears the tree.
                if (!Objects.equals(oldValue, args.getChangeSet()[0].getNewValue())) {
                    renderFieldTree();
                }
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * 树节点的点击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String nodeId = evt.getNodeId().toString();
            String parentId = (String) evt.getParentNodeId();
            // Returning here leaves the float control's visibility as it was.
            if (HRStringUtils.isEmpty(parentId)) {
                // 根节点
                return;
            }

            // A click always asks for the first page (start 0) with no search text; later pages
            // come through customEvent.
            FloatResult floatResult = getItemValue(nodeId, 0, null);
            // A null result (not a base-data or enum item, or the id is not cached) and an empty
            // page both hide the float.
            if (floatResult != null && !HRObjectUtils.isEmpty(floatResult.getItems())) {
                this.getView().setVisible(Boolean.TRUE, FLOAT);
                showFloat(floatResult, nodeId, false, false);
            } else {
                this.getView().setVisible(Boolean.FALSE, FLOAT);
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * Dispatches on the cached CalItem: BASE_DATA items need an entity number and a property field
     * other than "id", and ENUM items need an entity number and a property field. Every other
     * item, including tree groups, yields null.
     */
    private FloatResult getItemValue(String nodeId, int start, String searchValue) {
        CalItem calItem = getCalItemByNodeId(nodeId);
        if (Objects.nonNull(calItem)) {
            if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField()) && !"id".equals(calItem.getPropertyField())) {
                return getBaseDataFloatList(calItem, start, searchValue);
            } else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
                return getEnumItemFloatList(calItem, start, searchValue);
            }
        }

        return null;
    }

    private CalItem getCalItemByNodeId(String nodeId) {
        // Reads the id-to-CalItem map that updateCache writes; it holds nothing before
        // renderFieldTree has run.
        HRPageCache pageCache = new HRPageCache(getView());
        Map map = pageCache.get("CACHE_KEY_FIELD_ITEM_MAP", Map.class);
        if (map == null) {
            return null;
        }

        Object value = map.get(nodeId);
        if (value == null) {
            return null;
        }

        // The cached value is turned into JSON and parsed again, so the caller receives a CalItem
        // object whatever type the cache returned.
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(value), CalItem.class);
    }

    /**
     * Returns every cached tree row (groups, fields and calculated fields) as TreeNodeItem, in the
     * depth-first order renderFieldTree produced; an empty list when nothing is cached.
     */
    private List<TreeNodeItem> getTreeNodeItemCache() {
        HRPageCache pageCache = new HRPageCache(getView());
        List list = pageCache.get("CACHE_KEY_FIELD_TREE_NODE_LIST", List.class);
        if (list == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        List<TreeNodeItem> treeNodeItems = Lists.newArrayListWithExpectedSize(list.size());
        for (Object o : list) {
            // Each element is parsed with fastjson as a plain TreeNodeItem; callers here only use
            // id, parent id and name.
            treeNodeItems.add(JSONObject.parseObject(SerializationUtils.toJsonString(o), TreeNodeItem.class));
        }

        return treeNodeItems;
    }

    /**
     * Sends one page of values to the float control; the same method serves the first page,
     * appended pages and search results.
     */
    private void showFloat(FloatResult FieldFloatResult, String nodeId, boolean isAppend, boolean isSearchInit) {
        CustomControl floatControl = this.getView().getControl(FLOAT);
        Map<String, Object> data = new HashMap<>();
        data.put("listItem", FieldFloatResult.getItems());
        data.put("treeDom", "itemlistflex");
        data.put("nodeId", nodeId);
        // For a click this is the page size, because FloatResult starts nextStart at items.size();
        // customEvent overwrites it with the absolute offset.
        data.put("nextStart", FieldFloatResult.getNextStart());
        // The isAppend and isSearchInit keys are present only when true and are left out
        // otherwise.
        if (isAppend) {
            data.put("isAppend", "true");
        }
        if (isSearchInit) {
            data.put("isSearchInit", "true");
        }
        data.put("isEnd", String.valueOf(FieldFloatResult.isEnd()));
        // A fresh timestamp makes each payload differ from the previous one even when the items
        // are identical.
        data.put("date", String.valueOf(new Date().getTime()));
        floatControl.setData(data);
    }

    /**
     * 树节点的双击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        try {
            String nodeId = evt.getNodeId().toString();
            String parentId = (String) evt.getParentNodeId();
            // Root nodes and view status are ignored, so a read-only scheme's condition text
            // cannot be changed by double-clicking.
            if (HRStringUtils.isEmpty(parentId) || FormulaViewServiceHelper.isViewStatus(this.getView())) {
                // 根节点或者查看状态
                return;
            }

            List<TreeNodeItem> treeNodeItems = getTreeNodeItemCache();
            if (HRStringUtils.isEmpty(nodeId)) {
                return;
            }

            Optional<TreeNodeItem> first = treeNodeItems.stream().filter(treeNodeItem -> nodeId.equals(treeNodeItem.getId())).findFirst();
            if (first.isPresent()) {
                TreeNodeItem nodeItem = first.get();
                // A node counts as a leaf when no cached row names it as parent, so group nodes
                // and the calculated-field root insert nothing.
                if (treeNodeItems.stream().noneMatch(treeNodeItem -> nodeItem.getId().equals(treeNodeItem.getParentId()))) {
                    CustomControl formulaEditor = this.getView().getControl("conditioneditor");
                    Map<String, String> data = new HashMap<>();
                    String itemPrefix = "[%s]";
                    data.put("method", "insertValue");
                    // The trimmed name goes in square brackets; a node named " Age " inserts
                    // "[Age]", the same bracket form updateCache uses as keys of the
                    // name-to-number map.
                    data.put("value", String.format(itemPrefix, nodeItem.getName().trim()));
                    data.put("date", String.valueOf(new Date().getTime()));
                    formulaEditor.setData(data);
                }
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * 搜索框回车搜索
     *
     * @param arg
     */
    @Override
    public void search(SearchEnterEvent arg) {
        // Filters the cached rows and redraws the tree; the cache itself is never changed, so an
        // empty search restores the full tree.
        try {
            String searchText = arg.getText();
            List<TreeNodeItem> treeNodeItems = getTreeNodeItemCache();
            List<TreeNodeItem> findNodeItems;
            if (HRStringUtils.isNotEmpty(searchText)) {
                // 存在搜索项
                findNodeItems = treeNodeItems.stream()
                        .filter(treeNodeItem -> HRStringUtils.isNotEmpty(treeNodeItem.getName()) && treeNodeItem.getName().contains(searchText)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(findNodeItems)) {
                    // On no match the tip is shown and the tree keeps whatever it currently shows.
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项", "", "hrmp-hrcs-warn-formplugin"));
                    return;
                }

                // 获取对应的父节点内容
                findNodeItems.addAll(FormulaTreeNodeUtils.getAllParentTreeNodeItem(findNodeItems, treeNodeItems));
            } else {
                findNodeItems = treeNodeItems;
            }

            // The tree is replaced only when the loader returns a node list; otherwise the current
            // nodes stay.
            FormulaTreeNodeUtils.loadTreeNodeItemList(findNodeItems).ifPresent(nodeList -> {
                TreeView treeView = this.getView().getControl(FIELD_TREE_VIEW);
                treeView.deleteAllNodes();
                treeView.addNodes(nodeList);
            });
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String key = e.getKey();
            String name = e.getEventName();
            String args = e.getEventArgs();

            // Outside view status, every float event, including appendLoadData and searchListItem,
            // is forwarded to the condition editor with the event name as method and the raw
            // arguments as value.
            if (HRStringUtils.equals(key, FLOAT) && !FormulaViewServiceHelper.isViewStatus(this.getView())) {
                CustomControl formulaEditor = this.getView().getControl("conditioneditor");
                Map<String, String> data = new HashMap<>();
                data.put("method", name);
                data.put("value", args);

                if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
                    // 在查看状态下设置formulaEditor readOnly = true
                    data.put("method", "readOnly");
                    data.put("readOnly", "true");
                }

                data.put("date", String.valueOf(new Date().getTime()));
                formulaEditor.setData(data);
            }

            // 追加或搜索列表项
            if (!HRStringUtils.equals(key, FLOAT) || (!HRStringUtils.equals(name, APPEND_LOAD_DATA) && !HRStringUtils.equals(name, SEARCH_LIST_ITEM)) || !HRStringUtils.isNotEmpty(args)) {
                return;
            }

            JSONObject param = JSONObject.parseObject(args);
            // The JSON arguments carry start, nodeId, searchValue and isAppend; fastjson's
            // getIntValue gives 0 when start is missing, which requests the first page.
            int start = param.getIntValue("start");
            String nodeId = param.getString("nodeId");
            String searchValue = param.getString("searchValue");
            boolean isAppend = HRStringUtils.equals("true", param.getString("isAppend"));
            // A null result (unknown node or unsupported item type) sends nothing back to the
            // float.
            FloatResult FieldFloatResult = getItemValue(nodeId, start, searchValue);
            if (FieldFloatResult != null) {
                int offset = 0;
                if (FieldFloatResult.getItems() != null) {
                    offset = FieldFloatResult.getItems().size();
                }

                // A searchListItem event marks the payload as a fresh search result rather than an
                // appended page.
                boolean isSearchInit = HRStringUtils.equals(SEARCH_LIST_ITEM, name);
                // The next request starts after the rows already sent, so start 20 with 20
                // returned rows gives nextStart 40.
                FieldFloatResult.setNextStart(start + offset);
                showFloat(FieldFloatResult, nodeId, isAppend, isSearchInit);
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * 获取基础资料项列表
     *
     * @param calItem     计算项
     * @param start       下标
     * @param searchValue 搜索项的值
     * @return 分页对象
     */
    private FloatResult getBaseDataFloatList(CalItem calItem, int start, String searchValue) {
        String entityNumber = calItem.getEntityNumber();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(entityNumber);
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        QFilter[] qFilters = calItem.getqFilters();
        DynamicProperty enable = dataEntityType.getProperty("enable");
        // With no filters on the item, only enabled rows are listed, provided the entity has an
        // "enable" property.
        if (Objects.isNull(qFilters)) {
            if (enable != null) {
                qFilterList.add(new QFilter("enable", "=", "1"));
            }
        } else {
            // Configured filters are kept only when their root property exists on this entity;
            // "org.number" is checked as "org", and filters without a property are dropped.
            for (QFilter filter : qFilters) {
                if (HRStringUtils.isEmpty(filter.getProperty())) {
                    continue;
                }

                String property = filter.getProperty().split("\\.")[0];
                DynamicProperty dynamicProperty = dataEntityType.getProperty(property);
                if (Objects.nonNull(dynamicProperty)) {
                    qFilterList.add(filter);
                }
            }
            // If every configured filter was dropped, the enable filter is used as a fallback, so
            // the list is never left unfiltered when the entity has that property.
            if (qFilterList.isEmpty()) {
                if (enable != null) {
                    qFilterList.add(new QFilter("enable", "=", "1"));
                }
            }
        }

        String propertyField = calItem.getPropertyField();
        if (HRStringUtils.isNotEmpty(searchValue)) {
            // The property field may list several comma-separated fields; with "name,number" and
            // text "ab", the search becomes name like "ab" OR number like "ab".
            String[] fields = propertyField.split(",");
            QFilter firstFilter = null;
            for (String field : fields) {
                QFilter likeFilter = QFilter.like(field, searchValue);
                if (firstFilter == null) {
                    firstFilter = likeFilter;
                } else {
                    firstFilter.or(likeFilter);
                }
            }

            if (firstFilter != null) {
                qFilterList.add(firstFilter);
            }
        }

        // id is always selected along with the display fields, and the item's own order settings
        // decide which duplicate is seen first.
        DynamicObject[] baseDataArray = queryHelper.queryOriginalArray("id," + propertyField, qFilterList.toArray(new QFilter[0]), calItem.getOrders());
        List<SelectItem> selectItems = Lists.newArrayListWithExpectedSize(baseDataArray.length);
        if (baseDataArray.length == 0) {
            return new FloatResult(selectItems, true);
        }

        Set<String> showKeySet = Sets.newHashSetWithExpectedSize(baseDataArray.length);
        // Rows that share a show key collapse into the first one, so the page size and the end
        // check count distinct values only.
        for (DynamicObject baseData : baseDataArray) {
            SelectItem selectItem = SelectItem.getSelectItemByBaseData(calItem, baseData);
            if (!showKeySet.contains(selectItem.getShowKey())) {
                showKeySet.add(selectItem.getShowKey());
                selectItems.add(selectItem);
            }
        }

        // Pages hold at most 20 rows. With 45 distinct values and start 40 this returns 5 rows,
        // and 40 + 5 == 45 marks the end.
        List<SelectItem> result = selectItems.stream().skip(start).limit(20).collect(Collectors.toList());
        boolean isEnd = (start + result.size()) == selectItems.size();
        return new FloatResult(result, isEnd);
    }

    /**
     * 获取枚举字段
     *
     * @param calItem     计算项
     * @param start       下标
     * @param searchValue 搜索框的值
     * @return 分页对象
     */
    private FloatResult getEnumItemFloatList(CalItem calItem, int start, String searchValue) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
        DynamicProperty property = mainEntityType.getProperty(calItem.getPropertyField());
        // A property that is missing or not a combo raises KDBizException; the calling handler
        // catches it and logs it.
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            List<ValueMapItem> comboItems = prop.getComboItems();
            // A null option list returns null, which hides the float on a click.
            if (comboItems == null) {
                return null;
            }

            if (HRStringUtils.isNotEmpty(searchValue)) {
                // Filters on each option's display name in the current locale, using a
                // case-sensitive substring match.
                comboItems = comboItems.stream().filter(item -> item.getName().getLocaleValue().contains(searchValue)).collect(Collectors.toList());
            }

            List<SelectItem> selectItems = comboItems.stream().skip(start).limit(20).map(item
                            -> SelectItem.getSelectItemByValueMapItem(calItem, item))
                    .collect(Collectors.toList());
            // The end flag is computed against the filtered count; 25 options read from start 20
            // give 5 items and 20 + 5 == 25, so isEnd is true.
            boolean isEnd = (start + selectItems.size()) == comboItems.size();
            return new FloatResult(selectItems, isEnd);
        } else {
            throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", calItem.getPropertyField(), calItem.getEntityNumber()));
        }
    }


    /**
     * 渲染字段树
     */
    void renderFieldTree() {
        try {
            DynamicObject warnTplDy = (DynamicObject) this.getModel().getValue("warnscene");
            List<FieldTreeNode> fieldTreeNodes = Collections.emptyList();
            List<WarnCalFieldBo> allCalculateFields = Collections.emptyList();
            List<TreeNodeItem> treeNodeItems = Collections.emptyList();
            if (warnTplDy != null) {
                // 服务提供的标准对象字段树
                fieldTreeNodes = CalFieldHelper.getAllEntityFieldsByTree(warnTplDy);
                allCalculateFields = CalFieldHelper.getAllCalculateFields(warnTplDy);
                // The empty parent id makes each top-level field node a root and expands it.
                treeNodeItems = transToTreeOrCalItemList("", fieldTreeNodes);

                // 过滤出有效的计算字段
                if (allCalculateFields != null && !allCalculateFields.isEmpty()) {
                    TreeNodeItem calFieldRootTreeNodeItem = getCalFieldRootTreeNodeItem();
                    // This adds to the list built by transToTreeOrCalItemList; the immutable empty
                    // lists above are only used when no scene is selected.
                    treeNodeItems.add(calFieldRootTreeNodeItem);

                    // 计算字段树
                    for (WarnCalFieldBo warnCalFieldBo : allCalculateFields) {
                        treeNodeItems.add(transCalFieldBoToCalItem(calFieldRootTreeNodeItem.getId(), warnCalFieldBo));
                    }
                }
            }

            // The caches are written before the tree is loaded, so the tree shown always matches
            // what the click, double-click and search handlers read back.
            updateCache(treeNodeItems, fieldTreeNodes, allCalculateFields);
            // 加载树
            Optional<List<TreeNode>> optionalTreeNodes = FormulaTreeNodeUtils.loadTreeNodeItemList(treeNodeItems);
            TreeView treeView = this.getView().getControl(FIELD_TREE_VIEW);
            if (optionalTreeNodes.isPresent()) {
                List<TreeNode> treeNodes = optionalTreeNodes.get();
                treeView.deleteAllNodes();
                treeView.addNodes(treeNodes);
            } else {
                // The tree is cleared even when the loader returns nothing, so nodes from a
                // previous scene never remain.
                treeView.deleteAllNodes();
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * FieldTreeNode转换为CalItem list
     *
     * @param parentId       父节点id
     * @param fieldTreeNodes 节点列表
     * @return 转换后的计算项list
     */
    private List<TreeNodeItem> transToTreeOrCalItemList(String parentId, List<FieldTreeNode> fieldTreeNodes) {
        List<TreeNodeItem> treeNodeItems = Lists.newArrayListWithExpectedSize(10);
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            TreeNodeItem treeNodeItem = transToTreeOrCalItem(parentId, fieldTreeNode);
            List<FieldTreeNode> children = fieldTreeNode.getChildren();
            treeNodeItems.add(treeNodeItem);
            if (children == null || children.isEmpty()) {
                continue;
            }

            treeNodeItem.setHasChild(true);
            List<TreeNodeItem> childNodes = transToTreeOrCalItemList(treeNodeItem.getId(), children);
            treeNodeItems.addAll(childNodes);
            // A parent's own selected flag is replaced: it is shown only when some descendant is
            // shown, so a group with two fields, one selected, is shown.
            treeNodeItem.setShow(childNodes.stream().anyMatch(TreeNodeItem::isShow));
        }

        return treeNodeItems;
    }

    private TreeNodeItem getCalFieldRootTreeNodeItem() {
        // A new root is built on every render and expanded; its id becomes the parent id of every
        // calculated-field item.
        TreeNodeItem rootItem = new TreeNodeItem("", "calField", "", CAL_FIELD_TREE_NODE_NAME.loadKDString());
        rootItem.setExpand(true);
        return rootItem;
    }

    /**
     * Calculated fields become leaf CalItems whose id and unique code are the field number; no
     * entity number or property field is set here.
     */
    private TreeNodeItem transCalFieldBoToCalItem(String parentId, WarnCalFieldBo calFieldBo) {
        CalItem calItem = new CalItem();
        calItem.setId(calFieldBo.getFieldNumber());
        calItem.setParentId(parentId);
        calItem.setCheckUniqueCode(false);
        calItem.setUniqueCode(calFieldBo.getFieldNumber());
        calItem.setHasChild(false);
        calItem.setName(calFieldBo.getFieldName().getLocaleValue());
        calItem.setItemCategory("");
        calItem.setDataType(transDataTypeEnum(calFieldBo.getValueType()));
        // A null selected flag counts as not shown.
        calItem.setShow(calFieldBo.getSelected() != null && calFieldBo.getSelected());
        return calItem;
    }

    /**
     * FieldTreeNode转换为CalItem对象
     *
     * @param parentId  父节点id
     * @param treeNode  节点对象
     * @return 转换后的计算项对象
     */
    private TreeNodeItem transToTreeOrCalItem(String parentId, FieldTreeNode treeNode) {
        TreeNodeItem item;
        // Field nodes become CalItems identified by field alias; other nodes become plain
        // TreeNodeItems identified by number, so only field nodes can reach the item map in
        // updateCache.
        if (treeNode.getField()) {
            item = new CalItem();
        } else {
            item = new TreeNodeItem();
        }
        item.setCheckUniqueCode(false);
        // id 获取，如果为属性获取fieldAlias,管理视图的获取number
        if (treeNode.getField()) {
            item.setId(treeNode.getFieldAlias());
            item.setUniqueCode(treeNode.getFieldAlias());
        } else {
            item.setId(treeNode.getNumber());
            item.setUniqueCode(treeNode.getNumber());
        }

        item.setItemCategory("");
        item.setParentId(parentId);
        if (HRStringUtils.isEmpty(parentId)) {
            item.setExpand(true);
        }
        item.setName(treeNode.getName().getLocaleValue());
        String baseDataNum = treeNode.getBaseDataNum();
        String enumEntityNum = treeNode.getEnumEntityNum();
        if (item instanceof CalItem) {
            CalItem calItem = (CalItem) item;
            calItem.setDataType(transDataTypeEnum(treeNode.getValueType()));
            // Base data takes precedence when a node has both a base-data number and an enum
            // entity number.
            if (HRStringUtils.isNotEmpty(baseDataNum)) {
                calItem.setItemType(CalItemTypeEnum.BASE_DATA);
                calItem.setEntityNumber(baseDataNum);
                // For base data the property is resolved against the node's own entity, while the
                // item's entity number is the referenced base-data entity.
                IDataEntityProperty property = WarnObjUtils.parseFieldAliasGetProperty(treeNode.getEntityNumber(), treeNode.getFieldAlias(), mainEntityTypeUtil);
                calItem.setPropertyField(property.getName());
            } else if (HRStringUtils.isNotEmpty(enumEntityNum)) {
                calItem.setItemType(CalItemTypeEnum.ENUM);
                calItem.setEntityNumber(enumEntityNum);
                // For enums the property is resolved against the enum entity number just stored on
                // the item, not the node's own entity.
                IDataEntityProperty property = WarnObjUtils.parseFieldAliasGetProperty(calItem.getEntityNumber(), treeNode.getFieldAlias(), mainEntityTypeUtil);
                calItem.setPropertyField(property.getName());
            } else {
                calItem.setItemType(CalItemTypeEnum.BASIC);
            }
        }

        item.setShow(treeNode.getSelected() != null && treeNode.getSelected());
        return item;
    }

    /**
     * Maps a complexobj value-type key to the formula DataTypeEnum: STRING and LOCALESTRING give
     * TEXT, BOOLEAN gives BOOLEAN, DATETIME gives DATE, BIGDECIMAL and LONG give NUM, INTEGER
     * gives INT. Any other key, including null, returns null.
     */
    private DataTypeEnum transDataTypeEnum(String valueType) {
        if (kd.hr.hbp.common.model.complexobj.DataTypeEnum.STRING.getDataTypeKey().equals(valueType)
                || kd.hr.hbp.common.model.complexobj.DataTypeEnum.LOCALESTRING.getDataTypeKey().equals(valueType)) {
            return DataTypeEnum.TEXT;
        } else if (kd.hr.hbp.common.model.complexobj.DataTypeEnum.BOOLEAN.getDataTypeKey().equals(valueType)) {
            return DataTypeEnum.BOOLEAN;
        } else if (kd.hr.hbp.common.model.complexobj.DataTypeEnum.DATETIME.getDataTypeKey().equals(valueType)) {
            return DataTypeEnum.DATE;
        } else if (kd.hr.hbp.common.model.complexobj.DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(valueType)
                || kd.hr.hbp.common.model.complexobj.DataTypeEnum.LONG.getDataTypeKey().equals(valueType)) {
            return DataTypeEnum.NUM;
        } else if (kd.hr.hbp.common.model.complexobj.DataTypeEnum.INTEGER.getDataTypeKey().equals(valueType)) {
            return DataTypeEnum.INT;
        }
        return null;
    }

    private void updateCache(List<TreeNodeItem> treeNodeItems, List<FieldTreeNode> fieldTreeNodes, List<WarnCalFieldBo> warnCalFieldBos) {
        HRPageCache pageCache = new HRPageCache(getPageCache());
        pageCache.put("CACHE_KEY_FIELD_TREE_NODE_LIST", treeNodeItems);
        // Only CalItems go into the id map; Collectors.toMap throws on a duplicate id, which
        // aborts renderFieldTree before the tree is loaded, and the error is logged.
        pageCache.put("CACHE_KEY_FIELD_ITEM_MAP", treeNodeItems.stream().filter(item -> item instanceof CalItem)
                .collect(Collectors.toMap(Item::getId, item -> item)));
        // The field list comes from the uncombined FieldTreeNode tree, so calculated fields are
        // not part of the maps built below.
        List<Map<String, Object>> fieldMap = CalFieldHelper.buildEntityFieldList(fieldTreeNodes, false);
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fieldMap.size());
        Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(fieldMap.size());
        Map<String, String> fieldNameToNumber = Maps.newHashMapWithExpectedSize(fieldMap.size());
        for (Map<String, Object> map : fieldMap) {
            Object nameObj = map.get("fieldName");
            final String name;
            // fieldName may arrive as a plain string or as a serialized LocaleString; it is
            // reduced to the current-locale string and written back, so both cached field lists
            // hold plain names.
            if (nameObj instanceof String) {
                name = (String) nameObj;
            } else {
                LocaleString nameLocaleStr = SerializationUtils.fromJsonString(JSONObject.toJSONString(nameObj), LocaleString.class);
                name = nameLocaleStr.getLocaleValue();
            }
            map.put("fieldName", name);
            String number = (String) map.get("fieldNumber");
            String baseDataNum = (String) map.get("baseDataNum");

            // Only ".name" or ".number" fields with a base-data number are recorded, keyed as
            // "$number$"; "dept.name" is stored as "$dept.name$".
            if ((number.endsWith(".name") || number.endsWith(".number")) && HRStringUtils.isNotEmpty(baseDataNum)) {
                baseDataMap.put("$" + number + "$", baseDataNum);
            }

            String enumEntityNum = (String) map.get("enumEntityNum");
            if (HRStringUtils.isNotEmpty(enumEntityNum)) {
                enumEntityNumMap.put("$" + number + "$", enumEntityNum);
            }

            // Keys use the bracket form the double-click inserts, "[name]"; when two fields share
            // a display name, the later one wins.
            fieldNameToNumber.put("[" + name + "]", number);
        }
        // Keyed by field number; Collectors.toMap throws on a duplicate number, so each field
        // number must be unique in the list.
        pageCache.put("CACHE_KEY_FIELD_NUMBER_TO_IDENTITY_MAP", fieldMap.stream().collect(Collectors.toMap(field -> field.get("fieldNumber"), field -> field)));
        pageCache.put("CACHE_KEY_FIELD_NAME_TO_NUMBER_MAP", fieldNameToNumber);
        pageCache.put("CACHE_KEY_CAL_FIELD_LIST", warnCalFieldBos);
        pageCache.put("CACHE_LEFT_TREE_BASE_DATA_MAP", baseDataMap);
        pageCache.put("CACHE_LEFT_TREE_ENUM_MAP", enumEntityNumMap);
        pageCache.put("CACHE_KEY_FIELD_MAP_LIST", fieldMap);
    }

    /**
     * One page of float values: the items, whether this page reaches the end, and the offset for
     * the next request.
     */
    static class FloatResult {
        private final List<SelectItem> items;
        private final boolean isEnd;
        private int nextStart;

        public FloatResult(List<SelectItem> items, boolean isEnd) {
            this.items = items;
            this.isEnd = isEnd;
            if (items != null) {
                // nextStart defaults to the page size, which is the correct offset only when the
                // page began at 0; customEvent replaces it with start plus page size.
                nextStart = items.size();
            }
        }

        public List<SelectItem> getItems() {
            return items;
        }

        public boolean isEnd() {
            return isEnd;
        }

        public int getNextStart() {
            return nextStart;
        }

        public void setNextStart(int nextStart) {
            this.nextStart = nextStart;
        }
    }
}
