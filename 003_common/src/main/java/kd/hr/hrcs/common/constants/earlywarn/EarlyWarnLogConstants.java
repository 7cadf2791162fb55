/*
 * Names the warning run-log entity, its header fields and the fields of its entry rows, so code
 * that reads or writes a log uses one set of keys.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public interface EarlyWarnLogConstants {

    // 单据标识
    public static final String HRMP_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";
    /**
     * Entity key of the run log whose fields the keys below name.
     */
    public static final String HRCS_EARLYWARN_LOG = "hrcs_earlywarn_log";
    // 字段标识
    public static final String WARNSCHEME = "warnscheme";
    /**
     * Same string as the warnscene keys in the other constant files, so one key name serves the
     * log and the scene configs.
     */
    public static final String WARNSCENE = "warnscene";
    public static final String EXECTYPE = "exectype";
    public static final String EXECSTATUS = "execstatus";
    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";
    public static final String EXECTIME = "exectime";
    public static final String USER = "user";

    // 分录
    public static final String ENTRYENTITY = "entryentity";
    /**
     * This and the next two keys belong to each ENTRYENTITY row, not the header; ENSTARTTIME is
     * kept apart from the header STARTTIME.
     */
    public static final String EXECSTEP = "execstep";
    public static final String ENSTARTTIME = "enstarttime";
    public static final String RESULT = "result";
}
