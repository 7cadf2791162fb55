/*
 * Entity and field keys of the history-entity registration, kept as constants so callers share one
 * spelling of each.
 */
package kd.hr.hrcs.bussiness.service.hismodel.model.constant;

/**
 * Keys of the history-entity registration (hrcs_hisentityreg).
 */
public interface HisSystemConstants {

    String PAGE_HIS_ENTITY_REG = "hrcs_hisentityreg";

    String FIELD_ENTITY = "entity";

    String FIELD_EFFECT_DATA_VERSION = "effectdataversion";

    String FIELD_SET_DISABLE_DATE = "setdisabledate";

    String FIELD_OPEN_REVISE = "openrevise";
}
