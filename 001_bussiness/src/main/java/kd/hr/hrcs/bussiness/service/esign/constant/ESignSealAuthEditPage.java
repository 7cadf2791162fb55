package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * Keys of the seal authorisation page (hrcs_esignsealauth).
 */
public interface ESignSealAuthEditPage {

    /**
     * The field keys below belong to this page's entity.
     */
    String PAGE_ESIGN_SEALAUTH = "hrcs_esignsealauth";

    String FIELD_ESIGNSP = "esignsp";

    String FIELD_AUTHCOMPANY = "authcompany";

    String FIELD_SEAL = "seal";

    String FIELD_AUTHSTATUS = "authstatus";
}
