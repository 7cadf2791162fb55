/*
 * Runs the advanced-condition formula editor on a warning scheme form. Operator buttons and the
 * editor's own custom event put the condition text into the model field "adconditionviewexpr". On
 * save the text is parsed, trial-run with sample values and, if the result is Boolean, packed as a
 * calculated field and handed to the save operation. The page cache is the shared state: field
 * lists, name and number maps, base data and enum maps, the calculated field list, and the current
 * condition field under "CACHE_CURRENT_AD_CONDITION_FIELD". That cache entry is filled before
 * binding and after each successful save, and read when the editor is built after binding.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeAdConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums.ConditionEditorKeyEnum;
import kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums.OperatorEnum;

/**
 * 预警方案中高级条件编辑页面，操作初始化
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeAdFilterEditPlugin extends HRDataBaseEdit implements WarnSchemeFieldConstants, WarnCalFieldConstants, WarnSchemeAdConditionConstants {

    private static final Log LOG = LogFactory.getLog(WarnSchemeAdFilterEditPlugin.class);

    /**
     * Delimiters that split a run expression into tokens in parseCalFieldRef; the double quote
     * also switches quote mode on and off.
     */
    private static final Set<Character> SPECIAL_CHAR = Sets.newHashSet('[', ']', '+', '-', '*', '/',
            '(', ')', '"', ',', ' ', '=', '>', '<', '!', '\"');
    /**
     * Matches a whole signed integer or decimal token such as "-12" or "+3.5", so numeric literals
     * are never taken as field references; "3." or ".5" do not match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");

    /**
     * Button keys registered for clicks; each key has an entry in OPERATOR_MAP, and click handles
     * only Button controls whose key starts with "oper_".
     */
    private static final String[] BTN_KEY_ARRAY = {"oper_plus", "oper_subtract", "oper_multiply",
            "oper_divide", "oper_gt", "oper_lt", "oper_gtorequal", "oper_ltorequal", "oper_unequal",
            "oper_equal", "oper_leftparenthesis", "oper_rightparenthesis", "oper_dublequotationmark",
    "oper_and", "oper_or"};
    /**
     * Text inserted at the editor cursor for each button. Operators are padded with spaces so
     * tokens stay apart, the parentheses are padded only on the outer side, and the quotation
     * button inserts an empty pair of double quotes.
     */
    private static final Map<String, String> OPERATOR_MAP = ImmutableMap.<String, String>builder()
            .put("oper_plus", " + ")
            .put("oper_subtract", " - ")
            .put("oper_multiply", " * ")
            .put("oper_divide", " / ")
            .put("oper_gt", " > ")
            .put("oper_lt", " < ")
            .put("oper_gtorequal", " >= ")
            .put("oper_ltorequal", " <= ")
            .put("oper_unequal", " != ")
            .put("oper_equal", " = ")
            .put("oper_leftparenthesis", " (")
            .put("oper_rightparenthesis", ") ")
            .put("oper_dublequotationmark", "\"\"")
            .put("oper_and", " and ")
            .put("oper_or", " or ")
            .build();

    /**
     * Supplies random sample numbers for the trial run in getDefaultValMap.
     */
    private final Random rand = new SecureRandom();

    /**
     * Parses the condition text, maps field numbers to names and trial-runs expressions.
     */
    private final FunctionSubPageService functionSubPageService = new FunctionSubPageService();

    /**
     * Registers click handling for all operator buttons; an exception from either step is logged
     * and not rethrown.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            this.addClickListeners(WarnSchemeAdFilterEditPlugin.BTN_KEY_ARRAY);
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    /**
     * Fills the cached current condition field before binding, because initFormulaEditor, run
     * after binding, reads it from the page cache.
     */
    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            this.updateAdConditionCache();
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            this.initFormulaEditor();
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        try {
            super.propertyChanged(args);
            String fieldKey = args.getProperty().getName();
            if (HRStringUtils.equals("warnscene", fieldKey)) {
                Object oldValue = args.getChangeSet()[0].getOldValue();
                // The editor is rebuilt whenever the scene changes, including a switch from one
                // scene to another.
                if (!Objects.equals(oldValue, args.getChangeSet()[0].getNewValue())) {
					this.refreshFormulaEdit();
				}
            }
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    /**
     * Controls without the "oper_" prefix, or that are not Buttons, go only to the superclass
     * handler.
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control source = (Control) evt.getSource();
            String key = source.getKey();
            if (key.startsWith("oper_") && source instanceof Button) {
                Button button = (Button) source;
                addOperationToEditor(button);
            }
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    /**
     * Only the "save" operation is intercepted; beforeSave may cancel it when the condition fails
     * validation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            if ("save".equals(operateKey)) {
                beforeSave(args, op);
            }
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    /**
     * After a successful save the cache is reloaded from the stored scheme, so the editor and
     * later saves work from the saved field; a failed save leaves the cache unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        try {
            super.afterDoOperation(afterDoOperationEventArgs);
            AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
            String operateKey = op.getOperateKey();
            if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                updateAdConditionCache();
            }
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    /**
     * The condition editor reports its current text through a custom event keyed
     * "conditioneditor"; the text arrives as the raw event argument string.
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        try {
            String key = eventArgs.getKey();
            String args = eventArgs.getEventArgs();
            if ("conditioneditor".equals(key)) {
                updateOriginalExp(args);
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * Writes the editor text into the model only when it differs from the current value, so an
     * unchanged text causes no model write.
     */
    private void updateOriginalExp(String args) {
        Object originalExp = this.getModel().getValue("adconditionviewexpr");
        if (!HRStringUtils.equals((String) originalExp, args)) {
            this.getModel().setValue("adconditionviewexpr", args);
        }
    }

    /**
     * A valid condition is serialized to JSON and passed to the operation as a variable; an empty
     * condition removes the cached current field instead. A KDBizException cancels the save and
     * shows its message; any other exception reaches beforeDoOperation, which logs it without
     * cancelling.
     */
    private void beforeSave(BeforeDoOperationEventArgs args, AbstractOperate op) {
        try {
            WarnCalFieldBo warnCalFieldBo = buildAdConditionCalFieldBo();
            if (warnCalFieldBo != null) {
                op.getOption().setVariableValue("OP_AD_CONDITION_CAL_FIELD_KEY",
                        SerializationUtils.toJsonString(warnCalFieldBo));
            } else {
                getPageCache().remove("CACHE_CURRENT_AD_CONDITION_FIELD");
            }
        } catch (KDBizException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }


    /**
     * Sends the editor its keyword groups and starting text. The text is the cached field's
     * expression with field numbers turned into names; if that translation throws, the stored view
     * expression is shown unchanged, or empty text when nothing is cached.
     */
    private void initFormulaEditor() {
        CustomControl conditionEditor = this.getView().getControl("conditioneditor");
        Map<String, Object> data = new HashMap<>(16);
        List<Map<String, Object>> fields = this.getFieldListCache();
        data.put("key", getEditorKey(fields));
        String showValue;
            try {
                showValue = getShowConditionExp(fields);
            } catch (Exception e) {
                LOG.error(String.format(Locale.ROOT, "translate_lang_error_id_is_%1$s", getModel().getDataEntity().getPkValue()), e);
                WarnCalFieldBo currentCalField = this.getCurrentCalField();
                if (currentCalField != null) {
					showValue = currentCalField.getViewExpr();
				} else {
					showValue = "";
				}
            }
        data.put("value", showValue);
        // The shown text is copied into the model and the changed flag is reset, so opening the
        // form does not count as an edit; empty text leaves the model untouched.
        if (HRStringUtils.isNotEmpty(showValue)) {
            this.getModel().setValue("adconditionviewexpr", showValue);
            this.getModel().setDataChanged(false);
        }

        // 如果是查看状态
        if (FormulaViewServiceHelper.isViewStatus(getView())) {
            data.put("readOnly", "true");
        }

        data.put("date", String.valueOf(System.currentTimeMillis()));
        conditionEditor.setData(data);
    }

    /**
     * Sends the "refreshKey" method with keywords from the current field list and empty text, then
     * drops the cached current field so the next save builds a new one rather than reusing the old
     * scene's field.
     */
    void refreshFormulaEdit() {
        try {
            CustomControl formulaEditor = this.getView().getControl("conditioneditor");
            Map<String, Object> data = new HashMap<>(16);
            List<Map<String, Object>> fields = this.getFieldListCache();
            data.put("method", "refreshKey");
            data.put("key", getEditorKey(fields));
            data.put("value", "");
            data.put("date", String.valueOf(System.currentTimeMillis()));
            formulaEditor.setData(data);
            getPageCache().remove("CACHE_CURRENT_AD_CONDITION_FIELD");
        } catch (Exception exception) {
            WarnSchemeAdFilterEditPlugin.LOG.error("error:", exception);
        }
    }

    /**
     * Sends an "insertValue" command with the text mapped to the button key; for example
     * "oper_gtorequal" inserts " >= ".
     */
    private void addOperationToEditor(Button button) {
        String key = button.getKey();
        CustomControl formulaEditor = this.getView().getControl("conditioneditor");
        Map<String, String> data = new HashMap<>(16);
        data.put("method", "insertValue");
        String value = OPERATOR_MAP.get(key);
        data.put("value", value);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * Builds three keyword groups: "conditionKey" holds every operator alias, "fieldItemKey" holds
     * each field name in brackets (a field named Age gives "[Age]", one without "fieldName" gives
     * "[null]"), and "textKey" holds the quotation alias.
     */
    private Map<String, Object> getEditorKey(List<Map<String, Object>> fieldList) {
        Map<String, Object> editorKeyMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> keySet = Sets.newHashSetWithExpectedSize(16);
        keySet.addAll(Arrays.stream(OperatorEnum.values()).map(OperatorEnum::getAlias).collect(Collectors.toList()));
        editorKeyMap.put("conditionKey", keySet);
        keySet = Sets.newHashSetWithExpectedSize(16);
        keySet.addAll(fieldList.stream().map(field -> "[" + field.get("fieldName") + "]").collect(Collectors.toList()));
        editorKeyMap.put("fieldItemKey", keySet);
        keySet = Sets.newHashSetWithExpectedSize(16);
        keySet.add(ConditionEditorKeyEnum.QUOT.getAlias());
        editorKeyMap.put("textKey", keySet);
        return editorKeyMap;
    }

    /**
     * Returns an empty list when no field list is cached, so getEditorKey and name translation
     * still work; otherwise the cached JSON is read as a list of maps.
     */
    private List<Map<String, Object>> getFieldListCache() {
        String fieldStr = this.getPageCache().get("CACHE_KEY_FIELD_MAP_LIST");
        if (HRStringUtils.isEmpty(fieldStr)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return SerializationUtils.fromJsonString(fieldStr, List.class);
    }

    /**
     * Uses the stored view expression and falls back to the run expression when it is empty; with
     * no cached field the editor starts empty.
     */
    private String getShowConditionExp(List<Map<String, Object>> fields) {
        WarnCalFieldBo currentCalField = this.getCurrentCalField();
        if (currentCalField == null) {
            return "";
        }
        String viewExpr = currentCalField.getViewExpr();
        if (HRStringUtils.isEmpty(viewExpr)) {
            viewExpr = currentCalField.getExpr();
        }
        return this.functionSubPageService.replaceFieldName(viewExpr, fields);
    }

    /**
     * Returns null when no text is entered or parsing yields no expression. Throws KDBizException
     * with the collected message when parsing or the trial run fails, or when the result is not
     * Boolean. Otherwise it fills the current field from the parse result, links references to
     * existing calculated fields, sets its order and marks the method "normal".
     */
    private WarnCalFieldBo buildAdConditionCalFieldBo() throws KDBizException {
        String viewExpr = (String) this.getModel().getValue("adconditionviewexpr");
        if (HRStringUtils.isEmpty(viewExpr)) {
            return null;
        }
        StringBuilder errorMsg = new StringBuilder();
        Map<String, Object> functionExpr = parseFunctionExpr(errorMsg);
        // Parsing signals failure by returning null with the reason appended to errorMsg.
        if (functionExpr == null) {
            throw new KDBizException(errorMsg.toString());
        }
        String expr = (String) functionExpr.get("expr");
        if (HRStringUtils.isEmpty(expr)) {
            return null;
        }
        String functionViewExpr = (String) functionExpr.get("viewExpr");
        // Copied into a mutable list because handleRefField removes numbers that turn out to be
        // calculated fields.
        final List<String> refFieldNums = new ArrayList<>((Set<String>) functionExpr.get("refFieldNums"));
        final Map<String, Object> defaultValMap = getDefaultValMap(refFieldNums);
        Object executeResult = preExecuteExpr(functionViewExpr, defaultValMap, errorMsg);
        // A null result with no message is not thrown here; it fails the Boolean check below
        // instead.
        if (executeResult == null && errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
        // Only a Boolean trial result is accepted; any other type, or null, raises the localized
        // message.
        if (!(executeResult instanceof Boolean)) {
            throw new KDBizException(ResManager.loadKDString("仅维护布尔类型的高级条件，请修改后重试。",
                    "WarnSchemeAdFilterEditPlugin_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
        }
        WarnCalFieldBo currentCalField = getCurrentCalField();
        currentCalField = setCurrentCalculateField(currentCalField, functionExpr);
        // Existing calculated fields come from the page cache; with none cached the list stays
        // empty and only entity references are recorded.
        String calculateStr = this.getPageCache().get("CACHE_KEY_CAL_FIELD_LIST");
        List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(calculateStr)) {
            calculateFieldBos = JSON.parseArray(calculateStr, WarnCalFieldBo.class);
        }
        handleCalculateRefFieldAndOrder(currentCalField, calculateFieldBos, refFieldNums);
        currentCalField.setCalMethod("normal");
        return currentCalField;
    }

    /**
     * Gathers the editor text and the cached name-to-number, base data and enum maps, using empty
     * maps when the last two are not cached. Callers read "expr", "viewExpr", "runExpr",
     * "isUseFunc" and "refFieldNums" from the returned map.
     */
    private Map<String, Object> parseFunctionExpr(StringBuilder errorMsg) {
        String viewExpr = (String) this.getModel().getValue("adconditionviewexpr");
        String fieldStr = getPageCache().get("CACHE_KEY_FIELD_NAME_TO_NUMBER_MAP");
        String baseDataMapStr = getPageCache().get("CACHE_LEFT_TREE_BASE_DATA_MAP");
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
            baseDataMap = SerializationUtils.fromJsonString(baseDataMapStr, Map.class);
        }
        String enumEntityNumMapStr = getPageCache().get("CACHE_LEFT_TREE_ENUM_MAP");
        Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(enumEntityNumMapStr)) {
            enumEntityNumMap = SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
        }
        return functionSubPageService.parseFunctionExpr(errorMsg, viewExpr, fieldStr, baseDataMap, enumEntityNumMap);
    }

    /**
     * Builds one sample value per referenced field so the expression can be trial-run without real
     * data. Numbers ending in ".id" get no entry, and so does any type outside the switch. An
     * empty or null list gives an empty map without reading the cache.
     */
    private Map<String, Object> getDefaultValMap(List<String> refFieldNums) {
        if (refFieldNums == null || refFieldNums.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
        String fieldMapStr = getPageCache().get("CACHE_KEY_FIELD_NUMBER_TO_IDENTITY_MAP");
        // Each referenced number is looked up here by its full number, suffix included.
        Map<String, Map<String, Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);
        for (String refFieldNum : refFieldNums) {
            if (refFieldNum.endsWith(".id")) {
                continue;
            }
            Map<String, Object> field = fieldMap.get(refFieldNum);
            String type = (String) field.get("valueType");
            String baseDataNum = (String) field.get("baseDataNum");
            // For example "dept.name" with a base data number takes its type from that entity's
            // primary key; without a base data number, or with another suffix, the field's own
            // "valueType" is used.
            boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum) &&
                    (refFieldNum.endsWith(".name") || refFieldNum.endsWith(".number"));
            DataTypeEnum typeEnum;
            if (isBaseData) {
                String idType = getBaseDataIdType(baseDataNum);
                typeEnum = DataTypeEnum.of(idType);
            } else {
                typeEnum = DataTypeEnum.of(type);
            }
            // Values only need the right type: a fixed text sample for STRING and LOCALESTRING,
            // the current time for DATETIME, random int, long or double for INTEGER, LONG and
            // BIGDECIMAL, and the string "1" for BOOLEAN.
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
                    defaultValMap.put(refFieldNum, "1");
                    break;
                default:break;
            }
        }
        return defaultValMap;
    }

    /**
     * Reads the primary key property type from entity metadata: primitive or boxed long gives
     * "long", any other type gives "string", and the result goes to DataTypeEnum.of.
     */
    private String getBaseDataIdType(String baseDataNum) {
        final Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        if (propertyType == long.class || propertyType == Long.class) {
            return "long";
        }
        return "string";
    }

    /**
     * Trial-runs the view expression with the sample parameters, naming
     * ReportFunctionExecuteService as the executor class; failures come back as text in errorMsg.
     */
    private Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg) {
        return this.functionSubPageService.preExecuteExpr(
                expr, paramMap, errorMsg, ReportFunctionExecuteService.class.getName());
    }

    /**
     * Returns null when no current condition field is cached; each call parses a new object from
     * the cached JSON.
     */
    private WarnCalFieldBo getCurrentCalField() {
        String currentCalFieldStr = this.getPageCache().get("CACHE_CURRENT_AD_CONDITION_FIELD");
        if (HRStringUtils.isEmpty(currentCalFieldStr)) {
            return null;
        }

        return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
    }

    /**
     * With no cached field, creates one with the localized condition name, the fixed number,
     * selected, index 0 and source "warnscheme". Otherwise renames the cached one and rebuilds its
     * title as "name | number", keeping its other settings. Either way the value type is Boolean,
     * both expressions come from the parse result, and the type is "complex" when functions are
     * used, else "simple".
     */
    private WarnCalFieldBo setCurrentCalculateField(WarnCalFieldBo currentCalField, Map<String, Object> exprMap) {
        LocaleString name = ResManager.getLocaleString(
                AD_CONDITION_CAL_FIELD_NAME.getDescription(),
                AD_CONDITION_CAL_FIELD_NAME.getResourceID(),
                AD_CONDITION_CAL_FIELD_NAME.getSystemType());
        if (currentCalField == null) {
            currentCalField = new WarnCalFieldBo(name, "AD_CONDITION_CAL_FIELD_NUMBER");
            currentCalField.setSelected(true);
            currentCalField.setIndex(0);
            currentCalField.setSource("warnscheme");
        } else {
            currentCalField.setFieldName(name);
            currentCalField.setFieldNumber("AD_CONDITION_CAL_FIELD_NUMBER");
            currentCalField.setTitle(currentCalField.getFieldName().getLocaleValue() + " | " + currentCalField.getFieldNumber());
        }
        String runExpr = (String) exprMap.get("runExpr");
        String viewExpr = (String) exprMap.get("viewExpr");
        // Cast to primitive boolean, so the parse result must contain "isUseFunc".
        boolean isUseFunc = (boolean) exprMap.get("isUseFunc");
        currentCalField.setValueType(DataTypeEnum.BOOLEAN.getDataTypeKey());
        currentCalField.setExpr(runExpr);
        currentCalField.setViewExpr(viewExpr);
        if (isUseFunc) {
            currentCalField.setType("complex");
        } else {
            currentCalField.setType("simple");
        }

        String controlType = WarnCalcFieldService.getInstance().getControlTypeByValueType(DataTypeEnum.BOOLEAN.getDataTypeKey());
        currentCalField.setControlType(controlType);
        return currentCalField;
    }

    private void handleCalculateRefFieldAndOrder(WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calculateFieldBos, List<String> refFieldNums) {
        parseCalFieldRef(currentCalField.getExpr(), currentCalField, calculateFieldBos, refFieldNums);
    }

    /**
     * Scans the run expression one character at a time, ending a token at each SPECIAL_CHAR. A
     * token is dropped when its delimiter is '(' (a function name), when quote mode is on after
     * that delimiter is applied, or when it is a number. A kept token wrapped in $, like "$F1$",
     * is checked as a calculated field reference. The field's order becomes one more than the
     * highest referenced order: orders 2 and 5 give 6, none gives 1.
     */
    private void parseCalFieldRef(String parsedExpr, WarnCalFieldBo currentCalField,
                                     List<WarnCalFieldBo> calculateFieldBos,
                                     List<String> refFieldNums) {
        // With no cached calculated fields and no entity references, nothing is recorded and the
        // field's order and reference lists keep their previous values.
        if (calculateFieldBos.isEmpty() && refFieldNums.isEmpty()) {
            return;
        }
        // Duplicate field numbers in the cached list make toMap throw IllegalStateException.
        Map<String, WarnCalFieldBo> calFieldMap = calculateFieldBos.stream().collect(Collectors.toMap(WarnCalFieldBo::getFieldNumber, field -> field));
        int currentOrder = 0;
        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithExpectedSize(16);
        char[] exprArr = parsedExpr.toCharArray();
        StringBuilder fieldSb = new StringBuilder();
        boolean isQuotation = false;
        for (char chr : exprArr) {
            if (SPECIAL_CHAR.contains(chr)) {
                if (chr == '\"') {
                    isQuotation = !isQuotation;
                }
                if (fieldSb.length() > 0) {
                    if (chr == '(' || isQuotation || NUMBER_PATTERN.matcher(fieldSb.toString()).matches()) {
                        fieldSb = new StringBuilder();
                        continue;
                    }
                    if (fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
                        currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums);
                        fieldSb = new StringBuilder();
                    } else {
                        fieldSb = new StringBuilder();
                    }
                }
                continue;
            }
            fieldSb.append(chr);
        }
        // The last token has no closing delimiter, so it is checked here; no quote or '(' test
        // applies, as in an expression ending with "and $F2$".
        if (fieldSb.length() > 0 && !NUMBER_PATTERN.matcher(fieldSb.toString()).matches() && fieldSb.toString().startsWith("$")
                && fieldSb.toString().endsWith("$")) {
            currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums);
        }
        currentCalField.setRefEntityFields(refFieldNums);
        currentCalField.setRefCalculateFields(refCalFields);
        currentOrder++;
        currentCalField.setOrder(currentOrder);
    }

    /**
     * Strips the $ signs, so "$F1$" becomes "F1". A cached calculated field with that number is
     * recorded, the higher of its order and the running order is kept, and the number leaves the
     * entity reference list. Unknown numbers change nothing; a field referenced twice is added
     * twice.
     */
    private int handleRefField(StringBuilder fieldSb, int currentOrder,
                               Map<String, WarnCalFieldBo> calFieldMap, List<WarnCalFieldBo> refCalFields,
                               List<String> refFieldNums) {
        String newFieldNum = fieldSb.substring(1, fieldSb.length() - 1);
        WarnCalFieldBo calField = calFieldMap.get(newFieldNum);
        if (calField != null) {
            refCalFields.add(calField);
            currentOrder = calField.getOrder() > currentOrder ? calField.getOrder() : currentOrder;
            refFieldNums.remove(newFieldNum);
        }
        return currentOrder;
    }

    /**
     * For a copy, opened with custom param "iscopy" true, the source scheme is loaded by the show
     * parameter's pk id; otherwise the form's own data is used. A null id, or one whose string
     * form is "0", or a missing warning scene loads nothing. Only the first loaded calculated
     * field is cached as the current condition.
     */
    private void updateAdConditionCache() {
        DynamicObject schemeDy = this.getModel().getDataEntity();
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Boolean isCopy = (Boolean)showParameter.getCustomParam("iscopy");
        Object id;
        if (isCopy != null && isCopy) {
            id = showParameter.getPkId();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnscheme");
            schemeDy = helper.loadSingle(id);
        } else {
            id = schemeDy.getPkValue();
        }
        if (id != null && !"0".equals(String.valueOf(id))) {
            DynamicObject warnScene = schemeDy.getDynamicObject("warnscene");
            if (warnScene != null) {
                List<WarnCalFieldBo> warnCalFieldBos = WarnCalcFieldService.getInstance().loadAllSchemeCalFieldsForBo(warnScene, schemeDy);
                if (!warnCalFieldBos.isEmpty()) {
                    if (isCopy != null && isCopy) {
                        // On copy each field's id is set to null, so the cached field carries no
                        // id from the source scheme.
                        warnCalFieldBos = warnCalFieldBos.stream().peek(calField -> calField.setId(null)).collect(Collectors.toList());
                    }
                    this.getPageCache().put("CACHE_CURRENT_AD_CONDITION_FIELD", SerializationUtils.toJsonString(warnCalFieldBos.get(0)));
                }
            }
        }
    }
}
