// Stand-in for the HR base platform (kd.hr.hbp): a request of a business app to the e-sign services.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long lawEntityId;

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }
}
