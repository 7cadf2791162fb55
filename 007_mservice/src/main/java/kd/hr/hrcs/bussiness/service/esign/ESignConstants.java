package kd.hr.hrcs.bussiness.service.esign;

/**
 * Constants of the e-sign services.
 */
public interface ESignConstants {

    /**
     * The preset seal type (hrcs_esignsealtype) of the legal representative's seal, orinumber
     * 1060_S: a company signs only when it has one.
     */
    Long SEAL_TYPE_ID_LEGAL = 1060L;
}
