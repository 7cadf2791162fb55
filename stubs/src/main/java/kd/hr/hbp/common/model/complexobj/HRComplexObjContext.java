// Stand-in for the HR base platform (kd.hr.hbp): what a complex-object query joins, selects, filters and sorts.

package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class HRComplexObjContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String entityTable;
    private List<HRComplexObjJoinRelation> joinRelationList;
    private List<HRComplexObjFieldInfo> complexObjFieldInfoList;
    private List<QFilter> qfilterList;
    private List<SortFieldInfo> sortFieldInfoList;
    private boolean transferField = true;
    private String algoxJobKey;
    private boolean algoXDetailOptimize = true;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityTable() {
        return entityTable;
    }

    public void setEntityTable(String entityTable) {
        this.entityTable = entityTable;
    }

    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public List<QFilter> getQfilterList() {
        return qfilterList;
    }

    public void setQfilterList(List<QFilter> qfilterList) {
        this.qfilterList = qfilterList;
    }

    public List<SortFieldInfo> getSortFieldInfoList() {
        return sortFieldInfoList;
    }

    public void setSortFieldInfoList(List<SortFieldInfo> sortFieldInfoList) {
        this.sortFieldInfoList = sortFieldInfoList;
    }

    public boolean isTransferField() {
        return transferField;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }

    public String getAlgoxJobKey() {
        return algoxJobKey;
    }

    public void setAlgoxJobKey(String algoxJobKey) {
        this.algoxJobKey = algoxJobKey;
    }

    public boolean isAlgoXDetailOptimize() {
        return algoXDetailOptimize;
    }

    public void setAlgoXDetailOptimize(boolean algoXDetailOptimize) {
        this.algoXDetailOptimize = algoXDetailOptimize;
    }
}
