/*
 * Shows the detail of one permission log record, chosen by the "pkId" show parameter. Before
 * binding, it copies the record's header fields into the form model. It then gives each of three
 * bill lists (role base info, influenced roles, influenced users) a data provider tied to a tab
 * key. setFilter limits every list to this record and to rows that have the list's own entry. The
 * base-info provider replaces blank before/after values with "-" and styles those cells. When the
 * "isInfluusernumber" parameter is true, the influenced-user tab opens first.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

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

/**
 * 日志详情插件
 */
public class PermLogBODimMappingDetailPlugin extends HRDynamicFormBasePlugin implements TabSelectListener, SetFilterListener {

    /**
     * This flag is static and shared by every instance. While it is false, lists that come back
     * empty leave their tabs visible.
     */
    private static boolean HIDDEN_NONTAB_FLAG = false;

    @Override
    public void initialize() {
        // Registering as filter listener on all three lists lets setFilter narrow each one to the
        // current log record.
        BillList billListRoleBaseInfo = (BillList)this.getControl("billlistaprolebaseinfo");
        BillList billListInfluRole = (BillList)this.getControl("billlistapinflurole");
        BillList billListRoleInfluUser = (BillList)this.getControl("billlistaproleinfluuser");

        billListRoleBaseInfo.addSetFilterListener(this);
        billListInfluRole.addSetFilterListener(this);
        billListRoleInfluUser.addSetFilterListener(this);

        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // pkId is the primary key of the hrcs_permlog record being shown; setFilter reads the same
        // parameter.
        Object pkId = formShowParameter.getCustomParam("pkId");
        HRBaseServiceHelper dynaPermApplyBillService = new HRBaseServiceHelper("hrcs_permlog");
        DynamicObject dyn = dynaPermApplyBillService.loadSingle(pkId);
        IDataModel model = view.getModel();
        this.putBaseInfo(dyn, model);

        BillList billListRoleBaseInfo = (BillList)this.getControl("billlistaprolebaseinfo");
        // Each list gets its own provider with the key of the tab that holds it, so an empty
        // result can hide the matching tab.
        billListRoleBaseInfo.addCreateListDataProviderListener(args -> args
                .setListDataProvider(new BillListDataProvider("tabrolebaseinfo", view, pkId)));
        BillList billListRoleBusiOrgScp = (BillList)this.getControl("billlistapinflurole");
        billListRoleBusiOrgScp.addCreateListDataProviderListener(args -> args
                .setListDataProvider(new BillListDataProvider("tabinflurole", view, pkId)));
        BillList billListRoleFieldPerm = (BillList)this.getControl("billlistaproleinfluuser");
        billListRoleFieldPerm.addCreateListDataProviderListener(
                args -> args.setListDataProvider(new BillListDataProvider("tabroleinfluuser", view, pkId)));

        // Boolean.TRUE.equals treats a missing or non-Boolean parameter as false, so the default
        // tab stays active.
        if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isInfluusernumber"))) {
            Tab tab = (Tab) this.getView().getControl("tabap");
            tab.activeTab("tabroleinfluuser");
        }
    }

    public void setFilter(SetFilterEvent evt) {
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        // Limits every list to the single log record whose detail is open.
        evt.getQFilters().add(HRQFilterHelper.buildEql("id", pkId));
        // Each list is bound to one entry of the log. The extra filter keeps only rows where that
        // entry exists, for example only rows with a baseinfoentry for the base-info list.
        String entryEntityId = ((BillList)evt.getSource()).getEntryEntity();
        if ("baseinfoentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("baseinfoentry.id is not null"));
        } else if ("rangeorgentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("rangeorgentry.id is not null"));
        } else if ("influuserentry".equals(entryEntityId)) {
            evt.getQFilters().add(QFilter.of("influuserentry.id is not null"));
        }
    }

    /**
     * Loads a page of list rows through the standard provider, then adjusts the rows for its own
     * tab before they are shown.
     */
    public static class BillListDataProvider extends ListDataProvider {

        private final String tabKey;
        private final IFormView view;
        private final Object pkId;

        public BillListDataProvider(String tabKey, IFormView view, Object pkId) {
            this.tabKey = tabKey;
            this.view = view;
            this.pkId = pkId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection entryDatas = super.getData(start, limit);
            if (CollectionUtils.isEmpty(entryDatas)) {
                // Empty pages hide the tab only when the shared flag is true; otherwise they are
                // returned unchanged.
                if (!HIDDEN_NONTAB_FLAG) {
                    return entryDatas;
                }
                view.setVisible(Boolean.FALSE, tabKey);
                return entryDatas;
            }

            List<CellStyle> cellStyleList = Lists.newArrayListWithExpectedSize(entryDatas.size());
            // Only the base-info tab gets placeholders and cell styles; the other two tabs return
            // rows as loaded.
            if ("tabrolebaseinfo".equals(this.tabKey)) {
                for (int row = 0; row < entryDatas.size(); row++) {
                    DynamicObject entryData = entryDatas.get(row);

                    String beforeData = (String)entryData.get("baseinfoentry.baseinfo_beforedata");
                    String afterData = (String)entryData.get("baseinfoentry.baseinfo_afterdata");

                    // A blank value (null, empty or whitespace) shows as "-", and the cell is
                    // recorded with its column and this page's row index so it gets a style.
                    if (StringUtils.isBlank(beforeData)) {
                        entryData.set("baseinfoentry.baseinfo_beforedata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_beforedata", row);
                    }

                    if (StringUtils.isBlank(afterData)) {
                        entryData.set("baseinfoentry.baseinfo_afterdata", "-");
                        PermLogHelper.addCellStyle(cellStyleList, "baseinfo_afterdata", row);
                    }
                }

                // The styles collected for this page are applied to the base-info list. Its row
                // indexes count from the start of the page.
                BillList billListControl = (BillList)this.view.getControl("billlistaprolebaseinfo");
                billListControl.setCellStyle(cellStyleList);
            }
            return entryDatas;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * Copies the log's header fields into the form's own fields so they show above the tabs.
     */
    private void putBaseInfo(DynamicObject dyn, IDataModel model) {
        model.setValue("number", dyn.get("number"));
        model.setValue("logtype", dyn.get("logtype"));
        model.setValue("operationtime", dyn.get("operationtime"));
        model.setValue("operator", dyn.get("operator"));

        // The entity type name is localized, and the field is set only when a value is present, so
        // an empty name leaves entitytypename unset.
        OrmLocaleValue boNameOrmLocaleValue = (OrmLocaleValue)dyn.get("entitytype.name");
        if (ObjectUtils.isNotEmpty(boNameOrmLocaleValue)) {
            model.setValue("entitytypename", boNameOrmLocaleValue.getLocaleValue());
        }
    }
}
