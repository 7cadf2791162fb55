package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * A dimension group of a role's data permission: its order, its id and its dimensions keyed by
 * dimension number.
 */
public class DimGrpModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Order of the group within the role's data permission.
     */
    private int seq;
    private String dimGroup;
    /**
     * A TreeMap keeps dimensions ordered by dimension number. It starts empty, but the setter can
     * replace it with null.
     */
    private TreeMap<String, DimModel> dimMap = new TreeMap<>();

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(String dimGroup) {
        this.dimGroup = dimGroup;
    }

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        this.dimMap = dimMap;
    }
}
