package kd.hr.hrcs.bussiness.service.econtract;

import standin.econtract.CloudSignServer;

/**
 * Contract subjects at the cloud sign service: the financial orgs registered to sign there.
 */
public class ContractSubjectService {

    private ContractSubjectService() {
    }

    /** Whether the financial org is registered (has its certificate) at the cloud sign service. */
    public static boolean fiorgExists(Long fiorg) {
        // A null org is never registered and the service is not asked.
        return fiorg != null && CloudSignServer.hasSubject(fiorg);
    }

    /** Whether the financial org uploaded its own seal to the cloud sign service. */
    public static boolean isUploadSignature(Long fiorg) {
        // As above, a null org never has a seal.
        return fiorg != null && CloudSignServer.hasSeal(fiorg);
    }
}
