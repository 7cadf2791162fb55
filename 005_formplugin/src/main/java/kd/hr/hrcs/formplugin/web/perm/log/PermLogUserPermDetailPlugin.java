/*
 * Shows the details of one permission-change log record from hrcs_permlog, picked by the "pkId"
 * custom parameter, as a header plus six bill lists. Each list shows one entry of that record.
 * initialize registers this plugin as the filter listener of the six lists and as the tab
 * listener. setFilter limits each list's query to the record's id and to non-null rows of that
 * list's entry. beforeBindData fills the header and gives each list a BillListDataProvider, which
 * puts "-" in blank before/after cells and styles those cells. The providers also put base-info
 * rows in BaseInfoField order and can hide empty tabs, sharing one map per form.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHelper;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 查看人员权限变更明细表单插件
 */
public class PermLogUserPermDetailPlugin extends HRDynamicFormBasePlugin implements TabSelectListener, SetFilterListener {

    /**
     * Static and not final, so one value covers every form instance in the JVM. While it is false,
     * getData returns empty pages unchanged and hides no tab.
     */
    private static boolean HIDDEN_NONTAB_FLAG = false;
    /**
     * Key of the parent tab over the four data-scope tabs; it is also the only key in the
     * level2Tabs map that beforeBindData builds.
     */
    private final static String tabRoleDataScope = "tabroledatascope";

    /**
     * The child tabs under tabroledatascope. Their count, 4, is the number getData waits for
     * before it hides the parent tab.
     */
    public final static Set<String> roleDataScopeTabs = ImmutableSet.of(
        "tabrolebusiorgscope",
        "tabrolebusidatascope",
        "tabroledatarule",
        "tabrolebdscope");

    /**
     * Registers this plugin on each of the six lists, so every query they run goes through
     * setFilter. It also registers on the tab container, whose handler tabSelected has an empty
     * body.
     */
    @Override
    public void initialize() {
        final BillList billListRoleBaseInfo = this.getControl("billlistaprolebaseinfo");
        final BillList billListRoleBusiDataScp = this.getControl("billlistaprolebusidatascp");
        final BillList billListRoleBusiOrgScp = this.getControl("billlistaprolebusiorgscp");
        final BillList billListRoleDataRule = this.getControl("billlistaproledatarule");
        final BillList billListRoleBDScope = this.getControl("billlistaprolebdscope");
        final BillList billListRoleFieldPerm = this.getControl("billlistaprolefieldperm");

        billListRoleBaseInfo.addSetFilterListener(this);
        billListRoleBusiOrgScp.addSetFilterListener(this);
        billListRoleBusiDataScp.addSetFilterListener(this);
        billListRoleDataRule.addSetFilterListener(this);
        billListRoleBDScope.addSetFilterListener(this);
        billListRoleFieldPerm.addSetFilterListener(this);
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * The declaration order of these constants sets the order of rows on the base-info tab.
     * getData finds each row's constant by comparing the row's baseinfo_changefield text with
     * descName.
     */
    enum BaseInfoField {

        number(0, new MultiLangEnumBridge("工号", HrcsFormpluginRes.PermLogUserPermDetailPlugin_0.resId(), "hrmp-hrcs-formplugin")),
        name(1, new MultiLangEnumBridge("姓名", HrcsFormpluginRes.PermLogUserPermDetailPlugin_1.resId(), "hrmp-hrcs-formplugin")),
        hrMngOrg(2, new MultiLangEnumBridge("HR管理组织", HrcsFormpluginRes.PermLogUserPermDetailPlugin_2.resId(), "hrmp-hrcs-formplugin")),
        roleNumber(3, new MultiLangEnumBridge("角色编码", HrcsFormpluginRes.PermLogUserPermDetailPlugin_3.resId(), "hrmp-hrcs-formplugin")),
        roleName(4, new MultiLangEnumBridge("角色名称", HrcsFormpluginRes.PermLogUserPermDetailPlugin_4.resId(), "hrmp-hrcs-formplugin")),
        roleScopeProp(5, new MultiLangEnumBridge("角色成员范围属性", HrcsFormpluginRes.PermLogUserPermDetailPlugin_5.resId(), "hrmp-hrcs-formplugin")),
        expiryDate(6, new MultiLangEnumBridge("有效期", HrcsFormpluginRes.PermLogUserPermDetailPlugin_6.resId(), "hrmp-hrcs-formplugin"));

        /**
         * Equals the constant's position in the declaration order.
         */
        private final int index;
        private final MultiLangEnumBridge desc;
        /**
         * Read once in the constructor while the enum class loads. Later calls return that same
         * string.
         */
        private final String descName;
        private final static List<String> baseInfoFields;

        static {
            baseInfoFields = Arrays.stream(BaseInfoField.values())
                .map(BaseInfoField::getDescName)
                .collect(Collectors.toList());
        }

        BaseInfoField(int index, MultiLangEnumBridge desc) {
            this.index = index;
            this.desc = desc;
            descName = desc.getDescription();
        }

        public String getDescName() {
            return descName;
        }
    }

    /**
     * Loads the log record named by pkId and copies its header fields into the model. It then
     * gives each of the six lists a provider. All six providers share one level2Tabs map, so the
     * empty data-scope tabs they record add up across lists.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The same "pkId" parameter is read again in setFilter, so the header and the lists show
        // the same log record.
        Object pkId = formShowParameter.getCustomParam("pkId");
        final HRBaseServiceHelper dynaPermApplyBillService = new HRBaseServiceHelper("hrcs_permlog");
        final DynamicObject dyn = dynaPermApplyBillService.loadSingle(pkId);

        IDataModel model = view.getModel();

        putBaseInfo(dyn, model);

        // Holds one set under tabRoleDataScope. Each data-scope provider that gets an empty page
        // adds its tab key to that set.
        final Map<String, Set<String>> level2Tabs = new HashMap<>(4);
        level2Tabs.put(tabRoleDataScope, new HashSet<>(4));

        final BillList billListRoleBaseInfo = this.getControl("billlistaprolebaseinfo");
        // The lambda builds the provider only when the list asks for one. It captures the view and
        // the shared map rather than copying them.
        billListRoleBaseInfo.addCreateListDataProviderListener(args -> args.setListDataProvider(
            new BillListDataProvider("tabrolebaseinfo", view, level2Tabs)));

        final BillList billListRoleBusiOrgScp = this.getControl("billlistaprolebusiorgscp");
        billListRoleBusiOrgScp.addCreateListDataProviderListener(args -> args.setListDataProvider(
            new BillListDataProvider("tabrolebusiorgscope", view, level2Tabs)));

        final BillList billListRoleBusiDataScp = this.getControl("billlistaprolebusidatascp");
        billListRoleBusiDataScp.addCreateListDataProviderListener(args -> args.setListDataProvider(
            new BillListDataProvider("tabrolebusidatascope", view, level2Tabs)));

        final BillList billListRoleDataRule = this.getControl("billlistaproledatarule");
        billListRoleDataRule.addCreateListDataProviderListener(args -> args.setListDataProvider(
            new BillListDataProvider("tabroledatarule", view, level2Tabs)));

        final BillList billListRoleBDScope = this.getControl("billlistaprolebdscope");
        billListRoleBDScope.addCreateListDataProviderListener(args -> args.setListDataProvider(
            new BillListDataProvider("tabrolebdscope", view, level2Tabs)));

        final BillList billListRoleFieldPerm = this.getControl("billlistaprolefieldperm");
        billListRoleFieldPerm.addCreateListDataProviderListener(args -> args.setListDataProvider(
            new BillListDataProvider("tabrolefieldperm", view, level2Tabs)));

        // Boolean.TRUE.equals matches only a Boolean true. A null parameter or the string "true"
        // leaves the default tab active.
        if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isInfluusernumber"))){
            Tab tab = getView().getControl("tabap");
            tab.activeTab("tabroleinfluuser");
        }
    }

    /**
     * Tab标签页列表
     */
    public static class BillListDataProvider extends ListDataProvider {

        /**
         * Picks which branch of getData runs. It is also the tab that gets hidden when the page is
         * empty.
         */
        private final String tabKey;
        private final IFormView view;
        /**
         * Shared with the other providers of the same form. The set under tabRoleDataScope
         * collects the keys of data-scope tabs found empty.
         */
        private final Map<String, Set<String>> level2Tabs;

        public BillListDataProvider(String tabKey, IFormView view, Map<String, Set<String>> level2Tabs) {
            this.tabKey = tabKey;
            this.view = view;
            this.level2Tabs = level2Tabs;
        }

        /**
         * Fetches the page from the base provider and then works on the rows by tab. For base info
         * it reorders the rows and puts the sorted collection into the query result. For the other
         * five tabs it edits the rows in place and returns them. Each branch swaps blank
         * before/after strings for "-" and records a cell style for each such cell, then sets the
         * styles on that tab's list.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            final DynamicObjectCollection entryDatas = super.getData(start, limit);
            // An empty page gets no cell styling.
            if (CollectionUtils.isEmpty(entryDatas)) {
                // 未开启隐藏空标签页时直接返回
                if (!HIDDEN_NONTAB_FLAG) {
                    return entryDatas;
                }
                // 用于统计 角色数据范围 下子集标签页，如果全部为空，则隐藏父标签页。
                if (roleDataScopeTabs.contains(tabKey)) {
                    // A set, so an empty tab that is queried again is counted once. For example,
                    // busiorg, busidata and datarule empty gives a size of 3 and the parent stays
                    // visible; bdscope empty as well gives 4 and the parent is hidden.
                    level2Tabs.get(tabRoleDataScope).add(tabKey);
                    if (level2Tabs.get(tabRoleDataScope).size() == 4) {
                        view.setVisible(Boolean.FALSE, tabRoleDataScope);
                    }
                }
                // Every empty tab is hidden here. That includes tabrolebaseinfo and
                // tabrolefieldperm, which are not counted in level2Tabs.
                view.setVisible(Boolean.FALSE, tabKey);
                return entryDatas;
            }
            final List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(entryDatas.size());
            // 角色基本信息
            if ("tabrolebaseinfo".equals(tabKey)) {
                final DynamicObject firstDyn = entryDatas.get(0);
                // Built from the first row's type and parent, so the sorted rows have the same
                // structure as the fetched ones.
                final DynamicObjectCollection sortEntryDatas = new DynamicObjectCollection(firstDyn.getDynamicObjectType(), firstDyn.getParent());
                // Keyed by the change-field text. Collectors.toMap throws IllegalStateException if
                // two rows on the page have the same change field.
                final Map<String, DynamicObject> fieldMap = entryDatas.stream()
                    .collect(
                        Collectors.toMap(item -> item.getString("baseinfoentry.baseinfo_changefield"), item -> item));
                // Keeps only rows whose change field matches a BaseInfoField description. Any
                // other row is dropped. fseq takes the constant's position, so it can have gaps.
                // For example, rows for roleName and number come out as number with fseq 0, then
                // roleName with fseq 4.
                for (int i = 0; i < BaseInfoField.baseInfoFields.size(); i++) {
                    final String baseInfoField = BaseInfoField.baseInfoFields.get(i);
                    final DynamicObject dynamicObject = fieldMap.get(baseInfoField);
                    if (ObjectUtils.isNotEmpty(dynamicObject)) {
                        dynamicObject.set("fseq", i);
                        sortEntryDatas.add(dynamicObject);
                    }
                }

                // The row numbers here are positions in the sorted collection, so each cell style
                // points at the row as shown, not as fetched.
                for (int row = 0; row < sortEntryDatas.size(); row++) {
                    DynamicObject entryData = sortEntryDatas.get(row);
                    String beforeData = (String) entryData.get("baseinfoentry.baseinfo_beforedata");
                    String afterData = (String) entryData.get("baseinfoentry.baseinfo_afterdata");
                    // 变更前为空 则设置为”-“
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("baseinfoentry.baseinfo_beforedata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_beforedata", row);
                    }
                    // 变更后为空 则设置为”-“
                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("baseinfoentry.baseinfo_afterdata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_afterdata", row);
                    }
                }
                final BillList billListControl = this.view.getControl("billlistaprolebaseinfo");
                billListControl.setCellStyle(cellStyleList);

                // The query result is replaced with the sorted rows, and the count is set to
                // match. The sorted collection is also returned.
                this.getQueryResult().setCollection(sortEntryDatas);
                // Since unmatched rows are dropped, this count can be lower than the number of
                // rows fetched.
                this.getQueryResult().setDataCount(sortEntryDatas.size());
                return sortEntryDatas;
            } else if ("tabrolebusiorgscope".equals(tabKey)) {
                // 业务组织-操作对象
                for (int row = 0; row < entryDatas.size(); row++) {
                    // row counts from 0 within this page only, so the cell-style row numbers are
                    // relative to the current page.
                    DynamicObject entryData = entryDatas.get(row);
                    String beforeData = (String) entryData.get("rangeorgentry.rangeorg_beforeorgs");
                    String afterData = (String) entryData.get("rangeorgentry.rangeorg_afterorgs");
                    // 变更前为空 则设置为”-“
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangeorgentry.rangeorg_beforeorgs", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rangeorg_beforeorgs", row);
                    }
                    // 变更后为空 则设置为”-“
                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangeorgentry.rangeorg_afterorgs", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rangeorg_afterorgs", row);
                    }
                }
                // Each branch styles only its own list, found by that tab's control key.
                final BillList billListControl = this.view.getControl("billlistaprolebusiorgscp");
                billListControl.setCellStyle(cellStyleList);
            } else if ("tabrolebusidatascope".equals(tabKey)) {
                // 业务数据范围-操作对象
                for (int row = 0; row < entryDatas.size(); row++) {
                    DynamicObject entryData = entryDatas.get(row);
                    String beforeData = (String) entryData.get("rangebizentry.rangebiz_beforebizdata");
                    String afterData = (String) entryData.get("rangebizentry.rangebiz_afterbizdata");
                    // 变更前为空 则设置为”-“
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangebizentry.rangebiz_beforebizdata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rangebiz_beforebizdata", row);
                    }
                    // 变更后为空 则设置为”-“
                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangebizentry.rangebiz_afterbizdata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rangebiz_afterbizdata", row);
                    }
                }
                final BillList billListControl = this.view.getControl("billlistaprolebusidatascp");
                billListControl.setCellStyle(cellStyleList);
            } else if ("tabroledatarule".equals(tabKey)) {
                // 数据规则
                for (int row = 0; row < entryDatas.size(); row++) {
                    DynamicObject entryData = entryDatas.get(row);
                    String beforeData = (String) entryData.get("rangedrentry.roledr_beforedrdesc");
                    String afterData = (String) entryData.get("rangedrentry.roledr_afterdrdesc");
                    // 变更前为空 则设置为”-“
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangedrentry.roledr_beforedrdesc", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "roledr_beforedrdesc", row);
                    }
                    // 变更后为空 则设置为”-“
                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangedrentry.roledr_afterdrdesc", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "roledr_afterdrdesc", row);
                    }
                }
                final BillList billListControl = this.view.getControl("billlistaproledatarule");
                billListControl.setCellStyle(cellStyleList);
            } else if ("tabrolebdscope".equals(tabKey)) {
                // 基础数据范围
                for (int row = 0; row < entryDatas.size(); row++) {
                    DynamicObject entryData = entryDatas.get(row);
                    String beforeData = (String) entryData.get("rangebddrentry.rolebddr_beforedrdesc");
                    String afterData = (String) entryData.get("rangebddrentry.rolebddr_afterdrdesc");
                    // 变更前为空 则设置为”-“
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangebddrentry.rolebddr_beforedrdesc", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rolebddr_beforedrdesc", row);
                    }
                    // 变更后为空 则设置为”-“
                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangebddrentry.rolebddr_afterdrdesc", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rolebddr_afterdrdesc", row);
                    }
                }
                final BillList billListControl = this.view.getControl("billlistaprolebdscope");
                billListControl.setCellStyle(cellStyleList);
            } else if ("tabrolefieldperm".equals(tabKey)) {
                // 字段授权
                for (int row = 0; row < entryDatas.size(); row++) {
                    DynamicObject entryData = entryDatas.get(row);
                    String beforeData = (String) entryData.get("rangefieldentry.rolefield_beforedata");
                    String afterData = (String) entryData.get("rangefieldentry.rolefield_afterdata");
                    // 变更前为空 则设置为”-“
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("rangefieldentry.rolefield_beforedata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rolefield_beforedata", row);
                    }
                    // 变更后为空 则设置为”-“
                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("rangefieldentry.rolefield_afterdata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "rolefield_afterdata", row);
                    }
                }
                final BillList billListControl = this.view.getControl("billlistaprolefieldperm");
                billListControl.setCellStyle(cellStyleList);
            }
            // Tabs with no branch here get the page back unchanged.
            return entryDatas;
        }
    }

    /**
     * Copies the log number, type, operation time and operator as they are. Name and organisation
     * are copied only when their locale values are present. The role shows as code and name joined
     * by two spaces: "R01" with "Admin" gives "R01  Admin", and code only gives "R01  ". If both
     * are empty, roleinfo is not set.
     */
    private void putBaseInfo(DynamicObject dyn, IDataModel model) {

        model.setValue("number", dyn.get("number"));
        model.setValue("logtype", dyn.get("logtype"));
        model.setValue("operationtime", dyn.get("operationtime"));
        model.setValue("operator", dyn.get("operator"));

        // Multi-language values reached through permfile. getLocaleValue is called only after the
        // not-empty check.
        OrmLocaleValue userNameOrmLocaleValue = (OrmLocaleValue) dyn.get("permfile.username");
        OrmLocaleValue hrMngOrgOrmLocaleValue = (OrmLocaleValue) dyn.get("permfile.org.name");

        if (ObjectUtils.isNotEmpty(userNameOrmLocaleValue)) {
            model.setValue("username", userNameOrmLocaleValue.getLocaleValue());
        }
        if (ObjectUtils.isNotEmpty(hrMngOrgOrmLocaleValue)) {
            model.setValue("hrmngorg", hrMngOrgOrmLocaleValue.getLocaleValue());
        }
        String roleNumber = dyn.getString("rolenumber");// 角色编码
        String roleName = dyn.getString("rolename");// 角色名称
        if (StringUtils.isNotEmpty(roleNumber) || StringUtils.isNotEmpty(roleName)) {
            model.setValue("roleinfo", (StringUtils.isNotEmpty(roleNumber) ? roleNumber : "").concat("  ")
                .concat((StringUtils.isNotEmpty(roleName) ? roleName : "")));
        }
    }


    /**
     * Intentionally empty; the tab listener that initialize registers has no effect.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) { }

    /**
     * Every list is limited to the log row whose id is pkId. A second filter on the list's entry
     * id drops result rows where that entry's id is null. An entry entity other than these six
     * gets only the id filter.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        evt.getQFilters().add(HRQFilterHelper.buildEql("id", pkId));
        // The event source is the list that raised it, and each list registered in initialize is a
        // BillList.
        String entryEntityId = ((BillList) evt.getSource()).getEntryEntity();
        if ("baseinfoentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("baseinfoentry.id is not null"));
        } else if ("rangeorgentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("rangeorgentry.id is not null"));
        } else if ("rangebizentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("rangebizentry.id is not null"));
        } else if ("rangedrentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("rangedrentry.id is not null"));
        } else if ("rangebddrentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("rangebddrentry.id is not null"));
        } else if ("rangefieldentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("rangefieldentry.id is not null"));
        }
    }
}
