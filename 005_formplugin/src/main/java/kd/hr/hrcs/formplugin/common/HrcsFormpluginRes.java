/*
 * Declares the resource keys for localized texts in this form plugin module, together with the id
 * of the resource project they belong to. Each constant stores a key string, read through resId(),
 * that matches the constant's own name. Callers such as ComPrompts pass a key and COMPONENT_ID to
 * ResManager.loadKDString, so each key string must match an entry in that project's resources. The
 * constants are grouped by prefix, and each group is numbered with a suffix.
 */
package kd.hr.hrcs.formplugin.common;

/**
 * HrcsFormplugin资源文件--国际化资源
 */
public enum HrcsFormpluginRes
{

    /**
     * The key string, not the constant name, is what the lookup uses. Changing the string in
     * parentheses therefore points every caller at a different resource entry, even though the
     * Java code still compiles.
     */
    ESignSPMgrBDEdit_1("ESignSPMgrBDEdit_1"),
    ESignSPMgrBDEdit_2("ESignSPMgrBDEdit_2"),

    ESignAppCfgEdit_1("ESignAppCfgEdit_1"),
    ESignAppCfgEdit_2("ESignAppCfgEdit_2"),

    ESignCOSealListPlugin_1("ESignCOSealListPlugin_1"),
    ESignCOSealListPlugin_2("ESignCOSealListPlugin_2"),
    ESignCOSealListPlugin_3("ESignCOSealListPlugin_3"),
    ESignCOSealListPlugin_4("ESignCOSealListPlugin_4"),
    ESignCOSealListPlugin_5("ESignCOSealListPlugin_5"),
    ESignCOSealListPlugin_6("ESignCOSealListPlugin_6"),
    ESignCOSealListPlugin_7("ESignCOSealListPlugin_7"),
    ESignCOSealListPlugin_8("ESignCOSealListPlugin_8"),
    ESignCOSealListPlugin_9("ESignCOSealListPlugin_9"),
    ESignCOSealListPlugin_10("ESignCOSealListPlugin_10"),
    ESignCOSealListPlugin_11("ESignCOSealListPlugin_11"),

    ESignCOSealMgrPlugin_1("ESignCOSealMgrPlugin_1"),
    ESignCOSealMgrPlugin_2("ESignCOSealMgrPlugin_2"),
    ESignCOSealMgrPlugin_3("ESignCOSealMgrPlugin_3"),

    ESignSeaAuthEdit_1("ESignSeaAuthEdit_1"),
    ESignSeaAuthEdit_2("ESignSeaAuthEdit_2"),
    ESignSeaAuthEdit_3("ESignSeaAuthEdit_3"),

    /**
     * This group is read by ComPrompts. Numbers 1 to 11 follow that class's method order, while 12
     * and 13 belong to the save name and save title.
     */
    ComPrompts_1("ComPrompts_1"),
    ComPrompts_2("ComPrompts_2"),
    ComPrompts_3("ComPrompts_3"),
    ComPrompts_4("ComPrompts_4"),
    ComPrompts_5("ComPrompts_5"),
    ComPrompts_6("ComPrompts_6"),
    ComPrompts_7("ComPrompts_7"),
    ComPrompts_8("ComPrompts_8"),
    ComPrompts_9("ComPrompts_9"),
    ComPrompts_10("ComPrompts_10"),
    ComPrompts_11("ComPrompts_11"),
    ComPrompts_12("ComPrompts_12"),
    ComPrompts_13("ComPrompts_13"),

    ESignSPMgrEdit_1("ESignSPMgrEdit_1"),
    ESignSPMgrEdit_2("ESignSPMgrEdit_2"),
    ESignSPMgrEdit_3("ESignSPMgrEdit_3"),
    ESignSPMgrEdit_4("ESignSPMgrEdit_4"),
    ESignSPMgrEdit_5("ESignSPMgrEdit_5"),
    ESignSPMgrEdit_6("ESignSPMgrEdit_6"),
    ESignSPMgrEdit_7("ESignSPMgrEdit_7"),

    ESignSPMgrListPlugin_1("ESignSPMgrListPlugin_1"),
    ESignSPMgrListPlugin_2("ESignSPMgrListPlugin_2"),
    ESignSPMgrListPlugin_3("ESignSPMgrListPlugin_3"),
    ESignSPMgrListPlugin_4("ESignSPMgrListPlugin_4"),
    ESignSPMgrListPlugin_5("ESignSPMgrListPlugin_5"),
    ESignSPMgrListPlugin_6("ESignSPMgrListPlugin_6"),
    ESignSPMgrListPlugin_7("ESignSPMgrListPlugin_7"),
    /**
     * 数据源编辑
     */
    DynaDatasourceEdit_0("DynaDatasourceEdit_0"),
    /**
     * The DynaDatasourceEdit numbering starts at 0, while the ComPrompts group above starts at 1.
     * The numbers only label the keys and have no other meaning.
     */
    DynaDatasourceEdit_1("DynaDatasourceEdit_1"),
    DynaDatasourceEdit_2("DynaDatasourceEdit_2"),
    DynaDatasourceEdit_3("DynaDatasourceEdit_3"),
    DynaDatasourceEdit_4("DynaDatasourceEdit_4"),
    DynaDatasourceEdit_5("DynaDatasourceEdit_5"),
    DynaDatasourceEdit_6("DynaDatasourceEdit_6"),
    DynaDatasourceEdit_7("DynaDatasourceEdit_7"),
    DynaDatasourceEdit_8("DynaDatasourceEdit_8"),
    DynaDatasourceEdit_9("DynaDatasourceEdit_9"),
    DynaDatasourceEdit_10("DynaDatasourceEdit_10"),
    DynaDatasourceEdit_11("DynaDatasourceEdit_11"),
    DynaDatasourceEdit_12("DynaDatasourceEdit_12"),
    DynaDatasourceEdit_13("DynaDatasourceEdit_13"),
    DynaDatasourceEdit_14("DynaDatasourceEdit_14"),

    /**
     * 动态属性规则关联编辑
     */
    DynaPropRuleRelEdit_0("DynaPropRuleRelEdit_0"),
    /**
     * A caller can use only the constants declared here. Referring to an undeclared suffix fails
     * at compile time rather than at lookup.
     */
    DynaPropRuleRelEdit_1("DynaPropRuleRelEdit_1"),
    DynaPropRuleRelEdit_2("DynaPropRuleRelEdit_2"),
    DynaPropRuleRelEdit_3("DynaPropRuleRelEdit_3"),
    DynaPropRuleRelEdit_4("DynaPropRuleRelEdit_4"),
    DynaPropRuleRelEdit_5("DynaPropRuleRelEdit_5"),
    DynaPropRuleRelEdit_6("DynaPropRuleRelEdit_6"),
    /**
     * 动态属性规则关联编辑（自定义）
     */
    DynaPropRuleRelCustEdit_0("DynaPropRuleRelCustEdit_0"),
    DynaPropRuleRelCustEdit_1("DynaPropRuleRelCustEdit_1"),
    DynaPropRuleRelCustEdit_2("DynaPropRuleRelCustEdit_2"),
    DynaPropRuleRelCustEdit_3("DynaPropRuleRelCustEdit_3"),
    DynaPropRuleRelCustEdit_4("DynaPropRuleRelCustEdit_4"),
    DynaPropRuleRelCustEdit_5("DynaPropRuleRelCustEdit_5"),
    DynaPropRuleRelCustEdit_6("DynaPropRuleRelCustEdit_6"),
    DynaPropRuleRelCustEdit_7("DynaPropRuleRelCustEdit_7"),
    DynaPropRuleRelCustEdit_8("DynaPropRuleRelCustEdit_8"),
    DynaPropRuleRelCustEdit_9("DynaPropRuleRelCustEdit_9"),
    /**
     * 数据源列表
     */
    DynaDatasourceListPlugin_0("DynaDatasourceListPlugin_0"),
    DynaDatasourceListPlugin_1("DynaDatasourceListPlugin_1"),
    DynaDatasourceListPlugin_2("DynaDatasourceListPlugin_2"),
    DynaDatasourceListPlugin_3("DynaDatasourceListPlugin_3"),
    DynaDatasourceListPlugin_4("DynaDatasourceListPlugin_4"),
    DynaDatasourceListPlugin_5("DynaDatasourceListPlugin_5"),
    /**
     * The numbering in this group is not consecutive. Because each constant has its own key
     * string, the gaps have no effect on the lookup.
     */
    DynaDatasourceListPlugin_7("DynaDatasourceListPlugin_7"),
    DynaDatasourceListPlugin_9("DynaDatasourceListPlugin_9"),
    DynaDatasourceListPlugin_10("DynaDatasourceListPlugin_10"),

    /**
     * 使用场景编辑
     */
    DynaSceneEdit_0("DynaSceneEdit_0"),
    DynaSceneEdit_1("DynaSceneEdit_1"),
    DynaSceneEdit_2("DynaSceneEdit_2"),

    /**
     * 使用场景列表
     */
    DynaSceneListPlugin_0("DynaSceneListPlugin_0"),

    /**
     * 规则参数配置编辑
     */
    RuleParamConfEdit_0("RuleParamConfEdit_0"),
    /**
     * New keys are added as new constants with their own string. Reordering the constants changes
     * ordinal() and values() order, but not resId().
     */
    RuleParamConfEdit_1("RuleParamConfEdit_1"),
    RuleParamConfEdit_2("RuleParamConfEdit_2"),
    RuleParamConfEdit_3("RuleParamConfEdit_3"),
    RuleParamConfEdit_4("RuleParamConfEdit_4"),

    /**
     * 条件列表插件国际化
     */
    DynaCondListPlugin_0("DynaCondListPlugin_0"),

    /**
     * 权限日志归档设置
     */
    PermLogArchiveSetPlugin_0("PermLogArchiveSetPlugin_0"),
    PermLogArchiveSetPlugin_1("PermLogArchiveSetPlugin_1"),
    PermLogArchiveSetPlugin_2("PermLogArchiveSetPlugin_2"),

    /**
     * 权限角色日志详情
     */
    PermLogRoleDetailPlugin_0("PermLogRoleDetailPlugin_0"),
    PermLogRoleDetailPlugin_1("PermLogRoleDetailPlugin_1"),
    PermLogRoleDetailPlugin_2("PermLogRoleDetailPlugin_2"),
    PermLogRoleDetailPlugin_3("PermLogRoleDetailPlugin_3"),
    PermLogRoleDetailPlugin_4("PermLogRoleDetailPlugin_4"),
    PermLogRoleDetailPlugin_5("PermLogRoleDetailPlugin_5"),
    PermLogRoleDetailPlugin_6("PermLogRoleDetailPlugin_6"),
    PermLogRoleDetailPlugin_7("PermLogRoleDetailPlugin_7"),
    PermLogRoleDetailPlugin_8("PermLogRoleDetailPlugin_8"),

    /**
     * 权限用户权限日志详情
     */
    PermLogUserPermDetailPlugin_0("PermLogUserPermDetailPlugin_0"),
    /**
     * Two constants given the same key string would load the same resource text.
     */
    PermLogUserPermDetailPlugin_1("PermLogUserPermDetailPlugin_1"),
    PermLogUserPermDetailPlugin_2("PermLogUserPermDetailPlugin_2"),
    PermLogUserPermDetailPlugin_3("PermLogUserPermDetailPlugin_3"),
    PermLogUserPermDetailPlugin_4("PermLogUserPermDetailPlugin_4"),
    PermLogUserPermDetailPlugin_5("PermLogUserPermDetailPlugin_5"),
    PermLogUserPermDetailPlugin_6("PermLogUserPermDetailPlugin_6"),

    /**
     * 权限日志列表
     */
    PermLogListPlugin_0("PermLogListPlugin_0");

    /**
     * Enum constructors are implicitly private, so the set of keys is fixed to the constants
     * above.
     */
    HrcsFormpluginRes(String resId){
        this.resId = resId;
    }
    /**
     * Declared final and set once per constant, so a constant's key cannot change at run time.
     */
    private final String resId;
    /**
     * A static constant that all constants share, rather than a per-constant value. Since it is a
     * compile-time constant string, ComPrompts reads the same text through its own copy.
     */
    public static final String COMPONENT_ID = "hrmp-hrcs-formplugin";

    /**
     * Returns the stored key, which equals name() for every constant declared here. Callers read
     * this method instead of name(), so a constant can be renamed without changing the key it
     * looks up, as long as its string stays the same.
     */
    public String resId(){
        return resId;
    }
}
