// Stand-in for the host platform (kd.bos): form designer metadata (a multi-select combo field and its items).
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class MulComboField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
