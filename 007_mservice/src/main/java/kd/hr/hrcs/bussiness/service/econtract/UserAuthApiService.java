package kd.hr.hrcs.bussiness.service.econtract;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import standin.econtract.CloudSignServer;

/**
 * Identity checks of signers at the cloud sign service, for a financial org.
 */
public class UserAuthApiService {

    /** the financial org asking; the check is the same whichever org asks */
    private final Long fiorg;

    public UserAuthApiService(Long fiorg) {
        this.fiorg = fiorg;
    }

    /** Whether the signer (name digest and identity number) passed the identity check. */
    public boolean queryAuthResult(SignReqParam signReqParam) {
        // Only exactly "passed" counts; a mismatch, an unchecked signer or null all give false.
        return "passed".equals(getAuthResult(signReqParam));
    }

    /** The signer's identity check result: "passed", "identity mismatch" or "not checked". */
    public String getAuthResult(SignReqParam signReqParam) {
        // Keyed by name digest and identity number only, not by org.
        return CloudSignServer.authResult(signReqParam.getNameMd5Val(), signReqParam.getIdentity());
    }
}
