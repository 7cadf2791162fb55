/*
 * Validates warning scene entities on save, reading each entity's "commoncondition" JSON text into
 * a list of WarnCommonConditionBo rows. validate runs two passes in order: saveCommonCheck checks
 * each row for required fields, name length, repeated names and whether the default value fits the
 * optional range, and saveReferCheck then compares the saved rows with conditions other warning
 * schemes reference. The duplicate-name check shares a per-entity list of names already seen, so
 * it depends on rows being visited in order. The language map field is built once, when the
 * validator is constructed, and is used only to label languages in duplicate-name messages.
 */
package kd.hr.hrcs.opplugin.validator.earlywarn.scene;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnCommonConditionUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * 预警场景 <br/>
 * hrcs_warnscene的保存验证器 <br/>
 * 常用条件的常规判断
 *
 *
 * @see AbstractValidator
 * @see WarningSceneConstants
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSceneCommonConditionValidator extends AbstractValidator implements WarningSceneConstants {
    /**
     * 日志记录器
     */
    private static final Log LOG = LogFactory.getLog(WarnSceneCommonConditionValidator.class);

    /**
     * Maps each enabled language number to its display name; if two entries share a number, the
     * merge function keeps the later name instead of throwing.
     */
    private Map<String, String> langNumberAndNameMap = InteServiceHelper.getEnabledLang().stream()
            .collect(Collectors.toMap(EnabledLang::getNumber, EnabledLang::getName, (oldValue, newValue) -> newValue));

    /**
     * 重写验证方法。保存操作时校验常用条件，异常只记录日志。
     */
    @Override
    public void validate() {
        // Any exception thrown inside the checks is caught here and only logged. The save then
        // goes on with whatever messages were added before the throw. A failed lookup therefore
        // stops further checking without showing an error row.
        try {
            // 获取操作标识
            String operationKey = this.getOperateKey();

            // Only the "save" operation is checked; any other operation key passes with no
            // messages.
            if ("save".equals(operationKey)) {
                // Runs over all entities before the reference pass, so row-level messages come
                // before reference messages.
                saveCommonCheck();
                saveReferCheck();
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * 预警场景保存的保存的常规判断方法
     */
    private void saveCommonCheck() {
        //获取当前操作的数据体
        ExtendedDataEntity[] data = this.getDataEntities();
        // Each entity gets its own conditionNames list, so repeated names are only found within a
        // single entity's conditions.
        for (ExtendedDataEntity dataEntity : data) {
            //业务主实体
            DynamicObject dy = dataEntity.getDataEntity();

            // 判断常用实体是否为空
            String commonStr = dy.getString("commoncondition");
            // An empty condition text means there are no rows, so nothing is checked for this
            // entity.
            if (HRStringUtils.isNotEmpty(commonStr)) {
                List<WarnCommonConditionBo> commonConditionBos = JSONArray.parseArray(commonStr, WarnCommonConditionBo.class);
                // Holds the names of rows already checked; checkDuplicateName reads it and appends
                // the current row's name to it.
                List<LocaleString> conditionNames = Lists.newArrayListWithExpectedSize(commonConditionBos.size());
                for (int rowIndex = 0; rowIndex < commonConditionBos.size(); rowIndex++) {
                    WarnCommonConditionBo commonConditionBo = commonConditionBos.get(rowIndex);
                    // 为空就不再进行后续判断
                    if (checkIsNull(dataEntity, rowIndex, commonConditionBo)) {
                        // A row with missing fields skips every later check, and its name is never
                        // added to conditionNames, so later indexes in that list count only rows
                        // that passed this check.
                        continue;
                    }
                    //校验名称字段长度需不大于50
                    checkFieldLength(dataEntity, rowIndex, commonConditionBo);
                    // 校验常用条件名称是否重复
                    checkDuplicateName(dataEntity, rowIndex, commonConditionBo, conditionNames);
                    // 校验默认值和可选范围是否合规
                    checkDefaultValueAndOptionalRange(dataEntity, rowIndex, commonConditionBo);
                }
            }
        }
    }

    /**
     * 验证对象的相关字段是否为空。
     *
     * @param dataEntity  扩展数据实体，包含待验证的数据。
     * @param rowIndex    当前数据行的索引，用于错误信息提示。
     * @param commonConditionBo 验证对象，包含需要验证的数据。
     * @return 如果为真表示存在为空的字段，否则表示没有为空的字段。
     */
    private boolean checkIsNull(ExtendedDataEntity dataEntity, int rowIndex, WarnCommonConditionBo commonConditionBo) {
        // Gathers every missing field's label instead of stopping at the first, so one message
        // lists all the gaps in a row.
        List<String> nullProperties = Lists.newArrayListWithExpectedSize(10);
        // 检查取值规则是否为空
        if(HRStringUtils.isEmpty(commonConditionBo.getRuleValue())){
            nullProperties.add(ResManager.loadKDString("“取值规则”", "WarnSceneCommonConditionValidator_1", "hrmp-hrcs-warn-opplugin"));
        }
        // 检查名称是否为空
        if (commonConditionBo.getName() == null
                || HRStringUtils.isEmpty(commonConditionBo.getName().toString())) {
            nullProperties.add(ResManager.loadKDString("“条件名称”", "WarnSceneCommonConditionValidator_2", "hrmp-hrcs-warn-opplugin"));
        }

        // 检查值类型是否为空
        if (HRStringUtils.isEmpty(commonConditionBo.getValueType())) {
            nullProperties.add(ResManager.loadKDString("“数据类型”", "WarnSceneCommonConditionValidator_3", "hrmp-hrcs-warn-opplugin"));
        }
        // 检查查询方式是否为空
        if (HRStringUtils.isEmpty(commonConditionBo.getOperator())) {
            nullProperties.add(ResManager.loadKDString("“数量关系”", "WarnSceneCommonConditionValidator_4", "hrmp-hrcs-warn-opplugin"));
        }
        // 检查描述是否为空
        if (commonConditionBo.getDescription() == null
                || HRStringUtils.isEmpty(commonConditionBo.getDescription().toString())) {
            nullProperties.add(ResManager.loadKDString("“描述”", "WarnSceneCommonConditionValidator_13", "hrmp-hrcs-warn-opplugin"));
        }
        // 如果存在空属性，添加错误消息并返回true
        if (!nullProperties.isEmpty()) {
            // rowIndex is zero-based, so +1 gives the row number users see; for example, index 2
            // with no rule value and no description gives "第3行：“取值规则”,“描述”".
            this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("请按要求填写“常用条件”第{0}行：{1}；", rowIndex + 1, StringUtils.join(nullProperties, ",")),
                    "WarnSceneCommonConditionValidator_5", "hrmp-hrcs-warn-opplugin"));
            // Returning true tells the caller to skip the other checks, which read the name and
            // value type and so rely on them being present.
            return true;
        }
        // 没有空属性，返回false
        return false;
    }

    /**
     * Runs only when an optional range is set and picks one of three rules by type: numeric
     * bounds, date bounds, or membership in a list.
     */
    private  void checkDefaultValueAndOptionalRange(ExtendedDataEntity dataEntity, int rowIndex, WarnCommonConditionBo commonConditionBo){

        String defaultValue = commonConditionBo.getDefaultValue();
        String optionalRange = commonConditionBo.getOptionalRange();
        // 有可选范围 和 可选范围不为空的前提下 保存的时候才需要判断默认值
        if(HRStringUtils.isNotEmpty(optionalRange)) {
            // The numeric rule covers BigDecimal and integer types, and long values that
            // isNotBaseDataLongId treats as plain numbers rather than base-data ids.
            if(isNotBaseDataLongId(commonConditionBo) || DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(commonConditionBo.getValueType()) || DataTypeEnum.INTEGER.getDataTypeKey().equals(commonConditionBo.getValueType())) {
                // The range must be exactly two numbers, "min,max"; if it is malformed, the
                // default value is not checked.
                if(!checkNumRange(optionalRange)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”第{0}行：“可选范围”格式有误请按要求填写；", rowIndex + 1),
                            "WarnSceneCommonConditionValidator_6", "hrmp-hrcs-warn-opplugin"));
                }else if (HRStringUtils.isNotEmpty(defaultValue)) { // 有可选范围 且 有默认值 才需要判断两个值的合规性
                    // The default must parse as a BigDecimal before it can be compared with the
                    // bounds.
                    if (!checkIsNum(defaultValue)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”第{0}行：“默认值”格式有误请填写数值类型的值；", rowIndex + 1),
                                "WarnSceneCommonConditionValidator_7", "hrmp-hrcs-warn-opplugin"));
                    }else {
                        String[] numRange = optionalRange.split(",");
                        // Both bounds are inclusive, and compareTo ignores scale: with range
                        // "1,10", the defaults "10" and "10.0" pass, while "11" and "0.5" are
                        // reported.
                        if(new BigDecimal(defaultValue).compareTo(new BigDecimal(numRange[0])) < 0  ||  new BigDecimal(defaultValue).compareTo(new BigDecimal(numRange[1])) > 0){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”中“{0}”可选范围未包含默认值，请修改。", commonConditionBo.getName().getLocaleValue()),
                                    "WarnSceneCommonConditionValidator_8" , "hrmp-hrcs-warn-opplugin"));
                        }
                    }
                }
            }else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(commonConditionBo.getValueType())) { // 日期类型 有默认值和可选范围才需要判断
                // With no default value, a date range is accepted without any format check.
                if (HRStringUtils.isNotEmpty(defaultValue)) {
                    String[] dateRange = optionalRange.split(",");
                    try {
                        // Joda's DateTime parses ISO text. isBefore and isAfter are strict, so a
                        // default equal to either bound passes.
                        if (new DateTime(defaultValue).isBefore(new DateTime(dateRange[0])) ||
                                new DateTime(defaultValue).isAfter(new DateTime(dateRange[1]))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”中“{0}”可选范围未包含默认值，请修改。", commonConditionBo.getName().getLocaleValue()),
                            "WarnSceneCommonConditionValidator_8" , "hrmp-hrcs-warn-opplugin"));
                        }
                    } catch (RuntimeException exception) {
                        // A bad date string, or a range with no second part (dateRange[1] out of
                        // bounds), throws a RuntimeException; it is reported as a format error on
                        // this row.
                        LOG.error("error:", exception);
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”第{0}行：“默认值”或“可选范围”格式有误请按要求填写；", rowIndex + 1),
                                "WarnSceneCommonConditionValidator_14", "hrmp-hrcs-warn-opplugin"));
                    }
                }
            }else { // 其他类型判断默认值是否都在可选范围内
                // All other types, including base-data long ids, must have a default made of items
                // from the range list.
                this.checkCommonDefaultValueAndOptionRange(dataEntity, commonConditionBo);
            }
        }

    }

    /**
     * Treats the optional range as a comma-separated list of allowed items, matched as exact
     * strings with no trimming.
     */
    private void checkCommonDefaultValueAndOptionRange(ExtendedDataEntity dataEntity, WarnCommonConditionBo commonConditionBo) {
        String defaultValue = commonConditionBo.getDefaultValue();
        String optionalRange = commonConditionBo.getOptionalRange();
        // 有默认值和可选范围 才进行判断
        if(HRStringUtils.isNotEmpty(optionalRange) && HRStringUtils.isNotEmpty(defaultValue)) {
            String[] options = optionalRange.split(",");
            boolean find = false;
            // 默认值包含多个值时 需要循环判断
            if(defaultValue.contains(",")) {
                String[] defaultValues = defaultValue.split(",");
                boolean allMatch = true;
                for(String value : defaultValues) {
                    boolean currentFind = false;
                    for (String option : options) {
                        if(value.equals(option)) {
                            currentFind = true;
                            break;
                        }
                    }
                    // 只要有一个找不到就跳出 并更新结果为false
                    if(!currentFind) {
                        allMatch = false;
                        break;
                    }
                }
                // allMatch stays true only if the loop finished without meeting a missing value.
                find = allMatch;
            }else { // 单个值好判断
                for (String option : options) {
                    if(defaultValue.equals(option)) {
                        find = true;
                        break;
                    }
                }
            }
            // 可选范围不包含默认值 校验失败
            if(!find) {
                // The message names the condition by its locale value, which is non-null because
                // checkIsNull rejected rows without a name.
                this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”中“{0}”可选范围未包含默认值，请修改。", commonConditionBo.getName().getLocaleValue()),
                "WarnSceneCommonConditionValidator_8" , "hrmp-hrcs-warn-opplugin"));
            }
        }
    }

    /**
     * Only rows already stored can be referenced by other schemes, so new records are skipped.
     */
    private void saveReferCheck(){ //获取当前操作的数据体

        ExtendedDataEntity[] data = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : data) {
            //业务主实体
            DynamicObject dy = dataEntity.getDataEntity();

            boolean fromDatabase = dy.getDataEntityState().getFromDatabase();

            if (fromDatabase) {
                // 数据库已经存在的数据 判断是否被引用，如果引用了则不能删除
                Map<String, List<String>> referCommonConditionToSchemeName = WarnCommonConditionUtils.getReferCommonConditionToSchemeName(dy.getLong("id"));

                // 判断是否为空 被引用的信息不为空时才需要判断当前数据域是否删除
                if (!referCommonConditionToSchemeName.isEmpty()) {
                    String commonStr = dy.getString("commoncondition");

                    List<WarnCommonConditionBo> commonConditionBos = JSONArray.parseArray(commonStr, WarnCommonConditionBo.class);
                    // 常用条件被全部清空时按空列表处理
                    if (commonConditionBos == null) {
                        commonConditionBos = Lists.newArrayList();
                    }
                    // 得到保存的唯一编码
                    Set<String> saveConditionRuleUniqueSet = commonConditionBos.stream().map(WarnCommonConditionBo::getRuleValueUnique).collect(Collectors.toSet());

                    // 被引用并且是被删除的数据
                    // Key是唯一编码，value就是对应的预警场景名称集合
                    Map<String, List<String>> deletedReferConditions = Maps.newHashMapWithExpectedSize(referCommonConditionToSchemeName.size());
                    // For example, references {A:[s1], B:[s2]} with saved codes {A} give
                    // deletedReferConditions {B:[s2]}.
                    for (Map.Entry<String, List<String>> conditionBoEntry : referCommonConditionToSchemeName.entrySet()) {
                        if (!saveConditionRuleUniqueSet.contains(conditionBoEntry.getKey())) {
                            deletedReferConditions.put(conditionBoEntry.getKey(), conditionBoEntry.getValue());
                        }
                    }
                    if(!deletedReferConditions.isEmpty()){
                        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnscene");

                        // 查询数据库中原有的常用条件
                        DynamicObject dbDy = helper.queryOriginalOne("commoncondition", dy.getLong("id"));

                        List<WarnCommonConditionBo> dbConditions = JSONArray.parseArray(dbDy.getString("commoncondition"), WarnCommonConditionBo.class);

                        // 按数据库中的条件逐个提示被删除且被引用的条件
                        for(WarnCommonConditionBo dbCondition : dbConditions){
                            String ruleValueUnique = dbCondition.getRuleValueUnique();
                            List<String> schemeNames = deletedReferConditions.get(ruleValueUnique);
                            if(schemeNames != null && !schemeNames.isEmpty()) {
                                // 给引用展示的值两边添加引号
                                schemeNames = schemeNames.stream().map(name -> "“" + name + "”").collect(Collectors.toList());
                                // 只有一个条件时 不需要再拼条件名称了
                                if(dbConditions.size() == 1){
                                    this.addMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("删除失败，该条件已被预警场景{0}引用，需取消引用关系后才可删除。",String.join("、", schemeNames)),
                                            "WarnSceneCommonConditionValidator_9" , "hrmp-hrcs-warn-opplugin"));
                                }else { // 有多个了就再拼上条件名称
                                    this.addMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("{0}：删除失败，该条件已被预警场景{1}引用，需取消引用关系后才可删除。",dbCondition.getName().getLocaleValue(),String.join("、", schemeNames)),
                                            "WarnSceneCommonConditionValidator_11" , "hrmp-hrcs-warn-opplugin"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // 判断可选范围是否为逗号分隔的两个数值
    private  boolean checkNumRange(String optionalRange){
        // true的话就是合法的,false就是失败的
        if(HRStringUtils.isEmpty(optionalRange)){
            // Worked cases: "1,10" is true, and "1" fails the comma test.
            return false;
        }
        if(!optionalRange.contains(",")){
            return false;
        }
        String[] nums = optionalRange.split(",");
        // 一个逗号时只会有两个值
        if(nums.length != 2) {
            // "1,2,3" fails with three parts; "5," splits to one part because split drops trailing
            // empty strings.
            return false;
        }
        for(String num : nums){
            // ",5" splits into "" and "5", and the empty part fails to parse.
            if(!checkIsNum(num)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkIsNum(String num){
        try {
            // The BigDecimal constructor accepts forms such as "-2.5" and "1e3" but rejects
            // surrounding spaces. A null input throws too and is caught below, giving false.
            new BigDecimal(num);
            return true;
        }catch (Exception e){ //有异常说明不是数值文本
            return false;
        }
    }
    /**
     * 校验名称字段长度
     *
     */
    private void checkFieldLength(ExtendedDataEntity dataEntity, int rowIndex, WarnCommonConditionBo commonConditionBo) {
        LocaleString name = commonConditionBo.getName();

        // The name is known to be non-null here because checkIsNull ran first for this row.
        Collection<String> values = name.values();
        for(String multiLangName : values){
            // Each language is checked on its own, so one row can add several messages. Length
            // counts UTF-16 chars, and 50 is allowed.
            if(multiLangName != null && multiLangName.length() > 50){
                this.addMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”中多语言名称“{0}”字符数超过50，请修改。",multiLangName),
                "WarnSceneCommonConditionValidator_12" ,"hrmp-hrcs-warn-opplugin"));
            }
        }
    }



    /**
     * 校验常用条件中的条件名称是否存在重复
     *
     */
    private void checkDuplicateName(ExtendedDataEntity dataEntity, int rowIndex, WarnCommonConditionBo commonConditionBo, List<LocaleString> conditionNames) {
        // Compares this row's name only with names from earlier rows of the same entity, and stops
        // after the first match, so each row gets at most one duplicate message.
        LocaleString name = commonConditionBo.getName();
        boolean findDuplicate = false;
        for (int nameIndex = 0; nameIndex < conditionNames.size(); nameIndex++){
            LocaleString conditionName = conditionNames.get(nameIndex);
            // 本地语言重复 不再进行其他语言判断
            if (conditionName != null && HRStringUtils.equals(name.getLocaleValue(), conditionName.getLocaleValue())) {
                // The reported row is nameIndex + 1, a position in conditionNames.
                this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”第{0}行“{1}”在第{2}行已存在相同的条件名称", rowIndex + 1, name.getLocaleValue(), nameIndex + 1),
                        "WarnSceneCommonConditionValidator_10","hrmp-hrcs-warn-opplugin"));
                break;
            }
            // 本地语言没有重复验证其他语言
            Set<Map.Entry<String, String>> nameEntrySet = name.entrySet();
            for(Map.Entry<String, String> nameEntry : nameEntrySet){
                if(conditionName == null){
                    continue;
                }
                // For each language in the current name, reads the earlier name's text in that
                // same language.
                String currentLangName = conditionName.get(nameEntry.getKey());
                if(HRStringUtils.equals(currentLangName, nameEntry.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(MessageFormat.format("“常用条件”第{0}行“{1} {2}”在第{3}行已存在相同的条件名称",
                            rowIndex + 1,
                            langNumberAndNameMap.get(nameEntry.getKey()),
                            nameEntry.getValue(),
                            nameIndex + 1),
                            "WarnSceneCommonConditionValidator_10","hrmp-hrcs-warn-opplugin"));
                    // Tells the outer loop to stop, since the inner break only leaves the language
                    // loop.
                    findDuplicate = true;
                    break;
                }
            }
            // 找到重复的
            if(findDuplicate){
                break;
            }
        }
        // Added after the comparison, so a row is never compared with its own name.
        conditionNames.add(commonConditionBo.getName());

    }

    /**
     * Returns true only for a long value type whose complex type and control type both show it is
     * not base data, an admin org or historical base data; such values are checked as numbers, not
     * as ids.
     */
    private boolean isNotBaseDataLongId(WarnCommonConditionBo warnCommonConditionBo) {
        String complexType = warnCommonConditionBo.getComplexType();
        String controlType = warnCommonConditionBo.getControlType();

        if(FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)){
            // For example, a long value with complex type BASE_DATA returns false here and falls
            // through to the list-membership check.
            return false;
        }
        if(FieldControlType.BASE_DATA.getValue().equals(controlType)
                || FieldControlType.HIS_BASE_DATA.getValue().equals(controlType)){
            return false;
        }

        return DataTypeEnum.LONG.getDataTypeKey().equals(warnCommonConditionBo.getValueType());
    }

}
