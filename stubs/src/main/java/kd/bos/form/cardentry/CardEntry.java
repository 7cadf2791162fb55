// Stand-in for the host platform (kd.bos): a card-style entry whose child fields can be hidden per row.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(row + ":" + k, visible);
        }
        properties.put("childVisible", childVisible);
    }
}
