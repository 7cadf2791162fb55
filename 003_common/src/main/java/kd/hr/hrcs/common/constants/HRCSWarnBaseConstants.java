/*
 * Holds the warning app ID and the module IDs of its code packages as interface constants, which
 * are implicitly public, static and final.
 */
package kd.hr.hrcs.common.constants;

public interface HRCSWarnBaseConstants {

    String APPID_HRCS_WARN = "hrcs_warn";

    /**
     * WarnSchemeAdConditionConstants passes this ID as the resource module of its
     * MultiLangEnumBridge names.
     */
    String MODULE_ID_HRCS_WARN_COMMON = "hrmp-hrcs-warn-common";

    String MODULE_ID_HRCS_WARN_FORMPLUGIN = "hrmp-hrcs-warn-formplugin";

    String MODULE_ID_HRCS_WARN_OPPLUGIN ="hrmp-hrcs-warn-opplugin";
    /**
     * 预警业务插件包
     */
    String MODULE_ID_HRCS_WARN_BUSINESS ="hrmp-hrcs-warn-business";

    String MODULE_ID_HRCS_WARN_SERVICEHELPER = "hrmp-hrcs-warn-servicehelper";

    String MODULE_ID_HRCS_WARN_MSERVICE = "hrmp-hrcs-warn-mservice";

    String MODULE_ID_HRCS_MSERVICE_API= "hrmp-hrcs-warn-mservice-api";

}
