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
}
