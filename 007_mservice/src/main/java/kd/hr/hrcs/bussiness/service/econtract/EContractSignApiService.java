package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import standin.econtract.CloudSignServer;

/**
 * Contracts at the cloud sign service, for a financial org: upload for signing, sign links,
 * company signing, preview and download, cancelling and sign status.
 */
public class EContractSignApiService {

    /**
     * The org every upload is made under.
     */
    private final Long fiorg;

    public EContractSignApiService(Long fiorg) {
        this.fiorg = fiorg;
    }

    /** Uploads a contract of the template for the signer; its number and the signer's link. */
    public SignRespParam upLoadContract(SignReqParam signReqParam) {
        // The signer is known to the service only by the digest of the name.
        CloudSignServer.Contract contract = CloudSignServer.upload(fiorg, signReqParam.getTemplateId(),
            signReqParam.getTemplateTypeId(), signReqParam.getNameMd5Val());
        // A null contract means the org is not registered, which is refused rather than handed
        // back empty.
        if (contract == null) {
            throw new KDBizException("financial org " + fiorg + " is not registered at the cloud sign service");
        }
        SignRespParam resp = new SignRespParam(contract.contractNo);
        // The link is tied to this signer's digest.
        resp.setSignUrl(CloudSignServer.signUrl(contract.contractNo, signReqParam.getNameMd5Val()));
        return resp;
    }

    /** The signer's link to sign the contract again by hand. */
    public SignRespParam repeatToHandSign(String contractNo, SignReqParam signReqParam) {
        String url = CloudSignServer.signUrl(contractNo, signReqParam.getNameMd5Val());
        // Null when there is no such contract or the signer is not on it.
        if (url == null) {
            throw new KDBizException("no contract " + contractNo + " for this signer");
        }
        SignRespParam resp = new SignRespParam(contractNo);
        resp.setSignUrl(url);
        return resp;
    }

    /** The company signs the contract with its seal. */
    public SignRespParam companySign(Long fiorg, String contractNo, Long templateId, Long templateTypeId) {
        // Signs as the org passed in, which can differ from the one this service was built with.
        if (!CloudSignServer.companySign(fiorg, contractNo)) {
            throw new KDBizException("the company cannot sign contract " + contractNo);
        }
        return new SignRespParam(contractNo);
    }

    /** The contract's preview (signUrl) and download (fileUrl) links. */
    public SignRespParam contPrevOrDld(String contractNo) {
        // Checked first, so an unknown number is refused instead of getting links.
        if (CloudSignServer.contract(contractNo) == null) {
            throw new KDBizException("no contract " + contractNo);
        }
        SignRespParam resp = new SignRespParam(contractNo);
        resp.setSignUrl(CloudSignServer.previewUrl(contractNo));
        resp.setFileUrl(CloudSignServer.downloadUrl(contractNo));
        ContractView view = new ContractView();
        // The download list holds only the one file link.
        view.setDownloadUrlList(Arrays.asList(resp.getFileUrl()));
        resp.setSealInfo(view);
        return resp;
    }

    /** Cancels the contract; false when it cannot be cancelled (now). */
    public boolean cancel(String contractNo) {
        return CloudSignServer.cancel(contractNo);
    }

    /** Whether the signer signed the contract. */
    public boolean querySignStatus(String contractNo, SignReqParam signReqParam) {
        CloudSignServer.Contract contract = CloudSignServer.contract(contractNo);
        // signed holds the name digests of the signers who signed; an unknown contract counts as
        // not signed.
        return contract != null && contract.signed.contains(signReqParam.getNameMd5Val());
    }

    /** Whether the company signed the contract. */
    public boolean querySignStatus(String contractNo) {
        CloudSignServer.Contract contract = CloudSignServer.contract(contractNo);
        // An unknown contract gives false instead of being refused.
        return contract != null && contract.companySigned;
    }
}
