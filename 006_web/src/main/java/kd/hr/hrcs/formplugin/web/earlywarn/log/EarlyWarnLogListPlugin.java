/*
 * Sorts the early-warning log list by start time, newest first, and replaces the default hyperlink
 * click on a row. That click opens the clicked record read-only in a new main tab, captioned with
 * the name of its warning scheme. Opening only happens when the view is a list view and a row has
 * focus.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.log;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.repository.CommonRepository;

/**
 * Description： 预警日志管理列表插件
 */
@ExcludeFromJacocoGeneratedReport
public class EarlyWarnLogListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(EarlyWarnLogListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Applied after the parent's filter setup so this descending start-time order is the one
        // the list uses.
        e.setOrderBy("starttime desc");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key selects the record to open; with no focused row it is null
        // and nothing is opened.
        Object primaryKeyValue = list.getFocusRowPkId();
        IFormView formView = getView();
        if (formView instanceof IListView) {
            IListView view = (IListView) getView();
            String billFormId = view.getBillFormId();
            if (primaryKeyValue != null) {
                // The record is loaded only to read the scheme name for the tab caption; the form
                // id comes from the list's own bill form.
                DynamicObject dynamicObject = CommonRepository.queryDynamicObjectByPk(billFormId, "", primaryKeyValue);
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId(billFormId);
                baseShowParameter.setCaption(dynamicObject.getString("warnscheme.name"));
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setPkId(primaryKeyValue);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (getView().getParentView() != null) {
                    // The page id is built from the parent page id, the form id and the key, e.g.
                    // parent "p1", form "log", key 100 gives "p1log_100". A second click on the
                    // same row therefore produces the same page id.
                    baseShowParameter.setPageId(getView().getParentView().getPageId() + billFormId + "_" + primaryKeyValue);
                }
                //打开
                getView().showForm(baseShowParameter);
                // Cancels the platform's default hyperlink handling so only the form opened above
                // is shown.
                args.setCancel(true);
            }
        }
    }
}
