/*
 * Value for a permission file, with its user and change type. Equality and hash use id only, so a
 * set of PermFile keeps one entry per file however its changeType differs.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user's permission file (hrcs_permfile) touched by a dynamic scheme, with how it changed.
 */
public class PermFile implements Serializable {

    private static final long serialVersionUID = 5203771865034127765L;

    private Long id;

    private Long userId;

    private String changeType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The getClass check above rules out subclasses; two PermFile objects whose ids are both
        // null count as equal.
        return Objects.equals(id, ((PermFile) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "PermFile{id=" + id + ", userId=" + userId + ", changeType=" + changeType + "}";
    }
}
