/*
 * Describes one data range for permission logs: the organization list and the operation-view
 * dimension groups of a business-unit function, alongside the same two lists as they stood before
 * a change. Both constructors start every before-list as a fresh empty list, so a newly built
 * instance never returns null from them. The delByModify flag marks a range removed as part of a
 * modification and is false until set.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据范围模型
 */
public class DataRangeLogModel implements Serializable {
    private static final long serialVersionUID = -7609602235413845696L;
    // 业务单元业务功能ID
    private Long buCaFuncId;
    // 组织范围
    private List<OrgModel> orgRangeList;
    // 组织运营视角维度值范围
    private List<DimGrpLogModel> dimValues;

    private List<OrgModel> beforeOrgRangeList;
    private List<DimGrpLogModel> beforeDimValues;
    private boolean delByModify;//标记当前数据范围是否属于被修改时删除的数据范围

    public DataRangeLogModel(){
        // Empty lists rather than null let callers add entries or iterate without a null check.
        this.orgRangeList = new ArrayList<>();
        this.dimValues = new ArrayList<>();
        this.beforeOrgRangeList = new ArrayList<>();
        this.beforeDimValues = new ArrayList<>();
    }

    public DataRangeLogModel(Long buCaFuncId, List<OrgModel> orgRangeList, List<DimGrpLogModel> dimValues) {
        this.buCaFuncId = buCaFuncId;
        // The passed lists are stored by reference, not copied, so later changes by the caller
        // show through this object, and passing null here leaves the matching getter returning
        // null.
        this.orgRangeList = orgRangeList;
        this.dimValues = dimValues;
        this.beforeOrgRangeList = new ArrayList<>();
        this.beforeDimValues = new ArrayList<>();
    }

    public List<OrgModel> getBeforeOrgRangeList() {
        return beforeOrgRangeList;
    }

    public void setBeforeOrgRangeList(List<OrgModel> beforeOrgRangeList) {
        this.beforeOrgRangeList = beforeOrgRangeList;
    }

    public List<DimGrpLogModel> getBeforeDimValues() {
        return beforeDimValues;
    }

    public void setBeforeDimValues(List<DimGrpLogModel> beforeDimValues) {
        this.beforeDimValues = beforeDimValues;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }

    public List<OrgModel> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<OrgModel> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<DimGrpLogModel> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimGrpLogModel> dimValues) {
        this.dimValues = dimValues;
    }

    public void setDelByModify(boolean delByModify) {
        this.delByModify = delByModify;
    }

    public boolean getDelByModify() {
        return this.delByModify;
    }
}
