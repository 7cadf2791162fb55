// Stand-in for the HR base platform (kd.hr.hbp): the org structure projects a user may use: all, or
// the permitted projects.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthorizedStructResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllStructPerm;

    private final List<Long> hasPermStructProjects;

    public AuthorizedStructResult(boolean hasAllStructPerm, List<Long> hasPermStructProjects) {
        this.hasAllStructPerm = hasAllStructPerm;
        this.hasPermStructProjects = hasPermStructProjects == null ? new ArrayList<>() : hasPermStructProjects;
    }

    public boolean isHasAllStructPerm() {
        return hasAllStructPerm;
    }

    public List<Long> getHasPermStructProjects() {
        return hasPermStructProjects;
    }

    @Override
    public String toString() {
        return "AuthorizedStructResult{hasAllStructPerm=" + hasAllStructPerm + ", hasPermStructProjects="
            + hasPermStructProjects + "}";
    }
}
