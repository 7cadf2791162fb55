/*
 * Drives the receiver preselection panel, where each chosen receiver appears as a titled tag in a
 * panel for its type ("prerelation", "role", "org" or "user"). When the framework asks for a
 * control whose key carries a type and an id, onGetControl deletes that tag's title control and
 * drops the receiver from the list cached on this view through ReceiverPageUtil. It then deselects
 * the matching row, either in this form's "entryentity_rc" grid or in the bill list on the type's
 * tab view, and refreshes the selection count. The OK and Cancel buttons only close the view.
 * getEntityType hands the form a clone of its original entity type.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.BillList;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 警报场景-预警场景定义-设置接收人-预选面板
 */
@ExcludeFromJacocoGeneratedReport
public class WarningSceneReceiverGroupPlugin extends HRDynamicFormBasePlugin {
    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";

    @Override
    public void initialize() {
        super.initialize();
        // Both buttons must be registered here, or click never fires for them.
        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_CANCEL});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // Neither button writes anything. The cache is already kept current as each tag is removed
        // in onGetControl.
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // Strips the "cbwarn" prefix to get type plus id. For example, "cbwarnrole123" becomes
        // "role123", the tag's title control is "role123title", and the receiver id is "123". The
        // branches below are tested in order, and the first substring match in the full key wins.
        String key = args.getKey().replace("cbwarn", "");
        if (args.getKey().contains("prerelation")) {
            Container container = (Container) this.getView().getControl("prerelationap");
            container.deleteControls(new String[]{key + "title"});
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(getView(), "prerelation");
            // Ids are compared without the type prefix and ignoring case. The trimmed list is
            // written back at once, so the cache no longer holds the removed receiver.
            messageReceiver.removeIf(it->StringUtils.equalsIgnoreCase(it.getId(), key.replace("prerelation", "")));
            ReceiverPageUtil.cacheMsgReceiver(this.getView(), "prerelation", messageReceiver);
            DynamicObjectCollection entryentityRc = this.getModel().getEntryEntity("entryentity_rc");
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            // Walks the entry rows to find the row whose "id" matches. If more than one matches,
            // the last one is kept.
            int index = 0;
            int targetIndex = 0;
            for(DynamicObject dynamicObject : entryentityRc){
                String primaryKeyValue = dynamicObject.get("id").toString();
                if(StringUtils.equalsIgnoreCase(primaryKeyValue, key.replace("prerelation", ""))){
                    targetIndex = index;
                }
                index ++;
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity_rc");
            // Rebuilds the grid selection from the current one, leaving out only the target row
            // index.
            int[] oldSelectRows = entryGrid.getSelectRows();
            for (int selectRow : oldSelectRows) {
                if(selectRow != targetIndex){
                    rows.add(selectRow);
                }
            }
            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();
            entryGrid.selectRows(selectRows, 0);
            // The count is read from state just changed, so it must run after the cache write and
            // the reselection.
            ReceiverPageUtil.updateSelCount(getView());
        } else if (args.getKey().contains("role")) {
            Container container = (Container) this.getView().getControl("roleflexpanelap");
            container.deleteControls(new String[]{key + "title"});
            // The role list lives on a separate tab view, not on this form, so its control is
            // fetched through that view.
            IFormView tabView = ReceiverPageUtil.getTabView(getView(), "role");
            BillList billList = (BillList) tabView.getControl("billlistap");
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "role");
            messageReceiver.removeIf(it->StringUtils.equalsIgnoreCase(it.getId(), key.replace("role", "")));
            ReceiverPageUtil.cacheMsgReceiver(this.getView(), "role", messageReceiver);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            // Keeps every selected row key except those whose primary key equals the removed id.
            // For example, selected keys A, 123 and B with id "123" leave A and B.
            for (ListSelectedRow selectedRow : selectedRows) {
                int rowKey = selectedRow.getRowKey();
                String primaryKeyValue = (String) selectedRow.getPrimaryKeyValue();
                if(!StringUtils.equalsIgnoreCase(primaryKeyValue, key.replace("role", ""))){
                    rows.add(rowKey);
                }
            }
            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();
            billList.selectRows(selectRows);
            ReceiverPageUtil.updateSelCount(getView());
            // The selection was changed on another view, so its pending actions are sent
            // explicitly for the client to see the change.
            this.getView().sendFormAction(tabView);
        } else if (args.getKey().contains("org")) {
            Container container = (Container) this.getView().getControl("orgflexpanelap");
            container.deleteControls(new String[]{key + "title"});
            // Same flow as the role branch, applied to the organisation tab's list.
            IFormView tabView = ReceiverPageUtil.getTabView(getView(), "org");
            BillList billList = (BillList) tabView.getControl("billlistap");
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "org");
            messageReceiver.removeIf(it-> StringUtils.equalsIgnoreCase(it.getId(), key.replace("org", "")));
            ReceiverPageUtil.cacheMsgReceiver(this.getView(), "org", messageReceiver);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            for (ListSelectedRow selectedRow : selectedRows) {
                int rowKey = selectedRow.getRowKey();
                // The primary key is turned into a string with toString before it is compared to
                // the id taken from the key.
                String primaryKeyValue = selectedRow.getPrimaryKeyValue().toString();
                if(!StringUtils.equalsIgnoreCase(primaryKeyValue, key.replace("org", ""))){
                    rows.add(rowKey);
                }
            }
            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();
            billList.selectRows(selectRows);
            ReceiverPageUtil.updateSelCount(getView());
            this.getView().sendFormAction(tabView);
        } else if (args.getKey().contains("user")) {
            Container container = (Container) this.getView().getControl("userflexpanelap");
            container.deleteControls(new String[]{key + "title"});
            // Same flow again for the user tab. The tab view may be absent here, and the check
            // below handles that.
            IFormView tabView = ReceiverPageUtil.getTabView(getView(), "user");
            List<WarnMessageReceiver> messageReceiver = ReceiverPageUtil.getMessageReceiverByType(this.getView(), "user");
            messageReceiver.removeIf(it-> StringUtils.equalsIgnoreCase(it.getId(), key.replace("user", "")));
            ReceiverPageUtil.cacheMsgReceiver(this.getView(), "user", messageReceiver);
            // Only this branch allows for a missing tab view. It returns after the title is
            // deleted and the cache and count are updated, leaving no list selection to change.
            if(tabView == null){
                ReceiverPageUtil.updateSelCount(getView());
                return;
            }
            // Only reached when the user tab view exists, so its bill list can be read safely.
            BillList billList = (BillList) tabView.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Integer> rows = Lists.newArrayListWithCapacity(16);
            for (ListSelectedRow selectedRow : selectedRows) {
                int rowKey = selectedRow.getRowKey();
                String primaryKeyValue = selectedRow.getPrimaryKeyValue().toString();
                if(!StringUtils.equalsIgnoreCase(primaryKeyValue, key.replace("user", ""))){
                    rows.add(rowKey);
                }
            }
            int[] selectRows = rows.stream().mapToInt(Integer::intValue).toArray();
            billList.selectRows(selectRows);
            ReceiverPageUtil.updateSelCount(getView());
            // Pushes the user tab's selection change to the client, as in the other list branches.
            this.getView().sendFormAction(tabView);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // Takes the entity type the framework would use and sets a clone of it instead, so changes
        // land on the copy rather than the original instance. A failed clone is rethrown as a
        // KDException that carries the clone error's message.
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // 捕获克隆异常，视情况处理，此处简单抛出异常
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        args.setNewEntityType(newMainType);
    }
}
