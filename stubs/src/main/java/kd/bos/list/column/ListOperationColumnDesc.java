// Stand-in for the host platform (kd.bos): a list's operation column (its row buttons).
package kd.bos.list.column;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumnDesc {
    private final String key;
    private final List<String> operationKeys = new ArrayList<>();

    public ListOperationColumnDesc(String key, List<String> operationKeys) {
        this.key = key;
        if (operationKeys != null) {
            this.operationKeys.addAll(operationKeys);
        }
    }

    public String getKey() {
        return key;
    }

    /** A fresh set of row buttons for one row. */
    public List<OperationColItem> createItems() {
        List<OperationColItem> items = new ArrayList<>();
        for (String k : operationKeys) {
            OperationColItem item = new OperationColItem();
            item.setOperationKey(k);
            items.add(item);
        }
        return items;
    }
}
