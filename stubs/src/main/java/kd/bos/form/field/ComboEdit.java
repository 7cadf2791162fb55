// Stand-in for the host platform (kd.bos): a combo field's editor holding its choices.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    protected List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        properties.put("items", comboItems);
    }
}
