// Stand-in for the host platform (kd.bos): an entry (child rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
    private int defaultRows;

    public int getDefaultRows() { return defaultRows; }

    public void setDefaultRows(int defaultRows) { this.defaultRows = defaultRows; }
}
