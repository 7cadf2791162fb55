/*
 * Describes one dimension value in a permission data range: which dimension, its organization
 * structure project, whether subordinates are included, the value itself and its display name, and
 * an optional dynamic condition. The full constructor sets everything except dimValName, which
 * callers fill afterwards through its setter. The id fields are primitive longs that read 0 when
 * unset, while dynaCondId is a boxed Long and stays null.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

/**
 * 维度值明细模型
 */
public class DimLogModel implements Serializable {
    private static final long serialVersionUID = 1124738541871147677L;
    // 存储类型等于 维度类型为静态数据时本属性为空，查询组织属性时
    private String dimNumber;
    // 维度类型  同上面的条件
    private String dimName;
    // 维度 id  剔除   时为空
    private long dimId;
    // 组织架构方案
    private long structProject;
    // 组织架构方案名称
    private String structProjectName;
    // 包含下级
    private boolean containsSub;
    //行政组织权限
    private boolean adminContainsSub;

    // 维度值
    private String dimVal;
    // 维度值名称，增量表中存储的是id，需要再取一次
    private String dimValName;
    // 是否是全部
    private boolean all;

    /**
     * Optional dynamic condition id and value type; both are passed as the last two constructor
     * arguments, with valType first.
     */
    private Long dynaCondId;
    private String valType;

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public DimLogModel() {
    }

    /**
     * Several neighbouring parameters share a type (dimNumber and dimName, dimId and
     * structProject, the three booleans), so arguments passed in the wrong order compile without
     * error; follow the declared order exactly.
     */
    public DimLogModel(String dimNumber, String dimName, long dimId, long structProject, String structProjectName, boolean containsSub, boolean adminContainsSub, String dimVal, boolean all, String valType, Long dynaCondId) {
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.dimId = dimId;
        this.structProject = structProject;
        this.structProjectName = structProjectName;
        this.containsSub = containsSub;
        this.adminContainsSub = adminContainsSub;
        this.dimVal = dimVal;
        this.all = all;
        this.valType = valType;
        this.dynaCondId = dynaCondId;
    }

    /**
     * Not set by any constructor; null until setDimValName is called.
     */
    public String getDimValName() {
        return dimValName;
    }

    public void setDimValName(String dimValName) {
        this.dimValName = dimValName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public long getStructProject() {
        return structProject;
    }

    public void setStructProject(long structProject) {
        this.structProject = structProject;
    }

    public String getStructProjectName() {
        return structProjectName;
    }

    public void setStructProjectName(String structProjectName) {
        this.structProjectName = structProjectName;
    }

    public boolean getContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean getAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    /**
     * Set alongside dimVal; nothing here clears dimVal when all is true, so readers decide which
     * of the two applies.
     */
    public boolean getAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }
}
