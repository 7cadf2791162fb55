// Stand-in for the HR base platform (kd.hr.hbp): one value of a dimension in a data range.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class DimValueParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;
    private String dimVal;
    private boolean containsSub;
    private boolean adminContainsSub;
    private Long structProject;
    private String valType;
    private Long dynaCondId;
    private Long otClassify;

    public DimValueParam() {
    }

    public DimValueParam(boolean all, String dimVal, boolean containsSub, boolean adminContainsSub, Long structProject) {
        this.all = all;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.adminContainsSub = adminContainsSub;
        this.structProject = structProject;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }

    public Long getOtClassify() {
        return otClassify;
    }

    public void setOtClassify(Long otClassify) {
        this.otClassify = otClassify;
    }

    @Override
    public String toString() {
        return "DimValueParam{" + "all=" + all + ", " + "dimVal=" + dimVal + ", " + "containsSub=" + containsSub + ", " + "adminContainsSub=" + adminContainsSub + ", " + "structProject=" + structProject + ", " + "valType=" + valType + ", " + "dynaCondId=" + dynaCondId + ", " + "otClassify=" + otClassify + "}";
    }
}
