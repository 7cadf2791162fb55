package kd.hr.hrcs.common.constants;

/**
 * Ids used by the management strategies (organization and employee strategies).
 */
public interface ManageStrategyConstants {

    /**
     * The structure project of the administrative organization tree.
     */
    Long ADMINORG_STRUCT_PROJECT = 1010L;

    /**
     * Organization type "group company".
     */
    Long ID_ORGTYPE_GROUP = 1010L;

    /**
     * Organization type "company".
     */
    Long ID_ORGTYPE_COMPANY = 1020L;

    /**
     * The employee business object: its strategies are employee strategies, every other business
     * object's are organization strategies.
     */
    Long LONG_BUSSINESSOBJECTID_ID_EMP = 1030L;
}
