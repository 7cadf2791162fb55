/*
 * Shows the details of one role permission-log record. The header fields are copied from the
 * hrcs_permlog record named by the pkId show parameter, and each kind of change appears in its own
 * tab through a BillList. The logType parameter picks, via TabInfoEnum, which tabs apply. Tabs
 * that do not apply are hidden, and setFilter limits each remaining list to its own entry rows on
 * that record. Each list gets a BillListDataProvider that puts a placeholder into blank
 * before/after values and styles those cells; all providers of one form share a level2Tabs map
 * that decides when the parent data-scope tab can be hidden.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHelper;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Listeners are wired in initialize, and data providers in beforeBindData. Both read the logType
 * show parameter and go through the TabInfoEnum set for that code.
 */
public class PermLogRoleDetailPlugin extends HRDynamicFormBasePlugin implements TabSelectListener, SetFilterListener, RowClickEventListener, CellClickListener, ListRowClickListener {

    /**
     * Key of the parent tab that groups the four data-scope tabs. It is hidden when all four
     * children are hidden for the log type, or when all four come back empty from their providers.
     */
    private static final String tabRoleDataScope;
    /**
     * When true, providers hide a tab whose page comes back empty. The static initializer below
     * sets it to false, and while it is false empty tabs stay visible.
     */
    private static boolean HIDDEN_NONTAB_FLAG;

    public PermLogRoleDetailPlugin() {
    }

    /**
     * Registered on the base-info list only, through addRowClickListener in initialize. It reads
     * the status parameter the opener passed.
     */
    public void entryRowClick(RowClickEvent evt) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        if (HRStringUtils.equals(status, OperationStatus.VIEW.toString())) {
            return;
        }
    }

    /**
     * Cancels every single click on the base-info list so the list's own click handling does not
     * go on.
     */
    public void listRowClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    /**
     * Double clicks on the base-info list are cancelled the same way as single clicks.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    public void cellClick(CellClickEvent evt) {
    }

    public void cellDoubleClick(CellClickEvent evt) {
    }

    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * Every tab the log type supports gets this plugin as its filter listener, so setFilter
     * narrows each list to the current record. getTabInfoEnums returns null for a code outside the
     * seven mapped ones, and the loop iterates the result directly, so logType has to be one of
     * those codes.
     */
    public void initialize() {
        String logType = this.getLogType();
        Set<TabInfoEnum> tabInfoEnums = TabInfoEnum.getTabInfoEnums(logType);

        for (TabInfoEnum tabInfoEnum : tabInfoEnums) {
            BillList billListControl = (BillList)this.getControl(tabInfoEnum.getControlKey());
            billListControl.addSetFilterListener(this);
        }
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        // Click listeners go on the base-info list only. The other lists keep their default click
        // behaviour.
        BillList billListControl = (BillList)this.getView().getControl(TabInfoEnum.ROLE_BASEINFO.getControlKey());
        billListControl.addRowClickListener(this);
        billListControl.addListRowClickListener(this);
        billListControl.addListRowDoubleClickListener(this);
    }
    /**
     * Reads the log type code passed by the opener. It is compared with string codes such as
     * "1010" in TabInfoEnum.
     */
    private String getLogType(){
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        return (String)formShowParameter.getCustomParam("logType");
    }
    /**
     * Loads the log record once to fill the header, then installs a data-provider factory on each
     * applicable list. The factories capture the view, pkId and level2Tabs, so all providers built
     * for this form share one map.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object pkId = formShowParameter.getCustomParam("pkId");
        // The record is loaded by the primary key from the show parameters. putBaseInfo then reads
        // number, log type, role number and name, operation time and operator from it.
        HRBaseServiceHelper dynaPermApplyBillService = new HRBaseServiceHelper("hrcs_permlog");
        DynamicObject dyn = dynaPermApplyBillService.loadSingle(pkId);
        IDataModel model = view.getModel();
        this.putBaseInfo(dyn, model);

        // Only the parent data-scope key is seeded. Providers add child tab keys to its set, and
        // four entries means every data-scope tab came back empty.
        Map<String, Set<String>> level2Tabs = new HashMap(4);
        level2Tabs.put(tabRoleDataScope, new HashSet(4));

        String logType = getLogType();
        Set<TabInfoEnum> tabInfoEnums = TabInfoEnum.getTabInfoEnums(logType);

        for (TabInfoEnum tabInfoEnum : tabInfoEnums) {
            BillList billListControl = (BillList)this.getControl(tabInfoEnum.getControlKey());
            // Runs when the list asks for its data provider, so each list gets a provider bound to
            // its own tab key.
            billListControl.addCreateListDataProviderListener((args) -> {
                args.setListDataProvider(new PermLogRoleDetailPlugin.BillListDataProvider(tabInfoEnum.getTabKey(), view, pkId, level2Tabs));
            });
        }
        // Hidden tabs are the complement of the supported ones. With log type 1035 only
        // ROLE_INFLU_USER applies, so the other nine tabs are hidden; with 1025 all ten apply and
        // none are hidden.
        Set<TabInfoEnum> hiddenTabs = (Set) Arrays.stream(TabInfoEnum.values()).filter((item) -> {
            return !tabInfoEnums.contains(item);
        }).collect(Collectors.toSet());

        for (TabInfoEnum hiddenTab : hiddenTabs) {
            view.setVisible(Boolean.FALSE, new String[]{hiddenTab.getTabKey()});
        }

        // Keeping only the data-scope members shows whether the parent tab still has a visible
        // child. For 1035 all four are hidden, the size is 4 and the parent is hidden too; for
        // 1010 none are, the size is 0 and the parent stays.
        hiddenTabs.retainAll(TabInfoEnum.roleDataScopeTabInfoEnum);
        if (hiddenTabs.size() == 4) {
            view.setVisible(Boolean.FALSE, new String[]{tabRoleDataScope});

        }

        // The affected-users tab is made active only when isInfluusernumber is Boolean.TRUE. Any
        // other value, including the string "true", leaves the default tab active.
        if (!hiddenTabs.contains(TabInfoEnum.ROLE_INFLU_USER) && Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isInfluusernumber"))) {
            Tab tab = (Tab)this.getView().getControl("tabap");
            tab.activeTab(TabInfoEnum.ROLE_INFLU_USER.getTabKey());
        }

    }

    /**
     * All lists read the same log entity, so each one needs two filters. The first fixes the
     * header id to pkId; the second keeps only rows where the list's own entry has an id. A list
     * whose entry key matches no TabInfoEnum gets only the id filter.
     */
    public void setFilter(SetFilterEvent evt) {
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        evt.getQFilters().add(HRQFilterHelper.buildEql("id", pkId));
        // getEntryEntity gives the entry the list is bound to. It is compared with each constant's
        // entryKey to choose the entry condition.
        String entryEntityId = ((BillList)evt.getSource()).getEntryEntity();
        String entityType;
        if (TabInfoEnum.ROLE_BASEINFO.getEntryKey().equals(entryEntityId)) {
            // For the base-info list this builds the condition "baseinfoentry.id is not null".
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_BASEINFO.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_FUNC_PERM.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_FUNC_PERM.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_DIMENSION.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_DIMENSION.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_BUSI_ORG_SCP.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_BUSI_ORG_SCP.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_BUSI_DATA_SCP.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_BUSI_DATA_SCP.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_DATA_RULE.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_DATA_RULE.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_BD_SCOPE.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_BD_SCOPE.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_FIELD_PERM.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_FIELD_PERM.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_OPEN_SCOPE.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_OPEN_SCOPE.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        } else if (TabInfoEnum.ROLE_INFLU_USER.getEntryKey().equals(entryEntityId)) {
            entityType = String.format("%s.id is not null", TabInfoEnum.ROLE_INFLU_USER.getEntryKey());
            evt.getQFilters().add(QFilter.of(entityType));
        }

    }

    static {
        // Runs once at class load. The flag starts false, so providers leave empty tabs visible.
        tabRoleDataScope = "tabroledatascope";
        HIDDEN_NONTAB_FLAG = false;
    }

    /**
     * One instance serves one tab. tabKey chooses which before/after columns are post-processed,
     * view is used to hide tabs and set cell styles, and level2Tabs is the map shared with the
     * other providers of the same form.
     */
    public static class BillListDataProvider extends ListDataProvider {
        private final String tabKey;
        private final IFormView view;
        private final Object pkId;
        /**
         * Maps the parent data-scope tab key to the set of child tab keys found empty. The set is
         * seeded in beforeBindData and shared by reference.
         */
        private final Map<String, Set<String>> level2Tabs;

        public BillListDataProvider(String tabKey, IFormView view, Object pkId, Map<String, Set<String>> level2Tabs) {
            this.tabKey = tabKey;
            this.view = view;
            this.pkId = pkId;
            this.level2Tabs = level2Tabs;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection entryDatas = super.getData(start, limit);
            // An empty page returns at once. With the flag set, the tab is hidden, and a
            // data-scope tab is also recorded in level2Tabs. Because it is a set, a tab recorded
            // twice counts once, so the parent is hidden only after four different children come
            // back empty.
            if (CollectionUtils.isEmpty(entryDatas)) {
                if (PermLogRoleDetailPlugin.HIDDEN_NONTAB_FLAG) {
                    if (TabInfoEnum.roleDataScopeTabs.contains(this.tabKey)) {
                        this.level2Tabs.get(PermLogRoleDetailPlugin.tabRoleDataScope).add(this.tabKey);
                        if (this.level2Tabs.get(PermLogRoleDetailPlugin.tabRoleDataScope).size() == 4) {
                            view.setVisible(Boolean.FALSE, new String[]{PermLogRoleDetailPlugin.tabRoleDataScope});
                        }
                    }
                    this.view.setVisible(Boolean.FALSE, new String[]{this.tabKey});
                }
                return entryDatas;
            }
            // Sized to the page. Each branch below fills it and sets it on its own list control.
            List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(entryDatas.size());
            DynamicObject entryData;
            String beforeData;
            String afterData;
            // Base-info rows carry the changed field's description text in baseinfo_changefield.
            // They are matched to BaseInfoField by that text.
            if(TabInfoEnum.ROLE_BASEINFO.getTabKey().equals(tabKey)){
                DynamicObject firstDyn = entryDatas.get(0);
                // The new collection takes its type and parent from the first row, so it can hold
                // rows of the same kind.
                DynamicObjectCollection sortEntryDatas = new DynamicObjectCollection(firstDyn.getDynamicObjectType(), firstDyn.getParent());

                // 调换顺序，并将BaseInfoField枚举的字段与数据对应映射出来
                Map<String, DynamicObject> fieldMap = entryDatas.stream().collect(Collectors.toMap(item -> item.getString("baseinfoentry.baseinfo_changefield"), item -> item));
                // fieldMap is built with Collectors.toMap, which throws IllegalStateException if
                // two rows name the same change field. Walking BaseInfoField in declaration order
                // gives each matched row an fseq equal to that position: a role-name row gets 1
                // and a description row gets 8. Rows whose text matches no constant get no fseq
                // and are left out of sortEntryDatas.
                for (int i = 0;i < BaseInfoField.baseInfoFields.size();i++){
                    String baseInfoField = BaseInfoField.baseInfoFields.get(i);
                    DynamicObject dynamicObject = fieldMap.get(baseInfoField);
                    // ObjectUtils.isNotEmpty is false for null, so a constant with no matching row
                    // is skipped.
                    if (ObjectUtils.isNotEmpty(dynamicObject)){
                        dynamicObject.set("fseq",i);
                        sortEntryDatas.add(dynamicObject);
                    }
                }
                for (int row = 0; row < sortEntryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("baseinfoentry.baseinfo_beforedata");
                    afterData = (String) entryData.get("baseinfoentry.baseinfo_afterdata");
                    // Values are written through the full entry.field path, but the style column
                    // key drops the entry prefix, for example baseinfo_beforedata.
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("baseinfoentry.baseinfo_beforedata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_beforedata", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("baseinfoentry.baseinfo_afterdata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_afterdata", row);
                    }
                }
                // Styles go to the base-info list, which is looked up by control key, not by tab
                // key.
                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_BASEINFO.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            } else if (TabInfoEnum.ROLE_DIMENSION.getTabKey().equals(this.tabKey)) {
                // Dimension changes get the same placeholder pass as base info, over every row of
                // the page, on the roledim before/after columns.
                for (int row = 0; row < entryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("roledimentry.roledim_beforedata");
                    afterData = (String) entryData.get("roledimentry.roledim_afterdata");
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("roledimentry.roledim_beforedata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "roledim_beforedata", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("roledimentry.roledim_afterdata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "roledim_afterdata", row);
                    }
                }
                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_DIMENSION.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            } else if (TabInfoEnum.ROLE_BUSI_ORG_SCP.getTabKey().equals(this.tabKey)) {
                // Business-org scope rows are checked on their before and after org columns.
                for (int row = 0; row < entryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("rangeorgentry.rangeorg_beforeorgs");
                    afterData = (String) entryData.get("rangeorgentry.rangeorg_afterorgs");
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangeorgentry.rangeorg_beforeorgs", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rangeorg_beforeorgs", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangeorgentry.rangeorg_afterorgs", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rangeorg_afterorgs", row);
                    }
                }

                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_BUSI_ORG_SCP.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            } else if (TabInfoEnum.ROLE_BUSI_DATA_SCP.getTabKey().equals(this.tabKey)) {
                // Business-data scope rows are checked on their before and after business-data
                // columns.
                for (int row = 0; row < entryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("rangebizentry.rangebiz_beforebizdata");
                    afterData = (String) entryData.get("rangebizentry.rangebiz_afterbizdata");
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangebizentry.rangebiz_beforebizdata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rangebiz_beforebizdata", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangebizentry.rangebiz_afterbizdata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rangebiz_afterbizdata", row);
                    }
                }

                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_BUSI_DATA_SCP.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            } else if (TabInfoEnum.ROLE_DATA_RULE.getTabKey().equals(this.tabKey)) {
                // Data-rule rows are checked on their before and after rule descriptions.
                for (int row = 0; row < entryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("rangedrentry.roledr_beforedrdesc");
                    afterData = (String) entryData.get("rangedrentry.roledr_afterdrdesc");
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangedrentry.roledr_beforedrdesc", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "roledr_beforedrdesc", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangedrentry.roledr_afterdrdesc", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "roledr_afterdrdesc", row);
                    }
                }

                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_DATA_RULE.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            } else if (TabInfoEnum.ROLE_BD_SCOPE.getTabKey().equals(this.tabKey)) {
                // Basic-data scope rows are checked on their before and after rule descriptions,
                // under the rangebddrentry entry.
                for (int row = 0; row < entryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("rangebddrentry.rolebddr_beforedrdesc");
                    afterData = (String) entryData.get("rangebddrentry.rolebddr_afterdrdesc");
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangebddrentry.rolebddr_beforedrdesc", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rolebddr_beforedrdesc", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangebddrentry.rolebddr_afterdrdesc", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rolebddr_afterdrdesc", row);
                    }
                }
                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_BD_SCOPE.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            } else if (TabInfoEnum.ROLE_FIELD_PERM.getTabKey().equals(this.tabKey)) {
                // Field-permission rows are checked on their before and after data columns.
                for (int row = 0; row < entryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("rangefieldentry.rolefield_beforedata");
                    afterData = (String) entryData.get("rangefieldentry.rolefield_afterdata");
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangefieldentry.rolefield_beforedata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rolefield_beforedata", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangefieldentry.rolefield_afterdata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "rolefield_afterdata", row);
                    }
                }

                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_FIELD_PERM.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            } else if (TabInfoEnum.ROLE_OPEN_SCOPE.getTabKey().equals(this.tabKey)) {
                // Open-scope rows are checked on their before and after data columns.
                for (int row = 0; row < entryDatas.size(); row++) {
                    entryData = entryDatas.get(row);
                    beforeData = (String) entryData.get("roleopenentry.roleopen_beforedata");
                    afterData = (String) entryData.get("roleopenentry.roleopen_afterdata");
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("roleopenentry.roleopen_beforedata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "roleopen_beforedata", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("roleopenentry.roleopen_afterdata", PermLogHelper.CONTENT_NULL);
                        PermLogHelper.addCellStyle(cellStyleList, "roleopen_afterdata", row);
                    }
                }

                BillList billListControl = (BillList)this.view.getControl(TabInfoEnum.ROLE_OPEN_SCOPE.getControlKey());
                billListControl.setCellStyle(cellStyleList);
            }

            // Returns the collection that came from the base provider, with any placeholders
            // written into its rows.
            return entryDatas;
        }
    }

    /**
     * roleinfo joins the role number and name with two spaces and is set only if at least one of
     * them is non-empty. Number R01 with no name gives "R01  ", and a name alone gives two spaces
     * followed by the name.
     */
    private void putBaseInfo(DynamicObject dyn, IDataModel model) {
        model.setValue("number", dyn.get("number"));
        model.setValue("logtype", dyn.get("logtype"));
        String roleNumber = dyn.getString("rolenumber");
        String roleName = dyn.getString("rolename");
        if (StringUtils.isNotEmpty(roleNumber) || StringUtils.isNotEmpty(roleName)) {
            model.setValue("roleinfo", (StringUtils.isNotEmpty(roleNumber) ? roleNumber : "").concat("  ").concat(StringUtils.isNotEmpty(roleName) ? roleName : ""));
        }

        model.setValue("operationtime", dyn.get("operationtime"));
        model.setValue("operator", dyn.get("operator"));
    }

    /**
     * Each constant links a BillList control key, the tab page key, the entry entity the list
     * reads, and the log type codes for which the tab applies. Codes 1010, 1015, 1020 and 1030 map
     * to the nine tabs other than affected users, 1025 maps to all ten, and 1035 and 1040 map to
     * affected users alone.
     */
    enum TabInfoEnum {
        ROLE_BASEINFO("billlistaprolebaseinfo", "tabrolebaseinfo", "baseinfoentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_FUNC_PERM("billlistaprolefuncperm", "tabrolefunctionperm", "rolefuncentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_DIMENSION("billlistaproledimension", "tabroledimension", "roledimentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_BUSI_ORG_SCP("billlistaprolebusiorgscp", "tabrolebusiorgscope", "rangeorgentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_BUSI_DATA_SCP("billlistaprolebusidatascp", "tabrolebusidatascope", "rangebizentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_DATA_RULE("billlistaproledatarule", "tabroledatarule", "rangedrentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_BD_SCOPE("billlistaprolebdscope", "tabrolebdscope", "rangebddrentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_FIELD_PERM("billlistaprolefieldperm", "tabrolefieldperm", "rangefieldentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_OPEN_SCOPE("billlistaproleopenscope", "tabroleopenscope", "roleopenentry", ImmutableSet.of("1010", "1015", "1020", "1025", "1030")),
        ROLE_INFLU_USER("billlistaproleinfluuser", "tabroleinfluuser", "influuserentry", ImmutableSet.of("1025", "1035", "1040"));

        /**
         * Tab keys of the four data-scope tabs, compared with a provider's tabKey.
         */
        public static final Set<String> roleDataScopeTabs;
        /**
         * Built once in the static block; each code maps to a mutable HashSet of its tabs.
         */
        private static final Map<String, Set<TabInfoEnum>> logTypeMappingTab;
        /**
         * The same four data-scope tabs as constants, used to test the hidden set in
         * beforeBindData.
         */
        public static final Set<TabInfoEnum> roleDataScopeTabInfoEnum;
        private final String controlKey;
        private final String tabKey;
        private final String entryKey;
        private final Set<String> supportLogTypes;

        /**
         * Returns the set held in the map itself, so a caller's changes would stay for later
         * forms. A code outside the seven seeded ones gives null.
         */
        public static Set<TabInfoEnum> getTabInfoEnums(String logType) {
            return (Set)logTypeMappingTab.get(logType);
        }
        public String getControlKey() {
            return this.controlKey;
        }

        public String getTabKey() {
            return this.tabKey;
        }

        public String getEntryKey() {
            return this.entryKey;
        }

        public Set<String> getSupportLogTypes() {
            return this.supportLogTypes;
        }

        private TabInfoEnum(String controlKey, String tabKey, String entryKey, Set<String> supportLogTypes) {
            this.controlKey = controlKey;
            this.tabKey = tabKey;
            this.entryKey = entryKey;
            this.supportLogTypes = supportLogTypes;
        }

        static {
            // The enum constants are created before this block runs, so getTabKey and values() can
            // be used here.
            roleDataScopeTabs = ImmutableSet.of(ROLE_BUSI_ORG_SCP.getTabKey(), ROLE_BUSI_DATA_SCP.getTabKey(), ROLE_DATA_RULE.getTabKey(), ROLE_BD_SCOPE.getTabKey());
            // All seven codes get an empty set first, because the loop adds through get and a
            // missing key would give null.
            logTypeMappingTab = new HashMap(10);
            logTypeMappingTab.put("1010", new HashSet());
            logTypeMappingTab.put("1015", new HashSet());
            logTypeMappingTab.put("1020", new HashSet());
            logTypeMappingTab.put("1025", new HashSet());
            logTypeMappingTab.put("1030", new HashSet());
            logTypeMappingTab.put("1035", new HashSet());
            logTypeMappingTab.put("1040", new HashSet());

            // Each constant is added under every code it supports. For example, ROLE_INFLU_USER
            // goes into the sets for 1025, 1035 and 1040.
            for (TabInfoEnum value : values()) {
                for (String supportLogType : value.getSupportLogTypes()) {
                    ((Set)logTypeMappingTab.get(supportLogType)).add(value);
                }
            }

            roleDataScopeTabInfoEnum = ImmutableSet.of(ROLE_BUSI_ORG_SCP, ROLE_BUSI_DATA_SCP, ROLE_DATA_RULE, ROLE_BD_SCOPE);
        }
    }


    /**
     * Declaration order is the display order of base-info rows. The descriptions are the text that
     * baseinfo_changefield is matched against.
     */
    enum BaseInfoField {
        roleNumber(0, new MultiLangEnumBridge("角色编码", HrcsFormpluginRes.PermLogRoleDetailPlugin_0.resId(), "hrmp-hrcs-formplugin")),
        roleName(1, new MultiLangEnumBridge("角色名称", HrcsFormpluginRes.PermLogRoleDetailPlugin_1.resId(), "hrmp-hrcs-formplugin")),
        roleGroup(2, new MultiLangEnumBridge("角色组", HrcsFormpluginRes.PermLogRoleDetailPlugin_2.resId(), "hrmp-hrcs-formplugin")),
        roleType(3, new MultiLangEnumBridge("角色类型", HrcsFormpluginRes.PermLogRoleDetailPlugin_3.resId(), "hrmp-hrcs-formplugin")),
        roleMngGroup(4, new MultiLangEnumBridge("所属管理员组", HrcsFormpluginRes.PermLogRoleDetailPlugin_4.resId(), "hrmp-hrcs-formplugin")),
        roleScopeProp(5, new MultiLangEnumBridge("角色成员范围属性", HrcsFormpluginRes.PermLogRoleDetailPlugin_5.resId(), "hrmp-hrcs-formplugin")),
        roleScopeLimit(6, new MultiLangEnumBridge("受角色范围限制", HrcsFormpluginRes.PermLogRoleDetailPlugin_6.resId(), "hrmp-hrcs-formplugin")),
        roleOpenStatus(7, new MultiLangEnumBridge("公开状态", HrcsFormpluginRes.PermLogRoleDetailPlugin_7.resId(), "hrmp-hrcs-formplugin")),
        roleDesc(8, new MultiLangEnumBridge("描述", HrcsFormpluginRes.PermLogRoleDetailPlugin_8.resId(), "hrmp-hrcs-formplugin")),
        ;
        /**
         * Stored but never read by the code here; position comes from declaration order instead.
         */
        private final int index;
        private final MultiLangEnumBridge desc;
        private final String descName;
        private static final List<String> baseInfoFields;

        static {
            // Runs after all constants exist and lists each descName in declaration order. A row
            // matches only if its change-field text equals a description exactly.
            baseInfoFields = Arrays.stream(BaseInfoField.values()).map(BaseInfoField::getDescName).collect(Collectors.toList());
        }

        BaseInfoField(int index, MultiLangEnumBridge desc) {
            this.index = index;
            this.desc = desc;
            // descName is taken from desc once, when the constant is created, and reused for every
            // later match.
            this.descName = desc.getDescription();
        }
        public String getDescName() {
            return descName;
        }
    }
}
