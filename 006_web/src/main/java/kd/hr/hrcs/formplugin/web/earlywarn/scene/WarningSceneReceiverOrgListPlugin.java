/*
 * Runs the organisation list shown as a tab inside the receiver page and keeps its selection in
 * step with the org receivers cached on the parent view. A row click replaces that cache with the
 * list's current selection and rebuilds the tag labels. After each data bind, the rows whose ids
 * are in the cache are selected again. A tree node click blanks the parent's search box and clears
 * the "searchQFilterKey" custom parameter, which setFilter otherwise reads and applies as a
 * serialized QFilter. beforeBindData hides unneeded controls and adjusts the split container
 * layout.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.template.HRInitList;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil;

/**
 * 警报场景-预警场景定义-设置接收人-组织列表
 */
@ExcludeFromJacocoGeneratedReport
public class WarningSceneReceiverOrgListPlugin extends HRInitList {
    /**
     * Type key used both for the receiver cache and as the prefix of label ids.
     */
    private static final String RECEIVERTYPE_ORG = "org";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((ListView) this.getView()).getTreeListView().addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                IFormView view = ((TreeView) evt.getSource()).getView();

                IClientViewProxy proxy = view.getParentView().getService(IClientViewProxy.class);
                // Blanks the parent's "searchap" search condition on the client side, then sends
                // the parent's queued actions so the call actually reaches the client.
                proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
                view.sendFormAction(view.getParentView());

                // Clearing the stored filter keeps the next setFilter from reapplying an old
                // search after navigating the tree.
                view.getFormShowParameter().setCustomParam("searchQFilterKey", "");

            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Hides toolbars, filter panels and several columns, leaving a bare selectable list.
        getView().setVisible(false, new String[]{"flexpanelap2", "f7selectedlistap", "toolbarap", "filtercontainerap", "btntreefilter", "simplename", "city_name", "level", "initdatasource", "mainduty"});

        // Builds the nested map s → m with keys l, b, r and t each set to "0px", and applies it to
        // "splitcontainerap" as control metadata.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> s = new HashMap<>();
        Map<String, Object> m = new HashMap<>();
        m.put("l", "0px");
        m.put("b", "0px");
        m.put("r", "0px");
        m.put("t", "0px");
        s.put("m", m);
        map.put("s", s);
        getView().updateControlMetadata("splitcontainerap", map);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        String qFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("searchQFilterKey");
        // A null or empty parameter adds no filter, so the list shows everything the base filter
        // allows.
        if(!HRStringUtils.isEmpty(qFilterStr)){
            setFilterEvent.addCustomQFilter(QFilter.fromSerializedString(qFilterStr));
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        Object billList = event.getSource();
        // The event source is not always a bill list, so reselection only happens when it is one.
        if(billList instanceof BillList){
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(this.getView().getParentView(), RECEIVERTYPE_ORG);
            List<String> selectedIds = messageReceiver.stream().map(WarnMessageReceiver::getId).collect(Collectors.toList());
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            ListSelectedRowCollection currentListAllRowCollection = ((BillList) billList).getCurrentListAllRowCollection();
            // With no rows bound there is nothing to reselect, so the method returns early.
            if(currentListAllRowCollection.size() == 0){
                return;
            }
            for (ListSelectedRow selectedRow : currentListAllRowCollection) {
                // Matches by primary key string against the cached ids, exactly and
                // case-sensitively. For example, cached ids ["10","12"] select the rows whose keys
                // are 10 and 12.
                if(selectedIds.contains(selectedRow.getPrimaryKeyValue().toString())){
                    rows.add(selectedRow.getRowKey());
                }
            }
            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();
            ((BillList) billList).selectRows(selectRows);
        }
    }

    /**
     * 单击行
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList billlist = (BillList) evt.getSource();
        // Guard against a row click event that carries no list.
        if(billlist == null){
            return;
        }
        ListSelectedRowCollection listRow = billlist.getSelectedRows();
        // Builds receivers from the whole current selection, so the cache below is replaced, not
        // appended to.
        List<WarnMessageReceiver> orgReceivers = listRow.stream().map(row -> new WarnMessageReceiver(RECEIVERTYPE_ORG, String.valueOf(row.getPrimaryKeyValue()), row.getName()
                )).collect(Collectors.toList());
        IFormView parentView = getView().getParentView();
        List<WarnMessageReceiver> messageReceiverByType = ReceiverPageUtil.getMessageReceiverByType(parentView, RECEIVERTYPE_ORG);
        // Old ids are captured before the cache is overwritten, prefixed with "org" and
        // lower-cased (an id "ABC" becomes "orgabc"), then passed to rebuildLabel together with
        // the new list.
        List<String> oldReceiverIds = messageReceiverByType.stream().map(it->RECEIVERTYPE_ORG + it.getId().toLowerCase()).collect(Collectors.toList());
        ReceiverPageUtil.cacheMsgReceiver(parentView, RECEIVERTYPE_ORG, orgReceivers);
        ReceiverPageUtil.rebuildLabel(getView(), parentView, RECEIVERTYPE_ORG, orgReceivers, oldReceiverIds);
    }
}
