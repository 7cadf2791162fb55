// Stand-in for the HR base platform (kd.hr.hbp): what the e-contract and e-sign services answer
// (the contract number, its sign or preview link, its file link, and the provider's view of it).
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contractNo;

    private String signUrl;

    private String fileUrl;

    private ContractView sealInfo;

    public SignRespParam() {
    }

    public SignRespParam(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getSignUrl() {
        return signUrl;
    }

    public void setSignUrl(String signUrl) {
        this.signUrl = signUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public ContractView getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(ContractView sealInfo) {
        this.sealInfo = sealInfo;
    }
}
