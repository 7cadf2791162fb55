// Stand-in for the host platform (kd.bos): whether a row came from the store and what changed in it.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private boolean bizChanged;

    public boolean getFromDatabase() { return fromDatabase; }

    public boolean isFromDatabase() { return fromDatabase; }

    public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }

    public boolean getBizChanged() { return bizChanged; }

    public boolean isBizChanged() { return bizChanged; }

    public void setBizChanged(boolean bizChanged) { this.bizChanged = bizChanged; }

    /**
     * This stub ignores the index and marks the whole row changed; kd.bos keeps a changed flag per
     * property.
     */
    public void setBizChanged(int propIndex, boolean changed) { this.bizChanged = changed; }

    public void setDirty(boolean dirty) { this.bizChanged = dirty; }
}
