/*
 * List plugin for dynamic conditions that handles do_showapplydimension and sets the default sort
 * order. With exactly one row selected, it loads that row's scope and type fields from
 * hrcs_dynacond and opens the hrcs_showapplydim list as a modal. The dimension list is filtered by
 * those fields: it opens unfiltered for the general scope, and for other scopes it is filtered by
 * data source and by the selected base data or team class ids.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

@ExcludeFromJacocoGeneratedReport
public class DynaCondListPlugin extends HRDataBaseList {

    private static final String V_APPLYSCOPE_GENERAL       = "1";
    private static final String V_APPLYSCOPE_ASSIGN        = "2";

    private static final String V_APPLYTYPE_ORGTEAM = "orgteam";
    private static final String V_APPLYTYPE_BASEDATA = "basedata";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // With no selected rows the method returns without cancelling, so the operation goes on
        // without opening the dimension page.
        if (CollectionUtils.isEmpty(listSelectedData)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "do_showapplydimension" :
                // More than one selected row shows a tip and cancels the operation.
                if (isSelectMult(listSelectedData)) {
                    args.setCancel(true);
                    break;
                }
                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynacond");
                // Only the four fields used to build filters are loaded, keyed by the primary key
                // of the single selected row.
                DynamicObject entitytypeDyn = service.queryOne("applyscope, applytype, applybdtype, applyteamcls", listSelectedData.get(0).getPrimaryKeyValue());
                this.showApplyDimensionPage(entitytypeDyn);
                break;
            default:
                break;
        }
    }

    private boolean isSelectMult(ListSelectedRowCollection listSelectedData) {
        if (listSelectedData.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条记录。",
                HrcsFormpluginRes.DynaCondListPlugin_0.resId(), "hrmp-hrcs-formplugin"));
            return true;
        }
        return false;
    }

    private void showApplyDimensionPage(DynamicObject entitytypeDyn) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hrcs_showapplydim");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setHasRight(true);
        showParameter.setLookUp(false);
        // When the query finds no record, the method returns before showForm, so nothing opens and
        // the operation is not cancelled.
        if (ObjectUtils.isEmpty(entitytypeDyn)) {
            return;
        }
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        String applyScope = entitytypeDyn.getString("applyscope");
        // Scope "1" opens the list unfiltered; any other scope, null included, builds filters.
        if (!(V_APPLYSCOPE_GENERAL.equals(applyScope))) {
            String applyType = entitytypeDyn.getString("applytype");
            if (V_APPLYTYPE_BASEDATA.equals(applyType)) {
                // The base data type gives datasource = basedata, plus entitytype in the
                // fbasedataid_id values of the selected base data types when any are selected.
                qFilters.add(HRQFilterHelper.buildEql("datasource", V_APPLYTYPE_BASEDATA));
                DynamicObjectCollection applyBdTypes = entitytypeDyn.getDynamicObjectCollection("applybdtype");
                if (CollectionUtils.isNotEmpty(applyBdTypes)) {
                    Set<Object> baseDataIds = applyBdTypes.stream().
                        map(item -> item.get("fbasedataid_id")).collect(Collectors.toSet());
                    qFilters.add(HRQFilterHelper.buildIn("entitytype", baseDataIds));
                }
            } else if (V_APPLYTYPE_ORGTEAM.equals(applyType)) {
                qFilters.add(HRQFilterHelper.buildEql("datasource", V_APPLYTYPE_ORGTEAM));
                DynamicObjectCollection applyTeamClss = entitytypeDyn.getDynamicObjectCollection("applyteamcls");
                if (CollectionUtils.isNotEmpty(applyTeamClss)) {
                    // Team class ids are split into the id "1010" and all other ids.
                    Set<Object> orgTeamTypes = applyTeamClss.stream().
                        filter(item -> "1010".equals(item.get("fbasedataid_id")))
                        .map(item -> item.get("fbasedataid_id")).collect(Collectors.toSet());
                    Set<Object> nonOrgTeamTypes = applyTeamClss.stream()
                        .filter(item -> !("1010".equals(item.get("fbasedataid_id"))))
                        .map(item -> item.get("fbasedataid_id")).collect(Collectors.toSet());
                    // Selected ids {1010, 2020} give only the entitytype filter and 2020 is
                    // ignored; {2020, 3030} give teamtype in {2020, 3030}.
                    if (CollectionUtils.isNotEmpty(orgTeamTypes)) {
                        // 包含行政组织类型时，筛选行政组织
                        qFilters.add(HRQFilterHelper.buildEql("entitytype", "haos_adminorghr"));
                    } else if (CollectionUtils.isNotEmpty(nonOrgTeamTypes)) {
                        qFilters.add(HRQFilterHelper.buildIn("teamtype", nonOrgTeamTypes));
                    }
                }
            }
            // When the apply type is neither basedata nor orgteam, an empty filter list is still
            // set.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
        getView().showForm(showParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Enabled records come first, then they are sorted by number, then the newest created
        // first.
        e.setOrderBy("enable desc, number, createtime desc");
    }
}
