/*
 * Builds the data-permission panel for one business function of a role, shown inside a main role
 * page. A cloud → app → entity tree is built from the main page's cache, and clicking an entity
 * node fills two grids: data rules bound to permission items, and rules bound to base-data
 * properties. Pickers, popups and field changes first stage their values in this page's cache
 * (entityNum, permItem, rowKey, bdPropField and similar keys). setDataToParent then merges those
 * values into the shared RoleDataPermModel in the main page's cache, and the grid is rebuilt from
 * that model. The same plugin also lays out the organization custom control and the dimension
 * groups, which can be copied and removed. beforeBindData loads everything under a distributed
 * lock, and afterBindData re-selects the tree node last chosen for this function.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermDataRuleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;
import kd.hr.hrcs.formplugin.web.perm.role.BdDataRuleBeforeQuickAddListener;
import kd.hr.hrcs.formplugin.web.perm.role.DataRuleBeforeQuickAddListener;

/**
 * Description 自定义控件容器控件
 */
@ExcludeFromJacocoGeneratedReport
public class HRDataPermCtrlContainerPlugin extends CustomCtrlPlugin implements RowClickEventListener, TreeNodeClickListener {

    private static final Log LOGGER = LogFactory.getLog(HRDataPermCtrlContainerPlugin.class);
    /**
     * Key of the multi-select permission-item column in the data-rule grid. Values are read from
     * and written to it by row index in handleDataRuleReturn and updateRuleEntryView.
     */
    private final String PERMITEM = "permitem1";
    private final String DATARULE = "datarule1";
    private final String BDDATARULE = "bddatarule1";
    /**
     * Per-instance cache from app id to localized app name. addCloudNode fills it lazily, so later
     * tree rebuilds on the same plugin instance skip the RoleServiceHelper.getAppName lookup for
     * apps already seen.
     */
    private Map<String, String> appNameMapCach = Maps.newHashMapWithExpectedSize(16);
    /**
     * Per-instance cache from app id to a two-entry map holding the "id" and "name" of the cloud
     * that owns the app. addCloudNode fills it from BizCloudServiceHelp the first time each app is
     * met.
     */
    private Map<String, Map<String, String>> cloudNameIdMapCach = Maps.newHashMapWithExpectedSize(16);
    /**
     * Column alias read by getEntityMap; it must match the alias given to the entity id column in
     * the query built by getEntityDesignDs.
     */
    private static final String ENT_NUM = "ent_num";
    private static final String ENTITY_DESIGN_DS = "entityDesignDS";
    /**
     * Reassigned from control "treeviewap" in several lifecycle methods. beforeDoOperation reads
     * its focus state to find the selected entity.
     */
    private TreeView dataRuleTreeView;
    /**
     * 实体ID-实体名称
     */
    private static Map<String, String> entityNumNameMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Wires every listener the panel needs: the add-group button, tree node clicks, row clicks on
     * both rule grids, the F7 pre-select hook for the three base-data fields, the tree search box,
     * and the quick-add hooks of the two rule fields.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners("btnadddimgrp");

        // This plugin itself receives tree clicks, so treeNodeClick runs both for user clicks and
        // for the programmatic treeNodeClick calls made by search and afterBindData.
        dataRuleTreeView = this.getControl("treeviewap");
        dataRuleTreeView.addTreeNodeClickListener(this);

        EntryGrid entryGrid = this.getControl("entryentity_datarule1");
        entryGrid.addRowClickListener(this);

        EntryGrid bdEntryGrid = this.getControl("entryentity_bddatarule1");
        bdEntryGrid.addRowClickListener(this);

        BasedataEdit bddataRule = this.getControl("bddatarule1");
        bddataRule.addBeforeF7SelectListener(this);

        BasedataEdit permitem = this.getControl("permitem1");
        permitem.addBeforeF7SelectListener(this);

        BasedataEdit datarule = this.getControl("datarule1");
        datarule.addBeforeF7SelectListener(this);

        Search allFuncPermSearch = this.getControl("searchap");
        // Search works on the flat list "treeNodeInfos" saved by addCloudNode. Pressing Enter
        // again with unchanged text steps to the next stored hit. New text rescans the list and
        // starts again from the first hit.
        allFuncPermSearch.addEnterListener(new SearchEnterListener() {
            @ExcludeFromJacocoGeneratedReport
            @Override
            public void search(SearchEnterEvent see) {
                IPageCache pageCache = getView().getPageCache();
                TreeView tv = getView().getControl("treeviewap");
                String searchText = see.getText();
                // Empty text leaves the tree untouched, and the last search state stays cached.
                if (StringUtils.isNotEmpty(searchText)) {
                    // 前一次搜索结果与下一次搜索结果一致
                    String lastSearchText = pageCache.get("lastSearchText");
                    // Same text as last time: cycle through the cached hits instead of searching
                    // again.
                    if (searchText.equals(lastSearchText)) {
                        // 通过结果列表获得搜索命中结果
                        String searchResultStr = pageCache.get("searchResult");
                        if (StringUtils.isNotEmpty(searchResultStr)) {
                            List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr,
                                    String[].class);
                            // searchIndex points at the next hit to show and wraps to the start.
                            // Example: three hits with index "3" stored after the third hit, so
                            // the next Enter resets it to 0 and the first hit is shown again.
                            int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
                            if (searchIndex == searchResult.size()) {
                                searchIndex = 0;
                            }
                            // Each cached hit is a three-element array of display text, node id
                            // and parent node id, in the order addCloudNode writes it.
                            String[] searchInfo = searchResult.get(searchIndex);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            // The index for the next Enter is stored before focusing, so a failure
                            // in the focus or click steps does not repeat the same hit.
                            pageCache.put("searchIndex", searchIndex + 1 + "");
                            tv.focusNode(treeNode);
                            // 触发节点单击事件
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                            // Focusing alone does not open collapsed ancestors, so expendNode
                            // expands them according to the node's type.
                            expendNode(tv, treeNode);
                            return;
                        } else {
                            // 没找到结果
                            getView().showTipNotification(ResManager.loadKDString("\u627e\u4e0d\u5230\u5bf9\u5e94\u67e5\u8be2\u7ed3\u679c\u3002",
                                    "AdminGroupTreeListPlugin_13", "bos-permission-formplugin", new Object[0]));
                        }
                    } else {
                        // 最新一次的查询，要从搜索命中结果列表中重新进行查询
                        List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(
                                pageCache.get("treeNodeInfos"), String[].class);
                        // 最后的搜索结果
                        List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
                        // 通过 treeNodeInfos 获得全部数据，然后对文本进行再过滤
                        for (String[] treeNodeInfo : treeNodeInfos) {
                            // Plain case-sensitive substring match on the node's display text,
                            // covering cloud, app and entity nodes alike.
                            if (treeNodeInfo[0].contains(searchText)) {
                                searchResult.add(treeNodeInfo);
                            }
                        }
                        // No hits: a tip is shown. lastSearchText is not updated, so the next
                        // Enter searches again.
                        if (CollectionUtils.isEmpty(searchResult)) {
                            // 找不到对应查询结果
                            getView().showTipNotification(ResManager.loadKDString("\u627e\u4e0d\u5230\u5bf9\u5e94\u67e5\u8be2\u7ed3\u679c\u3002",
                                    "AdminGroupTreeListPlugin_13", "bos-permission-formplugin", new Object[0]));
                        } else {
                            // Caching the hits and the text sends the next Enter with the same
                            // text into the cycling branch above. The index is set to "1" because
                            // hit 0 is shown right now.
                            pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
                            pageCache.put("lastSearchText", searchText);
                            String[] searchInfo = searchResult.get(0);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            // 定位到结果列表第二项
                            pageCache.put("searchIndex", "1");
                            tv.focusNode(treeNode);
                            // 触发节点单击事件
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                            expendNode(tv, treeNode);
                        }
                    }
                }
            }
        });

        BasedataEdit dataruleField = this.getControl("datarule1");
        // The entity number is read from the page cache once, at registration time, and handed to
        // the quick-add listener.
        dataruleField.addBeforeQuickAddNewListener(new DataRuleBeforeQuickAddListener(getPageCache().get("entityNum")));

        BasedataEdit bddataruleField = this.getControl("bddatarule1");
        // getPropEntityNum is evaluated once, at registration, against the bd grid's current row
        // at that moment.
        bddataruleField.addBeforeQuickAddNewListener(new BdDataRuleBeforeQuickAddListener(this.getPropEntityNum()));
    }

    /**
     * Returns the "number" of the base data in the propkeysrc1 cell of the current base-data rule
     * row, or null when that cell is empty.
     */
    private String getPropEntityNum() {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule1");
        DynamicObject entityDy = (DynamicObject) this.getModel().getValue("propkeysrc1", index);
        if (Objects.isNull(entityDy)) {
            return null;
        }
        String propKeySrc = entityDy.getString("number");

        return propKeySrc;
    }

    /**
     * Node ids are "#"-joined with the node type as the last segment, and the cloud id as the
     * first segment for app and entity nodes. Example: entity "c1#a1#bill#entity" with parent
     * "c1#a1#app" expands the parent, then "c1#cloud", then the root "root#FIRST".
     */
    private void expendNode(TreeView tv, TreeNode treeNode) {
        String id = treeNode.getId();
        String[] treeNodeInfoSplit = id.split("#");
        String nodeType = treeNodeInfoSplit[treeNodeInfoSplit.length - 1];
        if ("entity".equals(nodeType)) {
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
     * Merges the values staged in this page's cache into the shared model in the main page's
     * cache, then writes the model back. The current function's RoleDataPermModel and its
     * app#entity rule map are created when missing. entryKey chooses which grid's staged values
     * apply, and isDelete with selectRows turns the call into a removal of grid rows.
     */
    protected void setDataToParent(String entryKey, boolean isDelete, int[] selectRows) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String mainPageId = formShowParameter.getCustomParam("mainPageId");
        String currentHRbuFunc = formShowParameter.getCustomParam("currentHRbuCaFunc");

        // The main page's cache holds the model shared by all function panels of the role. Reading
        // and writing through it is what makes these edits visible to the main form.
        IPageCache pageCache = new PageCache(mainPageId, false);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(pageCache);
        // 获得缓存中的功能业务组织权限 map
        Map<String, RoleDataPermModel> dataPermModelMap = pageCacheUtil.getDataPermMap();
        // The model is keyed by the function id passed in the show parameter "currentHRbuCaFunc".
        RoleDataPermModel roleDataPermModel = dataPermModelMap.get(currentHRbuFunc);
        if (roleDataPermModel == null) {
            roleDataPermModel = new RoleDataPermModel();
            dataPermModelMap.put(currentHRbuFunc, roleDataPermModel);
        }

        Map<String, RoleDataRuleMainModel> appEntity2DataRuleMap = roleDataPermModel.getAppEntity2DataRules();
        if (CollectionUtils.isEmpty(appEntity2DataRuleMap)) {
            appEntity2DataRuleMap = Maps.newHashMapWithExpectedSize(1);
            roleDataPermModel.setAppEntity2DataRules(appEntity2DataRuleMap);
        }

        // Data-rule grid: reads the entity, app, row key, permission-item JSON and rule id that
        // handleDataRuleReturn staged just before calling here.
        if (HRStringUtils.equals("entryentity_datarule1", entryKey)) {
            String entityNum = getPageCache().get("entityNum");
            String appId = getPageCache().get("appId");
            String rowKey = getPageCache().get("rowKey");
            String permItemJson = getPageCache().get("permItem");
            String dataRule = getPageCache().get("dataRule");
            String dataRuleKey = appId + "#" + entityNum;
            RoleDataRuleMainModel roleDataRuleMainModel = appEntity2DataRuleMap.get(dataRuleKey);
            Map<String, RoleDataRuleEntryModel> dataRuleMap;
            Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap;
            // A new main model gets both rule maps seeded with an "emptyFlag" placeholder. The
            // app#entity key then exists even with no real rules, and the grid-building loops skip
            // that key.
            if (Objects.isNull(roleDataRuleMainModel)) {
                roleDataRuleMainModel = new RoleDataRuleMainModel();
                dataRuleMap = Maps.newHashMapWithExpectedSize(16);
                dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
                bdDataRuleMap = Maps.newHashMapWithExpectedSize(16);
                bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
                appEntity2DataRuleMap.put(dataRuleKey, roleDataRuleMainModel);
            } else {
                // An existing but empty rule map gets the placeholder back, so the entity keeps
                // its placeholder-only shape.
                dataRuleMap = roleDataRuleMainModel.getDataRuleMap();
                if (CollectionUtils.isEmpty(dataRuleMap)) {
                    dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
                }

                bdDataRuleMap = roleDataRuleMainModel.getBdDataRuleMap();
                if (CollectionUtils.isEmpty(bdDataRuleMap)) {
                    bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
                }

            }

            // The main model and both maps are put back, so the model holds exactly the map
            // instances that the steps below change.
            appEntity2DataRuleMap.put(dataRuleKey, roleDataRuleMainModel);
            roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
            roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);

            // Rows are matched by their rowkey1 value. removeDataRuleEntry therefore calls this
            // before deleting the grid rows, while those values can still be read.
            if (isDelete) {
                // 删除行处理
                if (selectRows == null) {
                    return;
                }
                for (int index : selectRows) {
                    dataRuleMap.remove(this.getModel().getValue("rowkey1", index));
                }
                // After the last real rule is removed, the placeholder is restored, keeping the
                // entity marked as configured without rules.
                if (CollectionUtils.isEmpty(dataRuleMap)) {
                    dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
                }
            } else {
                // 新增或更新行
                if (HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(appId) || HRStringUtils.isEmpty(permItemJson)) {
                    return;
                }

                // The staged JSON is the id set built in handleDataRuleReturn, read here as a list
                // of strings.
                List<String> permItem = SerializationUtils.fromJsonString(permItemJson, List.class);
                // 检查权限项是否已存在修改其他权限规则内
                Iterator<Map.Entry<String, RoleDataRuleEntryModel>> iterator = dataRuleMap.entrySet().iterator();
                // A permission item may sit in only one rule row of an entity, so the incoming
                // items are stripped from every existing row, and rows left empty are dropped.
                // Example: row A holds [p1,p2] and row B holds [p3]; adding [p3,p1] leaves A with
                // [p2], removes B, and stores the new row with [p3,p1].
                while (iterator.hasNext()) {
                    Map.Entry<String, RoleDataRuleEntryModel> next = iterator.next();
                    String key = next.getKey();
                    RoleDataRuleEntryModel value = next.getValue();
                    List<String> cachPermItems = value.getPermItem();

                    for (String permitem : permItem) {
                        // The placeholder entry and rows with no items are passed over by the
                        // emptiness check.
                        if (!CollectionUtils.isEmpty(cachPermItems) && cachPermItems.contains(permitem)) {
                            // 原权限规则，权限项只有一条，则删除原先规则
                            if (cachPermItems.size() == 1) {
                                cachPermItems.remove(permitem);
                                iterator.remove();
                            } else {
                                // 对原权限规则中的权限项进行删除
                                cachPermItems.remove(permitem);
                            }
                        }
                    }
                }
                // Stored under the grid row's key. An earlier entry for the same row, already
                // stripped of these items above, is replaced.
                RoleDataRuleEntryModel roleDataRuleEntryModel = new RoleDataRuleEntryModel(entityNum, permItem, dataRule);
                dataRuleMap.put(rowKey, roleDataRuleEntryModel);
            }
        } else if (HRStringUtils.equals("entryentity_bddatarule1", entryKey)) {
            // Base-data rule grid: the staged keys here are written by handleBDDataRule and are
            // separate from the data-rule keys.
            String entityNum = getPageCache().get("bdEntityNum");
            String appId = getPageCache().get("bdAppId");
            String dataRule = getPageCache().get("bdDataRule");
            String bdPropField = getPageCache().get("bdPropField");
            // bdPropField is a JSON list of maps, each holding at least "propkey" and
            // "propkeysrc". A missing value leaves the list empty, so an add or update adds
            // nothing.
            List<Map<String, String>> bdPropFieldList = Lists.newArrayListWithCapacity(16);
            if (HRStringUtils.isNotEmpty(bdPropField)) {
                bdPropFieldList = SerializationUtils.fromJsonString(bdPropField, List.class);
            }

            // Same app#entity key as the data-rule branch, so both grids share one
            // RoleDataRuleMainModel per entity.
            String dataRuleKey = appId + "#" + entityNum;
            RoleDataRuleMainModel roleDataRuleMainModel = appEntity2DataRuleMap.get(dataRuleKey);
            Map<String, RoleDataRuleEntryModel> dataRuleMap;
            Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap;
            if (Objects.isNull(roleDataRuleMainModel)) {
                roleDataRuleMainModel = new RoleDataRuleMainModel();
                dataRuleMap = Maps.newHashMapWithExpectedSize(16);
                dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
                bdDataRuleMap = Maps.newHashMapWithExpectedSize(16);
                bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
            } else {
                dataRuleMap = roleDataRuleMainModel.getDataRuleMap();
                if (CollectionUtils.isEmpty(dataRuleMap)) {
                    dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
                }

                bdDataRuleMap = roleDataRuleMainModel.getBdDataRuleMap();
                if (CollectionUtils.isEmpty(bdDataRuleMap)) {
                    bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
                }
            }
            // Written back under the key whether the main model is new or existing. Both map
            // setters run so the model and the local variables agree.
            appEntity2DataRuleMap.put(dataRuleKey, roleDataRuleMainModel);
            roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
            roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
            // Base-data rules are removed by their property key (bdpropkey1), read from the grid
            // before removeBdDataRuleEntry deletes the rows.
            if (isDelete) {
                // 删除行
                if (selectRows == null) {
                    return;
                }
                for (int index : selectRows) {
                    // Base-data rules are keyed by property, so an entity holds at most one
                    // base-data rule per property.
                    bdDataRuleMap.remove(this.getModel().getValue("bdpropkey1", index));
                }
                if (CollectionUtils.isEmpty(bdDataRuleMap)) {
                    bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
                }
            } else {
                // 新增或更新行
                for (Map<String, String> stringStringMap : bdPropFieldList) {
                    // Each returned field becomes an entry keyed by its property key, and all
                    // entries carry the same staged rule id. Entries lacking entity, app or
                    // property key are skipped. Example: two picked fields with rule "" give two
                    // entries with empty rule ids.
                    String propkey = stringStringMap.get("propkey");
                    if (HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(appId) || HRStringUtils.isEmpty(propkey)) {
                        continue;
                    }
                    RoleBdDataRuleEntryModel roleBdDataRuleEntryModel = new RoleBdDataRuleEntryModel(entityNum, dataRule,
                            propkey, stringStringMap.get("propkeysrc"));
                    bdDataRuleMap.put(propkey, roleBdDataRuleEntryModel);
                }
            }
        }

        // Without this write-back the changes would stay in the deserialized map and never reach
        // the main page's cache.
        pageCacheUtil.setDataPerm(dataPermModelMap);
    }

    /**
     * Copies the tree selection (entitynum, app, set by treeNodeClick) into the staged keys of the
     * grid that was clicked. For the base-data grid it also records the current row index, which
     * handleBDDataRule reads for type "2".
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        // Data-rule grid: only the entity and app keys are staged here; the rule and its items are
        // staged later by handleDataRuleReturn.
        if (HRStringUtils.equals("entryentity_datarule1", entryKey)) {
            getPageCache().put("entityNum", getPageCache().get("entitynum"));
            getPageCache().put("appId", getPageCache().get("app"));
        } else if (HRStringUtils.equals("entryentity_bddatarule1", entryKey)) {
            // 基础资料字段行号，点击确定后会携带该参数作为参考 index（区别添加行时与起始行的操作）
            Integer currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule1");
            // The row index is kept as text in the page cache; handleBDDataRule parses it back
            // with Integer.parseInt.
            getPageCache().put("index", currentRowIndex.toString());
            getPageCache().put("bdEntityNum", getPageCache().get("entitynum"));
            getPageCache().put("bdEntityNum.number", getPageCache().get("app"));
            getPageCache().put("bdAppId", getPageCache().get("app"));
        }
    }

    /**
     * The two display checkboxes rebuild the whole tree. Choosing a rule in either grid stages its
     * id and follows the same path as the matching F7 callback.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        if ("alerdysetcheckbox".equals(name) || "showrelate".equals(name)) {
            // 是否显示已分配的功能和只显示业务对象
            this.initBucaFunPermTree();
        } else if ("datarule1".equals(name)) {
            // 数据规则
            ChangeData[] dataArray = evt.getChangeSet();
            // An empty change set, a cleared value or a value without id returns without staging,
            // so clearing the field leaves the stored rule unchanged.
            if (dataArray == null || dataArray.length < 1) {
                return;
            }
            ChangeData data = dataArray[0];
            DynamicObject newValue = (DynamicObject) data.getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }
            String dataRuleId = newValue.getString("id");
            if (HRStringUtils.isEmpty(dataRuleId)) {
                return;
            }
            // Staged for both grids under the same "dataRule" key. handleDataRuleReturn overwrites
            // it again with the resolved scheme.
            getPageCache().put("dataRule", dataRuleId);

            // Type "3" replaces the empty item set with the items already in the current row, so
            // only the rule of that row changes.
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("permitem.id", new HashSet<>());
            returnData.put("entitynum", getPageCache().get("entitynum"));
            returnData.put("app", getPageCache().get("app"));
            returnData.put("datarulescheme", dataRuleId);
            this.handleDataRuleReturn(returnData, "3");
        } else if ("bddatarule1".equals(name)) {
            // Same guards as the data-rule branch above.
            ChangeData[] dataArray = evt.getChangeSet();
            if (dataArray == null || dataArray.length < 1) {
                return;
            }
            ChangeData data = dataArray[0];
            DynamicObject newValue = (DynamicObject) data.getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }
            String dataRuleId = newValue.getString("id");
            if (HRStringUtils.isEmpty(dataRuleId)) {
                return;
            }
            // handleBDDataRule stages the base-data rule separately under "bdDataRule"; this key
            // is the one the data-rule branch reads.
            getPageCache().put("dataRule", dataRuleId);

            // A single map with only the rule id. Type "2" adds the property key and source of the
            // current row before the merge.
            List<Map<String, String>> returnDataList = Lists.newArrayListWithCapacity(16);
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("bdDataRule", dataRuleId);
            returnDataList.add(returnData);
            this.handleBDDataRule(returnDataList, "2");
        }
    }

    /**
     * Builds the control metadata: a main row panel holding a title panel and a content panel with
     * the organization custom control, wrapped in the item "customctrlcontainer". The control's
     * keys are also recorded in a controlMap custom parameter for doBeforeBindData to read.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        super.loadCustomControlMetas(evt);

        Map<String, Map<String, String>> controlMap = new HashMap<>(16);
        Map<String, String> control = new HashMap<>(16);
        // The event source is the show parameter of this form, so custom params set on it here can
        // still be read during data binding.
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();

        String title = ResManager.loadKDString("\u4e1a\u52a1\u7ec4\u7ec7", "HRDataPermCtrlContainerPlugin_3", "hrmp-hrcs-formplugin", new Object[0]);
        String currentHRbuFunc = (String) ((FormShowParameter) evt.getSource()).getCustomParam("currentHRbuCaFunc");
        String currentHRbuFuncDesc = (String) ((FormShowParameter) evt.getSource()).getCustomParam("funcDesc");
        boolean viewStatus = HRStringUtils.equals("1", (String) ((FormShowParameter) evt.getSource()).getCustomParam("viewStatus"));

        // The title text comes from a resource string, and the function description comes from the
        // "funcDesc" parameter.
        FlexPanelAp titlePanel = DynamicControlHelper.addTitle("flexpanel_title", title, currentHRbuFuncDesc, false);

        FlexPanelAp mainPanel = DynamicControlHelper.createRowFlexPanelAp("mainpanel", 1, "row", "stretch", false);

        FlexPanelAp contentPanel = DynamicControlHelper.createRowFlexPanelAp("flexpanel_content", 1, "row", "stretch", false);

        // The empty middle segment is the dimension group, which is "" for the org control.
        // Example: function "F1" gives "F1##org" and vector key "customvector#F1##org".
        // doBeforeBindData builds the same key by joining "customvector", "F1", "" and "org" with
        // "#".
        String controlKey = currentHRbuFunc + "##" + "org";
        String vectorKey = "customvector#" + controlKey;
        String viewVectorKey = "orgcustomview#" + controlKey;
        // The html control id is generated freshly on each load and remembered in the control map
        // under "htmlControlKey".
        String htmlKey = DynamicControlHelper.genControlId("customhtml");
        DynamicControlHelper.createCustomControl(control, contentPanel, vectorKey, htmlKey, viewVectorKey, viewStatus);
        //控件右侧留白
        Padding padding = contentPanel.getStyle().getPadding();
        // Padding is read, changed and set back on the content panel's style.
        padding.setRight("16px");
        contentPanel.getStyle().setPadding(padding);
        Map<String, Object> mapHeadMap = new HashMap<>();
        // The id under which the built panel tree is added to the loaded custom controls.
        mapHeadMap.put("id", "customctrlcontainer");
        mainPanel.getItems().add(titlePanel);
        mainPanel.getItems().add(contentPanel);

        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        items.add(mainPanel.createControl());
        // 【必填】为AM指定容器承载painPanel
        mapHeadMap.put("items", items);
        // The built panel tree is added to the event's items so it is loaded as a custom control.
        evt.getItems().add(mapHeadMap);
        // 加入value map方便定位控件
        control.put("dimensionGroup",  "");
        // These entries let later code find the control's function, dimension, entity type and
        // html key from its vector key.
        control.put("currentHRbuCaFunc", currentHRbuFunc);
        control.put("dimensionNumber", "org");
        control.put("entityNumber", "bos_org");
        control.put("controlType", "customControl");
        control.put("htmlControlKey", htmlKey);
        control.put("controlId", vectorKey);
        controlMap.put(vectorKey, control);

        // Stored on the show parameter so that doBeforeBindData can look up the generated html key
        // and vector key.
        formShowParameter.setCustomParam("controlMap", controlMap);
    }

    /**
     * Dispatches popup results by the action id set on their close callbacks.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // actionId为弹窗对象唯一标识
        String actionId = closedCallBackEvent.getActionId();
        // The batch-setting form returns a map with the same keys built below. Type "1" targets a
        // new position after the existing rows.
        if ("hrcs_datarule_batchset".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnData)) {
                return;
            }
            this.handleDataRuleReturn(returnData, "1");
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            // Each selected key from the field picker is "propkey||propname||propkeysrc" and must
            // carry all three parts. Example: "f1||Name||bd_x" gives propkey f1, propname Name,
            // propkeysrc bd_x.
            ListSelectedRowCollection listSelectedRows = this.getListSelectedRows(closedCallBackEvent);
            if (listSelectedRows == null || listSelectedRows.size() == 0) {
                return;
            }
            // Collecting into a set removes duplicate selections before rows are built.
            Set<String> propkeySet = listSelectedRows.stream().map(row -> {
                String primaryKeyValue = (String) row.getPrimaryKeyValue();
                primaryKeyValue.split("\\|\\|");
                return primaryKeyValue;
            }).collect(Collectors.toSet());

            // One map per picked field. The empty "bdDataRule" means the new property rows start
            // without a rule.
            List<Map<String, String>> returnData = Lists.newArrayListWithCapacity(16);
            for (String propStr : propkeySet) {
                Map<String, String> propMap = Maps.newHashMapWithExpectedSize(16);
                String[] fieldInfo = propStr.split("\\|\\|");
                propMap.put("bdDataRule", "");
                propMap.put("propkey", fieldInfo[0]);
                propMap.put("propname", fieldInfo[1]);
                propMap.put("propkeysrc", fieldInfo[2]);
                returnData.add(propMap);
            }

            // Type "1" appends: the fields are added as new base-data rule entries for the
            // selected entity.
            this.handleBDDataRule(returnData, "1");
        } else if ("bddatarule1".equals(actionId)) {
            // Single-select rule picker: the rule id is the part before "||" of the first selected
            // key. It is written into the current row and then merged as type "2".
            ListSelectedRowCollection listSelectedRows = this.getListSelectedRows(closedCallBackEvent);
            if (listSelectedRows == null) {
                return;
            }
            Integer index = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule1");
            // Only the first selection is used; beforeF7Select sets this picker to single select.
            String fieldStr = String.valueOf(listSelectedRows.get(0).getPrimaryKeyValue());
            String[] fieldInfo = fieldStr.split("\\|\\|");
            this.getModel().setValue("bddatarule1", fieldInfo[0], index.intValue());

            List<Map<String, String>> returnDataList = Lists.newArrayListWithCapacity(16);
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("bdDataRule", fieldInfo[0]);
            returnDataList.add(returnData);
            // Type "2" uses the row index that entryRowClick cached, not the model's current row
            // index.
            this.handleBDDataRule(returnDataList, "2");
        } else if ("permitem1".equals(actionId)) {
            // Permission-item picker: ids are the parts before "||". The set removes duplicates,
            // and the items replace those of the current data-rule row.
            ListSelectedRowCollection listSelectedRows = this.getListSelectedRows(closedCallBackEvent);
            if (listSelectedRows == null) {
                return;
            }

            Set<String> permItems = listSelectedRows.stream().map(row -> {
                String primaryKeyValue = (String) row.getPrimaryKeyValue();
                String[] split = primaryKeyValue.split("\\|\\|");
                return split[0];
            }).collect(Collectors.toSet());

            // An empty scheme makes handleDataRuleReturn keep the rule already set in the row.
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("permitem.id", permItems);
            returnData.put("entitynum", getPageCache().get("entitynum"));
            returnData.put("app", getPageCache().get("app"));
            returnData.put("datarulescheme", "");
            this.handleDataRuleReturn(returnData, "2");
        } else if ("datarule1".equals(actionId)) {
            // Existing rule picked for the current data-rule row. Type "3" keeps the permission
            // items already in that row.
            ListSelectedRowCollection listSelectedRows = this.getListSelectedRows(closedCallBackEvent);
            if (listSelectedRows == null) {
                return;
            }
            // 既有的数据规则
            String dataRuleStr = String.valueOf(listSelectedRows.get(0).getPrimaryKeyValue());
            // The rule id is the part of the primary key before "||".
            String[] dataRuleInfo = dataRuleStr.split("\\|\\|");
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("permitem.id", new HashSet<>());
            returnData.put("entitynum", getPageCache().get("entitynum"));
            returnData.put("app", getPageCache().get("app"));
            returnData.put("datarulescheme", dataRuleInfo[0]);
            // The entity and app come from the current tree selection, not from the picked rule.
            this.handleDataRuleReturn(returnData, "3");
        }
    }

    /**
     * Loading runs under a reentrant distributed lock keyed by the main page id, so the function
     * panels of one role page load one at a time. The try-with-resources releases the lock. If the
     * lock is not obtained, an error tip is shown and no data is loaded.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // The lock key and the logs both use the ids carried in the show parameter.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String mainPageId = formShowParameter.getCustomParam("mainPageId");
        final String currentHRbuFunc = formShowParameter.getCustomParam("currentHRbuCaFunc");
        LOGGER.info("HRDataPermCtrlContainerPlugin.BeforeBindData start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);

        //先获取锁，防止并发。
        try (DLock lock = DLock.createReentrant("loadRoleDataLockKey" + mainPageId)) {
            LOGGER.info("HRDataPermCtrlContainerPlugin.BeforeBindData try get lock. Thread id:[{}], currentHrBuFunc:[{}]", Thread.currentThread().getId(), currentHRbuFunc);
            // System property "hr.role.lockless" set to "1" skips waiting. Loading then proceeds
            // without taking the lock.
            final boolean hrRoleLockless = HRStringUtils.equals("1", System.getProperty("hr.role.lockless"));
            // tryLock with a 100000 timeout; false means another panel held the lock for the whole
            // wait.
            final boolean locked = hrRoleLockless || lock.tryLock(100000L);
            // Only a caller that holds the lock, or runs lockless, reaches the actual data
            // loading.
            if (locked) {
                LOGGER.info("HRDataPermCtrlContainerPlugin.BeforeBindData got lock. Thread id:[{}], currentHrBuFunc:[{}]", Thread.currentThread().getId(), currentHRbuFunc);
                // 1、获得控件对应的功能业务维度权限 map
                doBeforeBindData(evt);
            } else {
                LOGGER.info("HRDataPermCtrlContainerPlugin.BeforeBindData can not got lock. Thread id:[{}], currentHrBuFunc:[{}]", Thread.currentThread().getId(), currentHRbuFunc);
                // Failure path: nothing is bound, and the user is asked through a resource string
                // message to reopen the page.
                getView().showErrorNotification(ResManager.loadKDString("\u521d\u59cb\u5316\u89d2\u8272\u5931\u8d25,\u8bf7\u5173\u95ed\u9875\u9762\u91cd\u8bd5", "HRDataPermCtrlContainerPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }

        LOGGER.info("HRDataPermCtrlContainerPlugin.BeforeBindData release lock. Thread id:[{}], currentHrBuFunc:[{}]", Thread.currentThread().getId(), currentHRbuFunc);
    }

    /**
     * Reads the org control keys from the controlMap parameter and the shared model from the main
     * view's cache. It then draws the org control and dimension groups, sets edit or view state,
     * toggles the rule buttons and builds the entity tree.
     */
    public void doBeforeBindData(EventObject evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String mainPageId = formShowParameter.getCustomParam("mainPageId");
        final String currentHRbuFunc = formShowParameter.getCustomParam("currentHRbuCaFunc");

        final String dimGrp = "";
        final String dimNumber = "org";

        // The main form's view is looked up by page id; both its cache and its model are used
        // below.
        IFormView formView = this.getView().getView(mainPageId);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        // 缓存中的全部控件数据
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("controlMap");
        // 当前功能对应权限 map
        Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
        // Must match the vector key built in loadCustomControlMetas. Otherwise the org control
        // entry is not found.
        final String orgControlKey = "customvector#" + currentHRbuFunc + "#" + dimGrp + "#" + dimNumber;
        Map<String, Object> orgControl = controlMap.get(orgControlKey);
        String htmlControlKey = (String) orgControl.get("htmlControlKey");
        String vectorKey = (String) orgControl.get("controlId");
        String controlKey = currentHRbuFunc + "##" + "org";
        String viewVectorKey = "orgcustomview#" + controlKey;
        // "1" means view-only. The value is cached for other code in this page and drives the
        // enabled state below.
        String viewStatus = (String) formShowParameter.getCustomParam("viewStatus");
        // 查看状态
        getPageCache().put("viewStatus", viewStatus);
        // Example: viewStatus "1" gives false, so the two display checkboxes are disabled; any
        // other value, null included, gives true.
        Boolean isEnable = !HRStringUtils.equals("1", viewStatus);
        // Initial checkbox state is set by the helper before the view-status flag is written.
        RoleServiceHelper.setInitCheckBoxView(this.getView());
        this.getModel().setValue("viewstatus", isEnable);
        this.getView().setEnable(isEnable, "alerdysetcheckbox", "showrelate");

        // 提示抬头控件
        RoleDataPermModel roleDataPermModel = permDataMap.get(currentHRbuFunc);
        // With no model for this function, neither the org control nor the dimension groups are
        // drawn; only the buttons and the tree below are set up.
        if (Objects.nonNull(roleDataPermModel)) {

            // Org selections keyed by org; writeHtmlControl renders them into the custom html
            // control.
            Map<String, Map<String, Object>> orgMap = roleDataPermModel.getOrgMap();

            writeHtmlControl(htmlControlKey, vectorKey, viewVectorKey, orgMap, isEnable);

            // 未存在业务组织的时候才显示提示信息
            String warnVectorApKey = "cbwarnflexpanel_title";
            // 是否存在控件
            boolean hasControl = null != this.getControl(warnVectorApKey);
            // The warning panel is hidden in edit mode. In view mode it is hidden when the main
            // form's roleproperty is "1" or when any org key is non-empty; otherwise it keeps its
            // current visibility.
            if (hasControl) {
                if (isEnable) {
                    this.getView().setVisible(false, warnVectorApKey);
                } else {
                    boolean custom = false;
                    // The main entity is checked for a "roleproperty" property before reading it,
                    // since not every main form model has one.
                    if (formView.getModel().getDataEntity().getDynamicObjectType().getProperties()
                            .stream().anyMatch(it -> HRStringUtils.equals(it.getName(), "roleproperty"))) {
                        custom = HRStringUtils.equals("1", (String) formView.getModel().getValue("roleproperty"));
                    }
                    if (custom) {
                        this.getView().setVisible(false, warnVectorApKey);
                    } else if (orgMap.entrySet().stream().anyMatch(it -> HRStringUtils.isNotEmpty(it.getKey()))) {
                        // 已经指定组织,不再显示
                        this.getView().setVisible(false, warnVectorApKey);
                    }
                }
            }

            // 分组枚举
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            // With no dimension groups yet, one group with a newly generated id is added, so the
            // container is never empty.
            if (CollectionUtils.isEmpty(dimGroupMap)) {
                // 没有分组时初始化一个
                String groupPanelId = DynamicControlHelper.genControlId("group");
                DimensionHelper.addDimGrp(getView(), "dimgrpcontainer", groupPanelId);
            } else {
                // Sorted by key, then stably by seq. Seq is the main order and the key breaks
                // ties. Example: g2(seq1), g1(seq1), g0(seq2) gives g1, g2, g0.
                for (Map.Entry<String, DimGrpModel> dimGroupEntry : dimGroupMap.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey)).sorted(Comparator.comparingInt(it -> it.getValue().getSeq())).collect(Collectors.toList())) {
                    String groupId = dimGroupEntry.getKey();
                    DimensionHelper.addDimGrp(getView(), "dimgrpcontainer", groupId);
                }
            }
        }

        new PageCache(mainPageId, false);

        // Re-fetched here because beforeDoOperation and the search rely on this field.
        dataRuleTreeView = this.getControl("treeviewap");

        // In view mode all five add and delete operations are hidden; in edit mode they are shown.
        if (HRStringUtils.equals("1", viewStatus)) {
            getView().setVisible(Boolean.FALSE, "add_datarule", "batch_add_datarule", "del_datarule", "add_bddatarule", "del_bddatarule");
        } else {
            getView().setVisible(Boolean.TRUE, "add_datarule", "batch_add_datarule", "del_datarule", "add_bddatarule", "del_bddatarule");
        }

        // 初始化 云->业务应用->单据 树结构
        this.initBucaFunPermTree();
    }

    /**
     * Sets preset column resizing on both grids, then restores the tree node last selected for
     * this function from the main page's cache. It expands and focuses that node and fires its
     * click, which refills the grids through treeNodeClick. Finally it hides the parent view's
     * loading mask.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The same metadata map is applied to both rule grids.
        HashMap<String, Object> meta = Maps.newHashMap();
        meta.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("entryentity_bddatarule1", meta);
        this.getView().updateControlMetadata("entryentity_datarule1", meta);
        // 做定位
        final String currentHrBuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        IPageCache pageCache = new PageCache(mainPageId, false);
        dataRuleTreeView = this.getControl("treeviewap");
        dataRuleTreeView.addTreeNodeClickListener(this);
        // The key is per function, so each function panel of a role remembers its own last entity
        // node. treeNodeClick writes it.
        Optional.ofNullable(pageCache.get("selectedNode-" + currentHrBuFunc)).ifPresent(it -> {
            TreeNode node = SerializationUtils.fromJsonString(it, TreeNode.class);
            dataRuleTreeView.expand(node.getId());
            dataRuleTreeView.focusNode(node);
            dataRuleTreeView.treeNodeClick(node.getParentid(), node.getId());
        });

        // Runs after binding, including when no node is restored.
        this.getView().getParentView().hideLoading();
    }

    /**
     * Removes the selected base-data rule rows. The model is updated first because setDataToParent
     * reads each row's bdpropkey1 before the rows disappear.
     */
    protected void removeBdDataRuleEntry() {
        EntryGrid bdDataRuleEntryGrid = this.getView().getControl("entryentity_bddatarule1");
        int[] selectRows = bdDataRuleEntryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }

        // Must come before deleteEntryRows, since afterwards the indices point at different rows
        // or none.
        this.setDataToParent("entryentity_bddatarule1", true, selectRows);
        this.getModel().deleteEntryRows("entryentity_bddatarule1", selectRows);
    }

    /**
     * Same order as removeBdDataRuleEntry: the rows' rowkey1 values are used to drop the matching
     * rules before the grid rows are deleted.
     */
    protected void removeDataRuleEntry() {
        EntryGrid dataRuleEntryGrid = this.getView().getControl("entryentity_datarule1");
        int[] selectRows = dataRuleEntryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }

        // No selection means nothing is sent to the model and nothing is deleted.
        this.setDataToParent("entryentity_datarule1", true, selectRows);
        this.getModel().deleteEntryRows("entryentity_datarule1", selectRows);
    }

    /**
     * Handles the add-group button and the copy and remove labels of dimension groups. Labels are
     * resolved through the main page's control map to find their group; the shared model is then
     * changed and written back.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Adds an empty group with a generated id. A click on a key starting with "label" is
        // handled separately below.
        if ("btnadddimgrp".equals(key)) {
            DimensionHelper.addDimGrp(getView(), "dimgrpcontainer");
        }
        // label， 标签点击事件
        if (key.startsWith("label")) {
            // The parent view's cache holds the control and group maps for all panels of the role.
            IFormView mainFormView = getView().getParentView();
            final String currentHRbuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
            LOGGER.info("Got main form view id: {}.", mainFormView.getPageId());
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainFormView, false);
            // The key of the clicked label is looked up in this map, whose entries carry a
            // "dimensionGroup".
            Map<String, Map<String, Object>> controlMap = permPageCacheUtil.getControlMap();
            Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
            LOGGER.info("Current control map: {}, key: {}.", controlMap, key);
            LOGGER.info("Current dataPermMap map: {}, currentHRbuFunc: {}.", dataPermMap, currentHRbuFunc);
            Map<String, Object> copyLabel = controlMap.get(key);
            // A label not in the control map, or without a group, is logged and ignored.
            if (null == copyLabel || !copyLabel.containsKey("dimensionGroup")) {
                LOGGER.info("Can not get copy label.");
                return;
            }
            String groupId = (String) copyLabel.get("dimensionGroup");
            // Group data lives in the current function's model, keyed by group id.
            RoleDataPermModel roleDataPermModel = dataPermMap.get(currentHRbuFunc);
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            // Copy: the new group gets the same dimensions and group value under a generated id,
            // with a seq one above the highest present.
            if (key.startsWith("labelcopy")) {
                DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
                // 需要获取最大值
                int newSeq = dimGroupMap.values().stream().map(DimGrpModel::getSeq).max(Integer::compare).orElse(0) + 1;
                DimGrpModel newDimGrpModel = new DimGrpModel();
                // A new TreeMap, so later changes to the copy's dimension map do not change the
                // source group's map. This copy is shallow: the map values themselves are shared.
                newDimGrpModel.setDimMap(new TreeMap<>(dimGrpModel.getDimMap()));
                newDimGrpModel.setDimGroup(dimGrpModel.getDimGroup());
                newDimGrpModel.setSeq(newSeq);
                // The new id is used both as the model key and as the container id passed to
                // addDimGrp.
                String newGrpId = DynamicControlHelper.genControlId("group");
                dimGroupMap.put(newGrpId, newDimGrpModel);
                permPageCacheUtil.setDataPerm(dataPermMap);
                // 添加新组
                DimensionHelper.addDimGrp(getView(), "dimgrpcontainer", newGrpId);
            } else if (key.startsWith("labelremove")) {
                // 如果就只剩下一组了不能删除
                if (dimGroupMap.size() == 1) {
                    // The last group cannot be removed; a tip is shown and nothing changes.
                    getView().showTipNotification(ResManager.loadKDString("\u81f3\u5c11\u6dfb\u52a0\u4e00\u7ec4\u7ef4\u5ea6", "HRDataPermCtrlContainerPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                // 删除组
                dimGroupMap.remove(groupId);
                // Group id to the control keys drawn for that group. Those keys are also removed
                // from the control map so stale controls are not resolved later.
                Map<String, List<String>> grpControlMap = permPageCacheUtil.getGrpControlMap();
                // The group's control list is assumed to exist here, since each control key in it
                // is removed from controlMap.
                List<String> controlList = grpControlMap.remove(groupId);
                controlList.forEach(controlMap::remove);
                permPageCacheUtil.setGrpControlMap(grpControlMap);
                permPageCacheUtil.setControlMap(controlMap);
                // 删除控件
                Container mainContainer = this.getControl("dimgrpcontainer");
                // Removes the group's panel from the page; the cache writes around it keep the
                // model in line with the page.
                mainContainer.deleteControls(groupId);
                permPageCacheUtil.setDataPerm(dataPermMap);
            }
        }
    }

    /**
     * Restricts each F7 picker and sets the callback id that closedCallBack dispatches on. The
     * base-data rule picker needs the row's source entity, the permission-item picker is limited
     * to items of the selected entity, and the rule picker to rules of that entity.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);

        String property = evt.getProperty().getName();
        // Base-data rule: filtered to rules whose entity equals the number of the row's
        // propkeysrc1 base data.
        if (HRStringUtils.equals("bddatarule1", property)) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule1");
            DynamicObject entityDy = (DynamicObject) this.getModel().getValue("propkeysrc1", index);
            // Without a source entity the picker is cancelled and a tip is shown.
            if (Objects.isNull(entityDy)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6dfb\u52a0\u5c5e\u6027\u6807\u8bc6", "HRDataRuleBatchSetting_6", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String entityNum = (String) entityDy.get("number");

            // Single select, so the callback reads only the first selected row.
            List<QFilter> qList = Lists.newArrayListWithCapacity(16);
            QFilter qFilter = new QFilter("entitynum", "=", entityNum);
            qList.add(qFilter);
            ((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false);
            evt.setCustomQFilters(qList);
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "bddatarule1"));
        } else if (HRStringUtils.equals("permitem1", property)) {
            List<QFilter> customQFilters = evt.getCustomQFilters();
            List<Map<String, String>> allocatedPeritem = HRPermDataRuleServiceHelper.getPermItemMapInfoList(this.getView(), getPageCache().get("entitynum"), getPageCache().get("app"), Boolean.FALSE);

            List<String> collect = allocatedPeritem.stream().map(permItem -> permItem.get("id")).collect(Collectors.toList());
            // An empty id list gives an "in" filter with no values.
            QFilter qFilter = new QFilter("id", "in", collect);
            customQFilters.add(qFilter);
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "permitem1"));
        } else if (HRStringUtils.equals("datarule1", property)) {
            // Data rules: filtered by the entity selected in the tree; single select, like the
            // base-data rule picker.
            String entityNum = getPageCache().get("entitynum");
            List<QFilter> qList = Lists.newArrayListWithCapacity(16);
            QFilter qFilter = new QFilter("entitynum", "=", entityNum);
            qList.add(qFilter);
            ((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false);
            evt.setCustomQFilters(qList);
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "datarule1"));
        }
    }

    /**
     * The copy operation adds the group cached under "copyGroupId". Every operation that reaches
     * the check below then needs a focused entity node in the tree, or it is cancelled with a tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key selects the branch below.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Copy adds the group panel before the focus check, so it is added even when the check
        // later cancels.
        if (HRStringUtils.equals("copy", operateKey)) {
            String copyGroupId = getPageCache().get("copyGroupId");
            DimensionHelper.addDimGrp(getView(), "dimgrpcontainer", copyGroupId);
        }
        // 添加 数据规则（新增） 添加权限项（新增） 单据添加时需要判断是否选择了单据
        Map<String, Object> focusNode = dataRuleTreeView.getTreeState().getFocusNode();
        // No focused node: a tip is shown and the operation is cancelled.
        if (CollectionUtils.isEmpty(focusNode)) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5728\u5de6\u4fa7\u9009\u62e9\u5177\u4f53\u7684\u4e1a\u52a1\u5bf9\u8c61", "HRRoleDataRuleContainerPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Only entity nodes qualify; cloud, app and root nodes cancel the operation with the same
        // tip.
        String focusNodeId = (String) focusNode.get("id");
        String[] split = focusNodeId.split("#");
        if (!"entity".equals(split[split.length - 1])) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5728\u5de6\u4fa7\u9009\u62e9\u5177\u4f53\u7684\u4e1a\u52a1\u5bf9\u8c61", "HRRoleDataRuleContainerPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Entity ids are "cloud#app#entity#entity". Example: "c1#a1#bill#entity" gives entity
        // "bill" at length-2 and app "a1" at length-3.
        String entitynum = split[split.length - 2];

        String appId = split[split.length - 3];
        // Opens the batch-setting form as a modal, passing function, main page, entity and app.
        // Its result comes back through closedCallBack as "hrcs_datarule_batchset".
        if ("batch_add_datarule".equals(operateKey)) {
            final String currentHRbuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
            final String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
            Map<String, Object> param = new HashMap<>(16);
            param.put("formId", "hrcs_datarule_batchset");
            param.put("currentHRbuCaFunc", currentHRbuFunc);
            param.put("mainPageId", mainPageId);
            param.put("entitytype", entitynum);
            param.put("parentid", appId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
            // The same map serves as the form id source and as the custom params.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(param);
            showParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_datarule_batchset"));
            showParameter.setCustomParam("ServiceAppId", "hrcs");
            getView().showForm(showParameter);
        } else if ("add_bddatarule".equals(operateKey)) {
            this.showDataRuleBdFieldF7(entitynum, appId);
        } else if ("del_datarule".equals(operateKey)) {
            this.removeDataRuleEntry();
        } else if ("del_bddatarule".equals(operateKey)) {
            this.removeBdDataRuleEntry();
        }
    }

    /**
     * Only entity nodes do anything. Their entity and app are cached, both grids are cleared and
     * rebuilt from the model, and the node is saved per function in the main cache so
     * afterBindData can restore it.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String parentNodeId = (String) e.getParentNodeId();
        String nodeId = (String) e.getNodeId();
        // The app id comes from the parent (app) node: "c1#a1#app" gives "a1" at length-2.
        String[] parentIdArr = parentNodeId.split("#");
        String[] nodeIdArr = nodeId.split("#");
        Tab tab = this.getControl("tabap");
        tab.getCurrentTab();
        // The type keeps its leading "#". Example: "root#FIRST" gives "#FIRST", which is ignored.
        String nodeType = nodeId.substring(nodeId.lastIndexOf("#"));
        // 加单据过滤
        if ("#entity".equals(nodeType)) {
            // Example: node "c1#a1#bill#entity" stores "bill". getRoleDataRuleMainModel then looks
            // up "a1#bill".
            getPageCache().put("entitynum", nodeIdArr[nodeIdArr.length - 2]);
            getPageCache().put("app", parentIdArr[parentIdArr.length - 2]);

            // Grids are emptied first, so an entity without a main model (update methods return
            // early) shows empty grids.
            this.getModel().deleteEntryData("entryentity_datarule1");
            this.getModel().deleteEntryData("entryentity_bddatarule1");
            this.updateRuleEntryView();
            this.updateBdRuleEntryView();

            // The restore key is "selectedNode-" plus the function id, read by afterBindData.
            final String currentHrBuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
            String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
            IPageCache pageCache = new PageCache(mainPageId, false);
            // The saved TreeNode holds parent id and id, enough for afterBindData to focus and
            // click it.
            pageCache.put("selectedNode-" + currentHrBuFunc, SerializationUtils.toJsonString(new TreeNode(parentNodeId, nodeId, "")));
        }

    }

    /**
     * Replaces the org map of the current function's model with dimensionValue, creating the model
     * when missing, and writes the model back to the main page's cache.
     */
    @Override
    protected void setDataToParent(String dimensionNumber, Map<String, Map<String, Object>> dimensionValue) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String currentHRbuFunc = formShowParameter.getCustomParam("currentHRbuCaFunc");
        String mainPageId = formShowParameter.getCustomParam("mainPageId");

        // The same main cache the rule merges write to; the org map and the rules live in one
        // RoleDataPermModel.
        IPageCache pageCache = new PageCache(mainPageId, false);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(pageCache);
        // 获得缓存中的功能业务组织权限 map
        Map<String, RoleDataPermModel> dataPermModelMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = dataPermModelMap.get(currentHRbuFunc);
        if (roleDataPermModel == null) {
            roleDataPermModel = new RoleDataPermModel();
            dataPermModelMap.put(currentHRbuFunc, roleDataPermModel);
        }

        // The whole org map is replaced, not merged.
        roleDataPermModel.setOrgMap(dimensionValue);
        pageCacheUtil.setDataPerm(dataPermModelMap);
    }

    /**
     * Builds the assigned-entities tree: an opened root node is filled by addCloudNode, then
     * pruned of empty clouds and apps, with entities sorted, then added to the tree and refreshed.
     */
    private TreeNode initBucaFunPermTree() {
        // 初始化 树根节点并默认开启
        TreeNode rootNode = createRootNode();
        // Only the root is opened; expendNode and afterBindData open deeper levels on demand.
        rootNode.setIsOpened(true);
        // The tree is filled from the shared cache, and the search list is rewritten at the same
        // time.
        this.addCloudNode(rootNode, null, true);

        // The control is fetched again because this method also runs from propertyChanged.
        dataRuleTreeView = this.getControl("treeviewap");
        rootNodeFilter(rootNode);
        // 进行云->业务应用->单据 空数据过滤
        rootNodeFilter(rootNode);
        // 添加节点到树
        dataRuleTreeView.addNode(rootNode);
        dataRuleTreeView.updateNode(rootNode);
        return rootNode;
    }

    /**
     * Removes cloud nodes without app children and app nodes without entity children. Each app's
     * remaining entities are sorted by sortEntitySeq.
     */
    private void rootNodeFilter(TreeNode rootNode) {
        // 如果根节点下面没有任何业务应用信息那么不显示此节点
        List<TreeNode> children = rootNode.getChildren();
        // A root without children is left as is.
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        // 云、业务应用、单据增加空判断
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode cloudNode = iterator.next();
            List<TreeNode> appNodeList = cloudNode.getChildren();
            // A cloud with no apps is removed from the root.
            if (CollectionUtils.isEmpty(appNodeList)) {
                iterator.remove();
            }

            Iterator<TreeNode> appIterator = appNodeList.iterator();
            while (appIterator.hasNext()) {
                // App nodes with no entities are removed. Non-null entity lists are sorted in
                // place.
                TreeNode appNode = appIterator.next();

                List<TreeNode> entityNodeList = appNode.getChildren();
                // 如果没有业务单据数据，那么不应该显示此节点
                if (CollectionUtils.isEmpty(entityNodeList)) {
                    appIterator.remove();
                }
                // Example: app node id "c1#a1#app" passes "a1" as the app id to sortEntitySeq.
                if (entityNodeList != null) {
                    // 单据进行正序排列
                    String appNodeId = appNode.getId();
                    sortEntitySeq(appNodeId.split("#")[1], entityNodeList);
                }
            }
        }
    }

    /**
     * Sorts entity nodes in place. With a sequence map for the app, the order follows the sequence
     * of each entity number; entities missing from the map get Integer.MAX_VALUE and go last in
     * their existing order, since List.sort is stable. With no map, a collator for the request
     * language orders the nodes by display text.
     */
    public static void sortEntitySeq(String appId, List<TreeNode> nodeList) {
        // A null result selects the collator order below.
        Map<String, Integer> permTreeSeq = EntityCtrlServiceHelper.getPermTreeSeq(appId);
        if (permTreeSeq != null) {
            nodeList.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    String id1 = o1.getId();
                    String id2 = o2.getId();
                    // The entity number is the third segment of "cloud#app#entity#entity".
                    // Example: "c1#a1#bill#entity" gives "bill".
                    Integer index1 = permTreeSeq.get(id1.split("#")[2]);
                    Integer index2 = permTreeSeq.get(id2.split("#")[2]);
                    // Unknown entities share MAX_VALUE and compare equal to each other.
                    if (null == index1) {
                        index1 = Integer.MAX_VALUE;
                    }
                    if (null == index2) {
                        index2 = Integer.MAX_VALUE;
                    }
                    return index1.compareTo(index2);
                }
            });
        } else {
            // Collator.getInstance follows the locale's rules for comparing text, unlike
            // String.compareTo on raw chars.
            final Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
            nodeList.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    // 默认按单据名称排序作为兜底策略
                    return cltr.compare(o1.getText(), o2.getText());
                }
            });
        }

    }

    /**
     * Fills rootNode with clouds, apps and entities. First the assigned app-to-entity lists are
     * gathered. Each entity is then matched to its permission function, and only entities whose
     * function equals the current one are kept. These are grouped by the cloud owning their app.
     * Node ids are "cid#cloud", "cid#appid#app" and "cid#appid#entity#entity", and every node is
     * also recorded for search.
     */
    private void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
        List<String[]> treeNodeInfos = Lists.newArrayListWithCapacity(16);
        String currenHrBuca = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        // Reads the main page's cache, the same model the grids update.
        PermPageCacheUtil permPageCacheUtil = this.getPermPageCacheUtil();
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        LOGGER.info("addCloudNode-----dataPermMap----" + dataPermMap);
        // 权限项权限角色对应权限规则
        RoleDataPermModel roleDataPermModel;
        roleDataPermModel = dataPermMap.get(currenHrBuca);
        Set<String> appEntityNumSet = Sets.newHashSetWithExpectedSize(16);
        Boolean alerdysetcheckbox = (Boolean) this.getModel().getValue("alerdysetcheckbox");
        // appEntityNumSet stays empty when no model exists for the function. With "already set"
        // checked, every entity is then filtered out below.
        if (Objects.nonNull(roleDataPermModel)) {
            // 应用编号#单据编号 -> 权限规则
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
            // Keys are "appId#entityNum".
            appEntityNumSet = appEntity2DataRules.keySet();

            // Keeps keys whose data-rule or base-data map has any key other than the placeholder.
            // Example: data map {emptyFlag} with bd map {emptyFlag, f1} is kept; {emptyFlag} in
            // both is dropped.
            if (alerdysetcheckbox) {
                appEntityNumSet = appEntity2DataRules.entrySet().stream().filter(it -> (it.getValue().getBdDataRuleMap().keySet().
                        stream().anyMatch(bdr -> !HRStringUtils.equals(bdr, "emptyFlag")) ||
                        it.getValue().getDataRuleMap().keySet().stream().anyMatch(dr -> !HRStringUtils.equals(dr, "emptyFlag"))))
                        .map(Map.Entry::getKey).collect(Collectors.toSet());
            }
        }

        // 获得全部业务组织功能编号
        Map<String, Map<String, String>> allAppHrBuCaMap = permPageCacheUtil.getAllAppHrBuCaMap();

        // 是否只显示已有分配的功能权限
        Boolean showRelate = (Boolean) this.getModel().getValue("showrelate");
        Map<String, List<String>> assignedAppEntity;
        // With showrelate set, the lists are built from the cached function-permission data.
        // Otherwise the cached assigned map is used as stored.
        if (showRelate) {
            // 为了使展示顺序与勾选顺序保持一致
            assignedAppEntity = this.getAssignedAppEntityForCache(permPageCacheUtil);
        } else {
            assignedAppEntity = permPageCacheUtil.getAssignedAppEntity();
        }
        // entityNewSet gathers every assigned entity number across apps.
        Set<String> entityNewSet = Sets.newHashSetWithExpectedSize(16);
        assignedAppEntity.forEach((appid, entitynums) -> entityNewSet.addAll(entitynums));

        // The data set is opened only when the name map is loaded, and is closed in finally either
        // way.
        DataSet entityDesignDs = null;
        try {
            String algoKeyPrefix = this.getClass().getName() + ".addCloudNode.";
            // The entity name map is static and shared by all instances. It is loaded only while
            // empty, so the names come from the language of the request that first filled it.
            if (CollectionUtils.isEmpty(entityNumNameMap)) {
                entityDesignDs = getEntityDesignDs(algoKeyPrefix);
                // 实体ID-实体名称
                entityNumNameMap = getEntityMap(entityDesignDs);
            }
            // 业务单据-业务组织（管控模式#功能编号）
            Map<String, String> entityBuCaFuncMap = Maps.newHashMapWithExpectedSize(16);
            // 业务单据：业务应用（应用id+应用名称+'app'）
            Map<String, Set<String>> businessAppMap = Maps.newHashMapWithExpectedSize(16);
            //获取单据指定的权限功能-实体编号:func_id
            Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
            // Empty app lists and blank entity numbers are skipped. Each kept entity records the
            // app it belongs to and has its function resolved through getBuCaFunc.
            assignedAppEntity.forEach((appid, entitynumlist) -> {
                // 数据里没有实体的应用直接略过
                if (CollectionUtils.isEmpty(entitynumlist)) {
                    return;
                }
                entitynumlist.forEach(entitynum -> {
                    // 数据里存在空实体时直接略过
                    if (HRStringUtils.isEmpty(entitynum)) {
                        return;
                    }
                    // An entity listed under several apps accumulates one "appid#appname#app"
                    // string per app.
                    Set<String> appInfoSet = businessAppMap.get(entitynum);
                    if (CollectionUtils.isEmpty(appInfoSet)) {
                        appInfoSet = Sets.newHashSetWithExpectedSize(16);
                    }
                    // App names are looked up once per instance, then cached.
                    String appName = appNameMapCach.get(appid);
                    if (HRStringUtils.isEmpty(appName)) {
                        DynamicObject appNameDy = RoleServiceHelper.getAppName(appid);
                        // An app that cannot be found skips this entity entirely: no app info, no
                        // function entry.
                        if (null == appNameDy) {
                            return;
                        }
                        ILocaleString name = appNameDy.getLocaleString("name");
                        // Falls back to the zh_CN value when the current locale has no name.
                        appName = HRStringUtils.isNotEmpty(name.getLocaleValue()) ?
                                name.getLocaleValue() : name.getLocaleValue_zh_CN();
                        appNameMapCach.put(appid, appName);
                    }
                    // Example: app "a1" named "Payroll" adds "a1#Payroll#app".
                    appInfoSet.add(appid + "#" + appName + "#app");
                    businessAppMap.put(entitynum, appInfoSet);
                    // Writes "entity#name" → function id into entityBuCaFuncMap. Entities without
                    // a metadata name are skipped there.
                    this.getBuCaFunc(appid, entitynum, allAppHrBuCaMap, entityBuCaFuncMap, entitySpecFuncMap, entityNumNameMap);
                });
            });

            // 实体信息：实体编号=业务组织ID+业务组织 name、实体编号+实体名称
            // 云：业务单据：业务应用

            Map<String, Map<String, Set<String>>> cloudInfoMap = Maps.newHashMapWithExpectedSize(16);
            // Keys are "entityNum#entityName". Values are a specified function id,
            // "buCaFuncId#name", or "11". Only the first segment is compared with the current
            // function. Example: value "F1#Org" with current "F1" is kept.
            entityBuCaFuncMap.forEach((entityNumber, finalBuCaFuncId) -> {
                String[] entityNumberArr = entityNumber.split("#");
                String[] finalBuCaFuncIdArr = finalBuCaFuncId.split("#");
                // Entities of other functions are left out of this panel's tree.
                if (currenHrBuca.equals(finalBuCaFuncIdArr[0])) {
                    Set<String> appIdNames = businessAppMap.get(entityNumberArr[0]);
                    appIdNames.forEach(appIdName -> {
                        String[] appIdNameArr = appIdName.split("#");
                        // The cloud of each app is fetched once per instance and cached as id and
                        // localized name.
                        Map<String, String> bizCloudByAppIDMap = cloudNameIdMapCach.get(appIdNameArr[0]);
                        if (CollectionUtils.isEmpty(bizCloudByAppIDMap)) {
                            bizCloudByAppIDMap = Maps.newHashMapWithExpectedSize(16);
                            DynamicObject bizCloudByAppID = BizCloudServiceHelp.getBizCloudByAppID(appIdNameArr[0]);
                            bizCloudByAppIDMap.put("id", bizCloudByAppID.getString("id"));
                            bizCloudByAppIDMap.put("name", bizCloudByAppID.getLocaleString("name").getLocaleValue());
                            cloudNameIdMapCach.put(appIdNameArr[0], bizCloudByAppIDMap);
                        }

                        // Example: cloud id "c1" named "HR" gives "c1#HR#cloud". The cloud node id
                        // is later rebuilt from its first segment.
                        String cloudidNameKey = bizCloudByAppIDMap.get("id") + "#" + bizCloudByAppIDMap.get("name") + "#cloud";
                        Map<String, Set<String>> appMap = cloudInfoMap.get(cloudidNameKey);
                        if (CollectionUtils.isEmpty(appMap)) {
                            appMap = Maps.newHashMapWithExpectedSize(16);
                        }
                        Set<String> businessSet = appMap.get(appIdName);
                        if (CollectionUtils.isEmpty(businessSet)) {
                            businessSet = Sets.newHashSetWithExpectedSize(16);
                        }
                        // Example: "bill#Bill#entity", whose first two segments give the entity
                        // number and display name.
                        businessSet.add(entityNumber + "#entity");
                        appMap.put(appIdName, businessSet);
                        cloudInfoMap.put(cloudidNameKey, appMap);
                    });
                }
            });
            // A final local copy, so the lambda below can capture the set.
            Set<String> finalAppEntityNumSet = appEntityNumSet;
            cloudInfoMap.forEach((cloudInfo, appMaps) -> {
                // Apps are sorted by app id; the appended "#app" is the same on both sides.
                ArrayList<String> appNodes = Lists.newArrayList(appMaps.keySet());
                appNodes.sort((s1, s2) -> {
                    String key1 = s1.split("#")[0] + "#app";
                    String key2 = s2.split("#")[0] + "#app";
                    return key1.compareTo(key2);
                });
                Set<String> appEntityNumCach = finalAppEntityNumSet;
                Set<String> entityNumCach = Sets.newHashSetWithExpectedSize(16);
                appEntityNumCach.forEach(appEntityNum -> {
                    String[] appEntityNumArr = appEntityNum.split("#");
                    entityNumCach.add(appEntityNumArr[1]);
                });
                // Segment 0 is the cloud id, segment 1 its name.
                String[] cloudInfoArr = cloudInfo.split("#");
                String cloudId = cloudInfoArr[0] + "#cloud";
                // Cloud nodes are created with the fourth argument TRUE; entity nodes get FALSE.
                TreeNode cloudNode = new TreeNode(rootNode.getId(), cloudId, cloudInfoArr[1], Boolean.TRUE);
                rootNode.addChild(cloudNode);
                // Search entries are [text, id, parentId], the layout the search listener reads.
                String[] cloudTreeNodeInfo = {cloudInfoArr[1], cloudId, rootNode.getId()};
                treeNodeInfos.add(cloudTreeNodeInfo);

                for (String appidName : appNodes) {
                    Set<String> entitySet = appMaps.get(appidName);
                    String[] appArr = appidName.split("#");
                    // The cloud id is prefixed so app node ids stay distinct under each cloud.
                    // Example: "c1#a1#app".
                    String appId = cloudInfoArr[0] + "#" + appArr[0] + "#app";
                    TreeNode appNode = new TreeNode(cloudId, appId, appArr[1], Boolean.TRUE);
                    cloudNode.addChild(appNode);
                    String[] appTreeNodeInfo = {appArr[1], appId, cloudId};
                    treeNodeInfos.add(appTreeNodeInfo);

                    entitySet.forEach(entityNumName -> {
                        // With "already set" checked, an entity is shown only when
                        // "appId#entityNum" has real rules. Its app node is still added, and
                        // rootNodeFilter removes apps left without entities.
                        String[] entityArr = entityNumName.split("#");
                        // 已分配单据节点显示过滤处理时增加
                        if (alerdysetcheckbox && !appEntityNumCach.contains((appArr[0] + "#" + entityArr[0]))) {
                            return;
                        }
                        // Example: cloud c1, app a1, entity bill gives "c1#a1#bill#entity".
                        // treeNodeClick and beforeDoOperation split this id back into its parts.
                        String entityId = cloudInfoArr[0] + "#" + appArr[0]
                                + "#" + entityArr[0] + "#entity";
                        // Entity nodes are leaves; their clicks fill the rule grids.
                        TreeNode formNode = new TreeNode(appId, entityId, entityArr[1], Boolean.FALSE);
                        // 增加到搜索缓存
                        String[] entityTreeNodeInfo = {entityArr[1], entityId, appId};
                        treeNodeInfos.add(entityTreeNodeInfo);
                        appNode.addChild(formNode);
                    });
                }
            });
            // Replaces the search list on every rebuild, so search always matches the current
            // tree.
            getPageCache().put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        } finally {
            // Closes the data set even when building the tree throws.
            PermCommonUtil.closeDataSet(entityDesignDs);
        }
    }

    /**
     * Groups the cached function-permission rows by "appId". Remove-then-add moves a repeated
     * entity to the end, so each entity appears once, at the place of its last occurrence.
     * Example: rows a1:x, a1:y, a1:x give a1 → [y, x].
     */
    private Map<String, List<String>> getAssignedAppEntityForCache(PermPageCacheUtil permPageCacheUtil) {
        List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
        Map<String, List<String>> assignedAppEntity = new HashMap<>(16);
        for (Map<String, String> map : funcPermDataList) {
            String appId = map.get("appId");
            String entityNumber = map.get("entityNumber");
            List<String> list = assignedAppEntity.computeIfAbsent(appId, k -> Lists.newArrayListWithCapacity(16));
            // List.remove(Object) drops only the first equal element; the list never holds
            // duplicates, so that is enough.
            list.remove(entityNumber);
            list.add(entityNumber);
        }
        return assignedAppEntity;
    }

    /**
     * Drains the data set into entity number → localized name; for a repeated number the last row
     * wins. Reading consumes the data set.
     */
    private Map<String, String> getEntityMap(DataSet entityDesignDS) {
        Map<String, String> entityMap = Maps.newHashMapWithExpectedSize(16);
        while (entityDesignDS.hasNext()) {
            Row row = entityDesignDS.next();
            entityMap.put(row.getString(ENT_NUM), row.getString("name"));
        }
        return entityMap;
    }

    /**
     * Queries the metadata route for main entities joined with their names in the current request
     * language. Templates and entities of model type ReportQueryListModel are excluded. The
     * language is passed as a bound parameter.
     */
    private DataSet getEntityDesignDs(String algoKeyPrefix) {
        String lang = RequestContext.get().getLang().name();
        LOGGER.info("present locale = {}", lang);
        // The algo key is the caller's prefix plus a fixed suffix, naming this query.
        return DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS,
                DBRoute.meta,
                "select entd.fdentityid ent_id," +
                        "entd.fid ent_num," +
                        "entdl.fname name from t_meta_mainentityinfo entd  " +
                        "INNER JOIN t_meta_mainentityinfo_l entdl  " +
                        "ON (entdl.FID = entd.fid AND entdl.FLOCALEID = ?)  " +
                        "where entd.FISTEMPLATE = '0'  and fmodeltype <> 'ReportQueryListModel' ", new Object[]{lang});
    }

    /**
     * Opens the multi-select field list for the entity as a modal, with callback
     * "CallBackId_bdPropKey". Fields that already have base-data rules for this entity and app are
     * filtered out. Nothing opens when entity or app is empty.
     */
    private void showDataRuleBdFieldF7(String currentEntityNum, String currentAppId) {
        if (HRStringUtils.isNotEmpty(currentEntityNum) && HRStringUtils.isNotEmpty(currentAppId)) {
            // 弹窗
            ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
            // The filter parameter is attached only when there are fields to exclude.
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // These custom params tell the field list which entity's fields to list, base-data
            // properties included.
            fsp.setCustomParam("param_ifShowBaseDataProp", "true");
            fsp.setCustomParam("paramEntityName", currentEntityNum);
            fsp.setCustomParam("ServiceAppId", "hrcs");
            fsp.setMultiSelect(true);
            fsp.setShowTitle(true);
            fsp.setHasRight(true);
            // 选字段时排除已选
            if (!CollectionUtils.isEmpty(this.getPropkey(currentEntityNum, currentAppId))) {
                // getPropkey is evaluated a second time here; both calls read the same cache.
                listFilterParameter.setFilter(new QFilter("fieldid", "not in", this.getPropkey(currentEntityNum, currentAppId)));
                fsp.setListFilterParameter(listFilterParameter);
            }
            // The picked fields return through closedCallBack.
            this.getView().showForm(fsp);
        }
    }

    /**
     * @param closedCallBackEvent 弹窗后返回的数据
     * @return 返回selectedrowcollection
     */
    private ListSelectedRowCollection getListSelectedRows(ClosedCallBackEvent closedCallBackEvent) {
        // Returns null when the popup returned no rows, and callers stop on null. The cast expects
        // a ListSelectedRowCollection as return data.
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            return null;
        }
        return listSelectedRows;
    }

    /**
     * 根据实体和实体所属应用id，去缓存拿到其下已有的属性标识
     *
     * @param entityNum   实体
     * @param selectAppId 所属应用
     * @return 已有的属性标识
     */
    private List<String> getPropkey(String entityNum, String selectAppId) {
        // Scans every app#entity entry of the current function's model. Each base-data rule entry
        // whose business object is the entity, under a key whose app segment is the app,
        // contributes its property key.
        List<String> businessBdDataRule = Lists.newArrayListWithExpectedSize(16);
        // 角色功能、规则实体、属性标识
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        final String currentHRbuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        // The main view's cache, resolved by page id; the same model the rule grids write to.
        IFormView view = this.getView().getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view, false);
        // 当前功能对应权限 map
        Map<String, RoleDataPermModel> permDataMap = permPageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = permDataMap.get(currentHRbuFunc);
        // The app is taken from the map key, the entity from the entry itself; isSelected checks
        // both.
        roleDataPermModel.getAppEntity2DataRules().forEach((roleDataRuleKey, roleDataRuleValue) -> {
            roleDataRuleValue.getBdDataRuleMap().forEach((roleBdDataRuleEntryKey, roleBdDataRuleEntryModel) -> {
                if (isSelected(entityNum, selectAppId, roleDataRuleKey, roleBdDataRuleEntryModel)) {
                    businessBdDataRule.add(roleBdDataRuleEntryModel.getProperty());
                }
            });
        });
        return businessBdDataRule;
    }

    /**
     * Example: key "a1#bill" with app "a1", and an entry whose business object is "bill", gives
     * true.
     */
    private boolean isSelected(String entityNum, String selectAppId, String roleDataRuleKey, RoleBdDataRuleEntryModel roleBdDataRuleEntryModel) {
        String[] split = roleDataRuleKey.split("#");
        return HRStringUtils.equals(entityNum, roleBdDataRuleEntryModel.getBusinessObject()) && HRStringUtils.equals(selectAppId, split[0]);
    }

    /**
     * The root id "root#FIRST" is the node expendNode always expands; its parent id is empty.
     */
    public static TreeNode createRootNode() {
        return new TreeNode("", "root#FIRST", getAssignedName(), false);
    }

    /**
     * Root label from a resource string.
     */
    public static String getAssignedName() {
        return ResManager.loadKDString("\u5df2\u5206\u914d", "UserFuncPermTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * Resolves the permission function of one entity: a function set for the entity itself wins,
     * otherwise the app's function is used. Entities without a metadata name are skipped. The
     * result is stored under "entityNum#entityName".
     */
    private void getBuCaFunc(String appKey, String entityNumber, Map<String, Map<String, String>> allAppHrBuCaMap, Map<String, String> entityBuCaFuncMap, Map<String, Long> entitySpecFuncMap, Map<String, String> entityNumNameMap) {
        //判断上级业务组织功能是否为空，低级别的业务组织功能编号&名称取决于其是否有上级业务组织功能
        String entityName = entityNumNameMap.get(entityNumber);
        // No name in the metadata map means no tree entry for the entity.
        if (HRStringUtils.isEmpty(entityName)) {
            return;
        }
        String finalBuCaFuncId = "";
        //先看下单据是否有指定的权限类别
        Long aLong = entitySpecFuncMap.get(entityNumber);
        // A specified function is stored as its bare id, without a name segment.
        if (Objects.nonNull(aLong)) {
            finalBuCaFuncId = aLong.toString();
        }

        // Example: no specified function, and the app map has buCaFuncId "F1" named "Org", gives
        // "F1#Org".
        if (HRStringUtils.isEmpty(finalBuCaFuncId)) {
            //没单据权限类别就取应用权限类别
            finalBuCaFuncId = getHrBuCaFuncIdByApp(allAppHrBuCaMap, appKey, finalBuCaFuncId);
        }
        // getOrDefault always finds the name here, since empty names returned earlier.
        entityBuCaFuncMap.put(entityNumber + "#" + entityNumNameMap.getOrDefault(entityNumber, ""), finalBuCaFuncId);
    }

    /**
     * Returns "buCaFuncId#name" from the app's map when it holds a non-empty buCaFuncId, and "11"
     * otherwise. The value passed in is always overwritten.
     */
    private String getHrBuCaFuncIdByApp(Map<String, Map<String, String>> allAppHrBuCaMap, String appKey, String finalBuCaFuncId) {
        Map<String, String> buCaFuncMap = allAppHrBuCaMap.get(appKey);
        boolean find = false;
        if (!CollectionUtils.isEmpty(buCaFuncMap)) {
            String hrBuCaId = buCaFuncMap.get("buCaFuncId");
            if (HRStringUtils.isNotEmpty(hrBuCaId)) {
                finalBuCaFuncId = hrBuCaId + "#" + buCaFuncMap.get("name");
                find = true;
            }
        }
        // Apps with no map or no function id fall into this branch.
        if (!find) {
            finalBuCaFuncId = "11";
        }
        return finalBuCaFuncId;
    }

    /**
     * Creates a new cache wrapper over the main page's cache on each call, so it reads the current
     * stored values.
     */
    private PermPageCacheUtil getPermPageCacheUtil() {
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        IPageCache pageCache = new PageCache(mainPageId, false);
        return new PermPageCacheUtil(pageCache);
    }

    /**
     * 处理数据规则添加页面的回写或组件的选择
     *
     * @param returnData 回写数据
     * @param type       1-批量设置，2-权限项，3-数据规则
     */
    protected void handleDataRuleReturn(Map<String, Object> returnData, String type) {
        // 数据规则分录行号
        int index;
        // Turns a data-rule selection into staged values and merges them. Type "1" (batch) targets
        // the position after the last row, type "2" (items) and type "3" (rule) the current row.
        // The row key is reused or generated, the items are checked against perm_permitem, and the
        // grid is rebuilt from the model.
        DynamicObjectCollection dataRuleEntry = this.getModel().getEntryEntity("entryentity_datarule1");
        // Example: three rows give index 3, past the existing rows. No row key is read there, so a
        // new one is generated.
        if ("1".equals(type)) {
            index = dataRuleEntry.size();
        } else {
            index = this.getModel().getEntryCurrentRowIndex("entryentity_datarule1");
        }

        // For types "1" and "2" the items come from the caller.
        Set<String> returnPermItems = (Set<String>) returnData.get("permitem.id");
        // 权限项基础资料
        if ("3".equals(type)) {
            // 数据规则
            MulBasedataDynamicObjectCollection dataColl = (MulBasedataDynamicObjectCollection) this.getModel().getValue(PERMITEM, index);
            // Type "3" uses the items already in the row's multi-select column, so changing the
            // rule keeps the row's items.
            Set<String> modelPermItems = dataColl.stream().map(permitemDy -> permitemDy.getString("fbasedataid.id")).collect(Collectors.toSet());
            returnPermItems = modelPermItems;
        }

        // 查询出返回数据及缓存中已存在的权限项
        Set<String> upperCasePermItems = Sets.newHashSetWithExpectedSize(16);
        // Each id is tried in upper and lower case, and only ids found by either query survive.
        // Example: "abc" queries "ABC" and "abc"; whichever exists is kept. An item found by
        // neither query is dropped from the row.
        Set<String> lowerCasePermItems = Sets.newHashSetWithExpectedSize(16);
        Set<String> newPermItems = Sets.newHashSetWithExpectedSize(16);
        // 这里返回的permItems有大小写之分，需要将这两种情况都处理
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("perm_permitem");
        // An empty item set gives queries with empty "in" filters, and the row then has no items.
        // setDataToParent then returns before writing, since the staged JSON is empty.
        for (String returnPermItem : returnPermItems) {
            // 大小写都有，这里转换成大小写的所有可能性
            String upperCasePermItem = returnPermItem.toUpperCase();
            String lowerCasePermItem = returnPermItem.toLowerCase();
            lowerCasePermItems.add(lowerCasePermItem);
            upperCasePermItems.add(upperCasePermItem);
        }
        // 用所有状态去查，得到有效的id
        DynamicObject[] upperCaseQuery = hrBaseServiceHelper.query("id", new QFilter[]{new QFilter("id",
                "in", upperCasePermItems)});
        // Both queries read only the id.
        DynamicObject[] lowerCaseQuery = hrBaseServiceHelper.query("id", new QFilter[]{new QFilter("id",
                "in", lowerCasePermItems)});
        // 汇总查询到的有效 id
        for (DynamicObject dynamicObject : upperCaseQuery) {
            // The stored form of the id is taken from the query result, not from the input.
            String upperId = dynamicObject.getString("id");
            newPermItems.add(upperId);
        }
        for (DynamicObject dynamicObject : lowerCaseQuery) {
            String lowerId = dynamicObject.getString("id");
            newPermItems.add(lowerId);

        }
        // An empty scheme, as from the item picker, falls back to the rule already set in the row.
        String dataRuleScheme = returnData.get("datarulescheme").toString();
        String rowKey = (String) this.getModel().getValue("rowkey1", index);
        if (HRStringUtils.isEmpty(dataRuleScheme)) {
            // A row without a rule and an empty scheme stage an empty rule id.
            DynamicObject dataruleDy = (DynamicObject) this.getModel().getValue("dataRule1", index);
            if (Objects.nonNull(dataruleDy)) {
                dataRuleScheme = dataruleDy.getString("id");
            }
        }
        // A row without a key gets a new number from the "permItem" generator. Model entries are
        // keyed by this value.
        if (HRStringUtils.isEmpty(rowKey)) {
            rowKey = NumberGenerater.getInstance().generaterNextNumber(new Date(), "permItem");
        }

        // Entity and app come from the return map: the current tree selection for types "2" and
        // "3", and whatever the batch form returned for type "1".
        String entityNum = (String) returnData.get("entitynum");
        String appId = (String) returnData.get("app");
        this.getPageCache().put("entityNum", entityNum);
        this.getPageCache().put("appId", appId);
        this.getPageCache().put("permItem", SerializationUtils.toJsonString(newPermItems));
        this.getPageCache().put("dataRule", dataRuleScheme);
        this.getPageCache().put("rowKey", rowKey);

        // setDataToParent reads the keys just staged, so they must be written first.
        this.setDataToParent("entryentity_datarule1", false, null);
        this.updateRuleEntryView();
    }

    /**
     * 处理属性表单添加页面的回写
     *
     * @param returnData 回写数据
     * @param type       1-批量设置，2-属性标识
     */
    protected void handleBDDataRule(List<Map<String, String>> returnData, String type) {
        // 数据规则分录行号

        int index;
        // Turns base-data field or rule selections into staged values, then merges and rebuilds
        // the grid. Type "1" adds the returned fields as new entries. Type "2" fills the first map
        // with the property key and source of the row whose index entryRowClick cached, so the
        // rule applies to that row's property.
        DynamicObjectCollection dataRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule1");
        // For type "1" this index is not read further; each returned map already carries its own
        // property key.
        if ("1".equals(type)) {
            index = dataRuleEntry.size() - 1;
        } else {
            // The index comes from the page cache, so a base-data row must have been clicked
            // before type "2" runs.
            index = Integer.parseInt(this.getPageCache().get("index"));
            // The row's source cell must hold a base-data object, since its number is read
            // directly.
            DynamicObject entityDy = (DynamicObject) this.getModel().getValue("propkeysrc1", index);
            String propKey = (String) this.getModel().getValue("bdpropkey1", index);
            String propKeySrc = entityDy.getString("number");
            Map<String, String> stringStringMap = returnData.get(0);
            // 加字段
            stringStringMap.put("propkey", propKey);
            // The map now has propkey, propkeysrc and bdDataRule, so setDataToParent keys the
            // entry by the row's property.
            stringStringMap.put("propkeysrc", propKeySrc);
        }
        // Entity and app are always taken from the tree selection, so the entries belong to the
        // focused entity.
        this.getPageCache().put("bdEntityNum", this.getPageCache().get("entitynum"));
        this.getPageCache().put("bdAppId", this.getPageCache().get("app"));
        // The whole list is staged as JSON and read back by setDataToParent as a list of maps.
        this.getPageCache().put("bdPropField", SerializationUtils.toJsonString(returnData));
        // Every entry created by the merge gets the first map's rule id; callers either pass one
        // map or leave all rules empty.
        this.getPageCache().put("bdDataRule", returnData.get(0).get("bdDataRule"));

        // The merge needs the staged keys above; the grid is rebuilt afterwards from the updated
        // model.
        this.setDataToParent("entryentity_bddatarule1", false, null);
        this.updateBdRuleEntryView();
    }

    /**
     * Rebuilds the data-rule grid from the model entry of the selected app and entity. Each
     * non-placeholder rule becomes one row with its rule id, its permission items and its row key.
     * When no entry exists, the grid is left as it is.
     */
    protected void updateRuleEntryView() {
        RoleDataRuleMainModel roleDataRuleMainModel = this.getRoleDataRuleMainModel();
        if (Objects.isNull(roleDataRuleMainModel)) {
            return;
        }
        Map<String, RoleDataRuleEntryModel> dataRuleMap = roleDataRuleMainModel.getDataRuleMap();

        // Rows are inserted at increasing indices, in the order the rule map iterates.
        int index = 0;
        // Removes all rows first, so deleted rules do not linger.
        this.clearAllEntryRow("entryentity_datarule1");
        // beginInit and endInit enclose the row setup.
        this.getModel().beginInit();
        for (Map.Entry<String, RoleDataRuleEntryModel> entry : dataRuleMap.entrySet()) {
            String rowKey = entry.getKey();
            RoleDataRuleEntryModel roleDataRuleEntryModel = entry.getValue();
            // The placeholder only marks the entity as configured and never becomes a row.
            if ("emptyFlag".equals(rowKey)) {
                continue;
            }

            List<String> permItems = roleDataRuleEntryModel.getPermItem();
            // Drops one null element from the item list before it is written to the multi-select
            // column.
            permItems.remove(null);
            // The rule id, items and row key are set on each inserted row, keeping the grid row
            // linked to its model entry through rowkey1.
            this.getModel().insertEntryRow("entryentity_datarule1", index);
            this.getModel().setValue("datarule1", roleDataRuleEntryModel.getDataRuleId(), index);
            this.getModel().setValue(PERMITEM, permItems.toArray(), index);
            this.getModel().setValue("rowkey1", rowKey, index);
            index++;
        }
        // Pushes the rebuilt rows to the client.
        this.getView().updateView("entryentity_datarule1");
        this.getModel().endInit();
    }

    /**
     * Deletes rows from the last index down, so each deletion leaves the lower indices still
     * valid, then clears the entry data.
     */
    protected void clearAllEntryRow(String entryKey) {
        int entryRowCount = this.getModel().getEntryRowCount(entryKey);
        // Example: three rows are deleted at 2, 1, 0.
        for (int i = entryRowCount - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow(entryKey, i);
        }
        // Clears whatever the row deletions left in the entry.
        this.getModel().deleteEntryData(entryKey);
    }

    /**
     * Rebuilds the base-data rule grid from the selected entity's model entry. Each
     * non-placeholder entry becomes one row holding rule id, property key and source entity
     * number. When no entry exists, the grid is left as it is.
     */
    protected void updateBdRuleEntryView() {
        RoleDataRuleMainModel roleDataRuleMainModel = this.getRoleDataRuleMainModel();
        if (Objects.isNull(roleDataRuleMainModel)) {
            return;
        }

        // key : 属性标识   value : 字段明细
        Map<String, RoleBdDataRuleEntryModel> dataRuleMap = roleDataRuleMainModel.getBdDataRuleMap();
        // The map is keyed by property key; its values hold the data for each row.
        dataRuleMap.values();
        int index = 0;
        // Clears the grid so removed properties disappear.
        this.clearAllEntryRow("entryentity_bddatarule1");
        this.getModel().beginInit();
        for (Map.Entry<String, RoleBdDataRuleEntryModel> entry : dataRuleMap.entrySet()) {
            String rowKey = entry.getKey();
            RoleBdDataRuleEntryModel roleBdDataRuleEntryModel = entry.getValue();
            // Skips the placeholder entry, as in the data-rule grid.
            if ("emptyFlag".equals(rowKey)) {
                continue;
            }

            // Unlike the data-rule grid, no row key is set; rows are matched to entries through
            // bdpropkey1.
            this.getModel().insertEntryRow("entryentity_bddatarule1", index);
            this.getModel().setValue("bddatarule1", roleBdDataRuleEntryModel.getDataRuleId(), index);
            this.getModel().setValue("bdpropkey1", roleBdDataRuleEntryModel.getProperty(), index);
            this.getModel().setValue("propkeysrc1", roleBdDataRuleEntryModel.getPropertyNum(), index);
            index++;
        }
        // Here endInit runs before the view update, the reverse of updateRuleEntryView.
        this.getModel().endInit();
        this.getView().updateView("entryentity_bddatarule1");
    }

    /**
     * Finds the rule model of the entity selected in the tree, keyed "app#entitynum" from the
     * values treeNodeClick cached. Returns null when the function has no model or the entity has
     * no entry yet.
     */
    private RoleDataRuleMainModel getRoleDataRuleMainModel() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String mainPageId = formShowParameter.getCustomParam("mainPageId");
        String currentHRbuFunc = formShowParameter.getCustomParam("currentHRbuCaFunc");

        // The main page's cache, read fresh on each call, so the grid reflects the latest merge.
        IPageCache pageCache = new PageCache(mainPageId, false);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(pageCache);
        // 获得缓存中的功能业务组织权限 map
        Map<String, RoleDataPermModel> dataPermModelMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = dataPermModelMap.get(currentHRbuFunc);
        // No model for the function: both update methods return early.
        if (roleDataPermModel == null) {
            return null;
        }
        Map<String, RoleDataRuleMainModel> appEntity2DataRuleMap = roleDataPermModel.getAppEntity2DataRules();
        LOGGER.info(("appEntity2DataRules---") + appEntity2DataRuleMap);
        // Example: app "a1" and entity "bill" give key "a1#bill", the same key setDataToParent
        // writes under.
        return appEntity2DataRuleMap.get(this.getPageCache().get("app") + "#" + this.getPageCache().get("entitynum"));
    }
}
