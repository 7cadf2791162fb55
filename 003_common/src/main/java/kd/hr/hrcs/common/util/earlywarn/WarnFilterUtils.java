/*
 * Converts an early-warning rule's stored condition settings into one QFilter.
 * condition2QFilter4Warn deserializes the condition list and its logic expression. It turns each
 * condition into a filter with condition2QFilter, which chooses a branch by operator, complex
 * type, control type and value type, and hands relative-date operators to date2QFilter. Each
 * filter's text replaces that condition's placeholder in the expression, and the finished string
 * is parsed again. encodeQFilter masks characters before the text is produced, and decodeQFilter
 * restores them on the reparsed tree. It also turns date strings back into dates for the fields
 * recorded in the shared dateParamList.
 */
package kd.hr.hrcs.common.util.earlywarn;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.enums.FilterOperatorEnum;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;

/**
 * 预警规则 条件转换工具类
 */
public class WarnFilterUtils {

    /**
     * 日志记录器
     */
    private static final Log LOG = LogFactory.getLog(WarnFilterUtils.class);
    public static final String LOGIC_ALL_AND = "0";
    public static final String LOGIC_ALL_OR = "1";
    public static final String LOGIC_CUSTOM = "2";


    public static final String AND = "AND";
    public static final String OR = "OR";

    public static final String LEFT_BRACKET_STR = "(";
    public static final String RIGHT_BRACKET_STR = ")";

    /**
     * Maps the codes of simple comparison operators to QFilter operator text, for the fallback
     * branch of condition2QFilter.
     */
    private static final Map<String, String> COMMON_OPERATOR_MAP =
        ImmutableMap.<String, String>builder().put(FilterOperatorEnum.LESS_THAN.getValue(), "<")
            .put(FilterOperatorEnum.GREATER_THAN.getValue(), ">")
            .put(FilterOperatorEnum.LESS_OR_EQUAL.getValue(), "<=")
            .put(FilterOperatorEnum.GREATER_OR_EQUAL.getValue(), ">=").put(FilterOperatorEnum.EQUAL.getValue(), "=")
            .put(FilterOperatorEnum.NOT_EQUAL.getValue(), "!=").put(FilterOperatorEnum.IS_NULL.getValue(), "is null")
            .put(FilterOperatorEnum.IS_NOT_NULL.getValue(), "is not null").build();

    /**
     * Operators that compare a date field against a window relative to today; for these the
     * configured value is ignored and the field is recorded as a date parameter.
     */
    private static final Set<String> DATE_OP_SET =
        Sets.newHashSet(FilterOperatorEnum.TODAY.getValue(), FilterOperatorEnum.LESS_OR_EQUALS_TODAY.getValue(),
            FilterOperatorEnum.GREATER_OR_EQUALS_TODAY.getValue(), FilterOperatorEnum.YESTERDAY.getValue(),
            FilterOperatorEnum.TOMORROW.getValue(), FilterOperatorEnum.THIS_WEEK.getValue(),
            FilterOperatorEnum.LAST_WEEK.getValue(), FilterOperatorEnum.NEXT_WEEK.getValue(),
            FilterOperatorEnum.THIS_MONTH.getValue(), FilterOperatorEnum.LAST_MONTH.getValue(),
            FilterOperatorEnum.NEXT_MONTH.getValue(), FilterOperatorEnum.LAST3MONTH.getValue(),
            FilterOperatorEnum.NEXT3MONTH.getValue(), FilterOperatorEnum.THIS_QUARTER.getValue(),
            FilterOperatorEnum.LAST_QUARTER.getValue(), FilterOperatorEnum.NEXT_QUARTER.getValue(),
            FilterOperatorEnum.THIS_YEAR.getValue(), FilterOperatorEnum.LAST_YEAR.getValue(),
            FilterOperatorEnum.NEXT_YEAR.getValue(), FilterOperatorEnum.LAST1MONTH.getValue(),
            FilterOperatorEnum.NEXT1MONTH.getValue(), FilterOperatorEnum.LESS_TODAY.getValue(),
            FilterOperatorEnum.GREATER_TODAY.getValue(), FilterOperatorEnum.LAST3DAY.getValue(),
            FilterOperatorEnum.LAST7DAY.getValue(), FilterOperatorEnum.LAST15DAY.getValue(),
            FilterOperatorEnum.LAST60DAY.getValue(), FilterOperatorEnum.MONTH2TODAY.getValue(),
            FilterOperatorEnum.YEAR2TODAY.getValue());

    /**
     * 条件配置生成预警筛选条件
     *
     * @param conditionJson 条件配置
     * @param queryFieldBoJson 查询字段配置
     * @return 筛选条件，解析失败时返回恒真条件
     */
    public static QFilter condition2QFilter4Warn(String conditionJson, String queryFieldBoJson) {
        // Everything from deserialization to the final parse is inside this try. Malformed JSON, a
        // null expression, a business exception for a bad date or a NumberFormatException all end
        // in the catch below.
        try {
            WarnBaseConditionReturnVo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, WarnBaseConditionReturnVo.class);
            List<WarnBaseConditionBo> conditionList = ruleConditionInfo.getBaseConditionBos();
            // An empty or absent condition list yields null rather than the always-true filter, so
            // callers must handle both.
            if (CollectionUtils.isEmpty(conditionList)) {
                return null;
            }
            // Filled by condition2QFilter with field names whose values are dates. decodeQFilter
            // reads it after reparsing, when those values have become strings again.
            List<String> dateParamList = new ArrayList<>(conditionList.size());
            List<WarnQueryFieldBo> queryFieldBos = JSONArray.parseArray(queryFieldBoJson, WarnQueryFieldBo.class);
            // The expression names conditions by placeholders, and each one is replaced below by
            // the text of its filter.
            String expressStr = ruleConditionInfo.getLogicExpressStr();
            // 条件表达式
            for (int i = 0; i < conditionList.size(); i++) {
                QFilter qFilter = condition2QFilter(conditionList.get(i), queryFieldBos, dateParamList);
                // When a condition yields no filter, its placeholder is left in the expression
                // unchanged.
                if (qFilter != null) {
                    // 特殊字符需要进行编码
                    encodeQFilter(qFilter);
                    String filterStr = qFilter.toString();
                    // The placeholder is zero-padded to two digits: index 0 gives "T01", index 8
                    // gives "T09" and index 11 gives "T12". String.replace swaps every occurrence.
                    String re = i < 9 ? "T0" + (i + 1) : "T" + (i + 1);
                    expressStr = expressStr.replace(re, filterStr);
                }
            }
            // QFilter.of parses the combined text into a filter tree, which decodeQFilter then
            // restores in place.
            return decodeQFilter(QFilter.of(expressStr), dateParamList);
        }
        catch (Exception exception) {
            LOG.error("error:", exception);
            // On any failure the error is logged and a filter that matches every row is returned.
            return QFilter.of("1 = 1 ");
        }
    }

    /**
     * 过滤器转换
     *
     * @param qFilter 过滤器
     */
    private static void encodeQFilter(QFilter qFilter) {
        // Masks property names and the empty-value marker so the filter's text form survives
        // parsing by QFilter.of. It works in place and recurses into nested filters.
        if (null == qFilter) {
            return;
        }
        //编码：“_”替换为“ENCODE_ENCODE”，“δ”替换为“__”
        String property = qFilter.getProperty();
        if (property.contains("_")) {
            // The order matters: underscores are masked first, so the "__" written for δ next is
            // the only double underscore. For example "a_bδc" becomes "aENCODE_ENCODEb__c".
            property = property.replaceAll("_", "ENCODE_ENCODE");
        }
        if (property.contains("δ")) {
            property = property.replaceAll("δ", "__");
        }
        qFilter.__setProperty(property);
        //替换空值标记为编码字符串
        if (qFilter.getValue() instanceof String) {
            String value = qFilter.getValue().toString();
            if (value.contains(QEmptyValue.value.toString())) {
                qFilter.__setValue(value.replaceAll(QEmptyValue.value.toString(), ComplexConstant.ENCODE_EMPTY));
            }
        }
        //递归子元素
        List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
        if (!CollectionUtils.isEmpty(nestList)) {
            for (QFilter.QFilterNest qFilterNest : nestList) {
                encodeQFilter(qFilterNest.getFilter());
            }
        }
    }

    /**
     * 过滤器转换
     *
     * @param qFilter 过滤器
     */
    private static QFilter decodeQFilter(QFilter qFilter, List<String> dateParamList) {
        // Reverses encodeQFilter on the parsed tree and returns the same instance. Both masks
        // contain "_", so a property without one has nothing to restore.
        String property = qFilter.getProperty();
        if (property.contains("_")) {
            // "__" must become δ before ENCODE_ENCODE becomes "_". In the other order, an original
            // "a__b" would come back as "a__b" and then wrongly turn into "aδb".
            property = property.replaceAll("__", "δ");
            property = property.replaceAll("ENCODE_ENCODE", "_");
        }
        qFilter.__setProperty(property);
        //还原空值标记
        if (qFilter.getValue() instanceof String) {
            String value = qFilter.getValue().toString();
            // A value equal to the marker becomes the QEmptyValue object itself, while a longer
            // string only gets its masked markers back as text.
            if (value.equals(QEmptyValue.value.toString())) {
                qFilter.__setValue(QEmptyValue.value);
            } else if (value.contains(ComplexConstant.ENCODE_EMPTY)) {
                qFilter.__setValue(value.replaceAll(ComplexConstant.ENCODE_EMPTY, QEmptyValue.value.toString()));
            }
            // `value` still holds the string read before the marker handling. A value that does
            // not parse as yyyy-MM-dd keeps its string form because the ParseException is ignored.
            if (dateParamList.contains(property)) {
                try {
                    qFilter.__setValue(HRDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                }
                // CHECKSTYLE:OFF
                catch (ParseException ignored) {
                }
            }
        }
        //递归子元素
        List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
        if (!CollectionUtils.isEmpty(nestList)) {
            for (QFilter.QFilterNest qFilterNest : nestList) {
                decodeQFilter(qFilterNest.getFilter(), dateParamList);
            }
        }
        return qFilter;
    }


    /**
     * 将单条条件转换成查询条件
     * @param conditionInfo 条件信息
     * @param queryFieldBos 字段列表
     * @return QFilter
     */
    public static QFilter condition2QFilter(WarnBaseConditionBo conditionInfo, List<WarnQueryFieldBo> queryFieldBos, List<String> dateParamList) {

        // param starts as the configured field key and is rewritten below according to the
        // condition's source and whether the field is base data.
        String param = conditionInfo.getRuleValue();
        String opt = conditionInfo.getOperator();
        String value = conditionInfo.getSelectValue();
        String valueType = conditionInfo.getValueType();
        String complexType = conditionInfo.getComplexType();
        // Base-data fields (admin org, base data, historical base data) are compared on their id
        // sub-field in most branches.
        boolean isBaseData = isBaseData(complexType);
        boolean isMultiCombo = isMultiEnum(conditionInfo.getControlType());
        // For multi-select combo fields, equal and in become contains, and their negations become
        // not contains. The contains branches then match comma-wrapped values with like patterns.
        if (isMultiCombo){
            if (FilterOperatorEnum.EQUAL.getValue().equals(opt) || FilterOperatorEnum.IN.getValue().equals(opt)){
                opt = FilterOperatorEnum.CONTAINS.getValue();
            }else if (FilterOperatorEnum.NOT_EQUAL.getValue().equals(opt) || FilterOperatorEnum.NOT_IN.getValue().equals(opt)){
                opt = FilterOperatorEnum.NOT_CONTAINS.getValue();
            }
        }
        MainEntityType baseDataEntityType = null;
        if (isBaseData) {
            // The referenced entity's metadata is read only for its primary key. A LongProp key
            // makes the in, not in and comparison branches parse values as longs.
            baseDataEntityType = EntityMetadataCache.getDataEntityType(conditionInfo.getBaseDataNumber());
        }
        ISimpleProperty baseDataPrimaryKey = null;
        if (baseDataEntityType != null) {
            baseDataPrimaryKey = baseDataEntityType.getPrimaryKey();
        }

        // '是否'转为'1','0'
        if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(valueType) && "true".equals(value)) {
            value = "1";
        }
        if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(valueType) && "false".equals(value)) {
            value = "0";
        }
        //插件方放自定义字段
        if ("plugin".equals(conditionInfo.getSource())) {
            param = "PLUGIN_FIELD_ALIAS_PREFIX_" + param;
        } else if ("warnObject".equals(conditionInfo.getSource())) {
            for (QueryFieldCommonBo queryFieldCommonBo : queryFieldBos) {
                if (queryFieldCommonBo.getHRFilterParam().equals(param)) {
                    param = queryFieldCommonBo.getFieldAlias();
                }
            }
        }

        // The field is recorded because date2QFilter's LocalDate values turn into text in the
        // expression and must be parsed back during decoding.
        if (DATE_OP_SET.contains(opt)) {
            dateParamList.add(param);
            return date2QFilter(param, opt);
        }
        if (FilterOperatorEnum.STARTS_WITH.getValue().equals(opt)) {
            // Starts-with "abc" becomes like "abc%", and ends-with becomes like "%abc".
            return new QFilter(param, "like", value + "%");
        } else if (FilterOperatorEnum.ENDS_WITH.getValue().equals(opt)) {
            return new QFilter(param, "like", "%" + value);
        } else if (FilterOperatorEnum.IS_NULL.getValue().equals(opt)) {
            if (isBaseData(complexType)) {
                // Base data is also empty when its id equals the empty marker. The last dotted
                // segment is dropped, so "org.name" becomes "org.id".
                return new QFilter(param, "=", QEmptyValue.value).or(new QFilter(removeBaseDataKey(param) + ".id", "=", QEmptyValue.value));
            }
            return new QFilter(param, "=", QEmptyValue.value);
        } else if (FilterOperatorEnum.IS_NOT_NULL.getValue().equals(opt)) {
            // 日期字段特殊处理
            if (DataTypeEnum.DATETIME.getDataTypeKey().equals(valueType)) {
                // Date and base-data fields only need a not-null check. Other fields must also
                // differ from "" and " ".
                return new QFilter(param, "is not null", null);
            } else if (isBaseData(complexType)) {
                // 基础资料特殊处理
                return new QFilter(param, "is not null", null);
            } else {
                return new QFilter(param, "is not null", null).and(new QFilter(param, "!=", "")).and(new QFilter(param, "!=", " "));
            }
        }else if (FilterOperatorEnum.CONTAINS.getValue().equals(opt)) {
            // 基础资料类型进行特殊处理
            if (isBaseData) {
                // 查询Id字段
                param = removeBaseDataKey(param) + ".id";
                // Contains on base data becomes an exact match of the id against the raw value.
                return new QFilter(param, "=", value);
            }
            if (isMultiCombo){
                // For "a,b" the result is 1 = 0 OR like "%,a,%" OR like "%,b,%", which is true
                // when any value matches. A single value "a" falls through to like "%,a,%".
                if (value.contains(",")){
                    String[] split = value.split(",");
                    // 以恒假条件为起点，逐项取或
                    QFilter base = QFilter.of("1 = 0");
                    for (String splitValue : split){
                        base.or(new QFilter(param, "like", "%," + splitValue + ",%"));
                    }
                    return base;
                }
                value = "," + value + ",";
            }
            return new QFilter(param, "like", "%" + value + "%");
        } else if (FilterOperatorEnum.NOT_CONTAINS.getValue().equals(opt)) {
            // 基础资料类型进行取非
            if (isBaseData(complexType)) {
                // 查询Id字段
                param = removeBaseDataKey(param) + ".id";
                // Negated base data is id != value or id empty, so rows with no reference still
                // match.
                return new QFilter(param, "!=", value).or(new QFilter(param, "=", QEmptyValue.value));
            }
            if (isMultiCombo){
                if (value.contains(",")){
                    String[] split = value.split(",");
                    // Starts from 1 = 1 and ANDs a not like for each value, so it is true only
                    // when none of them matches.
                    QFilter base = QFilter.of("1 = 1");
                    for (String splitValue : split){
                        base.and(new QFilter(param, "not like", "%," + splitValue + ",%"));
                    }
                    return base;
                }
                value = "," + value + ",";
            }
            return new QFilter(param, "not like", "%" + value + "%");
        } else if (FilterOperatorEnum.IN.getValue().equals(opt)) {
            // 基础资料类型进行特殊处理
            if (isBaseData(complexType)) {
                // 查询Id字段
                param = removeBaseDataKey(param) + ".id";
            }
            // The value is split on commas, and with a long key or LONG type each piece is parsed,
            // so "1,2" gives [1, 2]. A non-numeric piece throws NumberFormatException.
            if ((baseDataPrimaryKey instanceof LongProp) || DataTypeEnum.LONG.getDataTypeKey().equals(conditionInfo.getValueType())) {
                return new QFilter(param, "in", Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            } else {
                return new QFilter(param, "in", value.split(","));
            }
        } else if (FilterOperatorEnum.NOT_IN.getValue().equals(opt)) {
            // 基础资料类型进行取非
            if (isBaseData(complexType)) {
                // 查询Id字段
                param = removeBaseDataKey(param) + ".id";
            }
            if ((baseDataPrimaryKey instanceof LongProp) || DataTypeEnum.LONG.getDataTypeKey().equals(conditionInfo.getValueType())) {
                return new QFilter(param, "not in", Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList()));
            } else {
                return new QFilter(param, "not in", value.split(","));
            }
        } else {
            // 基础资料类型进行特殊处理
            if (isBaseData(complexType)) {
                // 查询Id字段
                param = removeBaseDataKey(param) + ".id";
            }
            // Numeric types compare as BigDecimal, so "10.5" becomes 10.5; for this branch the
            // operator must be one of COMMON_OPERATOR_MAP's keys.
            if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(conditionInfo.getValueType()) ||
                    DataTypeEnum.INTEGER.getDataTypeKey().equals(conditionInfo.getValueType())||
                    DataTypeEnum.LONG.getDataTypeKey().equals(conditionInfo.getValueType())) {
                return new QFilter(param, COMMON_OPERATOR_MAP.get(opt), new BigDecimal(value));
            } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(conditionInfo.getValueType())) {
                try {
                    // The field is recorded for decoding. A value not in yyyy-MM-dd form raises a
                    // localized business exception.
                    dateParamList.add(param);
                    return new QFilter(param, COMMON_OPERATOR_MAP.get(opt), HRDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                } catch (ParseException e) {
                    throw new KDBizException(ResManager.loadKDString("日期类型转换错误", "HRFilterUtil_0", "hrmp-hbp-business", new Object[0]));
                }
            }
            // Base data with a long key compares its id as a long.
            if (isBaseData(complexType) && ((baseDataPrimaryKey instanceof LongProp) || DataTypeEnum.LONG.getDataTypeKey().equals(conditionInfo.getValueType()))) {
                return new QFilter(param, COMMON_OPERATOR_MAP.get(opt), Long.parseLong(value));
            }
            // Every other case compares the raw string.
            return new QFilter(param, COMMON_OPERATOR_MAP.get(opt), value);
        }
    }

    /**
     * Builds a filter for a window computed from today's date at the moment of the call. dayOfWeek
     * runs from 1 for Monday to 7 for Sunday.
     */
    private static QFilter date2QFilter(String param, String opt) {
        LocalDate date = LocalDate.now();
        int dayOfWeek = date.getDayOfWeek().getValue();
        int year = date.getYear();
        // Months 1–3 give quarter 1, and month 5 gives ceil(1.67) = 2.
        int quarter = (int) Math.ceil(date.getMonthValue() / 3.0);
        FilterOperatorEnum filterOperatorEnum = FilterOperatorEnum.getEnum(opt);
        if (filterOperatorEnum == null) {
            // An operator code unknown to FilterOperatorEnum yields null, which leaves that
            // condition's placeholder in place.
            return null;
        }
        switch (filterOperatorEnum) {
            case TODAY:
                return new QFilter(param, "=", date);
            case LESS_OR_EQUALS_TODAY:
                return new QFilter(param, "<=", date);
            case GREATER_OR_EQUALS_TODAY:
                return new QFilter(param, ">=", date);
            case YESTERDAY:
                return new QFilter(param, "=", date.plusDays(-1));
            case TOMORROW:
                return new QFilter(param, "=", date.plusDays(1));
            case THIS_WEEK:
                // On a Wednesday (3) at day D the window is > D-3 and <= D+4, that is Monday
                // through Sunday. The last and next week windows shift this by 7 days.
                return new QFilter(param, ">", date.plusDays(-dayOfWeek)).and(new QFilter(param, "<=", date.plusDays(7 - dayOfWeek)));
            case LAST_WEEK:
                return new QFilter(param, ">", date.plusDays(-dayOfWeek - 7)).and(new QFilter(param, "<=", date.plusDays(-dayOfWeek)));
            case NEXT_WEEK:
                return new QFilter(param, ">", date.plusDays(-dayOfWeek + 7)).and(new QFilter(param, "<=", date.plusDays(14 - dayOfWeek)));
            case THIS_MONTH:
                // Calendar-month windows are half-open: from the first of a month up to, but not
                // including, the first of the following month.
                return new QFilter(param, ">=", date.withDayOfMonth(1)).and(new QFilter(param, "<", date.plusMonths(1).withDayOfMonth(1)));
            case LAST_MONTH:
                return new QFilter(param, ">=", date.minusMonths(1).withDayOfMonth(1)).and(new QFilter(param, "<", date.withDayOfMonth(1)));
            case NEXT_MONTH:
                return new QFilter(param, ">=", date.plusMonths(1).withDayOfMonth(1)).and(new QFilter(param, "<", date.plusMonths(2).withDayOfMonth(1)));
            case LAST3MONTH:
                // A rolling window from the same day three months back to today, both ends
                // included; java.time clamps month ends, so May 31 minus three months gives the
                // last day of February.
                return new QFilter(param, ">=", date.minusMonths(3)).and(new QFilter(param, "<=", date));
            case NEXT3MONTH:
                return new QFilter(param, ">=", date).and(new QFilter(param, "<=", date.plusMonths(3)));
            case THIS_QUARTER:
                // THIS_QUARTER in Q2 spans Apr 1 to before Jul 1. LAST_QUARTER in Q1 uses quarter
                // 0 (Oct 1 of the previous year), and NEXT_QUARTER in Q4 uses quarters 5 and 6.
                return new QFilter(param, ">=", getQuarterFirstDay(year, quarter)).and(new QFilter(param, "<", getQuarterFirstDay(year, quarter + 1)));
            case LAST_QUARTER:
                return new QFilter(param, ">=", getQuarterFirstDay(year, quarter - 1)).and(new QFilter(param, "<", getQuarterFirstDay(year, quarter)));
            case NEXT_QUARTER:
                return new QFilter(param, ">=", getQuarterFirstDay(year, quarter + 1)).and(new QFilter(param, "<", getQuarterFirstDay(year, quarter + 2)));
            case THIS_YEAR:
                return new QFilter(param, ">=", LocalDate.of(year, 1, 1)).and(new QFilter(param, "<", LocalDate.of(year + 1, 1, 1)));
            case LAST_YEAR:
                return new QFilter(param, ">=", LocalDate.of(year - 1, 1, 1)).and(new QFilter(param, "<", LocalDate.of(year, 1, 1)));
            case NEXT_YEAR:
                return new QFilter(param, ">=", LocalDate.of(year + 1, 1, 1)).and(new QFilter(param, "<", LocalDate.of(year + 2, 1, 1)));
            case LAST1MONTH:
                return new QFilter(param, ">=", date.minusMonths(1)).and(new QFilter(param, "<=", date));
            case NEXT1MONTH:
                return new QFilter(param, ">=", date).and(new QFilter(param, "<=", date.plusMonths(1)));
            case LESS_TODAY:
                return new QFilter(param, "<", date);
            case GREATER_TODAY:
                return new QFilter(param, ">", date);
            case LAST3DAY:
                // LAST3DAY excludes D-3 and covers D-2, D-1 and today, and the 7, 15 and 60 day
                // windows follow the same rule.
                return new QFilter(param, ">", date.plusDays(-3)).and(new QFilter(param, "<=", date));
            case LAST7DAY:
                return new QFilter(param, ">", date.plusDays(-7)).and(new QFilter(param, "<=", date));
            case LAST15DAY:
                return new QFilter(param, ">", date.plusDays(-15)).and(new QFilter(param, "<=", date));
            case LAST60DAY:
                return new QFilter(param, ">", date.plusDays(-60)).and(new QFilter(param, "<=", date));
            case MONTH2TODAY:
                return new QFilter(param, ">=", date.withDayOfMonth(1)).and(new QFilter(param, "<=", date));
            case YEAR2TODAY:
                return new QFilter(param, ">=", date.withDayOfYear(1)).and(new QFilter(param, "<=", date));
            default:
                return null;
        }
    }

    /**
     * 获取季度第一天，季度0表示上一年第四季度，5、6表示下一年第一、二季度
     */
    @ExcludeFromJacocoGeneratedReport
    private static LocalDate getQuarterFirstDay(int year, int quarter) {
        if (quarter == 0) {
            return LocalDate.of(year - 1, 10, 1);
        }
        if (quarter == 1) {
            return LocalDate.of(year, 1, 1);
        }
        if (quarter == 2) {
            return LocalDate.of(year, 4, 1);
        }
        if (quarter == 3) {
            return LocalDate.of(year, 7, 1);
        }
        if (quarter == 4) {
            return LocalDate.of(year, 10, 1);
        }
        if (quarter == 5) {
            return LocalDate.of(year + 1, 1, 1);
        }
        if (quarter == 6) {
            return LocalDate.of(year + 1, 4, 1);
        }
        // date2QFilter never reaches this, since its arguments run from quarter-1 to quarter+2,
        // which is 0 to 6.
        return null;
    }

    /**
     * Cuts off the last dotted segment, so "org.name" gives "org". A param with no dot throws
     * StringIndexOutOfBoundsException.
     */
    private static String removeBaseDataKey(String param) {
        return param.substring(0, param.lastIndexOf("."));
    }

    private static boolean isBaseData(String complexType) {
        return FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType);
    }

    private static boolean isMultiEnum(String controlType) {
        return FieldControlType.MUL_COMBO.getValue().equals(controlType);
    }
}
