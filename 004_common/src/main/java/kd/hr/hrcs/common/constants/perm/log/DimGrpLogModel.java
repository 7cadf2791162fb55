/*
 * Holds one operation-view dimension group for a business-unit function, with its dimension value
 * details now and before a change. Both constructors start beforeDimValues as an empty list. The
 * no-argument constructor also empties dimValues, while the three-argument one stores the caller's
 * list by reference.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织运营视角维度值模型
 */
public class DimGrpLogModel implements Serializable {
    private static final long serialVersionUID = 777989745202307724L;
    // 组织运营视角维度值ID
    private Long id;
    // 业务单元业务功能ID
    private Long buCaFuncId;
    // 维度值明细
    private List<DimLogModel> dimValues;

    /**
     * Prior details kept for comparison in the log; filled only through its setter, never by a
     * constructor.
     */
    private List<DimLogModel> beforeDimValues;

    public DimGrpLogModel(){
        this.dimValues = new ArrayList<>();
        this.beforeDimValues = new ArrayList<>();
    }

    public DimGrpLogModel(Long id, Long buCaFuncId, List<DimLogModel> dimValues) {
        this.id = id;
        this.buCaFuncId = buCaFuncId;
        this.dimValues = dimValues;
        this.beforeDimValues = new ArrayList<>();
    }

    public List<DimLogModel> getBeforeDimValues() {
        return beforeDimValues;
    }

    public void setBeforeDimValues(List<DimLogModel> beforeDimValues) {
        this.beforeDimValues = beforeDimValues;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }

    public List<DimLogModel> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimLogModel> dimValues) {
        this.dimValues = dimValues;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
