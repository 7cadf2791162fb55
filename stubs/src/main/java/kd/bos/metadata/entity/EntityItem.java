// Stand-in for the host platform (kd.bos): one item (a field) of an entity's designer metadata.
package kd.bos.metadata.entity;

import java.io.Serializable;

public class EntityItem<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
