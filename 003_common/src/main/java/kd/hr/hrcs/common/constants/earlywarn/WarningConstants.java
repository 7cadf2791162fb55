/*
 * Gathers constants shared across the early-warning code: field prefixes, a merge separator,
 * regex-escaped brackets, message size limits, page and metadata numbers, parameter keys and the
 * prefix of the job execution lock key.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * desc: kd.hr.hrcs.common.constants.earlywarn.WarningConstants
 * 预警公共常量
 */
public interface WarningConstants {
    /*--------------- 基础常量 ---------------*/
    String KD_SUFFIX = "kdhr_";
    /**
     * 【#】数据库字段 / 【@】系统字段
     */
    String DATABASE_FIELD_PREFIX = "#";
    String SYS_FIELD_PREFIX = "@";
    /**
     * 合并数据分隔符
     */
    char MERGE_DATA_SPLITTER = '、';

    /* 字段方括号（正则转义） */
    String FIELD_BRACKET_PREFIX = "\\[";
    /**
     * The doubled backslash makes each value a two-character regex escape, so use these in
     * patterns, not as literal text.
     */
    String FIELD_BRACKET_SUFFIX = "\\]";

    /**
     * 预警消息内容默认最大大小
     */
    int MESSAGE_HTML_MAX_LENGTH = 520000;
    int MESSAGE_PLAIN_MAX_LENGTH = 520000;

    /*--------------- 页面标识 ---------------*/
    /**
     * 预警方案页面标识
     */
    String PAGE_WARN_SCHEME = "hrcs_warnscheme";

    /*--------------- 元数据标识 ---------------*/
    String META_NUMBER_WARN_MSG_CONF = "hrcs_warnmsgconf";
    String META_NUMBER_WARN_MSG_TABLE = "hrcs_warnmsgtable";

    /*--------------- 公共常量 ---------------*/
    /**
     * 每年周期默认值
     */
    String PERIOD_PER_YEAR_DEFAULT_VALUE = "01-01";
    /**
     * 多F7必录校验 值默认规则(,,)
     */
    String MULTI_F7_NONE_SELECT = ",,";
    String WARN_SCHEME_ID = "warnSchemeId";
    /**
     * Same string as WarningSceneConstants.PARAM_WARN_SCENE_ID.
     */
    String WARN_SCENE_ID = "warnSceneId";

    /**
     * 预警作业执行锁key前缀
     */
    String WARN_JOB_EXECUTE_JOB_LOCK_KEY = "hr_warn_job_execute_lock_";
}
