/*
 * Lets a user pick warning message receivers across four tabs (preset relations, roles,
 * departments and people) and hands the chosen set back to the form that opened it. Selections are
 * kept in the page cache through ReceiverPageUtil, keyed by receiver type, so row clicks, the
 * clear control and the OK button all read and write one shared store. beforeBindData seeds that
 * store from the "types" JSON custom parameter and restores the relation grid's selection.
 * tabSelected records the active tab under "currtab" so search knows which tab to filter. The
 * role, department and people tabs are list forms embedded in their tab containers, while the
 * relation tab is an entry grid filled from the parent's scene data.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SearchItem;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class WarningSceneReceiverEdit extends HRDynamicFormBasePlugin implements TabSelectListener, RowClickEventListener, SearchEnterListener {

    /**
     * Entry grid of preset relations; its "id" column holds each relation's compareid, and cached
     * prerelation receiver ids are matched against that value.
     */
    public static final String LIST_PRERELATION = "entryentity_rc";
    /**
     * Tab page keys serve three purposes: the values stored under "currtab", the branches in
     * search and showTabPage, and the container targets of the embedded list forms.
     */
    public static final String TAB_PRERELATION = "tabpageap";
    public static final String TAB_ROLE = "roletabpageap";
    public static final String TAB_ORG = "orgtabpageap";
    public static final String TAB_USER = "persontabpageap";
    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";
    /**
     * The clear control is a label, registered for clicks in initialize alongside the two buttons.
     */
    public static final String KEY_BTN_CLEAR = "labelap2";
    // 全局搜索
    private static final String SEARCHAP = "searchap";

    @Override
    public void registerListener(EventObject event) {
        // The "tabap" and "searchap" controls are used without a null check, so the layout must
        // contain both; only the relation grid is checked.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // 相关方
        EntryGrid relationentryGrid = this.getView().getControl(LIST_PRERELATION);
        if (Objects.nonNull(relationentryGrid)) {
            relationentryGrid.addRowClickListener(this);
        }
        // 搜索框
        final Search allFuncPermSearch = this.getControl(SEARCHAP);
        allFuncPermSearch.addEnterListener(this);
    }


    @Override
    public void initialize() {
        super.initialize();

        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_BTN_CLEAR);
    }
    /**
     * 按钮事件处理
     *
     * @param evt 事件源
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // OK reads every receiver group from the cache in the fixed order prerelation, role, org,
        // user, and adds a typed entry for each whether or not anything was chosen, so the parent
        // always gets four entries.
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            List<WarnMessageReceiverType> messageReceiverTypes = Lists.newArrayListWithCapacity(16);
            // 相关方
            WarnMessageReceiverType preRelReceiverType = new WarnMessageReceiverType();
            List<WarnMessageReceiver> preRelReceivers = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "prerelation");
            preRelReceiverType.setReceivers(preRelReceivers);
            preRelReceiverType.setType("prerelation");
            messageReceiverTypes.add(preRelReceiverType);
            // 角色
            WarnMessageReceiverType roleReceiverType = new WarnMessageReceiverType();
            List<WarnMessageReceiver> roleReceivers = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "role");
            roleReceiverType.setReceivers(roleReceivers);
            roleReceiverType.setType("role");
            messageReceiverTypes.add(roleReceiverType);
            // 部门
            WarnMessageReceiverType orgReceiverType = new WarnMessageReceiverType();
            List<WarnMessageReceiver> orgReceivers = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "org");
            orgReceiverType.setReceivers(orgReceivers);
            orgReceiverType.setType("org");
            messageReceiverTypes.add(orgReceiverType);
            // 人员
            WarnMessageReceiverType userReceiverType = new WarnMessageReceiverType();
            List<WarnMessageReceiver> userReceivers = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "user");
            userReceiverType.setReceivers(userReceivers);
            userReceiverType.setType("user");
            messageReceiverTypes.add(userReceiverType);

            // Data is handed to the parent before the form is closed.
            this.getView().returnDataToParent(messageReceiverTypes);
            this.getView().close();
        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        } else if (KEY_BTN_CLEAR.equalsIgnoreCase(ctlSource.getKey())) {
            // Clearing only empties the cached selections; the form stays open.
            ReceiverPageUtil.clearCacheMsgReceiver(this.getView());
        }

    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();

        // currtab is written only in tabSelected; if no tab selection has been recorded, tabKey is
        // null and none of the branches below runs.
        String tabKey = this.getView().getPageCache().get("currtab");
        if (TAB_PRERELATION.equals(tabKey)) {
            // An empty search first rebuilds the full relation list via showTabPage; the steps
            // below then rebuild it again with the empty text, which keeps every row.
            if (HRStringUtils.isEmpty(searchText)) {
                showTabPage(tabKey);
            }
            // Cached selections are read before the grid is refilled, because initPreRelationEntry
            // clears the grid's selected rows.
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "prerelation");
            this.initPreRelationEntry(searchText);
            DynamicObjectCollection entryentityRc = this.getModel().getEntryEntity(LIST_PRERELATION);
            // Collect indexes of visible rows whose id equals a cached receiver id, ignoring case.
            // For example, rows with ids 11, 12, 13 and a cache holding 13 and 11 give [0, 2].
            // Cached relations hidden by the filter stay cached but are not shown as selected.
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            int index = 0;
            for (DynamicObject dynamicObject : entryentityRc) {

                String primaryKeyValue = dynamicObject.get("id").toString();
                for (WarnMessageReceiver warnMessageReceiver : messageReceiver) {
                    String id = warnMessageReceiver.getId();
                    if (StringUtils.equalsIgnoreCase(primaryKeyValue, id)) {
                        rows.add(index);
                    }
                }
                index++;
            }
            EntryGrid entryGrid = this.getControl(LIST_PRERELATION);

            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();

            this.getView().updateView(LIST_PRERELATION);
            entryGrid.selectRows(selectRows,1);
            return;
        }

        if (TAB_ROLE.equals(tabKey)) {
            // The role tab is rebuilt as a new embedded list with the filter passed as a
            // serialized custom parameter, and the new page id replaces the cached one.
            ListShowParameter fsp = CreateRoleShowListForm(getSearchQFilter(evt, "perm_role.number", "perm_role.name"));
            this.getView().showForm(fsp);
            ReceiverPageUtil.putTabPageIdToCache(this.getView(), "role", fsp.getPageId());
        } else if (TAB_ORG.equals(tabKey)) {
            // The department tab reuses the list view already open, found through the page id
            // cached under "orgtabPageId". The filter is stored on that view's show parameter, its
            // tree list is refreshed, and sendFormAction sends the child view's updates with this
            // response.
            SessionManager current = SessionManager.getCurrent();
            current.setRequestThread(true);
            ListView childView = (ListView) current.getView(this.getView().getPageCache().get("orgtabPageId"));
            QFilter searchQFilter = getSearchQFilter(evt, "number", "name");
            // With no search fields, any earlier searchQFilterKey on the child view is left in
            // place, so the previous filter still applies.
            if(searchQFilter!=null)
                childView.getFormShowParameter().setCustomParam("searchQFilterKey", searchQFilter.toSerializedString());
            childView.getTreeListView().refresh();
            this.getView().sendFormAction(childView);
        } else if (TAB_USER.equals(tabKey)) {
            // Same flow as the department tab, using the person list view cached under
            // "usertabPageId".
            SessionManager current = SessionManager.getCurrent();
            current.setRequestThread(true);
            ListView childView = (ListView) current.getView(this.getView().getPageCache().get("usertabPageId"));
            QFilter searchQFilter = getSearchQFilter(evt, "number", "name");
            if(searchQFilter!=null)
                childView.getFormShowParameter().setCustomParam("searchQFilterKey", searchQFilter.toSerializedString());
            childView.getTreeListView().refresh();
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * Builds one OR-combined "like" filter from the search fields, or returns null when there are
     * none. Each field's value list is joined with commas before matching, so the values "a" and
     * "b" become "%a,b%". The field "all" expands to numberKey and nameKey, so "all" with "HR"
     * gives numberKey like %HR% or nameKey like %HR%. Any other field name is used directly as the
     * property.
     */
    private QFilter getSearchQFilter(SearchEnterEvent evt, String numberKey, String nameKey) {
        QFilter qFilter = null;
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        if (searchFields == null){
            return null;
        }
        for (Map<String, Object> map : searchFields) {
            // The casts assume both "fieldName" and "value" arrive as string lists.
            String fieldName = StringUtils.join((List<String>) map.get("fieldName"), ",");
            String searchValue = StringUtils.join((List<String>) map.get("value"), ",");
            //选择全部时同时按编码和名称模糊检索
            if("all".equals(fieldName)){
                    QFilter numberFilter = new QFilter(numberKey, "like", "%" + searchValue + "%");
                    QFilter nameFilter = new QFilter(nameKey, "like", "%" + searchValue + "%");
                    if (qFilter == null) {
                        qFilter = numberFilter.or(nameFilter);
                    } else {
                        qFilter.or(numberFilter).or(nameFilter);
                    }
            }else {
                if (qFilter == null) {
                    qFilter = new QFilter(fieldName, "like", "%" + searchValue + "%");
                } else {
                    qFilter.or(fieldName, "like", "%" + searchValue + "%");
                }
            }
        }
        return qFilter;
    }

    /**
     * Department list for the org tab, with its own list plugin, two custom parameters and a close
     * callback to this plugin. Unlike the role and person lists, a filter here goes into the list
     * filter parameter. Its only caller, showTabPage, passes null.
     */
    private ListShowParameter CreateOrgShowListForm(QFilter qFilter) {
        ListShowParameter fsp = createShowListForm("haos_adminorghr", "haos_orgtreelistf7", TAB_ORG);
        fsp.setF7ClickByFilter(true);
        fsp.setShowUsed(true);
        fsp.addCustPlugin(WarningSceneReceiverOrgListPlugin.class.getName());
        fsp.setCustomParam("custom_parent_f7_prop", "orgname");
        fsp.setCustomParam("struct_project_enable", "true");
        fsp.setCloseCallBack(new CloseCallBack(this, " "));
        if (qFilter != null)
            fsp.getListFilterParameter().setFilter(qFilter);
        return fsp;
    }

    /**
     * Person list for the user tab with its own list plugin. A filter would be passed serialized
     * under searchQFilterKey, the same key search later sets on the open view; showTabPage passes
     * null.
     */
    private ListShowParameter CreateUserShowListForm(QFilter qFilter) {
        ListShowParameter showListForm = createShowListForm("bos_user", "bos_usertreelistf7", TAB_USER);
        showListForm.addCustPlugin(WarningSceneReceiverUserListPlugin.class.getName());
        if (qFilter != null)
            showListForm.setCustomParam("searchQFilterKey", qFilter.toSerializedString());
        return showListForm;
    }

    /**
     * Role query list for the role tab; search rebuilds this form with a filter instead of
     * refreshing the open one.
     */
    private ListShowParameter CreateRoleShowListForm(QFilter qFilter) {
        ListShowParameter showListForm = createShowListForm("hrcs_receiver_rolequery", "bos_templatetreelist", TAB_ROLE);
        if (qFilter != null)
            showListForm.setCustomParam("searchQFilterKey", qFilter.toSerializedString());
        return showListForm;
    }

    /**
     * 父页面为预警方案时从数据库加载所选场景的相关方，否则取父页面model中的相关方
     */
    private DynamicObjectCollection getEntryentityRc() {
        // The parent view must exist; initPreRelationEntry checks this before calling.
        IFormView parentView = this.getView().getParentView();
        IDataModel model = parentView.getModel();
        String entityId = parentView.getEntityId();

        if ("hrcs_warnscheme".equals(entityId)) {// 如果是预警方案，从预警方案中查选择的场景信息中的相关方
            Object warnScene = parentView.getModel().getValue("warnscene");
            if (Objects.nonNull(warnScene)) {
                // The scene is loaded from hrcs_warnscene by primary key, which is cast to Long,
                // so the relations come from the stored scene.
                Long warnSceneId = (Long) ((DynamicObject) warnScene).getPkValue();
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_warnscene");
                DynamicObject dynamicObject = baseServiceHelper.loadSingle(warnSceneId);
                return dynamicObject.getDynamicObjectCollection("entryentity_rc");
            }
        }

        // This fallback also covers a warning scheme with no scene chosen, in which case the
        // scheme's own model is asked for entryentity_rc.
        return model.getEntryEntity(LIST_PRERELATION);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // The grid is filled before the cache is seeded, and the selection is applied later by
        // showTabPage, which needs the cache in place first.
        this.initPreRelationEntry("");

        // 初始化缓存
        String json = (String) this.getView().getFormShowParameter().getCustomParam("types");
        if (StringUtils.isNotBlank(json)) {
            List<WarnMessageReceiverType> messageReceiverTypes = SerializationUtils.fromJsonStringToList(
                    json, WarnMessageReceiverType.class);

            for (WarnMessageReceiverType messageReceiverType : messageReceiverTypes) {
                ReceiverPageUtil.cacheMsgReceiver(this.getView(), messageReceiverType.getType(), messageReceiverType.getReceivers());
                ReceiverPageUtil.buildLabel(this.getView(), messageReceiverType.getType(),
                        messageReceiverType.getReceivers(), Lists.newArrayList());
            }
        }

        // 按缓存还原相关方勾选
        this.showTabPage(TAB_PRERELATION);

        // 初始化tab页
        Tab tab = this.getView().getControl("tabap");
        // Activating the tab here puts the relation page in front to match the grid prepared
        // above.
        tab.activeTab(TAB_PRERELATION);

        // The selected count is refreshed last, after every type has been cached.
        ReceiverPageUtil.updateSelCount(this.getView());
    }

    /**
     * 初始化预设关系tab页数据，按搜索内容过滤
     */
    private void initPreRelationEntry(String search) {
        // 预设关系图数据
        IFormView parentView = this.getView().getParentView();
        // Rows are always deleted first, so without a parent view the grid ends up empty.
        this.getModel().deleteEntryData(LIST_PRERELATION);
        if (parentView != null) {
            DynamicObjectCollection entryEntity = getEntryentityRc();
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            // the search narrows a copy: the scene's own related parties stay as they are
            entryEntity = new DynamicObjectCollection(entryEntity.getDynamicObjectType(), null, entryEntity);
            // Filtering is a case-sensitive substring match on relationnamedisplay; for example,
            // "Mgr" keeps "Line Mgr" but drops "line mgr".
            if (StringUtils.isNotBlank(search)) {
                Iterator<DynamicObject> iterator = entryEntity.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    String relationnamedisplay = next.getString("relationnamedisplay");
                    if (! relationnamedisplay.contains(search)) {
                        iterator.remove();
                    }
                }
            }
            this.fillPreRelationList(entryEntity);
        }

        // Every refill ends with no row selected; callers that want the cached choice reselect
        // afterwards.
        EntryGrid entryGrid = this.getControl(LIST_PRERELATION);
        this.getView().updateView(LIST_PRERELATION);
        entryGrid.selectRows(new int[0], 1);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();

        // Stored so that search later knows which tab's data to filter.
        this.getView().getPageCache().put("currtab", tabKey);

        //更新搜索提示信息
        this.updateSearchTip(tabKey);
        this.showTabPage(tabKey);
    }

    /**
     * For relations, refills the grid unfiltered and reselects cached rows using the same id
     * matching as search. For the other three tabs, opens a new unfiltered list in the tab
     * container and caches its page id per type, replacing any earlier one.
     */
    private void showTabPage(String tabKey) {
        if (TAB_PRERELATION.equals(tabKey)) {
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "prerelation");
            this.initPreRelationEntry("");
            DynamicObjectCollection entryentityRc = this.getModel().getEntryEntity(LIST_PRERELATION);
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            int index = 0;
            for (DynamicObject dynamicObject : entryentityRc) {
                String primaryKeyValue = dynamicObject.get("id").toString();
                for (WarnMessageReceiver warnMessageReceiver : messageReceiver) {
                    String id = warnMessageReceiver.getId();
                    if (StringUtils.equalsIgnoreCase(primaryKeyValue, id)) {
                        rows.add(index);
                    }
                }
                index++;
            }
            EntryGrid entryGrid = this.getControl(LIST_PRERELATION);

            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();

            this.getView().updateView(LIST_PRERELATION);
            entryGrid.selectRows(selectRows,1);
            return;
        }

        if (TAB_ROLE.equals(tabKey)) {
            ListShowParameter fsp = CreateRoleShowListForm(null);
            this.getView().showForm(fsp);
            ReceiverPageUtil.putTabPageIdToCache(this.getView(), "role", fsp.getPageId());
        } else if (TAB_ORG.equals(tabKey)) {
            ListShowParameter fsp = CreateOrgShowListForm(null);
            this.getView().showForm(fsp);
            ReceiverPageUtil.putTabPageIdToCache(this.getView(), "org", fsp.getPageId());
        } else if (TAB_USER.equals(tabKey)) {
            ListShowParameter fsp = CreateUserShowListForm(null);
            this.getView().showForm(fsp);
            ReceiverPageUtil.putTabPageIdToCache(this.getView(), "user", fsp.getPageId());
        }
    }

    private ListShowParameter createShowListForm(String billFormId, String formId, String targetKey) {
        // 创建查询表单
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(billFormId, true, 0, true);
        listShowParameter.setFormId(formId);

        OpenStyle openStyle = listShowParameter.getOpenStyle();
        // 打开方式：跳转到页签中
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(targetKey);
        StyleCss css = new StyleCss();
        css.setWidth("100%");
        css.setHeight("100%");
        openStyle.setInlineStyleCss(css);
        return listShowParameter;
    }

    /**
     * 填充预关系tab页
     */
    private void fillPreRelationList(DynamicObjectCollection collection) {
        // Empty input leaves the grid as it is.
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        // Rows are created in one batch between beginInit and endInit, then the grid is pushed to
        // the client.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("relationnamedisplay");
        vs.addField("createmode");
        vs.addField("rcdescription");

        for (DynamicObject dynamicObject : collection) {
            // compareid goes into the grid's id column; receiver ids are built from this value and
            // matched against it.
            vs.addRow(new Object[]{dynamicObject.get("compareid"), dynamicObject.get("relationnamedisplay"),
                    dynamicObject.get("createmode"), dynamicObject.get("rcdescription")
            });
        }

        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(LIST_PRERELATION, vs);
        this.getModel().endInit();
        this.getView().updateView(LIST_PRERELATION);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Only the relation grid is handled.
        if (!StringUtils.equals(LIST_PRERELATION, entryGrid.getKey())) {
            return;
        }
        // The prerelation cache is replaced with every currently selected row, not just the
        // clicked one, so unticking a row removes it. Rows hidden by a search are not selected and
        // are therefore dropped too.
        int[] selectRows = entryGrid.getSelectRows();
        List<WarnMessageReceiver> preRelationReceivers = Lists.newArrayListWithExpectedSize(16);
        for (int index : selectRows) {
            this.getModel().getValue(LIST_PRERELATION, index);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(LIST_PRERELATION, index);
            Object id = entryRowEntity.get("id");
            String relationnamedisplay = entryRowEntity.getString("relationnamedisplay");
            WarnMessageReceiver warnMessageReceiver = new WarnMessageReceiver();
            warnMessageReceiver.setId(id.toString());
            warnMessageReceiver.setReceiverType("prerelation");
            warnMessageReceiver.setName(relationnamedisplay);
            preRelationReceivers.add(warnMessageReceiver);
        }
        //取出未更新前缓存中的receiver并标记，便于后面还原标签时跳过
        List<WarnMessageReceiver> messageReceiverByType = ReceiverPageUtil.getMessageReceiverByType(getView(), "prerelation");
        // 缓存选中的相关方
        ReceiverPageUtil.cacheMsgReceiver(this.getView(), "prerelation", preRelationReceivers);
        // Old ids are "prerelation" plus the lowercased id; for example, id "AB12" becomes
        // "prerelationab12".
        List<String> oldReceiverIds = messageReceiverByType.stream().map(it -> "prerelation" + it.getId().toLowerCase()).collect(Collectors.toList());
        // 构建标签
        ReceiverPageUtil.buildLabel(this.getView(),
                "prerelation", preRelationReceivers, oldReceiverIds);

        // The counter is refreshed after the labels have been rebuilt.
        ReceiverPageUtil.updateSelCount(this.getView());

    }

    /**
     * 更新搜索框提示词
     */
    public void updateSearchTip(String tabKey) {

        // Clears any leftover search condition on the client before the items are swapped.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(SEARCHAP, "setSearchCondition", "");

        Map<String, Object> itemMap = Maps.newHashMapWithExpectedSize(1);

        List<SearchItem> searchFieldItems = new ArrayList<>();
        LocaleString emptyTip = new LocaleString();

        // The relation tab offers one name item, but search filters relations by the raw text
        // only. The role, department and person tabs offer "all", number and name, whose field
        // names feed getSearchQFilter; role items use perm_role-prefixed properties.
        if (TAB_PRERELATION.equals(tabKey)) {
            emptyTip = ResManager.getLocaleString("请输入关系名称", "WarningSceneReceiverEdit_0", "hrmp-hrcs-warn-formplugin");
            SearchItem searchItem = new SearchItem();
            searchItem.setFieldName("name");
            searchItem.setFieldCaption(ResManager.getLocaleString("关系名称", "WarningSceneReceiverEdit_4", "hrmp-hrcs-warn-formplugin"));
            searchFieldItems.add(searchItem);
        } else if (TAB_ROLE.equals(tabKey)) {
            emptyTip = ResManager.getLocaleString("请输入角色编码/名称", "WarningSceneReceiverEdit_1", "hrmp-hrcs-warn-formplugin");
            SearchItem searchItemAll = new SearchItem();
            searchItemAll.setFieldName("all");
            searchItemAll.setFieldCaption(ResManager.getLocaleString("全部", "WarningSceneReceiverEdit_9", "hrmp-hrcs-warn-formplugin"));
            SearchItem searchItemRole = new SearchItem();
            searchItemRole.setFieldName("perm_role.number");
            searchItemRole.setFieldCaption(ResManager.getLocaleString("编码", "WarningSceneReceiverEdit_5", "hrmp-hrcs-warn-formplugin"));
            SearchItem searchItem = new SearchItem();
            searchItem.setFieldName("perm_role.name");
            searchItem.setFieldCaption(ResManager.getLocaleString("名称", "WarningSceneReceiverEdit_6", "hrmp-hrcs-warn-formplugin"));
            searchFieldItems.add(searchItemAll);
            searchFieldItems.add(searchItemRole);
            searchFieldItems.add(searchItem);
        } else if (TAB_ORG.equals(tabKey)) {
            emptyTip = ResManager.getLocaleString("请输入部门编码/名称", "WarningSceneReceiverEdit_2", "hrmp-hrcs-warn-formplugin");
            SearchItem searchItemAll = new SearchItem();
            searchItemAll.setFieldName("all");
            searchItemAll.setFieldCaption(ResManager.getLocaleString("全部", "WarningSceneReceiverEdit_9", "hrmp-hrcs-warn-formplugin"));
            SearchItem searchItemRole = new SearchItem();
            searchItemRole.setFieldName("number");
            searchItemRole.setFieldCaption(ResManager.getLocaleString("编码", "WarningSceneReceiverEdit_5", "hrmp-hrcs-warn-formplugin"));
            SearchItem searchItem = new SearchItem();
            searchItem.setFieldName("name");
            searchItem.setFieldCaption(ResManager.getLocaleString("名称", "WarningSceneReceiverEdit_6", "hrmp-hrcs-warn-formplugin"));
            searchFieldItems.add(searchItemAll);
            searchFieldItems.add(searchItemRole);
            searchFieldItems.add(searchItem);
        } else if (TAB_USER.equals(tabKey)) {
            emptyTip = ResManager.getLocaleString("请输入人员工号/姓名", "WarningSceneReceiverEdit_3", "hrmp-hrcs-warn-formplugin");
            SearchItem searchItemAll = new SearchItem();
            searchItemAll.setFieldName("all");
            searchItemAll.setFieldCaption(ResManager.getLocaleString("全部", "WarningSceneReceiverEdit_9", "hrmp-hrcs-warn-formplugin"));
            SearchItem searchItemrole = new SearchItem();
            searchItemrole.setFieldName("number");
            searchItemrole.setFieldCaption(ResManager.getLocaleString("工号", "WarningSceneReceiverEdit_7", "hrmp-hrcs-warn-formplugin"));
            SearchItem searchItem = new SearchItem();
            searchItem.setFieldName("name");
            searchItem.setFieldCaption(ResManager.getLocaleString("姓名", "WarningSceneReceiverEdit_8", "hrmp-hrcs-warn-formplugin"));
            searchFieldItems.add(searchItemAll);
            searchFieldItems.add(searchItemrole);
            searchFieldItems.add(searchItem);
        }
        // An unknown tab key leaves an empty tip and no search items.
        itemMap.put("emptytip", emptyTip);
        itemMap.put("searchitems", searchFieldItems);

        // New tip and items are sent to the search control, and its search key is then reset to
        // empty.
        this.getView().updateControlMetadata(SEARCHAP, itemMap);
        ((Search) this.getControl(SEARCHAP)).setSearchKey("");
    }

}
