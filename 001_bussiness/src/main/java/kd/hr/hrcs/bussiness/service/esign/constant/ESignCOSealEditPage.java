package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * Keys of the corporate seal page (hrcs_esigncoseal).
 */
public interface ESignCOSealEditPage {

    /**
     * The field keys below belong to this page's entity.
     */
    String PAGE_ESIGN_COSEAL = "hrcs_esigncoseal";

    String FIELD_ESIGNSP = "esignsp";

    String FIELD_CORPORATE = "corporate";

    String FIELD_SEALID = "sealid";

    String FIELD_SEALTYPE = "sealtype";
}
