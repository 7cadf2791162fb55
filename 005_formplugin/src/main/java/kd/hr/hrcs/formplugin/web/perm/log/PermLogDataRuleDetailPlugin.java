/*
 * Fills a detail form for one permission log record. beforeBindData loads the hrcs_permlog record
 * named by the pkId custom parameter, copies its header fields into the model, and gives each of
 * the four bill lists its own BillListDataProvider. setFilter limits every list to that same
 * record and to the entry rows that belong to the list's tab. All providers share one map that
 * records empty second-level tabs, but with the static flag false, empty pages are returned as
 * they are and no tab is hidden.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PermLogDataRuleDetailPlugin extends HRDynamicFormBasePlugin implements TabSelectListener, SetFilterListener {

    // 如果数据不存在，是否隐藏页签
    private static boolean HIDDEN_NONTAB_FLAG = false;

    /**
     * Parent tab key. It is used as the only key of the level2Tabs map and as the target hidden
     * once that map's set holds four tab keys.
     */
    private static final String tabRoleDataScope = "tabroledatascope";
    /**
     * Child tabs under tabRoleDataScope whose emptiness is recorded in the shared level2Tabs set.
     */
    public static final Set<String> roleDataScopeTabs = ImmutableSet.of("tabroledatarule", "tabrolebdscope");

    @Override
    public void initialize() {
        // 添加过滤监听器
        BillList billListRoleBaseInfo = this.getControl("billlistaprolebaseinfo");
        BillList billListRoleDataRule = this.getControl("billlistaproledatarule");
        BillList billListRoleBDScope = this.getControl("billlistaprolebdscope");
        BillList billListRoleInfluUser = this.getControl("billlistaproleinfluuser");
        // The same plugin listens on all four lists, so setFilter tells them apart by control key
        // and entry entity.
        billListRoleBaseInfo.addSetFilterListener(this);
        billListRoleDataRule.addSetFilterListener(this);
        billListRoleBDScope.addSetFilterListener(this);
        billListRoleInfluUser.addSetFilterListener(this);

        // The tab listener is registered, but tabSelected has an empty body, so tab switches cause
        // no action.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Primary key of the log record. It is read again in setFilter to restrict every list to
        // this record.
        Object pkId = formShowParameter.getCustomParam("pkId");

        HRBaseServiceHelper dynaPermApplyBillService = new HRBaseServiceHelper("hrcs_permlog");
        DynamicObject dyn = dynaPermApplyBillService.loadSingle(pkId);

        // 写入业务信息
        IDataModel model = view.getModel();
        this.putBaseInfo(dyn, model);

        // 记录二级页签中数据为空的页签
        Map<String, Set<String>> level2Tabs = new HashMap<>(4);
        level2Tabs.put(tabRoleDataScope, new HashSet<>(2));

        // 基础信息
        BillList billListRoleBaseInfo = this.getControl("billlistaprolebaseinfo");
        // The lambda captures view, pkId and the shared map. The tab key passed here decides how
        // the provider post-processes rows and which tab it may hide.
        billListRoleBaseInfo.addCreateListDataProviderListener(
                args -> args.setListDataProvider(new BillListDataProvider("tabrolebaseinfo", view, pkId, level2Tabs))
        );

        // 数据规则
        BillList billListRoleDataRule = this.getControl("billlistaproledatarule");
        billListRoleDataRule.addCreateListDataProviderListener(
                args -> args.setListDataProvider(new BillListDataProvider("tabroledatarule", view, pkId, level2Tabs))
        );

        // 基础数据范围
        BillList billListRoleBDScope = this.getControl("billlistaprolebdscope");
        billListRoleBDScope.addCreateListDataProviderListener(
                args -> args.setListDataProvider(new BillListDataProvider("tabrolebdscope", view, pkId, level2Tabs))
        );

        // 相关用户
        BillList billListRoleFieldPerm = this.getControl("billlistaproleinfluuser");
        billListRoleFieldPerm.addCreateListDataProviderListener(
                args -> args.setListDataProvider(new BillListDataProvider("tabroleinfluuser", view, pkId, level2Tabs))
        );

        // Only a real Boolean TRUE opens the related-users tab; a string "true" or a missing
        // parameter leaves the default tab active.
        if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isInfluusernumber"))) {
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab("tabroleinfluuser");
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        // Every list is filtered to the one log record, so all rows shown come from that record's
        // entries.
        evt.getQFilters().add(HRQFilterHelper.buildEql("id", pkId));

        BillList source =  (BillList)evt.getSource();
        String key = source.getKey();
        String entryEntityId = source.getEntryEntity();

        // The branch is chosen by the entry entity. The data rule list and the base data scope
        // list both read influroleentry, so the control key separates them into the types "dr" and
        // "bddr".
        if ("baseinfoentry".equals(entryEntityId)) {
            // Keeps only rows that have a real entry, so a record with no entries of this kind
            // gives an empty list.
            evt.getQFilters().add(QFilter.of("baseinfoentry.id is not null"));
        } else if ("influroleentry".equals(entryEntityId)) {
            // 判断是哪个页签,如果是数据规则页签
            if("billlistaproledatarule".equals(key)){
                evt.getQFilters().add(QFilter.of("influroleentry.id is not null"));
                evt.getQFilters().add(HRQFilterHelper.buildEql("influroleentry.influrole_influtype", "dr"));
            }else{
                //基础数据范围
                evt.getQFilters().add(QFilter.of("influroleentry.id is not null"));
                evt.getQFilters().add(HRQFilterHelper.buildEql("influroleentry.influrole_influtype", "bddr"));
            }
        } else if ("influuserentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("influuserentry.id is not null"));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * Static nested class, so it holds the view and the shared map through its own fields rather
     * than through the plugin.
     */
    public static class BillListDataProvider extends ListDataProvider {
        private final String tabKey;
        private final IFormView view;
        private final Object pkId;
        private final Map<String, Set<String>> level2Tabs;

        public BillListDataProvider(String tabKey, IFormView view, Object pkId, Map<String, Set<String>> level2Tabs) {
            super();
            this.tabKey = tabKey;
            this.view = view;
            this.pkId = pkId;
            this.level2Tabs = level2Tabs;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The parent provider runs the query, including the filters that setFilter added for
            // this list.
            DynamicObjectCollection entryDatas = super.getData(start, limit);
            if (CollectionUtils.isEmpty(entryDatas)) {
                if (!HIDDEN_NONTAB_FLAG){
                    return entryDatas;
                }
                // Empty data rule or base data scope tabs are added to the shared set. The parent
                // tab is hidden only when that set's size is exactly four.
                if (roleDataScopeTabs.contains(tabKey)) {
                    level2Tabs.get(tabRoleDataScope).add(tabKey);
                    if (level2Tabs.get(tabRoleDataScope).size() == 4) {
                        view.setVisible(Boolean.FALSE, new String[]{tabRoleDataScope});
                    }
                }
                // Hides the empty tab itself, whatever its kind.
                view.setVisible(Boolean.FALSE, new String[]{tabKey});
                return entryDatas;
            }

            // Cell styles are collected only for the base info tab; for the other tabs this list
            // stays unused.
            List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(entryDatas.size());

            if ("tabrolebaseinfo".equals(tabKey)) {
                // 基础信息
                for (int row = 0; row < entryDatas.size(); row++) {
                    DynamicObject entryData = entryDatas.get(row);
                    String beforeData = (String) entryData.get("baseinfoentry.baseinfo_beforedata");
                    String afterData = (String) entryData.get("baseinfoentry.baseinfo_afterdata");
                    // A blank value (null, empty or whitespace) is shown as "-" and styled. For
                    // example, a blank after-value in row 2 of this page becomes "-" and adds a
                    // style for baseinfo_afterdata at row 2. The row index counts from 0 within
                    // the fetched page, not from start.
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("baseinfoentry.baseinfo_beforedata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_beforedata", row);
                    }
                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("baseinfoentry.baseinfo_afterdata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_afterdata", row);
                    }
                }
                BillList billListControl = view.getControl("billlistaprolebaseinfo");
                // Replaces the control's cell styles with those of the current page only.
                billListControl.setCellStyle(cellStyleList);
            }

            return entryDatas;
        }

    }

    /**
     * Copies the log header into the form model field by field. entitytypename and dataruleinfo
     * are set only when their source values exist.
     */
    private void putBaseInfo(DynamicObject dyn, IDataModel model) {
        model.setValue("number", dyn.get("number"));
        model.setValue("logtype", dyn.get("logtype"));
        model.setValue("operationtime", dyn.get("operationtime"));
        model.setValue("operator", dyn.get("operator"));
        // 国际化的名称
        OrmLocaleValue boNameOrmLocaleValue = (OrmLocaleValue) dyn.get("entitytype.name");
        // When the entity type name is absent, entitytypename keeps whatever value it had.
        if (ObjectUtils.isNotEmpty(boNameOrmLocaleValue)) {
            model.setValue("entitytypename", boNameOrmLocaleValue.getLocaleValue());
        }
        String dataRuleNumber = dyn.getString("datarulenumber");
        String dataRuleName = dyn.getString("datarulename");
        // Joins number and name with two spaces, even when one is missing. Number "DR01" alone
        // gives "DR01  ", name "Rule A" alone gives "  Rule A", and both empty leave dataruleinfo
        // unset.
        if (StringUtils.isNotEmpty(dataRuleNumber) || StringUtils.isNotEmpty(dataRuleName)) {
            model.setValue("dataruleinfo", (StringUtils.isNotEmpty(dataRuleNumber) ? dataRuleNumber : "").concat("  ")
                    .concat(StringUtils.isNotEmpty(dataRuleName) ? dataRuleName : ""));
        }
    }

}
