package kd.hr.hrcs.common.model;

import java.io.Serializable;

/**
 * An organisation of an org-team struct as the permission org trees show it: id, number, name
 * (with company and disabled marks), its classification, its struct project and the project that
 * struct relies on, its long number in the struct, whether the user may grant it, whether it is
 * a leaf, and the chosen "include sub" flags.
 */
public class OrgTeamTreeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id is final and set only by the constructor; every other field has a setter and may change
     * after the bean is built.
     */
    private final Long id;
    private String number;
    private String name;
    private Long currentClassify;
    private Long structProject;
    private Long structProjectRelyOn;
    private String structLongNumber;
    /**
     * The boolean fields hasPerm, leaf, includesub and includeSubAdminOrg are false until set.
     */
    private boolean hasPerm;
    private boolean leaf;
    private boolean includesub;
    /**
     * includeSubAdminOrg is a separate flag from includesub; setting one never changes the other.
     */
    private boolean includeSubAdminOrg;

    public OrgTeamTreeBean(Long id) {
        this.id = id;
    }

    /**
     * id may be null if the constructor was given null, since nothing here rejects it.
     */
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    public Long getStructProjectRelyOn() {
        return structProjectRelyOn;
    }

    public void setStructProjectRelyOn(Long structProjectRelyOn) {
        this.structProjectRelyOn = structProjectRelyOn;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    /**
     * isHasPerm keeps the is-prefix for the boolean hasPerm, so bean tools see the property as
     * hasPerm.
     */
    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }

    public boolean isIncludeSubAdminOrg() {
        return includeSubAdminOrg;
    }

    public void setIncludeSubAdminOrg(boolean includeSubAdminOrg) {
        this.includeSubAdminOrg = includeSubAdminOrg;
    }
}
