/*
 * Loads rule parameters with their scene, message publisher and authorization action from
 * RuleParamApplyServiceHelper into the "entryentity" grid. The grid is filled before data binding,
 * again on the refresh operation when the user holds the required permission, and again when the
 * search box is submitted. Every fill goes through fillRuleParamList, which clears the grid and
 * rebuilds it. Clicking a parameter name opens the apply detail for the id held in that row.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.dyna.RuleParamApplyBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.dyna.RuleParamApplyServiceHelper;

@ExcludeFromJacocoGeneratedReport
public class RuleParamApplyListPlugin extends HRDynamicFormBasePlugin implements HyperLinkClickListener, SearchEnterListener {

    /**
     * Both listeners must be registered here, or hyperLinkClick and search are never called; the
     * control keys must match the form's grid and search box.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry =(EntryGrid) this.getView().getControl("entryentity");
        entry.addHyperClickListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        this.fillRuleParamList("");
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Refresh is gated by a function-permission check for the current user on
        // hrcs_dynaruleparam. Without the right, the operation is cancelled with an error. With
        // it, the list is reloaded with empty search text, so any earlier search filter is
        // dropped.
        if ("refresh".equals(operateKey)) {
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hrcs", "hrcs_dynaruleparam", "44920TJ9DWY4");
            if (!hasRight) {
                getView().showErrorNotification(ResManager.loadKDString("您没有规则参数项“查看适用场景”操作的功能权限。", "RuleParamApplyListPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                fillRuleParamList("");
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        if (HRStringUtils.equals("ruleparamname", fieldName)) {
            // The hidden ruleparamid column is filled from getRuleParamId in fillRuleParamList,
            // which is why the value is read as a Long.
            Long ruleParamId = (Long)this.getModel().getValue("ruleparamid",rowIndex);
            RuleParamApplyServiceHelper.showApplyDetail(ruleParamId,this.getView());
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        String searchText = evt.getText();
        // Only the "searchap" box triggers a refill; any other Search control is ignored.
        if (HRStringUtils.equals(key, "searchap")) {
            this.fillRuleParamList(searchText);
        }
    }

    private void fillRuleParamList(String searchText) {
        // Re-queries the full list on every call instead of filtering the rows already shown, so
        // each search starts from all parameters.
        List<RuleParamApplyBean> ruleParamApplyBeanList =  RuleParamApplyServiceHelper.queryRuleParamListData();
        if(HRStringUtils.isNotEmpty(searchText)){
            // The match is a case-sensitive substring test on the name. For example, "org" keeps
            // "orgunit" but drops "Org".
            ruleParamApplyBeanList.removeIf(it -> !it.getRuleParamName().contains(searchText));
        }
        // The old rows are cleared first; without this, each refresh or search would append to the
        // rows already shown.
        this.getModel().deleteEntryData("entryentity");
        // The column order here must match the value order in each addRow below.
        TableValueSetter setter = new TableValueSetter(new String[]{"ruleparamid", "ruleparamname", "scene", "msgpublisher", "authaction"});
        for (RuleParamApplyBean ruleParamApplyBean : ruleParamApplyBeanList) {
            setter.addRow(new Object[]{ruleParamApplyBean.getRuleParamId(),ruleParamApplyBean.getRuleParamName(), ruleParamApplyBean.getScene(),ruleParamApplyBean.getMsgPublisher(), ruleParamApplyBean.getAuthAction()});
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Row creation is wrapped in beginInit/endInit, and updateView then pushes the rebuilt
        // entry to the client.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

}
