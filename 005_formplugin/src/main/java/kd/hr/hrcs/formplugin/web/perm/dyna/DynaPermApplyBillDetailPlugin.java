/*
 * Shows a read-only detail page for one permission apply bill, whose id arrives as custom
 * parameter "pkId". beforeBindData copies the bill's header fields into the model. It also gives
 * the cancel-record and assign-record bill lists each a data provider that hides the list's tab
 * when a load returns no rows. setFilter limits both lists to this bill and to rows of the list's
 * own entry. hyperLinkClick opens the scheme referenced by the clicked assign or cancel row in a
 * new view-only tab.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

@ExcludeFromJacocoGeneratedReport
public class DynaPermApplyBillDetailPlugin extends HRDynamicFormBasePlugin implements  TabSelectListener, SetFilterListener, HyperLinkClickListener{

    @Override
    public void initialize() {
        // Both lists and the tab get this plugin as listener here, before any data is bound, so
        // the filter and provider hooks are in place when the lists first load.
        BillList billListCancelRecord = getControl("billlistapcancelrecord");
        BillList billListAssignRecord = getControl("billlistapassignrecord");
        billListCancelRecord.addSetFilterListener(this);
        billListAssignRecord.addSetFilterListener(this);
        billListCancelRecord.addHyperClickListener(this);
        billListAssignRecord.addHyperClickListener(this);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        IFormView view = this.getView();
        //获取页面参数设置Model
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The same "pkId" parameter later restricts the lists in setFilter, so header and entry
        // rows always belong to one bill.
        Object pkId = formShowParameter.getCustomParam("pkId");
        HRBaseServiceHelper dynaPermApplyBillService = new HRBaseServiceHelper("hrcs_permapplybill");
        DynamicObject dyn = dynaPermApplyBillService.loadSingle(pkId);
        IDataModel model = view.getModel();
        this.putBaseInfo(dyn, model);
        BillList billListCancelRecord = getControl("billlistapcancelrecord");
        // Each provider is given the key of the tab holding its list: the cancel-record list pairs
        // with "tabcancelrecord" and the assign-record list with "tabassignrecord".
        billListCancelRecord.addCreateListDataProviderListener(args -> {
            args.setListDataProvider(
                    new DynaPermApplyBillDetailPlugin.BillListDataProvider("tabcancelrecord", view));
        });
        BillList billListAssignRecord = getControl("billlistapassignrecord");
        billListAssignRecord.addCreateListDataProviderListener(args -> {
            args.setListDataProvider(
                    new DynaPermApplyBillDetailPlugin.BillListDataProvider("tabassignrecord", view));
        });
    }

    /**
     * The tab listener is registered in initialize, but switching tabs takes no action.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {

    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        // The id filter alone would return bill rows whether or not they have entries of the
        // list's kind. The extra not-null condition keeps only rows that carry an assign or cancel
        // entry respectively.
        evt.getQFilters().add(HRQFilterHelper.buildEql("id", pkId));
        if("assignentry".equals(((BillList)evt.getSource()).getEntryEntity())){
            evt.getQFilters().add(QFilter.of("assignentry.id is not null"));
        }else if("cancelentry".equals(((BillList)evt.getSource()).getEntryEntity())){
            evt.getQFilters().add(QFilter.of("cancelentry.id is not null"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The assign branch finds the bill containing the clicked entry, selecting only
        // "assign_scheme.id". It then picks the entry whose id equals the clicked row's entry key
        // and takes that entry's scheme id. The cancel branch does the same with "cancelentry" and
        // "cancel_scheme.id".
        if("assign_scheme_number".equals(evt.getFieldName())){
            HRBaseServiceHelper permApplyBillHelper = new HRBaseServiceHelper("hrcs_permapplybill");
            DynamicObject schemeDyn = permApplyBillHelper.queryOne("assign_scheme.id", HRQFilterHelper.buildEql("assignentry.id", ((BillListHyperLinkClickEvent) evt).getCurrentRow().getEntryPrimaryKeyValue()));
            if(ObjectUtils.isNotEmpty(schemeDyn)){
                DynamicObjectCollection assignEntrys = schemeDyn.getDynamicObjectCollection("assignentry");
                Object pkId = assignEntrys.stream().filter(item -> {
                    return item.get("id").equals(((BillListHyperLinkClickEvent) evt).getCurrentRow().getEntryPrimaryKeyValue());
                }).map(item -> item.get("assign_scheme.id")).findFirst().get();
                showForm(pkId);
            }
        }else if ("cancel_scheme_number".equals(evt.getFieldName())){
            HRBaseServiceHelper permApplyBillHelper = new HRBaseServiceHelper("hrcs_permapplybill");
            DynamicObject schemeDyn = permApplyBillHelper.queryOne("cancel_scheme.id", HRQFilterHelper.buildEql("cancelentry.id", ((BillListHyperLinkClickEvent) evt).getCurrentRow().getEntryPrimaryKeyValue()));
            if(ObjectUtils.isNotEmpty(schemeDyn)){
                DynamicObjectCollection cancelEntrys = schemeDyn.getDynamicObjectCollection("cancelentry");
                Object pkId =  cancelEntrys.stream().filter(item ->{
                    return item.get("id").equals(((BillListHyperLinkClickEvent) evt).getCurrentRow().getEntryPrimaryKeyValue());
                }).map(item -> item.get("cancel_scheme.id")).findFirst().get();
                showForm(pkId);
            }
        }
    }

    /**
     * Opens the dynamic scheme form in view status on a new main tab, so the scheme is shown but
     * not edited from here.
     */
    private void showForm(Object pkId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hrcs_dynascheme");
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Wraps the standard list data provider to hide a tab whose list is empty. The tab key and
     * view are fixed when the provider is created in beforeBindData.
     */
    public static class BillListDataProvider extends ListDataProvider {
        private final String tabKey;
        private final IFormView view;

        public BillListDataProvider(String tabKey, IFormView view) {
            this.tabKey = tabKey;
            this.view = view;
        }

        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection entryDatas = super.getData(start, limit);
            // Any load that returns no rows hides the tab, not only the first one. The rows are
            // still returned unchanged.
            if (CollectionUtils.isEmpty(entryDatas)) {
                this.view.setVisible(Boolean.FALSE, new String[]{this.tabKey});
            }
            return entryDatas;
        }

    }

    /**
     * Copies seven header fields of the loaded bill into the detail model, using the same field
     * names on both sides.
     */
    private void putBaseInfo(DynamicObject dyn, IDataModel model) {
        model.setValue("billno", dyn.get("billno"));
        model.setValue("message", dyn.get("message"));
        model.setValue("user", dyn.get("user"));
        model.setValue("createtime", dyn.get("createtime"));
        model.setValue("msgpublisher", dyn.get("msgpublisher"));
        model.setValue("scene", dyn.get("scene"));
        model.setValue("authaction", dyn.get("authaction"));
    }

}
