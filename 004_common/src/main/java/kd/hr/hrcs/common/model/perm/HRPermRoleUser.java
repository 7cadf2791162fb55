/*
 * Carries one user's assignment to a role: ids for the record, perm file, scheme and creator, a
 * validity window, a creation time, and text fields for the assignment type, flags and the names
 * and numbers of the perm file's org and the scheme. It is a plain Serializable holder with no
 * validation or logic, and each field is set and read on its own.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.Date;

public class HRPermRoleUser implements Serializable {

    private static final long serialVersionUID = 6307718281339344378L;
    /**
     * The long ids are primitives, so an unset id reads as 0 rather than null, and a caller cannot
     * tell an unset id from a stored 0.
     */
    private long id;
    private long permFileId;
    /**
     * Nothing ties validStart to validEnd; either may be null or may fall after the other.
     */
    private Date validStart;
    private Date validEnd;
    private long schemeId;
    private long creatorId;
    private Date createTime;
    private String assignType;
    private String customEnable;
    private String permFileOrgNumber;
    private String permFileOrgName;
    /**
     * Stored as text, not as a boolean, and this class puts no limit on the values it can hold.
     */
    private String userIsForbidden;
    private String schemeName;
    private String schemeNumber;
    private String intersection;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(long permFileId) {
        this.permFileId = permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to that Date show up here; the other
     * Date setters work the same way.
     */
    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getPermFileOrgNumber() {
        return permFileOrgNumber;
    }

    public void setPermFileOrgNumber(String permFileOrgNumber) {
        this.permFileOrgNumber = permFileOrgNumber;
    }

    public String getPermFileOrgName() {
        return permFileOrgName;
    }

    public void setPermFileOrgName(String permFileOrgName) {
        this.permFileOrgName = permFileOrgName;
    }

    public String getUserIsForbidden() {
        return userIsForbidden;
    }

    public void setUserIsForbidden(String userIsForbidden) {
        this.userIsForbidden = userIsForbidden;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getIntersection() {
        return intersection;
    }

    public void setIntersection(String intersection) {
        this.intersection = intersection;
    }
}
