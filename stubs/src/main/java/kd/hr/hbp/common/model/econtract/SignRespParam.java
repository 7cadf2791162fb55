// Stand-in for the HR base platform (kd.hr.hbp): the answer of the e-sign services to a business app.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contractNo;
    private ContractView sealInfo;

    public SignRespParam() {
    }

    public SignRespParam(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public ContractView getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(ContractView sealInfo) {
        this.sealInfo = sealInfo;
    }
}
