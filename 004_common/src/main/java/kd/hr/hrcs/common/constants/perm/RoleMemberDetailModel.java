package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Date;

/**
 * One member (perm file) of a role with its validity, its custom flag ("1" = custom) and the
 * relation it had before ("0" when none).
 */
public class RoleMemberDetailModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long permFileId;
    private Date validStart;
    private Date validEnd;
    private String customEnable;
    private Long relationIdBefore;

    /**
     * Only this constructor sets the fields, and no setters exist. The Date objects are kept as
     * given, so changing them afterwards changes this detail.
     */
    public RoleMemberDetailModel(Long permFileId, Date validStart, Date validEnd, String customEnable, Long relationIdBefore) {
        this.permFileId = permFileId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.customEnable = customEnable;
        this.relationIdBefore = relationIdBefore;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }
}
