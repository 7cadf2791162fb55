/*
 * Validates warning schemes when they are saved. For each entity it loads the linked warning
 * scene's common conditions from storage. Each saved base condition that matches a common
 * condition is checked for a required value, a numeric format and a place within its optional
 * range. The condition logic expression is then checked. Must-input common conditions missing from
 * the scheme are reported, and so are saved conditions the scene no longer contains. Problems are
 * added as entity error messages rather than thrown.
 */
package kd.hr.hrcs.opplugin.validator.earlywarn.scheme;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.enums.FilterOperatorEnum;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeBaseConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnFilterLogicExprBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * 预警方案 - 保存操作校验器
 */
public class WarnSchemeBaseConditionValidator extends AbstractValidator implements
        WarnSchemeFieldConstants,
        WarnSchemeBaseConditionConstants {

    private static final Log LOG = LogFactory.getLog(WarnSchemeBaseConditionValidator.class);

    /**
     * Matches "T" followed by two or more digits, so "T01", "T12" and "T100" pass, while "T1" does
     * not.
     */
    private static final String LOGIC_KEY_PATTERN_STR = "^T\\d{2,}$";

    private static final Pattern LOGIC_KEY_PATTERN = Pattern.compile(LOGIC_KEY_PATTERN_STR);

    @Override
    public void validate() {
        try {
            String operationKey = this.getOperateKey();
            if ("save".equals(operationKey)) {
                saveCheckBaseCondition();
            }
        } catch (RuntimeException exception) {
            // The exception is logged and rethrown, so the operation still fails instead of
            // silently passing validation.
            LOG.error("error:", exception);
            throw exception;
        }
    }

    private void saveCheckBaseCondition() {
        ExtendedDataEntity[] data = this.getDataEntities();
        //获取参数
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject dy = dataEntity.getDataEntity();
            // The warnscene reference is dereferenced below without a null check, so a scheme
            // saved without a scene fails here.
            DynamicObject warnScene = dy.getDynamicObject("warnscene");
            //必填的条件
            Map<String, String> mustInputConditions = Maps.newHashMapWithExpectedSize(0);
            //预定义条件
            Map<String, WarnCommonConditionBo> allCommonConditions = Maps.newHashMapWithExpectedSize(0);
            // The scene is reloaded by primary key, so the check uses the stored common-condition
            // JSON rather than whatever the reference object carries.
            DynamicObject dbSceneDy = WarningSceneService.getInstance().loadSceneDyById(warnScene.getPkValue());
            String commonConditionJson = dbSceneDy.getString("commoncondition");
            // When the scene has no common-condition JSON, both maps stay empty. Every saved
            // condition then counts as deleted, and no must-input check applies.
            if (HRStringUtils.isNotEmpty(commonConditionJson)) {
                // Both maps are keyed by getRuleValueUnique. On duplicate keys, the later entry
                // wins. The must-input map keeps only the localized names used in the error text.
                List<WarnCommonConditionBo> commonConditionBos = JSONArray.parseArray(commonConditionJson, WarnCommonConditionBo.class);
                //获取常用条件必填项
                mustInputConditions = commonConditionBos
                        .stream()
                        .filter(WarnCommonConditionBo::isMustInput).collect(Collectors.toMap(WarnCommonConditionBo::getRuleValueUnique, o -> o.getName().getLocaleValue(), (x, y) -> y));
                //预警条件key，预警条件
                allCommonConditions = commonConditionBos
                        .stream()
                        .collect(Collectors.toMap(WarnCommonConditionBo::getRuleValueUnique, Function.identity(), (x, y) -> y));
            }
            //保存值
            String baseConditionJson = dy.getString("basecondition");
            // Collects every saved condition as key to localized name. It feeds both set
            // differences below.
            Map<String, String> baseConditionRuleMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(baseConditionJson)) {
                WarnBaseConditionReturnVo baseConditionReturnVo = SerializationUtils.fromJsonString(baseConditionJson, WarnBaseConditionReturnVo.class);
                List<WarnBaseConditionBo> conditionList = baseConditionReturnVo.getBaseConditionBos();
                for (int index = 0; index < conditionList.size(); index++) {
                    WarnBaseConditionBo baseConditionBo = conditionList.get(index);
                    String operator = baseConditionBo.getOperator();
                    baseConditionRuleMap.put(baseConditionBo.getRuleValueUnique(), baseConditionBo.getName().getLocaleValue());
                    // Value checks run only for saved conditions that still exist among the
                    // scene's common conditions. Others are caught only by the deleted-condition
                    // report.
                    WarnCommonConditionBo commonConditionBo = allCommonConditions.get(baseConditionBo.getRuleValueUnique());
                    //判断空值
                    if (commonConditionBo != null) {
                        checkSelectValueEmpty(dataEntity, baseConditionBo, operator);
                        checkSelectValueInOptionalRange(dataEntity, baseConditionBo);
                    }
                }
                //校验逻辑表达式
                checkLogicExpression(baseConditionReturnVo, dataEntity);
            }
            //移除存在的预警条件
            for (Map.Entry<String, String> ruleEntry : baseConditionRuleMap.entrySet()) {
                // Set difference: whatever stays is must-input in the scene but absent from the
                // scheme. Example: the scene has A (must-input) and B, and the scheme saves B and
                // C. A remains here.
                mustInputConditions.remove(ruleEntry.getKey());
            }

            //剔除仍存在的常用条件，剩余的为已被删除的条件
            for (Map.Entry<String, WarnCommonConditionBo> conditionEntry : allCommonConditions.entrySet()) {
                // Continuing the example, B is removed because the scene still has it. C remains
                // and is reported as deleted from the common conditions.
                baseConditionRuleMap.remove(conditionEntry.getKey());
            }

            if (!mustInputConditions.isEmpty()) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(MessageFormat.format("缺少常用条件中的必填条件[{0}]", StringUtils.join(mustInputConditions.values(), ",")), "WarnSchemeBaseConditionValidator_4", "hrmp-hrcs-warn-opplugin"));

            }
            if (!baseConditionRuleMap.isEmpty()) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(MessageFormat.format("常用条件中的条件[{0}]已被删除，请移除该预警条件", StringUtils.join(baseConditionRuleMap.values(), ",")), "WarnSchemeBaseConditionValidator_9", "hrmp-hrcs-warn-opplugin"));

            }
        }
    }

    /**
     * 判断值空
     *
     * @param dataEntity
     * @param baseConditionBo
     * @param operator
     */

    private void checkSelectValueEmpty(ExtendedDataEntity dataEntity, WarnBaseConditionBo baseConditionBo, String operator) {
        // Uses the saved condition's own must-input flag and operator. Operators that take no
        // value, such as unrecognized ones, skip every check in this method.
        if (isNeedValue(operator) && baseConditionBo.isMustInput()) {
            // A missing value type adds an error but does not stop the value checks that follow.
            if (HRStringUtils.isEmpty(baseConditionBo.getValueType())) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(MessageFormat.format("请配置条件[{0}]的值类型", baseConditionBo.getName().getLocaleValue()), "WarnSchemeBaseConditionValidator_2", "hrmp-hrcs-warn-opplugin"));

            }
            String value = trim(baseConditionBo.getSelectValue());
            // The value is trimmed first, so a value of only spaces counts as empty. The numeric
            // check applies only to BIGDECIMAL and INTEGER value types: "12.5" passes, "abc"
            // fails.
            if (HRStringUtils.isEmpty(value)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(MessageFormat.format("请配置条件[{0}]的值", baseConditionBo.getName().getLocaleValue()), "WarnSchemeBaseConditionValidator_3", "hrmp-hrcs-warn-opplugin"));

                //校验数值型
            } else if ((DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(baseConditionBo.getValueType()) || DataTypeEnum.INTEGER.getDataTypeKey().equals(baseConditionBo.getValueType()))
                    && !checkIsNum(value)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(MessageFormat.format("条件[{0}]的值必须是数字", baseConditionBo.getName().getLocaleValue()), "WarnSchemeBaseConditionValidator_4", "hrmp-hrcs-warn-opplugin"));

            }
        }
    }

    /**
     * 判断选中的值是否在可选范围内
     *
     * @param dataEntity
     * @param baseConditionBo
     */
    private void checkSelectValueInOptionalRange(ExtendedDataEntity dataEntity, WarnBaseConditionBo baseConditionBo) {
        // For numeric and date types, optionalRange holds "min,max". For other types, it holds the
        // comma-separated allowed options.
        String optionalRange = baseConditionBo.getOptionalRange();
        String selectValue = baseConditionBo.getSelectValue();
        if (HRStringUtils.isNotEmpty(optionalRange)) {
            //数值类型，不判断基础资料
            if (isNotBaseDataLongId(baseConditionBo) || DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(baseConditionBo.getValueType())
                    || DataTypeEnum.INTEGER.getDataTypeKey().equals(baseConditionBo.getValueType())) {
                // An empty selected value skips the range check here; emptiness is handled by
                // checkSelectValueEmpty.
                if (HRStringUtils.isNotEmpty(selectValue)) {
                    if (!checkIsNum(selectValue)) {
                        //则该字段填写的值非数值
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString(MessageFormat.format("“预警条件”{0}：“值”格式有误请填写数值类型的值。", baseConditionBo.getName().getLocaleValue()), "WarnSchemeBaseConditionValidator_10", "hrmp-hrcs-warn-opplugin"));
                    } else {
                        // Both bounds are inclusive. Example: range "1,100" with value "150" gives
                        // 150 compared with 100 greater than zero, so an error is added, while
                        // "100" passes.
                        String[] numRange = optionalRange.split(",");
                        if (new BigDecimal(selectValue).compareTo(new BigDecimal(numRange[0])) < 0
                                || new BigDecimal(selectValue).compareTo(new BigDecimal(numRange[1])) > 0) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString(MessageFormat.format("“预警条件”中“{0}”可选范围“[{1}]”未包含{2}，请修改。", baseConditionBo.getName().getLocaleValue(), optionalRange, selectValue), "WarnSchemeBaseConditionValidator_11", "hrmp-hrcs-warn-opplugin"));
                        }
                    }
                }
            } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(baseConditionBo.getValueType()) && HRStringUtils.isNotEmpty(selectValue)) {
                // Dates are parsed by Joda DateTime from their string form, and both ends are
                // inclusive. A value equal to either bound is accepted.
                String[] dateRange = optionalRange.split(",");
                if (new DateTime(selectValue).isBefore(new DateTime(dateRange[0])) || new DateTime(selectValue).isAfter(new DateTime(dateRange[1]))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString(MessageFormat.format("“预警条件”中“{0}”可选范围“[{1}]”未包含{2}，请修改。", baseConditionBo.getName().getLocaleValue(), optionalRange, selectValue), "WarnSchemeBaseConditionValidator_11", "hrmp-hrcs-warn-opplugin"));
                }
            } else {
                // Any other type, including base-data references, falls back to an exact
                // membership check against the option list.
                checkCommonSelectValueAndOptionRange(dataEntity, baseConditionBo);
            }
        }
    }

    /**
     * Validates the logic expression in three ways: overall shape by regex, each token against the
     * defined logic keys, and bracket counts. All failures are reported rather than stopping at
     * the first.
     */
    private void checkLogicExpression(WarnBaseConditionReturnVo baseConditionReturnVo, ExtendedDataEntity dataEntity) {
        List<WarnFilterLogicExprBo> expressList = baseConditionReturnVo.getLogicExpressList();
        List<WarnBaseConditionBo> baseConditionBos = baseConditionReturnVo.getBaseConditionBos();
        String expressStr = baseConditionReturnVo.getLogicExpressStr();
        if (baseConditionBos.isEmpty() && HRStringUtils.isEmpty(expressStr)) {
            // Nothing is checked only when there are neither conditions nor an expression. With
            // conditions present, an empty expression fails the regex below.
            return;
        }
        // The names of the defined expression entries are the only keys a token may reference.
        Set<String> expressNameList = expressList.stream().map(WarnFilterLogicExprBo::getName).collect(Collectors.toSet());
        // With spaces removed, the expression must be operands "T" plus digits joined by AND or
        // OR. Each operand may carry any run of brackets before or after it. Bracket balance is
        // not enforced by this regex; "(T01ANDT02" still matches.
        String pattern = "^\\(*T[0-9]+\\)*((AND|OR)\\(*T[0-9]+\\)*)*$";
        if (!Pattern.matches(pattern, expressStr.replaceAll(" ", ""))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("条件逻辑表达式配置错误", "WarnSchemeBaseConditionValidator_5", "hrmp-hrcs-warn-opplugin"));
        }
        // Tokens are expected to be separated by single spaces. Empty tokens from repeated spaces
        // are skipped by the check below.
        String[] split = expressStr.split(" ");
        int leftBracket = 0;
        int rightBracket = 0;
        for (String key : split) {
            if (!HRStringUtils.isEmpty(key) && !"AND".equals(key) && !"OR".equals(key)) {
                if ("(".equals(key)) {
                    leftBracket++;
                } else if (")".equals(key)) {
                    rightBracket++;
                } else {
                    // This stricter pattern needs two or more digits, so "T1" passes the shape
                    // regex above but is reported here as an invalid token.
                    if (LOGIC_KEY_PATTERN.matcher(key).matches()) {
                        if (!expressNameList.contains(key)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString(MessageFormat.format("获取条件[{0}]失败，请删除后重新配置", key), "WarnSchemeBaseConditionValidator_6", "hrmp-hrcs-warn-opplugin"));
                        }
                    } else {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString(MessageFormat.format("条件逻辑表达式中存在无效字符[{0}]", key), "WarnSchemeBaseConditionValidator_7", "hrmp-hrcs-warn-opplugin"));
                    }
                }
            }
        }
        // Only the totals of "(" and ")" tokens are compared, not their order.
        if (leftBracket != rightBracket) {
            addErrorMessage(dataEntity, ResManager.loadKDString("条件逻辑表达式的括号个数不匹配", "WarnSchemeBaseConditionValidator_8", "hrmp-hrcs-warn-opplugin"));
        }
    }

    private String getConditionTag(int index) {
        // Builds a two-digit-or-longer tag from a zero-based index that LOGIC_KEY_PATTERN accepts:
        // 0 gives "T01", 8 gives "T09", 9 gives "T10".
        return index < 9 ? "T0" + (index + 1) : "T" + (index + 1);
    }

    protected static String trim(String str) {
        // Returns the input unchanged when HRStringUtils treats it as empty; otherwise it strips
        // leading and trailing whitespace.
        return (HRStringUtils.isNotEmpty(str)) ? str.trim() : str;
    }

    /**
     * 是否需要配置值
     *
     * @param operator
     * @return
     */
    private boolean isNeedValue(String operator) {
        // A blank operator, or one FilterOperatorEnum does not recognize, is treated as needing no
        // value.
        if (HRStringUtils.isEmpty(operator)) {
            return false;
        }
        FilterOperatorEnum operatorEnum = FilterOperatorEnum.getEnum(operator);
        if (operatorEnum != null) {
            return operatorEnum.isNeedValue();
        }
        return false;

    }

    /**
     * 检查是否数字
     *
     * @param num
     * @return
     */
    private boolean checkIsNum(String num) {
        // Relies on the BigDecimal string constructor. "-0.5" and "1e3" are accepted, while "abc",
        // an empty string, or text with surrounding spaces is rejected.
        try {
            new BigDecimal(num);
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * 是否为非基础资料的long类型
     * 是返回true
     *
     * @param baseConditionBo
     * @return
     */
    private boolean isNotBaseDataLongId(WarnBaseConditionBo baseConditionBo) {
        // Returns true only for LONG value types that are not base data, admin org or historical
        // base data by complex type or control type. Such values are range-checked as numbers
        // rather than as option IDs.
        String complexType = baseConditionBo.getComplexType();
        String controlType = baseConditionBo.getControlType();
        if (FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
            return false;
        }
        if (FieldControlType.BASE_DATA.getValue().equals(controlType)
                || FieldControlType.HIS_BASE_DATA.getValue().equals(controlType)) {
            return false;
        }
        return DataTypeEnum.LONG.getDataTypeKey().equals(baseConditionBo.getValueType());
    }

    private void checkCommonSelectValueAndOptionRange(ExtendedDataEntity dataEntity, WarnBaseConditionBo baseConditionBo) {
        String selectValue = baseConditionBo.getSelectValue();
        String optionalRange = baseConditionBo.getOptionalRange();
        if (HRStringUtils.isNotEmpty(optionalRange) && HRStringUtils.isNotEmpty(selectValue)) {
            // Matching is exact and case-sensitive, with no trimming around the commas.
            String[] options = optionalRange.split(",");
            boolean find = false;
            // With several selected values, every one must be among the options. Given options
            // "a,b,c", a selection of "a,c" passes, and "a,d" fails on "d".
            if (selectValue.contains(",")) {
                String[] defaultValues = selectValue.split(",");
                boolean allMatch = true;
                for (String value : defaultValues) {
                    boolean currentFind = false;
                    for (String option : options) {
                        if (value.equals(option)) {
                            currentFind = true;
                            break;
                        }
                    }
                    if (!currentFind) {
                        allMatch = false;
                        break;
                    }
                }
                find = allMatch;
            } else {
                for (String option : options) {
                    if (selectValue.equals(option)) {
                        find = true;
                        break;
                    }
                }
            }
            if (!find) {
                // The message shows the selected value's display name rather than the raw stored
                // value.
                addErrorMessage(dataEntity,
                        ResManager.loadKDString(MessageFormat.format("“预警条件”中“{0}”可选范围未包含已选值“{1}”，请修改。", baseConditionBo.getName().getLocaleValue(), baseConditionBo.getSelectValueName()), "WarnSchemeBaseConditionValidator_12", "hrmp-hrcs-warn-opplugin"));
            }
        }
    }
}
