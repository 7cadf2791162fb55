/*
 * Drives the dialog that adds or edits a numeric calculated field for a warning scene's common
 * conditions. When the dialog opens, afterCreateNewData fills the name, number, type and
 * expression from the "currentCalField" parameter, or sets default names for a new field. It
 * caches the other calculated fields under "calFields" and starts the function editor with the
 * selectable query and calculated fields. On the "ok" operation, beforeDoOperation parses the
 * expression and runs it once with sample values, keeping it only if the result is numeric. It
 * then builds or updates a WarnCalFieldBo, works out which query fields it references and its
 * evaluation order after the calculated fields it uses, and returns it as JSON to the parent page.
 * Each event handler logs exceptions rather than rethrowing them.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.function.ReportFunctionSubPagePlugin;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * @Description 预警场景通用条件-新增计算字段
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSceneComCdCalFieldPlugin extends ReportFunctionSubPagePlugin implements WarnCalFieldConstants, WarnSceneComConditionConstants {

    /**
     * Receives every exception caught by the event handlers, so failures are only logged and never
     * reach the user.
     */
    private final static Log LOG = LogFactory.getLog(WarnSceneComCdCalFieldPlugin.class);

    /**
     * Key of the function editor control that initFuncPageView binds the field list and expression
     * to.
     */
    private static final String FUNCTION_FLEX = "functionflex";

    /**
     * Prefix for the default name and number that a new field gets when the dialog opens.
     */
    private static final String COMMON_CONDITION_CAL_FIELD_PREFIX = "commonConditionCalField_";

    /**
     * Source of the sample integer, long, decimal and long-id values that getDefaultValMap feeds
     * into the pre-execution of the expression.
     */
    private final Random rand = new SecureRandom();

    /**
     * Runs once on open, and the order matters: the "calFields" cache must be filled before
     * getAllSelectedFields reads it, and expr must be known before the editor is started with it.
     */
    public void afterCreateNewData(EventObject eventObject) {
        try {
            String currentCalFieldStr = (String) getView().getFormShowParameter().getCustomParam("currentCalField");
            String allCalFieldsStr = (String) getView().getFormShowParameter().getCustomParam("calFields");
            String expr = "";
            // A non-empty "currentCalField" parameter means editing; getCurrentCalField reads the
            // same parameter again on OK to decide whether to reuse or create the field object.
            if (HRStringUtils.isNotEmpty(currentCalFieldStr)) {
                // 编辑场景
                WarnCalFieldBo currentCalField = SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
                this.getModel().setValue("name", currentCalField.getFieldName());
                this.getModel().setValue("type", currentCalField.getValueType());
                this.getModel().setValue("number", currentCalField.getFieldNumber());
                // Prefers the display form of the expression and falls back to the run form when
                // no display form was stored; a new field leaves expr empty.
                expr = currentCalField.getViewExpr();
                if (HRStringUtils.isEmpty(expr)) {
                    expr = currentCalField.getExpr();
                }
                this.getModel().setValue("expr", expr);
            } else {
                // 新增场景
                String rowIndex = (String) getView().getFormShowParameter().getCustomParam("");
                // 设置默认名称和编码
                this.getModel().setValue("name", COMMON_CONDITION_CAL_FIELD_PREFIX + rowIndex);
                this.getModel().setValue("number", COMMON_CONDITION_CAL_FIELD_PREFIX + rowIndex);
            }
            // 计算字段
            getPageCache().put("calFields", allCalFieldsStr);
            // 查询字段
            List<Map<String, Object>> fields = getAllSelectedFields();
            // 初始化函数Page
            this.initFuncPageView(FUNCTION_FLEX, fields, ReportFunctionExecuteService.class.getName(), expr);
        } catch (Exception exception) {
            // On failure the dialog stays open with whatever values were set before the exception.
            LOG.error("error:", exception);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            // The base binding runs first, then the dirty flag is cleared so the values set
            // programmatically in afterCreateNewData do not count as user edits.
            super.afterBindData(eventObject);
            //绑定完数据后，重置修改状态
            this.getModel().setDataChanged(false);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any operation other than "ok" passes through untouched; each validation failure shows a
        // tip and cancels the operation so the dialog stays open.
        try {
            super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            if (!HRStringUtils.equals(operateKey, "ok")) {
                return;
            }
            StringBuilder errorMsg = new StringBuilder();
            // The map read below supplies "expr", "runExpr", "viewExpr", "isUseFunc" and
            // "refFieldNums"; a null map means parsing failed and errorMsg holds the reason.
            Map<String, Object> exprMap = parseFunctionExpr(errorMsg);
            // 解析失败
            if (exprMap == null) {
                this.getView().showTipNotification(errorMsg.toString());
                args.setCancel(true);
                return;
            }
            String expr = (String) exprMap.get("expr");
            // Rejects an expression that is empty or only whitespace before anything is executed.
            if (HRStringUtils.isEmpty(expr) || HRStringUtils.isBlank(expr)) {
                this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "WarnSceneComCdCalFieldPlugin_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // A fresh builder keeps pre-execution messages separate from parse messages.
            errorMsg = new StringBuilder();
            // Null when a new field is being created.
            WarnCalFieldBo currentCalField = getCurrentCalField();
            // 其他计算字段
            String calculateStr = getPageCache().get("calFields");
            List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
            if (HRStringUtils.isNotEmpty(calculateStr)) {
                // Other calculated fields come from the page cache filled in afterCreateNewData;
                // without them the list stays empty.
                calculateFieldBos = JSON.parseArray(calculateStr, WarnCalFieldBo.class);
            }
            String runExpr = (String) exprMap.get("runExpr");
            // Copied from the parsed set into a mutable list because parseCalFieldRef removes
            // calculated-field numbers from it.
            List<String> refFieldNums = new ArrayList<>((Set) exprMap.get("refFieldNums"));

            // 预执行表达式，创建时自动设置“返回类型”，判断表达式是否可执行
            Object executeResult = preExecuteExpr(runExpr, getDefaultValMap(refFieldNums), errorMsg);
            // 执行表达式出错
            if (executeResult == null && errorMsg.length() > 0) {
                // Only a null result paired with a message counts as an execution error; a null
                // result with no message falls through to validateExpr, which rejects it as
                // non-numeric.
                this.getView().showTipNotification(errorMsg.toString());
                args.setCancel(true);
                return;
            }
            // 判断表达式返回类型，非数值类型不允许创建
            if (validateExpr(args, executeResult)) {
                // 设置当前字段信息
                currentCalField = setCurrentCalculateField(currentCalField, calculateFieldBos, exprMap);
                // 处理计算字段的被引用字段和字段排序
                handleCalculateRefFieldAndOrder(currentCalField, calculateFieldBos, refFieldNums);
                // 将计算字段信息返回给父页面
                this.getView().returnDataToParent(SerializationUtils.toJsonString(currentCalField));
                closeConfirmStatus = true;
            }
        } catch (Exception exception) {
            // Any exception here is logged without cancelling the operation.
            LOG.error("error:", exception);
        }
    }

    /**
     * Must run after setCurrentCalculateField, because it scans currentCalField.getExpr(), which
     * is set to the run expression there.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleCalculateRefFieldAndOrder(WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calculateFieldBos, List<String> refFieldNums) {
        // 处理其他计算字段的被引用字段
        parseCalFieldRef(currentCalField.getExpr(), currentCalField, calculateFieldBos, refFieldNums);
    }

    /**
     * Name and number from the model are used only when building a new field; an edited field
     * keeps the name, number, index and selection it arrived with.
     */
    private WarnCalFieldBo setCurrentCalculateField(WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calFieldBos, Map<String, Object> exprMap) {
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        String number = (String) this.getModel().getValue("number");
        // Reads the type that validateExpr has just written from the pre-execution result, not the
        // value the user picked.
        String valueType = (String) this.getModel().getValue("type");
        if (currentCalField == null) {
            currentCalField = new WarnCalFieldBo(AnalyseObjectUtil.getLocaleString(name), number);
            // A new field goes after the highest existing index, e.g. indexes 0, 1 and 4 give 5;
            // with no other fields it gets 0.
            Optional<Integer> maxIndex = calFieldBos.stream().map(WarnCalFieldBo::getIndex).max(Comparator.naturalOrder());
            currentCalField.setSelected(true);
            if (maxIndex.isPresent()) {
                currentCalField.setIndex(maxIndex.get() + 1);
            } else {
                currentCalField.setIndex(0);
            }
        }
        String runExpr = (String) exprMap.get("runExpr");
        String viewExpr = (String) exprMap.get("viewExpr");
        // Unboxed directly, so the parse map must always carry this flag.
        boolean isUseFunc = (Boolean) exprMap.get("isUseFunc");
        // 使用了函数的表达式设为complex，否则为simple
        currentCalField.setExpr(runExpr);
        currentCalField.setViewExpr(viewExpr);
        currentCalField.setValueType(valueType);
        if (isUseFunc) {
            currentCalField.setType("complex");
        } else {
            currentCalField.setType("simple");
        }
        // 根据字段的数据类型设置控件类型
        String controlType = WarnCalcFieldService.getInstance().getControlTypeByValueType(valueType);
        currentCalField.setControlType(controlType);
        // 来源设为预警条件
        currentCalField.setSource("warncondition");
        // The same object is later given its referenced fields and order by parseCalFieldRef
        // before it is returned to the parent.
        return currentCalField;
    }

    /**
     * Accepts only Integer, Long, Float, Double or BigDecimal results, so null or any other type
     * cancels the operation. An accepted result's type is written back to the model, so a Double
     * result sets the BIGDECIMAL key.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateExpr(BeforeDoOperationEventArgs args, Object executeResult) {
        if (!(executeResult instanceof Integer) && !(executeResult instanceof Long) && !(executeResult instanceof Float) && !(executeResult instanceof Double) && !(executeResult instanceof BigDecimal)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持创建数值类型表达式，请修改后重试。", "WarnSceneComCdCalFieldPlugin_1", "hrmp-hrcs-warn-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        } else {
            String executeResultType = getExecuteResultType(executeResult);
            //根据返回值数据类型自动设置计算字段的类型
            this.getModel().setValue("type", executeResultType);
            return true;
        }
    }

    /**
     * Float, Double and BigDecimal all map to the BIGDECIMAL key; types not listed here yield
     * null.
     */
    @ExcludeFromJacocoGeneratedReport
    private String getExecuteResultType(Object executeResult) {
        String type = null;
        if (executeResult instanceof Integer) {
            type = DataTypeEnum.INTEGER.getDataTypeKey();
        } else if (executeResult instanceof Long) {
            type = DataTypeEnum.LONG.getDataTypeKey();
        } else if (executeResult instanceof Double || executeResult instanceof Float || executeResult instanceof BigDecimal) {
            type = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        } else if (executeResult instanceof CharSequence) {
            type = DataTypeEnum.STRING.getDataTypeKey();
        } else if (executeResult instanceof Boolean) {
            type = DataTypeEnum.BOOLEAN.getDataTypeKey();
        } else if (executeResult instanceof Date) {
            type = DataTypeEnum.DATETIME.getDataTypeKey();
        }
        return type;
    }

    /**
     * 从页面参数中获取选中的查询字段
     */
    private List<Map<String, Object>> getQueryFields() {
        // 查询字段
        String fieldStr = (String) getView().getFormShowParameter().getCustomParam("fields");
        // With no "fields" parameter an empty list is returned.
        List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(fieldStr)) {
            // The parameter is a JSON list of field maps; only those whose "isSelected" is present
            // and true are kept.
            fields = SerializationUtils.fromJsonString(fieldStr, List.class);
            // 过滤选中的字段
            fields = fields.stream().filter(field -> (field.get("isSelected") != null && (Boolean) field.get("isSelected"))).collect(Collectors.toList());
        }
        return fields;
    }

    /**
     * 从页面缓存中获取选中的其他计算字段
     */
    private List<Map<String, Object>> getCalculateFields() {
        // 其他计算字段
        String calculateStr = getPageCache().get("calFields");
        // With nothing cached an empty list is returned.
        List<Map<String, Object>> calculateFields = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(calculateStr)) {
            // Keeps only the cached calculated fields whose "selected" flag is true.
            calculateFields = SerializationUtils.fromJsonString(calculateStr, List.class);
            // 过滤选中的字段
            calculateFields = calculateFields.stream().filter(calField -> (Boolean) calField.get("selected")).collect(Collectors.toList());
        }
        return calculateFields;
    }

    /**
     * 获取可以选择的字段（查询字段、其他计算字段）
     */
    private List<Map<String, Object>> getAllSelectedFields() {
        // 查询字段
        List<Map<String, Object>> fields = getQueryFields();
        // 其他计算字段
        fields.addAll(getCalculateFields());
        // Query fields come first, followed by the selected calculated fields, and the combined
        // list is what the function editor offers.
        return fields;
    }

    /**
     * 获取字段的默认值
     *
     * @param refFieldNums 表达式引用的字段集合
     * @return 字段默认值
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Object> getDefaultValMap(List<String> refFieldNums) {
        // With no referenced fields the expression is executed with no variables.
        if (refFieldNums == null || refFieldNums.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
        // 字段信息
        String fieldMapStr = getPageCache().get("fieldMapKey");
        // Field metadata from the page cache, keyed by field number, each entry carrying
        // "valueType" and optionally "baseDataNum".
        Map<String, Map<String, Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);
        // 循环为字段设置默认值
        for (String refFieldNum : refFieldNums) {
            // Id fields get their sample value when the matching name or number field is processed
            // below, e.g. "org.name" fills "org.id".
            if (refFieldNum.endsWith(".id")) {
                // 基础资料的id字段，默认值在处理名称、编码字段时设置
                continue;
            }
            Map<String, Object> field = fieldMap.get(refFieldNum);
            String type = (String) field.get("valueType");
            String baseDataNum = (String) field.get("baseDataNum");
            DataTypeEnum typeEnum = DataTypeEnum.of(type);
            // 基础资料的名称、编码字段需要同时为对应的id字段设置默认值
            boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum) && (refFieldNum.endsWith(".name") || refFieldNum.endsWith(".number"));
            if (isBaseData) {
                String idType = getBaseDataIdType(baseDataNum);
                DataTypeEnum idTypeEnum = DataTypeEnum.of(idType);
                // Swaps the last segment for "id", e.g. "dept.number" gives "dept." plus "id",
                // which is "dept.id".
                String idNum = refFieldNum.substring(0, refFieldNum.lastIndexOf(".") + 1) + "id";
                // The sample id must match the entity's primary key type, or the pre-execution
                // could fail on a type mismatch.
                if (idTypeEnum == DataTypeEnum.STRING) {
                    // id为String类型，返回值设为字符串
                    defaultValMap.put(idNum, "testID");
                } else {
                    // id为Long类型
                    defaultValMap.put(idNum, rand.nextLong());
                }
            }
            // Only the value's type matters to the check that follows, so random numbers are
            // enough; value types without a case get no entry.
            switch (typeEnum) {
                case STRING:
                    // 字符串类型默认值为日期格式的字符串
                    defaultValMap.put(refFieldNum, "2023-02-03");
                    break;
                case LOCALESTRING:
                    // 多语言字符串与字符串类型相同
                    defaultValMap.put(refFieldNum, "2023-02-03");
                    break;
                case DATETIME:
                    defaultValMap.put(refFieldNum, new Date());
                    break;
                case INTEGER:
                    defaultValMap.put(refFieldNum, rand.nextInt());
                    break;
                case LONG:
                    defaultValMap.put(refFieldNum, rand.nextLong());
                    break;
                case BIGDECIMAL:
                    defaultValMap.put(refFieldNum, rand.nextDouble());
                    break;
                case BOOLEAN:
                    defaultValMap.put(refFieldNum, "1");
                    break;
            }
        }
        // Holds one sample value per referenced field, plus the derived id entries.
        return defaultValMap;
    }

    /**
     * 根据基础资料实体编码获取主键类型
     *
     * @param baseDataNum 基础资料实体编码
     * @return 主键类型
     */
    private String getBaseDataIdType(String baseDataNum) {
        // Looks up the entity's primary key type: long or Long gives "long" and any other type
        // gives "string", both values that DataTypeEnum.of accepts.
        Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        // 默认字符串
        if (propertyType == long.class || propertyType == Long.class) {
            return "long";
        }
        return "string";
    }

    /**
     * 根据函数表达式处理计算字段和查询字段的被引用关系、计算字段的排序
     *
     * @param parsedExpr        已经解析并替换过字段为变量名的表达式
     * @param currentCalField   当前计算字段
     * @param calculateFieldBos 其他计算字段集合
     * @param refFieldNums      被引用的字段列表（在本方法中将引用的计算字段从该List中删除，留下的就是引用的查询字段）
     */
    @ExcludeFromJacocoGeneratedReport
    private void parseCalFieldRef(String parsedExpr, WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calculateFieldBos, List<String> refFieldNums) {
        // When there is nothing to match, the field keeps its previous referenced fields and
        // order.
        if (refFieldNums.isEmpty() && calculateFieldBos.isEmpty()) {
            return;
        }
        // 计算字段编码与计算字段的映射
        Map<String, WarnCalFieldBo> calFieldMap = calculateFieldBos.stream().collect(Collectors.toMap(WarnCalFieldBo::getFieldNumber, field -> field));
        // 引用的计算字段的顺序值中的最大值
        int currentOrder = 0;
        // Collects every calculated field the expression references.
        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithExpectedSize(16);
        // Scans one character at a time, building a token in fieldSb until a delimiter from
        // specialChar ends it.
        char[] exprArr = parsedExpr.toCharArray();
        StringBuilder fieldSb = new StringBuilder();
        // 双引号
        boolean isQuotation = false;
        for (char chr : exprArr) {
            if (specialChar.contains(chr)) {
                if (chr == '"') {
                    // Each double quote flips the in-string state, so tokens inside a string
                    // literal are discarded.
                    isQuotation = !isQuotation;
                }
                // 找到特殊字符
                if (fieldSb.length() == 0) {
                    // Consecutive delimiters leave nothing buffered, so there is nothing to
                    // classify.
                    continue;
                }
                // 左括号前的字符段是函数名，双引号中的是字符串，纯数字也不是变量句柄
                if (chr == '(' || isQuotation || numberPattern.matcher(fieldSb.toString()).matches()) {
                    fieldSb = new StringBuilder();
                    continue;
                }
                // 以$符号开头并结尾的字符串才是变量句柄
                if (!fieldSb.toString().startsWith("$") || !fieldSb.toString().endsWith("$")) {
                    fieldSb = new StringBuilder();
                    continue;
                }
                // 找到变量句柄
                currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums);
                fieldSb = new StringBuilder();
                continue;
            }
            fieldSb.append(chr);
        }
        // 识别最后一个变量句柄
        if (fieldSb.length() > 0 && !numberPattern.matcher(fieldSb.toString()).matches()) {
            if (!fieldSb.toString().startsWith("$") || !fieldSb.toString().endsWith("$")) {
                // 非变量句柄，应该是一个无效的变量名
            } else {
                currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums);
            }
        }
        // 当前计算字段在所有字段计算时排序为currentOrder + 1
        currentCalField.setRefEntityFields(refFieldNums);
        // Orders the field after every calculated field it uses: referenced orders 1 and 3 give 4,
        // and none gives 1.
        currentCalField.setOrder(++currentOrder);
    }

    /**
     * 将变量名对应的计算字段等信息保存，并将对应计算字段的order值记录并输出
     *
     * @param fieldSb           可能的变量名，若确定是变量名，则相关信息会被保存
     * @param currentOrder      截止上个计算字段处理时的currentOrder值
     * @param calFieldMap       所有计算字段的Map
     * @param refCalFields      保存使用到的计算字段
     * @param refFieldNums      保存使用到的查询字段
     * @return 下一次处理计算字段时可使用的currentOrder值
     */
    @ExcludeFromJacocoGeneratedReport
    private int handleRefField(StringBuilder fieldSb, int currentOrder, Map<String, WarnCalFieldBo> calFieldMap, List<WarnCalFieldBo> refCalFields, List<String> refFieldNums) {
        // Strips the surrounding dollar signs, e.g. "$a.b$" becomes "a.b".
        String newFieldNum = fieldSb.substring(1, fieldSb.length() - 1);
        WarnCalFieldBo calField = calFieldMap.get(newFieldNum);
        if (calField != null) {
            refCalFields.add(calField);
            // Keeps the highest order seen among the referenced calculated fields.
            currentOrder = calField.getOrder() > currentOrder ? calField.getOrder() : currentOrder;
            // 引用的是计算字段，从引用的查询字段中去除
            refFieldNums.remove(newFieldNum);
        }
        return currentOrder;
    }

    /**
     * 获取当前正在编辑或者新增的计算字段
     */
    private WarnCalFieldBo getCurrentCalField() {
        // Reads the same parameter as afterCreateNewData, so edit and create are decided
        // consistently at open time and at OK time.
        String currentCalFieldStr = (String) getView().getFormShowParameter().getCustomParam("currentCalField");
        if (HRStringUtils.isEmpty(currentCalFieldStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
    }

}
