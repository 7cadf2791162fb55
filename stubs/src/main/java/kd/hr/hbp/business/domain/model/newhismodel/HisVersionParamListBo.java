// Stand-in for the HR base platform (kd.hr.hbp): history-model changes of several entities at once.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;

public class HisVersionParamListBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<HisVersionParamBo> listHisVersionParamBo;

    private boolean effImmediately;

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }
}
