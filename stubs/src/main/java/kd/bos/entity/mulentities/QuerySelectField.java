// Stand-in for the host platform (kd.bos): a field a query entity selects (its path and caption).
package kd.bos.entity.mulentities;

import java.io.Serializable;

public class QuerySelectField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String alias;
    private String displayName;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public String getDisplayName() { return displayName == null ? alias : displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }
}
