package kd.hr.hrcs.common.constants.earlywarn;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.hrcs.common.constants.HRCSWarnBaseConstants;

/**
 * 预警方案高级表达式
 *
 */
public interface WarnSchemeAdConditionConstants {

    /**
     * 左侧treeNode主键
     */
    // 左侧树常量字段：计算字段
    String LEFT_TREE_CAL_FIELD_KEY = "calField";
    // 树节点名称：计算字段
    MultiLangEnumBridge CAL_FIELD_TREE_NODE_NAME = new MultiLangEnumBridge("计算字段",
            "WarnSchemeAdConditionConstants_0", HRCSWarnBaseConstants.MODULE_ID_HRCS_WARN_COMMON);
    // 节点id：高级条件计算字段缓存id
    String AD_CONDITION_CAL_FIELD_NUMBER = "AD_CONDITION_CAL_FIELD_NUMBER";
    // 节点名数据
    MultiLangEnumBridge AD_CONDITION_CAL_FIELD_NAME = new MultiLangEnumBridge("高级条件表达式计算字段",
            "WarnSchemeAdConditionConstants_1", HRCSWarnBaseConstants.MODULE_ID_HRCS_WARN_COMMON);

    /**
     * 控件主键
     */
    String CONDITION_EDITOR = "conditioneditor";
    // 表达式
    String AD_CONDITION_EXPR = "adconditionexpr";
    // 前端表达式
    String AD_CONDITION_VIEW_EXPR = "adconditionviewexpr";

    /**
     * 缓存主键
     */
    // 缓存计算字段列表
    String CACHE_KEY_CAL_FIELD_LIST = "CACHE_KEY_CAL_FIELD_LIST";
    // 缓存计算字段树节点列表
    String CACHE_KEY_FIELD_TREE_NODE_LIST = "CACHE_KEY_FIELD_TREE_NODE_LIST";
    // 缓存字段
    String CACHE_KEY_FIELD_ITEM_MAP = "CACHE_KEY_FIELD_ITEM_MAP";
    // 缓存指定右侧控件类型的字段
    String CACHE_KEY_FIELD_MAP_LIST = "CACHE_KEY_FIELD_MAP_LIST";
    // 缓存字段编码到字段信息的map
    String CACHE_KEY_FIELD_NUMBER_TO_IDENTITY_MAP = "CACHE_KEY_FIELD_NUMBER_TO_IDENTITY_MAP";
    // 缓存字段名称=>字段编码map
    String CACHE_KEY_FIELD_NAME_TO_NUMBER_MAP = "CACHE_KEY_FIELD_NAME_TO_NUMBER_MAP";
    // 左侧树基础资料类型map
    String CACHE_LEFT_TREE_BASE_DATA_MAP = "CACHE_LEFT_TREE_BASE_DATA_MAP";
    // 左侧树枚举类型map
    String CACHE_LEFT_TREE_ENUM_MAP = "CACHE_LEFT_TREE_ENUM_MAP";
    // 高级条件表达式中编辑的当前字段
    String CACHE_CURRENT_AD_CONDITION_FIELD = "CACHE_CURRENT_AD_CONDITION_FIELD";

    /**
     * 操作编码
     */
    // 预警方案高级条件表达式计算字段标识
    String OP_AD_CONDITION_CAL_FIELD_KEY = "OP_AD_CONDITION_CAL_FIELD_KEY";

}
