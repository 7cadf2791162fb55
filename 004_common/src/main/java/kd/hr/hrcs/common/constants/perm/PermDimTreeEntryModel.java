package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * One chosen value of the dimension-value tree selector, as its right-hand list shows it: the
 * node's id, name and number, whether its sub-levels are included and whether it has children.
 */
public class PermDimTreeEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private boolean includesub;
    private boolean haschildren;
    private int seq;
    /**
     * Boxed, so both stay null until set.
     */
    private Long currentstructprojectid;
    private Long currentotclassifyid;
    private boolean admincontainssub;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** The org structure project the chosen org was picked in. */
    public Long getCurrentstructprojectid() {
        return currentstructprojectid;
    }

    public void setCurrentstructprojectid(Long currentstructprojectid) {
        this.currentstructprojectid = currentstructprojectid;
    }

    /** The org-team classification of the chosen org. */
    public Long getCurrentotclassifyid() {
        return currentotclassifyid;
    }

    public void setCurrentotclassifyid(Long currentotclassifyid) {
        this.currentotclassifyid = currentotclassifyid;
    }

    /** Whether the sub-levels of the org's administrative organisation are included. */
    public boolean isAdmincontainssub() {
        return admincontainssub;
    }

    /**
     * Takes a Boolean so that a null from the caller becomes false instead of failing on unboxing.
     */
    public void setAdmincontainssub(Boolean admincontainssub) {
        this.admincontainssub = Boolean.TRUE.equals(admincontainssub);
    }
}
