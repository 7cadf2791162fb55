/*
 * Turns a serialized rule condition into readable rule text for each enabled language.
 * getConditionPreviewMulLang normalizes and deserializes the conditions, loads operator names from
 * hrcs_dynaruleoperator and parameter names from hrcs_dynaruleparam once, and then calls
 * getRuleDescription for each language. Each expression, in order, adds its brackets, its
 * parameter name, its operator with value and its logical connector. For zh_CN and zh_TW, the
 * operators in replaceOptList carry the value inside the operator text instead of after it.
 */
package kd.hr.hrcs.bussiness.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/***
 * @description:规则生效说明国际化工具类
 */
public class RulePreviewUtil {

    private static final Log LOGGER = LogFactory.getLog(RulePreviewUtil.class);


    /**
     * Operator codes whose Chinese wording embeds the value; isReplaceOpt consults this list only
     * for zh_CN and zh_TW.
     */
    static List<String> replaceOptList = new ArrayList<>(10);

    static {
        replaceOptList.add(RuleOperatorEnum.IN.getValue());
        replaceOptList.add(RuleOperatorEnum.NOT_IN.getValue());
        replaceOptList.add(RuleOperatorEnum.IS_OR_IS_SUB.getValue());
        replaceOptList.add(RuleOperatorEnum.STARTS_WITH.getValue());
        replaceOptList.add(RuleOperatorEnum.ENDS_WITH.getValue());
        replaceOptList.add("containsub");
    }

    /**
     * @return java.util.Map<java.lang.String, java.lang.String>
     * @description: 将条件表达式转换为各启用语言的规则说明
     * @Param [conditions]
     */
    public static Map<String, String> getConditionPreviewMulLang(String conditions) {
        // Input that is empty, or that becomes empty after
        // RuleUtil.getNewestConditionValueForSave, returns an empty map without any database
        // query.
        Map<String, String> multiLangMap = Maps.newHashMapWithExpectedSize(16);
        if (StringUtils.isEmpty(conditions)) {
            return multiLangMap;
        }
        conditions = RuleUtil.getNewestConditionValueForSave(conditions);
        if (StringUtils.isEmpty(conditions)) {
            return multiLangMap;
        }
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
        // 查询条件列表
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        // 逻辑判断列表
        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();
        // Keyed by condition name so that each expression can find its condition; two conditions
        // with the same name make toMap throw IllegalStateException.
        Map<String, ConditionInfo> conditionInfoMap = conditionList.stream().collect(Collectors.toMap(ConditionInfo::getName, condition -> condition));
        // 最后一个是不需要逻辑数据的
        if (!conditionExpressList.isEmpty()) {
            // Clearing the last expression's logical keeps a trailing "and"/"or" out of the text;
            // this changes only the deserialized object.
            ConditionExpressInfo lastInfo = conditionExpressList.get(conditionExpressList.size() - 1);
            lastInfo.setLogical("");
        }
        Map<String, ILocaleString> opNameMap = getOpName();
        Map<String, ILocaleString> ruleParamName = getRuleParamName();

        // The result holds one entry per enabled language, keyed by its number, for example zh_CN.
        InteServiceImpl intService = new InteServiceImpl();
        // 系统启用的语言
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        for (EnabledLang enabledLang : enabledLangList) {
            String langNumber = enabledLang.getNumber();
            String ruleDescription = getRuleDescription(conditionExpressList, conditionInfoMap, opNameMap, ruleParamName, langNumber);
            multiLangMap.put(langNumber, ruleDescription);
        }
        return multiLangMap;
    }


    /**
     * @return java.lang.String
     * @description: 根据多语言获取规则说明
     * @Param [conditionExpressList, conditionInfoMap, opNameMap, ruleParamNameMap, langNumber]
     */
    private static String getRuleDescription(List<ConditionExpressInfo> conditionExpressList,
                                             Map<String, ConditionInfo> conditionInfoMap,
                                             Map<String, ILocaleString> opNameMap,
                                             Map<String, ILocaleString> ruleParamNameMap,
                                             String langNumber) {
        LOGGER.info("Got rule description params conditionExpressList: {}, conditionInfoMap: {}, opNameMap: {}, ruleParamNameMap: {}, langNumber: {}.", conditionExpressList, conditionInfoMap, opNameMap, ruleParamNameMap, langNumber);
        StringBuilder previewSb = new StringBuilder();
        // 逐个条件拼接规则说明
        conditionExpressList.forEach(conditionExpressInfo -> {
            String leftBracket = conditionExpressInfo.getLeftBracket();
            if (HRStringUtils.isNotEmpty(leftBracket)) {
                previewSb.append(leftBracket).append(' ');
            }
            // Every expression name must match a condition, otherwise info is null and the next
            // line throws.
            ConditionInfo info = conditionInfoMap.get(conditionExpressInfo.getName());
            String ruleParamName = info.getDisplayParam();
            // A localized name from hrcs_dynaruleparam, keyed by the parameter id, takes
            // precedence over the stored display param.
            if (ruleParamNameMap.containsKey(info.getParam())) {
                ruleParamName = ruleParamNameMap.get(info.getParam()).get(langNumber);
            }

            // 规则参数
            previewSb.append(ruleParamName).append(' ');
            String displayValueStr = info.getDisplayValue();
            String displayValue = "";
            // displayValue is a JSON object keyed by language number; a missing language gives "",
            // and unparsable JSON is swallowed, leaving "".
            if (HRStringUtils.isNotEmpty(displayValueStr)) {
                try {
                    displayValue = (String) SerializationUtils.fromJsonString(displayValueStr, Map.class).getOrDefault(langNumber, "");
                } catch (Exception ignored) {
                }
            }
            String operators = info.getOperators();
            if (isReplaceOpt(operators, langNumber)) {
                String content;
                // Three forms: the is-or-is-sub template is formatted with the value; "containsub"
                // uses the table name for this language (falling back to its GLang entry) with "…"
                // replaced; any other listed operator uses the enum name with "..." replaced, or
                // "" when the enum is unknown.
                if (RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(operators)) {
                    content = String.format(Locale.ROOT, ResManager.getLocaleString("等于或者是%s的下级", "RulePreviewUtil_3", "hrmp-hrcs-business").get(langNumber), displayValue);
                } else if (HRStringUtils.equals("containsub", operators)) {
                    content = opNameMap.get(operators).getOrDefault(langNumber, opNameMap.get(operators).getOrDefault("GLang", "")).replace("…", displayValue);
                } else {
                    content = Optional.ofNullable(RuleOperatorEnum.getEnum(operators)).map(RuleOperatorEnum::getName).orElse("").replace("...", displayValue);
                }

                previewSb.append(content).append(' ');
            } else {
                // Other operators, and every operator outside Chinese, print the localized
                // operator name and then the value if it is non-empty; the operator code must
                // exist in opNameMap or this throws.
                previewSb.append(opNameMap.get(operators).get(langNumber)).append(' ');
                String value = displayValue;
                if (HRStringUtils.isNotEmpty(value)) {
                    previewSb.append(value).append(' ');
                }
            }

            // Each piece is followed by a space, so non-empty text ends with a trailing space.
            String rightBracket = conditionExpressInfo.getRightBracket();
            if (HRStringUtils.isNotEmpty(rightBracket)) {
                previewSb.append(rightBracket).append(' ');
            }

            String logical = conditionExpressInfo.getLogical();
            if (HRStringUtils.isNotEmpty(logical)) {
                previewSb.append(getLogicLocaleStr(logical).get(langNumber)).append(' ');
            }
        });
        return previewSb.toString();
    }

    /**
     * @return boolean
     * @description: 中文或繁体环境下，该操作符是否需要将值嵌入操作符文本
     * @Param [opt, langNumber]
     */
    private static boolean isReplaceOpt(String opt, String langNumber) {
        return (Lang.zh_CN.name().equals(langNumber) || Lang.zh_TW.name().equals(langNumber))
                && replaceOptList.contains(opt);
    }

    /**
     * @return kd.bos.dataentity.entity.ILocaleString
     * @description: 返回对应的逻辑多语言数据
     * @Param [logic]
     */
    private static ILocaleString getLogicLocaleStr(String logic) {
        // Only "and", after trimming, gives the "and" text; any other logical value renders as the
        // "or" text.
        return HRStringUtils.equals(logic.trim(), "and") ? ResManager.getLocaleString("并且", "RulePreviewUtil_1", "hrmp-hrcs-business") : ResManager.getLocaleString("或者", "RulePreviewUtil_2", "hrmp-hrcs-business");
    }

    /**
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.ILocaleString>
     * @description: 获取所有的操作符key-value
     * @Param []
     */
    private static Map<String, ILocaleString> getOpName() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleoperator");
        // A null filter loads every operator row.
        DynamicObject[] operatorDys = serviceHelper.query("number,name", null);
        // On duplicate numbers the merge returns its first argument, so the first row read is kept
        // despite the parameter names.
        return Arrays.stream(operatorDys).collect(Collectors.toMap(it -> it.getString("number"), it -> it.getLocaleString("name"), (newVal, oldVal) -> newVal));
    }

    /**
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.ILocaleString>
     * @description: 获取所有规则参数
     * @Param []
     */
    private static Map<String, ILocaleString> getRuleParamName() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleparam");
        DynamicObject[] operatorDys = serviceHelper.query("id,name", null);
        // Keyed by id as a string so that it matches info.getParam(); on duplicates the first row
        // is kept, as in getOpName.
        return Arrays.stream(operatorDys).collect(Collectors.toMap(it -> it.getString("id"), it -> it.getLocaleString("name"), (newVal, oldVal) -> newVal));
    }
}
