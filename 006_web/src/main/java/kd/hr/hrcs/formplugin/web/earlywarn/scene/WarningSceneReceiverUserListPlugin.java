/*
 * Embedded person list inside the scene receiver picker. It hides its own toolbar and filter panes
 * and narrows rows with a serialized QFilter passed by the opener. Each time it binds, it checks
 * the rows already chosen. On a row click it replaces the user receivers cached on the parent view
 * through ReceiverPageUtil. Because the selection lives on the parent view, it survives paging and
 * rebinding of this list.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.template.HRInitList;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil;

/**
 * 警报场景-预警场景定义-设置接收人-人员列表
 */
@ExcludeFromJacocoGeneratedReport
public class WarningSceneReceiverUserListPlugin extends HRInitList {
    /**
     * The type tag used for receiver cache lookups and as the prefix of old receiver ids in
     * listRowClick.
     */
    private static final String RECEIVERTYPE_USER = "user";

    @Override
    public void beforeBindData(EventObject e) {
        // 嵌入的人员列表只保留选择接收人所需的部分
        getView().setVisible(false, new String[]{"toolbarap", "filtercontainerap", "f7selectedlistap"});
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The filter parameter is optional; when it is missing or empty, only the base list filter
        // applies.
        String qFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("searchQFilterKey");
        if (!HRStringUtils.isEmpty(qFilterStr)) {
            setFilterEvent.addCustomQFilter(QFilter.fromSerializedString(qFilterStr));
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        Object billList = event.getSource();
        if (billList instanceof BillList) {
            // 已选人员缓存在父页面上，每次绑定列表时据此勾选当前页的行
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(this.getView().getParentView(), RECEIVERTYPE_USER);
            // Ids are compared as strings, because row primary keys are turned into strings below.
            List<String> selectedIds = messageReceiver.stream().map(WarnMessageReceiver::getId).collect(Collectors.toList());
            ListSelectedRowCollection allRows = ((BillList) billList).getCurrentListAllRowCollection();
            // An empty page returns before any row selection is attempted.
            if (allRows.size() == 0) {
                return;
            }
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            for (ListSelectedRow row : allRows) {
                // For example, cached id "1001" matches a row whose primary key is 1001L, so that
                // row's key is selected.
                if (selectedIds.contains(row.getPrimaryKeyValue().toString())) {
                    rows.add(row.getRowKey());
                }
            }
            ((BillList) billList).selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 单击行：以列表当前勾选的人员替换已缓存的人员接收人
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList billlist = (BillList) evt.getSource();
        if (billlist == null) {
            return;
        }
        ListSelectedRowCollection listRow = billlist.getSelectedRows();
        // The new list holds all rows checked right now, so unchecking a row drops that receiver
        // from the cache.
        List<WarnMessageReceiver> userReceivers = listRow.stream().map(row -> new WarnMessageReceiver(RECEIVERTYPE_USER,
                String.valueOf(row.getPrimaryKeyValue()), row.getName())).collect(Collectors.toList());
        IFormView parentView = getView().getParentView();
        // Old ids must be read before cacheMsgReceiver overwrites them. They are the tag plus the
        // lowercased id, so id "ABC" becomes "userabc".
        List<String> oldReceiverIds = ReceiverPageUtil.getMessageReceiverByType(parentView, RECEIVERTYPE_USER).stream()
                .map(it -> RECEIVERTYPE_USER + it.getId().toLowerCase()).collect(Collectors.toList());
        ReceiverPageUtil.cacheMsgReceiver(parentView, RECEIVERTYPE_USER, userReceivers);
        ReceiverPageUtil.rebuildLabel(getView(), parentView, RECEIVERTYPE_USER, userReceivers, oldReceiverIds);
    }
}
