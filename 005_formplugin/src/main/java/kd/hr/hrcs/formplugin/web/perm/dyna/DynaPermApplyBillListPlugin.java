/*
 * Lists permission apply bills and, when a bill number link is clicked, opens that bill's detail
 * page or brings its already open tab to the front. Each detail page is tracked in the session
 * under a key built from the list page id and the bill id.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

@ExcludeFromJacocoGeneratedReport
public class DynaPermApplyBillListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(DynaPermApplyBillListPlugin.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        final Object pkId = list.getFocusRowPkId();
        // Only bill number clicks are cancelled and redirected to the detail page; links in other
        // fields keep the default behaviour.
        if ("billno".equals(args.getFieldName())) {
            args.setCancel(Boolean.TRUE);
            showDetail(pkId);
        }
    }

    private void showDetail(Object pkId) {
        IListView listview = (IListView)this.getView();
        ListSelectedRow baseDataListRow = listview.getCurrentSelectedRowInfo();
        // For list page "abc" and bill 42 the key is "abcshowForm42", so each bill opened from
        // this list maps to its own detail tab.
        String newPageId = this.getView().getPageId() + "showForm" + pkId;
        String pageId = SessionManager.getCurrent().get(newPageId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        // An existing tab is reused only when a page id is stored and still resolves to a live
        // view. Otherwise, such as after the tab has been closed, a new detail page is opened.
        if (!HRStringUtils.isEmpty(pageId) && view != null) {
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("activate", pageId);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_permapplybilldetail");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowTitle(true);
            showParameter.setHasRight(true);
            showParameter.setStatus(OperationStatus.VIEW);
            // The caption is taken from the currently selected row's name and is also passed on as
            // the "caption" custom parameter.
            String caption = baseDataListRow.getName();
            showParameter.setCaption(caption);
            showParameter.setCustomParam("caption", caption);
            showParameter.setCustomParam("pkId", pkId);
            showParameter.setCustomParam("ismergerows", false);
            // The key is used as the new page's id and stored under itself, so the lookup in
            // showDetail returns this page id on a later click of the same bill.
            showParameter.setPageId(newPageId);
            SessionManager.getCurrent().put(newPageId, newPageId);
            this.getView().showForm(showParameter);
        }
    }
}
