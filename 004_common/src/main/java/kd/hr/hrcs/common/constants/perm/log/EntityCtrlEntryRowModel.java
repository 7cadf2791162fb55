/*
 * Represents one control row of an entity's permission settings: a property, its dimension, an
 * authority range and a required flag. Value equality over all four fields lets callers compare
 * before and after row lists or keep rows in hash-based sets.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;
import java.util.Objects;

public class EntityCtrlEntryRowModel implements Serializable {
    private static final long serialVersionUID = 2673535420978363307L;

    private String prop;

    private String dim;

    private String authRange;

    private boolean isMust;

    public EntityCtrlEntryRowModel() {
    }

    public EntityCtrlEntryRowModel(String prop, String dim, String authRange, boolean isMust) {
        this.prop = prop;
        this.dim = dim;
        this.authRange = authRange;
        this.isMust = isMust;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getAuthRange() {
        return authRange;
    }

    public void setAuthRange(String authRange) {
        this.authRange = authRange;
    }

    public boolean isMust() {
        return isMust;
    }

    public void setMust(boolean must) {
        isMust = must;
    }

    @Override
    public boolean equals(Object o) {
        // Using getClass() rather than instanceof means a subclass instance never equals a base
        // instance; Objects.equals treats two null fields as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntityCtrlEntryRowModel that = (EntityCtrlEntryRowModel) o;
        return isMust == that.isMust && Objects.equals(prop, that.prop) && Objects.equals(dim, that.dim) && Objects.equals(authRange, that.authRange);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal rows hash alike; changing a
        // field while the row sits in a HashSet or serves as a HashMap key makes it unreachable
        // there.
        return Objects.hash(prop, dim, authRange, isMust);
    }
}
