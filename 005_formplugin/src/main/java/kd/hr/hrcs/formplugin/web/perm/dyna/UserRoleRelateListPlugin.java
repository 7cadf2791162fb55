/*
 * Drives the list of user-role assignment records stored in "hrcs_userrolerelat". setFilter
 * narrows the rows to schemes the user may view, or for admin-group level 3 and above also to
 * records whose perm file org is in an org visible to the user's admin groups, and keeps only
 * assign type "2"; the user F7 in the filter panel uses that same org set. Clicks on the scheme or
 * role number columns open the scheme form or the role detail view in place of default handling.
 * Cancelling an assignment takes two steps: beforeDoOperation checks the selection and permission,
 * shows a confirm box and caches the selected ids under "userRoleRelateIds", and confirmCallBack
 * reads that key back and deletes the records only on Yes.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaAuthSchemeServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;

/**
 * 用户角色关联列表界面
 */
@ExcludeFromJacocoGeneratedReport
public class UserRoleRelateListPlugin extends HRDataBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        IListView listView = (IListView) this.getView();
        // The primary key of the current row is used to load the assignment record that both link
        // branches read from.
        Object primaryKeyValue = listView.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper(
                "hrcs_userrolerelat");
        // Only the role id, role name and scheme id are fetched, which are the only fields the two
        // branches below use.
        DynamicObject userRoleRelate = userRoleRelatHelper.queryOriginalOne("role.id,role.name,scheme.id", primaryKeyValue);

        if (HRStringUtils.equals("scheme_number", fieldName)) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("hrcs_dynascheme");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            long schemeId = userRoleRelate.getLong("scheme.id");

            // Passes hyperEnter=1 to the scheme form as a custom parameter.
            parameter.setCustomParam("hyperEnter", "1");
            // The page id is built from the scheme id, so for example scheme 1001 always opens
            // with page id "scheme-hypelink-1001".
            parameter.setPageId("scheme-hypelink-" + schemeId);
            parameter.setPkId(schemeId);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("role_number", fieldName)) {
            String roleId = userRoleRelate.getString("role.id");
            String name = userRoleRelate.getString("role.name");

            DynaAuthSchemeServiceHelper.showRoleDetails(roleId, name, this.getView(), true);
        }

        // Default hyperlink handling is cancelled for every column, so links on columns other than
        // the two above do nothing.
        args.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (HRStringUtils.equals("cancelassign", operateKey)) {
            // 取消分配 提示
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // With nothing selected the operation stops here with a tip, before any permission
            // check or confirm box.
            if(listSelectedData.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要取消的分配记录。", "UserRoleRelateListPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 界面权限验证
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "hrcs", "hrcs_rolequery", "80513208000000ac");
            if(!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有角色管理“分配”操作的功能权限。",
                        "UserRoleRelateListPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The confirm box does not block, so the answer comes back later in confirmCallBack
            // under the callback id "cancelAssign".
            this.getView().showConfirm(ResManager.loadKDString("取消后将无法恢复，确定要取消吗？",
                    "UserRoleRelateListPlugin_3", "hrmp-hrcs-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancelAssign", this));

            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            // The selected ids are stored as a JSON string because the page cache holds strings;
            // confirmCallBack reads this same key.
            this.getPageCache().put("userRoleRelateIds", SerializationUtils.toJsonString(primaryKeyValues));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();

        // Any answer other than Yes, or any other callback id, leaves the records and the cached
        // ids untouched.
        if(HRStringUtils.equals("cancelAssign", callBackId) && MessageBoxResult.Yes.equals(result)) {
            String userRoleRelateIdStr = this.getPageCache().get("userRoleRelateIds");
            List<Long> userRoleRelateIds = (List<Long>)SerializationUtils.fromJsonString(userRoleRelateIdStr, List.class);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            serviceHelper.delete(userRoleRelateIds.toArray(new Object[0]));

            IListView view = (IListView) this.getView();
            // Clearing the selection before refreshing stops the deleted rows from staying
            // selected after the list reloads.
            view.clearSelection();
            view.refresh();
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();

        if(HRStringUtils.equals("permfile.username", fieldName)) {
            // 用户字段，需要根据权限管理组层级（非管理员）控制F7可选用户
            long level = HRPermServiceHelper.getUserGroupMinLevel();

            // Users whose lowest admin-group level is 2 or less get the F7 without an extra
            // filter; level 3 and above may only pick users in orgs visible to their admin groups.
            if(level <= 2L) {
                return;
            }

            // 限制为管理组可见的组织
            QFilter filter = new QFilter("org.id", "in", this.queryAdminVisiblePermFiles());
            args.addCustomQFilter(filter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();

        // 将入口带入的参数schemeNumber作为快速过滤的默认值
        String schemeNumber = (String) this.getView().getFormShowParameter().getCustomParam("schemeNumber");
        if(HRStringUtils.isNotEmpty(schemeNumber)) {
            FilterColumn filterColumn = new FilterColumn("scheme.number");
            filterColumn.setCaption(new LocaleString(ResManager.loadKDString("方案编码", "UserRoleRelateListPlugin_4", "hrmp-hrcs-formplugin", new Object[0])));
            filterColumn.setDefaultValue(schemeNumber);

            fastFilterColumns.add(filterColumn);
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // 方案可见
        QFilter permFilter = new QFilter("scheme.boid", "in", DynaAuthSchemeServiceHelper.queryViewableSchemes());

        // 管控人管理员可见
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // For level 3 and above the scheme condition is widened with OR, so such a user sees rows
        // of viewable schemes plus rows whose perm file org is in their admin groups' orgs.
        if(level >= 3L) {
            permFilter = permFilter.or(new QFilter("permfile.org.id", "in", queryAdminVisiblePermFiles()));
        }

        // 仅展示分配类型为2的记录
        QFilter assignType = new QFilter("assigntype", "=", "2");

        // The two filters are added as separate entries, so the assign type condition stays
        // outside the OR built above.
        evt.getCustomQFilters().add(permFilter);
        evt.getCustomQFilters().add(assignType);
    }


    /**
     * Collects the org ids linked to the current user's admin groups by reading
     * "hrcs_admingroupfile" rows whose admin group is one of those groups; the Set drops orgs
     * linked through more than one group.
     */
    private Set<Long> queryAdminVisiblePermFiles() {
        HRBaseServiceHelper adminGroupFileHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
        Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups();
        DynamicObjectCollection adFileColl = adminGroupFileHelper.queryOriginalCollection("org", new QFilter[]{
                new QFilter("admingroup", "in", userAdminGroups)
        });
        Set<Long> orgs = adFileColl.stream().map(it -> it.getLong("org")) // 直接返回 Long 类型
                .collect(Collectors.toSet());
        return orgs;
    }


}
