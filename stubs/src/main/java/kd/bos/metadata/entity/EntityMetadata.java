// Stand-in for the host platform (kd.bos): an entity's designer (runtime) metadata: its items,
// the fields of the entity and of its entries.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
