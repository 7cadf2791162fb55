// Stand-in for the HR base platform (kd.hr.hbp): a history-model change of one entity's rows.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionParamBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private DynamicObject[] hisDyns;

    private String operateType;

    private boolean effImmediately;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }
}
