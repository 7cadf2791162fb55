// Stand-in for the host platform (kd.bos): writes base-data log entries; each row becomes a
// "bos_bdlog" row of the store (type, number, op, op item, before and after images) and a
// "[log] ..." line of the host log.
package kd.bos.bd.log.helper;

import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.HostLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BDLogHelper {

    private BDLogHelper() {
    }

    public static void addBDLog(BDLogInfo info) {
        for (Map<String, Object> row : info.getRows()) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_bdlog");
            log.set("type", info.getType());
            for (Map.Entry<String, Object> column : row.entrySet()) {
                log.set(column.getKey(), column.getValue() == null ? null : String.valueOf(column.getValue()));
            }
            SaveServiceHelper.save(new DynamicObject[]{log});
            HostLog.add("[log] " + info.getType() + " " + row.get("busi_type") + " " + row.get("op_item_number"));
        }
    }
}
