// Stand-in for the host platform (kd.bos): base of data rows.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
