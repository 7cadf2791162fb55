/*
 * Backs the dialog that creates or edits one warning calculation field: its name, code, value type
 * and expression. On open it fills the form from the currentCalField parameter. It caches the
 * other calculation fields under calFields, with the edited one removed, and passes the selected
 * query and calculation fields to the function panel. On the ok operation it validates code and
 * name, parses the expression, test-runs it on sample values and checks the result type against
 * the chosen type. It then records which calculation fields the expression references, recomputes
 * the evaluation order of all calculation fields, rejects reference cycles, and returns the list
 * sorted by index, plus the edited field, to the parent view.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeClosedEvent;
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
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;

@ExcludeFromJacocoGeneratedReport
public class WarnExpFieldPlugin extends ReportFunctionSubPagePlugin implements WarnCalFieldConstants {

    /**
     * Source of the random sample values that getDefaultValMap feeds into the test run of the
     * expression; only the Java type of each value matters to validateExpr.
     */
    private final Random rand = new SecureRandom();

    /**
     * Used with find(), so it matches whenever the code's first character is a digit.
     */
    private static final Pattern NUMBER_START_PATTERN = Pattern.compile("^[0-9]");

    /**
     * Key of the flex panel that hosts the function editor, passed to initFuncPageView.
     */
    private static final String FUNCTION_FLEX = "functionflex";

    private static final Log LOGGER = LogFactory.getLog(WarnExpFieldPlugin.class);

    /**
     * 传回计算字段列表，包含新增、修改的字段。
     */
    public static final String RETURN_LIST_EXP_FIELD_KEY = "RETURN_LIST_EXP_FIELD_KEY";

    /**
     * 传回当前计算字段，包含新的表达式等。
     */
    public static final String RETURN_CURRENT_EXP_FIELD_KEY = "RETURN_CURRENT_EXP_FIELD_KEY";

    /**
     * Runs once when the dialog's data is created. When editing, the display expression is
     * preferred and the run expression is the fallback, and the code field is locked. The edited
     * field is dropped from the calFields list so it neither counts as its own duplicate nor
     * appears as a reference candidate. With no currentCalField parameter, expr stays empty and
     * calFields is cached unchanged.
     */
    public void afterCreateNewData(EventObject eventObject) {
        String currentExpFieldStr = (String) this.getView().getFormShowParameter().getCustomParam("currentCalField");
        String allCalFieldsStr = (String) this.getView().getFormShowParameter().getCustomParam("calFields");
        String expr = "";
        if (HRStringUtils.isNotEmpty(currentExpFieldStr)) {
            WarnCalFieldBo currentCalField = SerializationUtils.fromJsonString(currentExpFieldStr, WarnCalFieldBo.class);
            this.getModel().setValue("name", currentCalField.getFieldName());
            this.getModel().setValue("number", currentCalField.getFieldNumber());
            this.getModel().setValue("type", currentCalField.getValueType());
            expr = currentCalField.getViewExpr();
            if(HRStringUtils.isEmpty(expr)){
               expr=currentCalField.getExpr();
            }
            this.getModel().setValue("expr", expr);
            //移除自身的字段
            if (HRStringUtils.isNotEmpty(allCalFieldsStr)) {
                List<WarnCalFieldBo> allCalFields = JSON.parseArray(allCalFieldsStr, WarnCalFieldBo.class);
                allCalFields.removeIf(field -> HRStringUtils.equals(currentCalField.getFieldNumber(), field.getFieldNumber()));
                allCalFieldsStr = SerializationUtils.toJsonString(allCalFields);
            }
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        // This cache entry is what getCalculateFields and beforeDoOperation read later, so it must
        // be written before the function panel is built below.
        this.getPageCache().put("calFields", allCalFieldsStr);
        //初始化函数灵活域
        List<Map<String, Object>> fields = getAllSelectedFields(false);
        initFuncPageView(FUNCTION_FLEX, fields, ReportFunctionExecuteService.class.getName(), expr);
    }

    /**
     * 设置编码字段的输入提示。
     *
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Shape passed to updateControlMetadata: {"item": {"emptytip": text}}, which sets the
        // placeholder of the number control.
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> item = new HashMap<>(1);
        map.put("item", item);

        //如果ISV编码不对则管控对应编码规则
        if (WarningCommonUtils.validateNumberByISVIsKD()) {
            item.put("emptytip", String.format(Locale.ROOT, ResManager.loadKDString("以%s开头，支持英文、数字与\"_\"", "WarnExpFieldPlugin_0", "hrmp-hrcs-warn-formplugin", new Object[0]), "kdhr_"));
        } else {
            item.put("emptytip", ResManager.loadKDString("仅支持英文大小写、数字与\"_\"", "WarnExpFieldPlugin_1", "hrmp-hrcs-warn-formplugin", new Object[0]));
        }
        this.getView().updateControlMetadata("number", map);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Clears the changed flag so the values set in afterCreateNewData are not treated as
        // unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 保存操作，记录测算字段和顺序
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only the ok operation is handled. The steps run in order, and each failure shows a tip,
        // cancels the operation and returns, so nothing reaches the parent.
        if (HRStringUtils.equals(operateKey, "ok")) {
            //校验名称和编码是否合规
            if (!validateNumberAndName(args)) {
                return;
            }
            boolean isReport = false;
            StringBuilder errorMsg = new StringBuilder();
            //解析函数表达式
            Map<String, Object> exprMap = parseFunctionExpr(errorMsg);
            if (exprMap == null) {
                this.getView().showTipNotification(errorMsg.toString());
                args.setCancel(true);
                return;
            }
            String expr = (String) exprMap.get("expr");
            // Rejects null, empty and whitespace-only expressions.
            if (HRStringUtils.isEmpty(expr) || HRStringUtils.isBlank(expr)) {
                this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "WarnExpFieldPlugin_2", "hrmp-hrcs-warn-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            List<WarnCalFieldBo> newGenCalculateFields = Lists.newArrayListWithCapacity(10);

            // A fresh buffer, so text left by parseFunctionExpr cannot be mistaken for a test-run
            // error.
            errorMsg = new StringBuilder();
            WarnCalFieldBo currentCalField = getCurrentCalField();
            String calculateStr = this.getPageCache().get("calFields");
            List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
            if (HRStringUtils.isNotEmpty(calculateStr)) {
                // The other calculation fields as cached in afterCreateNewData; the edited one is
                // not among them.
                calculateFieldBos = JSON.parseArray(calculateStr, WarnCalFieldBo.class);
            }
            calculateFieldBos.addAll(newGenCalculateFields);
            String runExpr = (String) exprMap.get("runExpr");
            // Copied into a mutable list because handleRefField later removes calculation-field
            // codes from it, leaving only entity field references.
            List<String> refFieldNums = new ArrayList<>((Set) exprMap.get("refFieldNums"));
            Map<String, Object> defaultValMap = getDefaultValMap(refFieldNums);
            // Test-runs the run expression with sample values. A null result with no message is
            // not treated as an error here and goes on to the type check.
            Object executeResult = preExecuteExpr(runExpr, defaultValMap, errorMsg);
            if (executeResult == null && errorMsg.length() > 0) {
                this.getView().showTipNotification(errorMsg.toString());
                args.setCancel(true);
                return;
            }
            boolean result = validateExpr(args, executeResult);
            if (!result) {
                return;
            }
            // 设置当前计算字段基本信息
            currentCalField = setCurrentCalculateField(currentCalField, calculateFieldBos, newGenCalculateFields, exprMap);

            // 解析表达式中的计算字段引用，返回计算字段
            handleCalculateRefFieldAndOrder(args, currentCalField, calculateFieldBos, newGenCalculateFields, refFieldNums);

            // Sorted by index, the display position, not by the evaluation order computed above.
            calculateFieldBos = calculateFieldBos.stream().sorted(Comparator.comparingInt(WarnCalFieldBo::getIndex)).collect(Collectors.toList());
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(2);
            returnData.put(RETURN_LIST_EXP_FIELD_KEY, SerializationUtils.toJsonString(calculateFieldBos));
            returnData.put(RETURN_CURRENT_EXP_FIELD_KEY, SerializationUtils.toJsonString(currentCalField));
            this.getView().returnDataToParent(returnData);
            // Inherited flag, set only after the data has been returned successfully.
            closeConfirmStatus = true;
        }

    }

    /**
     * Links the edited field into the dependency graph. It first fills refCalculateFields and
     * order for each field through parseCalFieldRef and adds the edited field to the list. It then
     * raises the order of every field that references it, directly or through others, and applies
     * the shift from handleRefPreIndexOrder. A detected cycle cancels the operation and skips the
     * final normalisation.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleCalculateRefFieldAndOrder(BeforeDoOperationEventArgs args, WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calculateFieldBos,
                                                 List<WarnCalFieldBo> newGenCalculateFields, List<String> refFieldNums) {
        for (WarnCalFieldBo newGenCalculateField : newGenCalculateFields) {
            parseCalFieldRef(newGenCalculateField.getExpr(), newGenCalculateField, calculateFieldBos, refFieldNums);
        }
        // 解析字段引用
        parseCalFieldRef(currentCalField.getExpr(), currentCalField, calculateFieldBos, refFieldNums);

        List<String> refLinks = Lists.newArrayListWithCapacity(10);
        // The walk starts from the edited field's display name; a cycle shows up as a repeated
        // name in this list.
        refLinks.add(currentCalField.getFieldName().getLocaleValue());

        // 解析字段顺序
        List<List<String>> rings = Lists.newArrayListWithCapacity(10);
        // Added before the walk so that a field the edited one references can lead back to it,
        // which is how a cycle returns to the start.
        calculateFieldBos.add(currentCalField);
        addCalFieldOrder(refLinks, currentCalField, calculateFieldBos, rings);

        handleRefPreIndexOrder(calculateFieldBos);

        if (rings.size() > 0) {
            StringBuilder ringSb = new StringBuilder();
            for (List<String> ring : rings) {
                // Each ring prints as a list, e.g. [A, B, A]; the trailing comma is cut off before
                // the message is formatted.
                ringSb.append(ring).append(",");
            }
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("%s存在循环计算，请修改后重试。", "WarnExpFieldPlugin_3", "hrmp-hrcs-warn-formplugin", new Object[0]), ringSb.substring(0, ringSb.length() - 1));
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        // Shifts all orders so the smallest becomes 0, e.g. 2, 3, 5 become 0, 1, 3; when the
        // minimum is already 0 or less, nothing changes.
        Optional<Integer> minOrder = calculateFieldBos.stream().map(WarnCalFieldBo::getOrder).min(Comparator.naturalOrder());
        if (minOrder.isPresent() && minOrder.get() > 0) {
            calculateFieldBos.forEach(field -> field.setOrder(field.getOrder() - minOrder.get()));
        }
    }

    /**
     * Builds or updates the edited field from the form and the parsed expression. A new field is
     * marked selected and gets an index one above the largest among the others, or 0 when there
     * are none; e.g. indexes 0, 1, 4 give 5. An existing field keeps its index. Its references in
     * other fields are renamed first, while getFieldNumber still returns the old code, and its
     * title is rebuilt as name | code.
     */
    private WarnCalFieldBo setCurrentCalculateField(WarnCalFieldBo currentCalField, List<WarnCalFieldBo> expFieldBos,
                                                    List<WarnCalFieldBo> newGenCalculateFields, Map<String, Object> exprMap) {
        //计算字段名称
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        //计算字段编码
        String number = (String) this.getModel().getValue("number");
        //值类型
        String valueType = (String) this.getModel().getValue("type");
        if (currentCalField == null) {
            currentCalField = new WarnCalFieldBo(AnalyseObjectUtil.getLocaleString(name), number);
            currentCalField.setSelected(true);
            Optional<Integer> maxIndex = expFieldBos.stream().map(WarnCalFieldBo::getIndex).max(Comparator.naturalOrder());
            if (maxIndex.isPresent()) {
                currentCalField.setIndex(maxIndex.get() + 1);
            } else {
                currentCalField.setIndex(0);
            }
        } else {
            //如果修改编码，则修改该字段之后字段中的引用编码
            modifyRefNumbers(currentCalField.getFieldNumber(), expFieldBos);
            currentCalField.setFieldName(AnalyseObjectUtil.getLocaleString(name));
            currentCalField.setFieldNumber(number);
            currentCalField.setTitle(currentCalField.getFieldName().getLocaleValue() + " | " + currentCalField.getFieldNumber());
        }
        // calMethod is set to summary only when extra generated fields were passed in.
        if(newGenCalculateFields.size()>0){
            currentCalField.setCalMethod("summary");
        }

        String runExpr = (String) exprMap.get("runExpr");
        String viewExpr = (String) exprMap.get("viewExpr");
        boolean isUseFunc = (boolean) exprMap.get("isUseFunc");
        // 设置计算字段信息
        currentCalField.setValueType(valueType);
        currentCalField.setExpr(runExpr);
        currentCalField.setViewExpr(viewExpr);
        // Expressions that use a function are stored as complex, all others as simple.
        if (isUseFunc) {
            currentCalField.setType("complex");
        } else {
            currentCalField.setType("simple");
        }
        //根据值类型设置控件类型
        String controlType = WarnCalcFieldService.getInstance().getControlTypeByValueType(valueType);
        currentCalField.setControlType(controlType);
        return currentCalField;
    }

    /**
     * 校验表达式计算结果和数据类型是否一致
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateExpr(BeforeDoOperationEventArgs args, Object executeResult) {
        String type = (String) this.getModel().getValue("type");
        String executeResultType = getExecuteResultType(executeResult);
        // Integer, long and decimal count as one family, so a field typed integer accepts a Double
        // result; any other pair must match exactly.
        boolean sameNumberType = isNumberType(type) && isNumberType(executeResultType);
        if (!HRStringUtils.equals(type, executeResultType) && !sameNumberType) {
            this.getView().showTipNotification(ResManager.loadKDString("当前计算结果类型与已选字段类型不一致，请修改后重试。", "WarnExpFieldPlugin_11", "hrmp-hrcs-warn-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 判断是否为数字类型
     */
    private boolean isNumberType(String type) {
        return HRStringUtils.equals(type, DataTypeEnum.INTEGER.getDataTypeKey())
                || HRStringUtils.equals(type, DataTypeEnum.LONG.getDataTypeKey())
                || HRStringUtils.equals(type, DataTypeEnum.BIGDECIMAL.getDataTypeKey());
    }

    /**
     * 获取表达式计算结果类型
     *
     * @param executeResult 执行结果
     * @return DataTypeEnum key
     */
    @ExcludeFromJacocoGeneratedReport
    private String getExecuteResultType(Object executeResult) {
        // 目前支持long,integer,date,string,boolean,double
        String type = null;
        // Maps the result's Java class to a DataTypeEnum key: Double, Float and BigDecimal all
        // become the decimal key, and Date the datetime key. Null and any unlisted class give
        // null.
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

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
    }

    /**
     * 校验编码和名称是否重复,且编码是否不为数字
     *
     * @return boolean
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateNumberAndName(BeforeDoOperationEventArgs args) {
        //计算字段名称
        String name = ((ILocaleString) this.getModel().getValue("name")).getLocaleValue();
        //计算字段编码
        String number = (String) this.getModel().getValue("number");
        // true means all query fields, selected or not, plus the selected calculation fields, so a
        // code may not reuse the code of any query field.
        List<Map<String, Object>> fields = getAllSelectedFields(true);
        // The prefix rule is checked before duplicates and the leading digit, so a bad prefix is
        // the first message shown.
        if (WarningCommonUtils.validateNumberByISVIsKD()) {
            //校验ISV编码
            if (!number.startsWith("kdhr_") || !WarningCommonUtils.validateNumber(number)) {
                this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("编码以%s开头，仅支持英文大小写、数字与\"_\"，不区分大小写。", "WarnExpFieldPlugin_5", "hrmp-hrcs-warn-formplugin", new Object[0]), "kdhr_"));
                args.setCancel(true);
                return false;
            }
        } else if (number.startsWith("kdhr_") || !WarningCommonUtils.validateNumber(number)) {
            this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("编码禁止以%s开头，仅支持英文大小写、数字与\"_\"，不区分大小写。", "WarnExpFieldPlugin_6", "hrmp-hrcs-warn-formplugin", new Object[0]), "kdhr_"));
            args.setCancel(true);
            return false;
        }
        for (Map<String, Object> field : fields) {
            String fieldName = getFieldNameStr(field.get("fieldName"));
            String fieldNumber = (String) field.get("fieldNumber");
            boolean nameRepeat = (fieldName != null && HRStringUtils.equals(name, fieldName));
            // Codes compare case-insensitively and names exactly in the current language, so Abc
            // clashes with abc. The first clashing field decides which of the three messages
            // appears.
            boolean numberRepeat = (fieldNumber != null && HRStringUtils.equals(number.toLowerCase(), fieldNumber.toLowerCase()));
            if (nameRepeat && numberRepeat) {
                this.getView().showTipNotification(ResManager.loadKDString("编码、名称已存在，请修改。", "WarnExpFieldPlugin_7", "hrmp-hrcs-warn-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            } else if (nameRepeat) {
                this.getView().showTipNotification(ResManager.loadKDString("名称已存在，请修改。", "WarnExpFieldPlugin_8", "hrmp-hrcs-warn-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            } else if (numberRepeat) {
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请修改。", "WarnExpFieldPlugin_9", "hrmp-hrcs-warn-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        // Checked last, so a duplicate code is reported before a leading digit.
        if (NUMBER_START_PATTERN.matcher(number).find()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能以数字开头，请修改。", "WarnExpFieldPlugin_10", "hrmp-hrcs-warn-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 查询字段
     *
     * @return List
     */
    private List<Map<String, Object>> getQueryFields(boolean forValidateNumberAndName) {
        // The parent passes the query fields as a JSON list of field maps under this parameter.
        String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam("fields");
        List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(fieldStr)) {
            fields = SerializationUtils.fromJsonString(fieldStr, List.class);
            if (!forValidateNumberAndName) {
                // 查询字段需要被过滤
                fields = fields.stream().filter(field -> field.get("isSelected") != null && (boolean) field.get("isSelected")).collect(Collectors.toList());
            }
        }
        return fields;
    }

    /**
     * 获取测算字段
     *
     * @return List
     */
    private List<Map<String, Object>> getCalculateFields() {
        String calculateStr = this.getPageCache().get("calFields");
        List<Map<String, Object>> calculateFields = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(calculateStr)) {
            calculateFields = SerializationUtils.fromJsonString(calculateStr, List.class);
            // Keeps entries whose selected flag is true; the cached list already lacks the field
            // being edited.
            calculateFields = calculateFields.stream().filter(calField -> (boolean) calField.get("selected")).collect(Collectors.toList());
        }
        return calculateFields;
    }

    /**
     * 获取所有选中字段，包括查询字段和测算字段
     *
     * @return List
     */
    private List<Map<String, Object>> getAllSelectedFields(boolean forValidateNumberAndName) {
        List<Map<String, Object>> fields = getQueryFields(forValidateNumberAndName);
        fields.addAll(getCalculateFields());
        //加上隐藏域的字段标识
        List<String> hideFields=(List<String>)this.getView().getFormShowParameter().getCustomParam("hideFields");
        if(hideFields!=null){
            for(Map<String, Object> field: fields){
                String fieldNum=(String)field.get("fieldNumber");
                if(hideFields.contains(fieldNum)){
                    field.put("hide","true");
                }
            }
        }
        return fields;
    }

    /**
     * 获取当前语言下的字段名称
     *
     * @param fieldName 字段名称（国际化）
     * @return fieldName
     */
    private String getFieldNameStr(Object fieldName) {
        if (fieldName == null) {
            return null;
        }
        if (fieldName instanceof JSONObject) {
            // Multilingual names arrive as a map keyed by the enum name of the current request
            // language; any other value is cast and returned as a string.
            String language = RequestContext.get().getLang().name();
            return ((JSONObject) fieldName).getString(language);
        } else if (fieldName instanceof Map) {
            String language = RequestContext.get().getLang().name();
            return (String) ((Map) fieldName).get(language);
        }
        return (String) fieldName;
    }

    /**
     * 修改测算字段之后字段中的引用编码
     *
     * @param oldNumber          oldNumber
     * @param calculateFieldBos calculateFieldBos
     */
    @ExcludeFromJacocoGeneratedReport
    private void modifyRefNumbers(String oldNumber, List<WarnCalFieldBo> calculateFieldBos) {
        // Compares the field's stored code with the one now on the form. Renaming f1 to f2
        // rewrites every reference entry with code f1 to f2 across the other calculation fields;
        // an unchanged code renames nothing.
        String newNumber = (String) this.getModel().getValue("number");
        if (HRStringUtils.equals(oldNumber, newNumber)) {
            return;
        }
        for (WarnCalFieldBo expFieldBo : calculateFieldBos) {
            List<WarnCalFieldBo> refExpFields = expFieldBo.getRefCalculateFields();
            for (WarnCalFieldBo refExpField : refExpFields) {
                if (HRStringUtils.equals(refExpField.getFieldNumber(), oldNumber)) {
                    refExpField.setFieldNumber(newNumber);
                }
            }
        }
    }

    /**
     * 获取字段的默认值Map
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Object> getDefaultValMap(List<String> refFieldNums) {
        // With no references there is nothing to sample, and the returned empty map is only read.
        if (refFieldNums == null || refFieldNums.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
        // The fieldMapKey cache entry holds field metadata keyed by field code, and each entry is
        // read here for valueType and baseDataNum.
        String fieldMapStr = this.getPageCache().get("fieldMapKey");
        Map<String, Map<String, Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);
        for (String refFieldNum : refFieldNums) {
            // Id references get no entry of their own here; they receive a value through the name
            // or number reference of the same base data below.
            if (refFieldNum.endsWith(".id")) {
                continue;
            }
            Map<String, Object> field = fieldMap.get(refFieldNum);
            String type = (String) field.get("valueType");
            String baseDataNum = (String) field.get("baseDataNum");
            DataTypeEnum typeEnum = DataTypeEnum.of(type);
            boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum) && (refFieldNum.endsWith(".name") || refFieldNum.endsWith(".number"));

            // 补充关联id的默认值
            if (isBaseData) {
                String idType = getBaseDataIdType(baseDataNum);
                DataTypeEnum idTypeEnum = DataTypeEnum.of(idType);
                // e.g. dept.name gives dept.id. The value follows the base data's primary key
                // type: string keys get testID, others a random long.
                String idNum = refFieldNum.substring(0, refFieldNum.lastIndexOf(".") + 1) + "id";
                if (idTypeEnum == DataTypeEnum.STRING) {
                    defaultValMap.put(idNum, "testID");
                } else {
                    defaultValMap.put(idNum, rand.nextLong());
                }
            }
            // The sample values only need the right Java type for the result check; types not
            // listed get no entry.
            switch (typeEnum) {
                case STRING:
                case LOCALESTRING:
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
                    // Booleans are sampled with the string "1", not a Boolean.
                    defaultValMap.put(refFieldNum, "1");
                    break;
                default:
                    break;
            }
        }
        return defaultValMap;
    }

    private String getBaseDataIdType(final String baseDataNum) {
        // Reads the primary key type from the entity metadata of the base data: long or Long give
        // long, and any other type gives string.
        Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        if (propertyType == long.class || propertyType == Long.class) {
            return "long";
        }
        return "string";
    }

    /**
     * 解析计算字段内部的引用字段
     */
    @ExcludeFromJacocoGeneratedReport
    private void parseCalFieldRef(String parsedExpr, WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calculateFieldBos, List<String> refFieldNums) {
        // Nothing is resolved when there are neither calculation fields nor referenced codes; the
        // field's references and order are then left as they were.
        if (calculateFieldBos.isEmpty() && refFieldNums.isEmpty()) {
            return;
        }

        // Collectors.toMap throws IllegalStateException if two calculation fields share a code.
        Map<String, WarnCalFieldBo> calFieldMap = calculateFieldBos.stream().collect(Collectors.toMap(WarnCalFieldBo::getFieldNumber, field -> field));
        int currentOrder = 0;
        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithExpectedSize(16);
        char[] exprArr = parsedExpr.toCharArray();
        StringBuilder fieldSb = new StringBuilder();
        boolean isQuotation = false;
        boolean isReport = false;
        // Splits the expression into tokens at specialChar characters. A token counts as a
        // calculation-field reference only when wrapped in $ on both ends, e.g. $f1$. Tokens ended
        // by '(' (function names), tokens matching numberPattern, and tokens ended while
        // isQuotation is set are dropped.
        for (char chr : exprArr) {
            if (specialChar.contains(chr)) {
                // 判断值为字符串还是代表字段
                if (chr == '"') {
                    // The flag flips before the token is judged, so a token ended by an opening
                    // quote is dropped as quoted.
                    isQuotation = !isQuotation;
                }

                if (fieldSb.length() > 0) {
                    if (chr == '(' || isQuotation || numberPattern.matcher(fieldSb.toString()).matches()) {
                        fieldSb = new StringBuilder();
                        continue;
                    }
                    if (fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
                        currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums, isReport);
                        fieldSb = new StringBuilder();
                        continue;
                    }
                    fieldSb = new StringBuilder();
                }
            } else {
                fieldSb.append(chr);
            }
        }
        // 当前字段还存在
        if (fieldSb.length() > 0
                && !numberPattern.matcher(fieldSb.toString()).matches()
                && fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
            currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums, isReport);
        }
        // By now handleRefField has removed the calculation-field codes from refFieldNums.
        currentCalField.setRefEntityFields(refFieldNums);
        currentCalField.setRefCalculateFields(refCalFields);
        // The order is one above the highest referenced calculation field; e.g. references with
        // orders 0 and 2 give 3, and no references give 1.
        currentOrder++;
        currentCalField.setOrder(currentOrder);
    }

    /**
     * Splits the fields into those with a non-null refCalculateFields and non-empty
     * refEntityFields, and the rest. When the largest order among the rest is at least the
     * smallest order in the first group, every field in that group shifts up by maxOrder -
     * minOrder, or by 1 when they are equal. For example, min 1 and max 3 give a shift of 2. If
     * the rest is empty or its maximum is below the minimum, nothing moves.
     */
    private void handleRefPreIndexOrder(List<WarnCalFieldBo> calculateFieldBos) {
        List<WarnCalFieldBo> refPreIndexCalFields = calculateFieldBos.stream().filter(calField -> calField.getRefCalculateFields() != null && !calField.getRefEntityFields().isEmpty()).collect(Collectors.toList());
        if (refPreIndexCalFields.isEmpty()) {
            return;
        }
        // get() cannot fail here because the list was checked to be non-empty just above.
        Integer minOrder = refPreIndexCalFields.stream().map(WarnCalFieldBo::getOrder).min(Integer::compareTo).get();
        calculateFieldBos.stream().filter(calField -> calField.getRefCalculateFields() == null || calField.getRefEntityFields().isEmpty()).max(Comparator.comparing(WarnCalFieldBo::getOrder))
                .ifPresent(maxOrderCalFiled -> {
                    Integer maxOrder = maxOrderCalFiled.getOrder();
                    int offset = 1;
                    if (maxOrder >= minOrder) {
                        if (maxOrder.equals(minOrder)) {
                            offset = 1;
                        } else {
                            offset = maxOrder - minOrder;
                        }
                        for (WarnCalFieldBo refPreIndexCalField : refPreIndexCalFields) {
                            refPreIndexCalField.setOrder(refPreIndexCalField.getOrder() + offset);
                        }
                    }
                });
    }

    @ExcludeFromJacocoGeneratedReport
    private int handleRefField(StringBuilder fieldSb, int currentOrder, Map<String, WarnCalFieldBo> calFieldMap,
                               List<WarnCalFieldBo> refCalFields, List<String> refFieldNums, boolean isReport) {
        // Strips the surrounding $, so $f1$ gives f1. Codes that are not calculation fields stay
        // in refFieldNums as entity references.
        String newFieldNum = fieldSb.substring(1, fieldSb.length() - 1);
        WarnCalFieldBo calField = calFieldMap.get(newFieldNum);
        if (calField != null) {

            // 删除refFieldNums中的数据
            refCalFields.add(calField);
            // Keeps the highest order among the referenced calculation fields seen so far.
            currentOrder = calField.getOrder() > currentOrder ? calField.getOrder() : currentOrder;
            refFieldNums.remove(newFieldNum);
        }
        return currentOrder;
    }

    /**
     * 处理字段计算依赖关系
     * 1. 当前字段不可以引用比自己order大或order相等的字段，否则order等于被引用字段order+1
     * 2. 根据引用链查找rings，如果不存在，则视为正常。如果存在，提示循环引用
     */
    @ExcludeFromJacocoGeneratedReport
    private void addCalFieldOrder(List<String> refLinks, WarnCalFieldBo currentField, List<WarnCalFieldBo> calculateFields, List<List<String>> rings) {
        // Depth-first walk over the fields that reference currentField. Example: if edited field C
        // with order 1 is referenced by A with order 1, A becomes 2 and refLinks becomes [C, A].
        // If C also references A, the walk from A reaches C again; refLinks becomes [C, A, C] and
        // is recorded as a ring.
        for (WarnCalFieldBo calField : calculateFields) {
            List<WarnCalFieldBo> refCalculateFields = calField.getRefCalculateFields();
            if (refCalculateFields == null || refCalculateFields.isEmpty() || (HRStringUtils.equals(currentField.getFieldNumber(), calField.getFieldNumber()))) {
                continue;
            }
            // 判断refCalculateFields是否存在currentField
            Optional<WarnCalFieldBo> refFieldOp = refCalculateFields.stream().filter(field -> HRStringUtils.equals(field.getFieldNumber(), currentField.getFieldNumber())).findAny();
            if (refFieldOp.isPresent()) {
                int order = calField.getOrder();
                if (order <= currentField.getOrder()) {
                    calField.setOrder(currentField.getOrder() + 1);
                }

                // Once the links already hold a repeat, later matching fields still have their
                // order raised but are not followed further.
                if (refLinks.stream().distinct().count() != refLinks.size()) {
                    continue;
                }
                refLinks.add(calField.getFieldName().getLocaleValue());
                if (refLinks.stream().distinct().count() != refLinks.size()) {
                    rings.add(refLinks);
                    continue;
                }
                addCalFieldOrder(refLinks, calField, calculateFields, rings);
            }
        }
    }

    /**
     * Deserialises the parameter on each call, giving an object separate from the one read in
     * afterCreateNewData; it returns null when a new field is being created.
     */
    private WarnCalFieldBo getCurrentCalField() {
        String currentCalFieldStr = (String) this.getView().getFormShowParameter().getCustomParam("currentCalField");
        if (HRStringUtils.isEmpty(currentCalFieldStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
    }
}
