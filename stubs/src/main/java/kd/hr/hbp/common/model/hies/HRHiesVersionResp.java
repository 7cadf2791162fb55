// Stand-in for the HR base platform (kd.hr.hbp): which version of the import/export service
// (old or new) the platform is to open.
package kd.hr.hbp.common.model.hies;

import java.io.Serializable;

public class HRHiesVersionResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean oldVersion;

    public HRHiesVersionResp(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    @Override
    public String toString() {
        return "HRHiesVersionResp{oldVersion=" + oldVersion + "}";
    }
}
