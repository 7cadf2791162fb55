/*
 * Holds the page keys of the warning-scheme form: field and control identifiers, schedule fields,
 * message-text entry fields, sequence-rule codes, operation keys and page cache keys.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * desc: kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants
 * 预警方案常量
 */
public interface WarnSchemeFieldConstants {
    /*--------------- 基础字段 ---------------*/
    String CONTROL_TAB = "maintabap";
    // 开始日期
    String START_DATE = "startdate";
    // 结束日期
    String END_DATE = "enddate";
    // 调度作业
    String JOB_ID = "jobid";
    // 组织范围公式
    String RCFIX = "rcfix";
    // 适用范围公式页签
    String TABAP = "tabap";
    // 增加sql条件
    String RCFIX_ADD = "advconbaritemap";
    // 添加条件附件页签
    String RCFIX_TAB = "rcfixtab";
    // 添加条件单据体
    String RCFIX_ENTRY_ENTITY = "rcfixentryentity";
    String RCFIX_ENTRY_ADD = "rcfixadd";
    // 授权用户
    String RCFIX_ENTRY_USER = "rcfixuser";
    // 授权权限
    String RCFIX_ENTRY_PERM = "rcfixperm";
    // 授权用户指定组织
    String RCFIX_ENTRY_USER_ORG = "rcfixuserorg";

    // 计划任务
    String PLAN_ID = "planid";
    // 重复周期
    String REPEAT_PERIOD = "repeatperiod";
    // 每周天数
    String WEEKDAY = "weekday";
    // 每月天数
    String MONTHDAY = "monthday";
    // 每年天数
    String YEARDAY = "yearday";

    // 监控时间
    String MONITOR_TIME = "monitortime";

    // 预警场景
    String WARN_TPL = "warnscene";
    // 业务应用
    String BIZ_APP = "bizapp";

    String MAIN_TEXT_TABLE_ENTRY = "entryentityhide";
    /**
     * MAIN_TEXT_DATA_LINE and MAIN_TEXT_SEQ_RULE hold the same strings as
     * WarningSceneConstants.DATA_LINE and SEQ_RULE, and editing one copy does not change the
     * other.
     */
    String MAIN_TEXT_DATA_LINE = "dataline";
    String MAIN_TEXT_SEQ_RULE = "seqrule";
    String MAIN_TEXT_FIELD_SEQ = "fieldseq";

    /**
     * The sequence-rule codes are the digit strings "1" to "3", so compare them as strings with
     * equals, not as numbers.
     */
    String SEQ_RULE_NOT_ORDER  = "1";
    String SEQ_RULE_SEC_ORDER  = "2";
    String SEQ_RULE_DESC_ORDER = "3";

    String OP_MANUAL_EXECUTE = "manualexecute";
    String OP_VIEW_EXE_LOG = "viewexelog";

    /**
     * Each cache key's value is its own constant name.
     */
    String CACHE_KEY_OLD_SCENE_ID = "CACHE_KEY_OLD_SCENE_ID";
    String CACHE_KEY_CANCEL_CHANGE_SCENE = "CACHE_KEY_CANCEL_CHANGE_SCENE";
}
