/*
 * Implements a tree-list picker that shows label values grouped under label groups, and narrows
 * both the tree and the list to a computed set of label ids. The ids come from a label scene, an
 * explicit id list and label-object limits passed as custom form parameters, and the set is
 * filtered against the label table. The "type" parameter switches between add mode and search
 * mode, which differ in which scene entries count, which filters apply and how rows are ordered.
 * getLabelIdsByScene writes a map from label id to scene sort index into the page cache, and the
 * list data provider reads it back to order rows in add mode. The data provider also swaps each
 * row's id for its label value entry id, and the row-click listener then resolves the selected ids
 * to label value text.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/***
 * 用TreeList使用
 */
public class LabelValueF7TreeListPlugin extends AbstractTreeListPlugin {
    /**
     * Used only to record entries in the labelObjectIds and labelIds parameters that fail to
     * parse.
     */
    private static final Log LOGGER = LogFactory.getLog(LabelValueF7TreeListPlugin.class);
    /**
     * Mode used whenever the "type" parameter is anything other than exactly "add", including when
     * it is absent.
     */
    private static final String F7_TYPE_SEARCH = "search";
    private static final String F7_TYPE_ADD = "add";

    @Override
    public void initialize() {
        super.initialize();

        // In add mode the include-disabled checkbox is hidden, so setFilter's add branch always
        // requires enabled labels.
        if (F7_TYPE_ADD.equals(getF7Type())) {
            this.getView().setVisible(false, "containdisabled");
        } else if (F7_TYPE_SEARCH.equals(getF7Type())) {
            BillList billList = (BillList) this.getControl("billlistap");
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                // Only the column bound to "enable" is touched, and only in search mode, where
                // disabled labels can be listed.
                if ("enable".equals(column.getListFieldKey()))
                    column.setVisible(63);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String changeKey = args.getProperty().getName();
        // The list is refreshed so it reloads with the enable filter that setFilter derives from
        // this checkbox.
        if ("containdisabled".equals(changeKey)) {
            // 刷新标签
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * Only an exact "add" returns add mode; null, empty or any other value falls back to search.
     */
    private String getF7Type() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // 默认为查询
        if (F7_TYPE_ADD.equals(type))
            return F7_TYPE_ADD;
        return F7_TYPE_SEARCH;
    }

    /**
     * Accepts a Long or a numeric String, so "123" gives 123L; an empty string or any other type,
     * such as Integer, gives null, and a non-numeric string makes Long.parseLong throw
     * NumberFormatException.
     */
    private Long getLabelSceneId() {
        Object cusSceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
        if (cusSceneId instanceof Long) {
            return (Long) cusSceneId;
        } else if (cusSceneId instanceof String) {
            String str = (String) cusSceneId;
            if (HRStringUtils.isEmpty(str))
                return null;
            else
                return Long.parseLong(str);
        }
        return null;
    }

    /**
     * Same conversion rules as getLabelSceneId, applied to the single labelObjectId parameter.
     */
    private Long getLabelObjectId() {
        Object labelObjectId = this.getView().getFormShowParameter().getCustomParam("labelObjectId");
        if (labelObjectId instanceof Long) {
            return (Long) labelObjectId;
        } else if (labelObjectId instanceof String) {
            String str = (String) labelObjectId;
            if (HRStringUtils.isEmpty(str))
                return null;
            else
                return Long.parseLong(str);
        }
        return null;
    }

    /**
     * Parses a comma-separated String, so "1,,x,3" gives [1, 3]: empty pieces are skipped and
     * unparsable ones are logged and dropped. An empty string or a non-String parameter gives null
     * rather than an empty list.
     */
    private List<Long> getLabelObjectIds() {
        Object labelObjectIds = this.getView().getFormShowParameter().getCustomParam("labelObjectIds");
        if (labelObjectIds instanceof String) {
            String str = (String) labelObjectIds;
            if (HRStringUtils.isEmpty(str))
                return null;

            String[] ids = str.split(",");
            List<Long> labelObjectIdList = new ArrayList<>(10);

            for (String id : ids) {
                if (HRStringUtils.isEmpty(id))
                    continue;
                try {
                    labelObjectIdList.add(Long.parseLong(id));
                } catch (Exception exp) {
                    LOGGER.error("custom params labelObjectIds error! : {}", labelObjectIds);
                    LOGGER.error(exp);
                }
            }

            return labelObjectIdList;
        }
        return null;
    }

    /**
     * Same parsing as getLabelObjectIds, applied to the labelIds parameter.
     */
    private List<Long> getLabelIds() {
        Object labelIds = this.getView().getFormShowParameter().getCustomParam("labelIds");
        if (labelIds instanceof String) {
            String str = (String) labelIds;
            if (HRStringUtils.isEmpty(str))
                return null;

            String[] ids = str.split(",");
            List<Long> labelIdList = new ArrayList<>(10);

            for (String id : ids) {
                if (HRStringUtils.isEmpty(id))
                    continue;
                try {
                    labelIdList.add(Long.parseLong(id));
                } catch (Exception exp) {
                    LOGGER.error("custom params labelIds error! : {}", labelIds);
                    LOGGER.error(exp);
                }
            }

            return labelIdList;
        }
        return null;
    }

    private String getLabelSceneNumber() {
        // A non-String parameter makes this cast throw ClassCastException.
        return (String) this.getView().getFormShowParameter().getCustomParam("sceneNumber");
    }


    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
    }

    /**
     * Builds the label id set shared by initializeTree and setFilter. Scene labels are gathered
     * first, then the explicit labelIds are appended. The result is the ids of type "10", status
     * "C" labels that also pass the object limits. Each call queries again and, when a scene is
     * given, rewrites the page cache.
     */
    private List<Long> getLabelIdList() {
        List<Long> labelIdList = new ArrayList<>(10);

        // 场景有效时使用场景
        Long labelSceneId = getLabelSceneId();
        String labelSceneNumber = getLabelSceneNumber();
        // The scene is consulted when a non-zero id or a non-empty number is supplied; which of
        // the two wins is settled in getLabelIdsByScene.
        if ((labelSceneId != null && labelSceneId != 0L) || HRStringUtils.isNotEmpty(labelSceneNumber)) {
            // 使用场景来获取到标签
            labelIdList.addAll(getLabelIdsByScene(labelSceneId, labelSceneNumber));
        }

        // 使用对象是使用场景，当使用方式是使用时，场景无标签则返回空
        if (F7_TYPE_ADD.equals(getF7Type()) && labelIdList.size() == 0)
            return labelIdList;

        // 用户手动指定标签
        List<Long> pLabelIds = getLabelIds();
        if (pLabelIds != null && pLabelIds.size() > 0) {
            labelIdList.addAll(pLabelIds);
        }

        // 取到实际的标签
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter("type", QCP.equals, "10"));
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // With no collected ids there is no id restriction, so every type "10", status "C" label
        // matching the object limits is returned.
        if (labelIdList.size() > 0)
            filterList.add(new QFilter("id", QCP.in, labelIdList));

        // 检查对象
        Long labelObjectId = getLabelObjectId();
        // A single labelObjectId and the labelObjectIds list can both be present; each is added as
        // a separate filter on the label's range entries.
        if (labelObjectId != null && labelObjectId != 0L) {
            filterList.add(new QFilter("entryentityrange.labelobject.id", QCP.equals, labelObjectId));
        }

        List<Long> pLabelObjectIds = getLabelObjectIds();
        if (pLabelObjectIds != null && pLabelObjectIds.size() > 0) {
            filterList.add(new QFilter("entryentityrange.labelobject.id", QCP.in, pLabelObjectIds));
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_label");
        DynamicObject[] labels = serviceHelper.query("id,name,number", filterList.toArray(new QFilter[0]));

        // The collected ids are replaced by the ids the query returned, so ids that fail the type,
        // status or object filters drop out.
        labelIdList = Arrays.stream(labels).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

        return labelIdList;
    }

    /**
     * Loads one scene and keeps its entries whose label has type "10". In search mode every such
     * entry counts; in add mode only entries flagged bizlabel do. Each kept label's bizindex is
     * recorded under its id as a string.
     */
    private List<Long> getLabelIdsByScene(Long labelSceneId, String labelSceneNumber) {
        List<Long> labelIds = new ArrayList<>(10);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_labelscene");
        List<QFilter> filterList = new ArrayList<>(10);
        // A non-zero id wins over the number when both are given. Id -1 is used when neither is given.
        if (labelSceneId != null && labelSceneId != 0L) {
            filterList.add(new QFilter("id", QCP.equals, labelSceneId));
        } else if (HRStringUtils.isNotEmpty(labelSceneNumber)) {
            filterList.add(new QFilter("number", QCP.equals, labelSceneNumber));
        } else {
            filterList.add(new QFilter("id", QCP.equals, -1L));
        }

        DynamicObject scene = serviceHelper.loadDynamicObject(filterList.toArray(new QFilter[0]));
        Map<String, String> labelSortNumber = new HashMap<>(16);

        if (scene != null && scene.get("entryentity") != null) {
            scene.getDynamicObjectCollection("entryentity").forEach(item -> {
                if (item != null && item.get("label") != null) {
                    if ("10".equals(item.getDynamicObject("label").get("type"))) {
                        if ((F7_TYPE_ADD.equals(getF7Type()) && item.getBoolean("bizlabel")) || F7_TYPE_SEARCH.equals(getF7Type())) {
                            labelIds.add(item.getDynamicObject("label").getLong("id"));
                            labelSortNumber.put(String.valueOf(item.getDynamicObject("label").getLong("id")), item.getString("bizindex"));
                        }
                    }
                }
            });
        }

        // Shares the id-to-bizindex map with beforeCreateListDataProvider, which reads the page
        // cache to order rows in add mode.
        this.getPageCache().put(labelSortNumber);

        return labelIds;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getControl("billlistap");
        // Replaces the names of clicked rows with their label value text.
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowClick(evt);

                ListSelectedRowCollection selectRows = evt.getListSelectedRowCollection();
                if (selectRows != null) {
                    // The selected primary keys are looked up as label value ids, which matches
                    // the id swap done in the list data provider.
                    DynamicObject[] labelValueDyns = LblHelperConstants.labelValueServiceHelper.query("id,value", new QFilter[]{new QFilter("id", QCP.in, selectRows.getPrimaryKeyValues())});
                    Map<String, String> labelValueMap = new HashMap<>(16);
                    if (labelValueDyns != null && labelValueDyns.length > 0) {
                        for (DynamicObject labelValueDyn : labelValueDyns) {
                            labelValueMap.put(String.valueOf(labelValueDyn.get("id")), labelValueDyn.getString("value"));
                        }
                    }
                    // Rows whose key has no matching label value keep their existing name.
                    selectRows.forEach(item -> {
                        if (labelValueMap.containsKey(String.valueOf(item.getPrimaryKeyValue())))
                            item.setName(labelValueMap.get(String.valueOf(item.getPrimaryKeyValue())));
                    });

                    // The current row is renamed separately, and only when it has a key that was
                    // found.
                    ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
                    if (selectedRow != null && selectedRow.getPrimaryKeyValue() != null && labelValueMap.containsKey(String.valueOf(selectedRow.getPrimaryKeyValue())))
                        selectedRow.setName(labelValueMap.get(String.valueOf(selectedRow.getPrimaryKeyValue())));

                }

            }
        });
    }

    @Override
    public void initializeTree(EventObject e) {
        String str = (String) this.getView().getFormShowParameter().getCustomParam("labelentityinfos");
        // 标签分组
        DynamicObject rootLabelGroup = LblHelperConstants.labelGroupServiceHelper.queryOne("id,name,number", new QFilter("id", QCP.equals, LabelConstants.VAL_PUBLIC_LABEL_GROUP_ID));
        // The public label group is the tree root and has an empty parent id; queryOne must find
        // that group, or getString is called on its result.
        TreeNode root = new TreeNode("", String.valueOf(LabelConstants.VAL_PUBLIC_LABEL_GROUP_ID), rootLabelGroup.getString("name"));
        root.setIsOpened(true);

        List<Long> labelIds = getLabelIdList();
        if (labelIds != null && labelIds.size() > 0) {
            List<QFilter> filterList = new ArrayList<>(10);
            filterList.add(new QFilter("type", QCP.equals, "10"));
            // Add mode also requires enabled labels here, matching the enable filter setFilter
            // applies in that mode.
            if (F7_TYPE_ADD.equals(getF7Type()))
                filterList.add(new QFilter("enable", QCP.equals, "1"));
            filterList.add(new QFilter("id", QCP.in, labelIds));
            DynamicObject[] labelDyns = LblHelperConstants.labelServiceHelper.query("id,group,group.id,group.longnumber", filterList.toArray(new QFilter[0]));
            if (labelDyns != null && labelDyns.length > 0) {

                Set<String> groupNumberSet = new HashSet<>(16);
                groupNumberSet.add(rootLabelGroup.getString("number"));
                // Every segment of each group's dotted longnumber is kept, so "A.A01.A0101" keeps
                // A, A01 and A0101, and each ancestor of a used group stays in the tree. The
                // root's own number is added first so the root always passes.
                for (DynamicObject labelDyn : labelDyns) {
                    if (labelDyn.getDynamicObject("group") != null) {
                        String longnumber = labelDyn.getDynamicObject("group").getString("longnumber");
                        if (HRStringUtils.isNotEmpty(longnumber)) {
                            String[] numbers = longnumber.split("\\.");
                            groupNumberSet.addAll(Arrays.stream(numbers).collect(Collectors.toSet()));
                        }
                    }
                }

                this.getTreeModel().getTreeFilter().add(new QFilter("number", QCP.in, groupNumberSet));

            } else {
                // When no label qualifies, a filter on id 0 is applied instead of the group
                // filter.
                this.getTreeModel().getTreeFilter().add(new QFilter("id", QCP.equals, 0L));
            }
        } else {
            this.getTreeModel().getTreeFilter().add(new QFilter("id", QCP.equals, 0L));
        }

        this.getView().setVisible(false, "cardview");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // getLabelIdList is computed again here, so the list and the tree are restricted by
        // separate queries.
        e.getQFilters().add(new QFilter("id", QCP.in, getLabelIdList()));
        e.getQFilters().add(new QFilter("status", QCP.equals, "C"));
        if (F7_TYPE_ADD.equals(getF7Type())) {
            e.getQFilters().add(new QFilter("enable", QCP.equals, "1"));
            // Add mode orders by newest first here, but the data provider re-sorts each fetched
            // page by scene index.
            e.setOrderBy("createtime desc");
        } else if (F7_TYPE_SEARCH.equals(getF7Type())) {
            e.getQFilters().add(new QFilter("type", QCP.equals, "10"));
            // The enable filter is added only when the checkbox holds Boolean false; a non-Boolean
            // value leaves disabled labels in.
            if (getModel().getValue("containdisabled") instanceof Boolean) {
                if (!(Boolean) getModel().getValue("containdisabled")) {
                    e.getQFilters().add(new QFilter("enable", QCP.equals, "1"));
                }
            }
            e.setOrderBy("group.index,index,number,entryentitylabelvalue.labelvalue  asc");
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The scene sort map and the mode are captured once when the provider is created; later
        // page-cache writes do not reach this provider.
        Map<String, String> labelSortNumber = getPageCache().getAll();
        String openType = getF7Type();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection originalDataCol = super.getData(start, limit);
                if (originalDataCol != null && originalDataCol.size() > 0) {
                    if (F7_TYPE_ADD.equals(openType)) {
                        // Sorting happens on each fetched page, between start and start + limit,
                        // so ordering holds only within a page.
                        originalDataCol.sort(new Comparator<DynamicObject>() {
                            @Override
                            public int compare(DynamicObject o1, DynamicObject o2) {
                                String o1SortNumber = labelSortNumber.get(String.valueOf(o1.getLong("id")));
                                String o2SortNumber = labelSortNumber.get(String.valueOf(o2.getLong("id")));

                                // An empty or "0" index counts as unsorted. Two unsorted rows fall
                                // through to the number comparison, and an unsorted row sorts
                                // before a sorted one.
                                if ((HRStringUtils.isEmpty(o1SortNumber) || "0".equals(o1SortNumber))
                                        && (HRStringUtils.isEmpty(o2SortNumber) || "0".equals(o2SortNumber))) {

                                } else {
                                    if (HRStringUtils.isEmpty(o1SortNumber) || "0".equals(o1SortNumber))
                                        return -1;
                                    if (HRStringUtils.isEmpty(o2SortNumber) || "0".equals(o2SortNumber))
                                        return 1;
                                    // Indexes are compared as strings, so "10" sorts before "9".
                                    if (o1SortNumber.compareTo(o2SortNumber) != 0)
                                        return o1SortNumber.compareTo(o2SortNumber);
                                }

                                if (o1.getString("number").compareTo(o2.getString("number")) != 0)
                                    return o1.getString("number").compareTo(o2.getString("number"));

                                // Only o1 is checked for the label value property before both rows
                                // are compared on it.
                                if (o1.containsProperty("entryentitylabelvalue.labelvalue")) {
                                    return o1.getString("entryentitylabelvalue.labelvalue").compareTo(o2.getString("entryentitylabelvalue.labelvalue"));
                                }

                                return 0;
                            }
                        });
                    }

                    for (DynamicObject labelDyn : originalDataCol) {
                        if (labelDyn != null && labelDyn.containsProperty("entryentitylabelvalue.id")) {
                            // Each row's id is replaced by its label value entry id, so a selected
                            // row identifies a label value rather than a label.
                            labelDyn.set("id", labelDyn.get("entryentitylabelvalue.id"));
                        }
                    }
                }
                return originalDataCol;
            }
        });
    }
}
