/*
 * Builds, for each basic field type key, the ordered list of filter operators a condition control
 * may offer. Fixed operator groups are joined for each type and wrapped as OperatorVo values that
 * hold the operator value and a localized name. getAllOperatorMap creates a new map and new VOs,
 * with names looked up again, on every call.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.enums.FilterOperatorEnum;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnFilterOperatorVo;

/**
 * 预警条件运算符工具：每种基础字段类型可用的运算符，供常用条件控件按字段类型列出运算符。
 */
public class FilterOperatorUtils {

    /**
     * 枚举（下拉）字段的类型标识
     */
    public static final String ENUM_TYPE = "enum";

    /**
     * Null checks are appended last for every type except boolean.
     */
    private static final List<FilterOperatorEnum> NULL_OPS = Lists.newArrayList(FilterOperatorEnum.IS_NULL, FilterOperatorEnum.IS_NOT_NULL);

    /**
     * Equality and ordering comparisons for numbers and date-times.
     */
    private static final List<FilterOperatorEnum> COMPARE_OPS = Lists.newArrayList(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL,
            FilterOperatorEnum.GREATER_THAN, FilterOperatorEnum.GREATER_OR_EQUAL, FilterOperatorEnum.LESS_THAN, FilterOperatorEnum.LESS_OR_EQUAL);

    /**
     * Text matching shares only EQUAL and NOT_EQUAL with the comparison group, and the two groups
     * are never joined.
     */
    private static final List<FilterOperatorEnum> TEXT_OPS = Lists.newArrayList(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL,
            FilterOperatorEnum.CONTAINS, FilterOperatorEnum.NOT_CONTAINS, FilterOperatorEnum.STARTS_WITH, FilterOperatorEnum.ENDS_WITH);

    /**
     * Set membership for base-data and enum fields.
     */
    private static final List<FilterOperatorEnum> SELECT_OPS = Lists.newArrayList(FilterOperatorEnum.IN, FilterOperatorEnum.NOT_IN);

    /**
     * Relative date operators have no case in getOperatorName, so their raw values are shown as
     * names.
     */
    private static final List<FilterOperatorEnum> DATE_OPS = Lists.newArrayList(FilterOperatorEnum.TODAY, FilterOperatorEnum.YESTERDAY,
            FilterOperatorEnum.TOMORROW, FilterOperatorEnum.THIS_WEEK, FilterOperatorEnum.LAST_WEEK, FilterOperatorEnum.NEXT_WEEK,
            FilterOperatorEnum.THIS_MONTH, FilterOperatorEnum.LAST_MONTH, FilterOperatorEnum.NEXT_MONTH, FilterOperatorEnum.THIS_QUARTER,
            FilterOperatorEnum.THIS_YEAR, FilterOperatorEnum.LESS_TODAY, FilterOperatorEnum.GREATER_TODAY);

    private FilterOperatorUtils() {
    }

    /**
     * 所有字段类型的运算符。key：基础字段类型（DataTypeEnum 的值、basedata、enum）；value：该类型可用的运算符
     */
    public static Map<String, List<WarnFilterOperatorVo>> getAllOperatorMap() {
        // A LinkedHashMap keeps the type order. For example, DATETIME gets 6 comparison, 13 date
        // and 2 null operators, 21 in total.
        Map<String, List<WarnFilterOperatorVo>> operatorMap = new LinkedHashMap<>();
        operatorMap.put(DataTypeEnum.STRING.getDataTypeKey(), toVos(TEXT_OPS, NULL_OPS));
        operatorMap.put(DataTypeEnum.LOCALESTRING.getDataTypeKey(), toVos(TEXT_OPS, NULL_OPS));
        operatorMap.put(DataTypeEnum.INTEGER.getDataTypeKey(), toVos(COMPARE_OPS, NULL_OPS));
        operatorMap.put(DataTypeEnum.LONG.getDataTypeKey(), toVos(COMPARE_OPS, NULL_OPS));
        operatorMap.put(DataTypeEnum.BIGDECIMAL.getDataTypeKey(), toVos(COMPARE_OPS, NULL_OPS));
        // Boolean fields get only equals and not-equals, with no null checks.
        operatorMap.put(DataTypeEnum.BOOLEAN.getDataTypeKey(), toVos(Lists.newArrayList(FilterOperatorEnum.EQUAL, FilterOperatorEnum.NOT_EQUAL)));
        operatorMap.put(DataTypeEnum.DATETIME.getDataTypeKey(), toVos(COMPARE_OPS, DATE_OPS, NULL_OPS));
        // Base-data and enum fields get the same membership and null operators.
        operatorMap.put(FieldComplexType.BASE_DATA.getValue(), toVos(SELECT_OPS, NULL_OPS));
        operatorMap.put(ENUM_TYPE, toVos(SELECT_OPS, NULL_OPS));
        return operatorMap;
    }

    @SafeVarargs
    private static List<WarnFilterOperatorVo> toVos(List<FilterOperatorEnum>... groups) {
        // Groups are flattened in argument order, and duplicates would be kept if groups
        // overlapped.
        return Arrays.stream(groups).flatMap(List::stream).map(OperatorVo::new).collect(Collectors.toList());
    }

    /**
     * Operators without a case fall back to their raw value as the display name.
     */
    private static String getOperatorName(FilterOperatorEnum operator) {
        switch (operator) {
            case EQUAL: return ResManager.loadKDString("等于", "FilterOperatorUtils_0", "hrmp-hrcs-warn-formplugin");
            case NOT_EQUAL: return ResManager.loadKDString("不等于", "FilterOperatorUtils_1", "hrmp-hrcs-warn-formplugin");
            case GREATER_THAN: return ResManager.loadKDString("大于", "FilterOperatorUtils_2", "hrmp-hrcs-warn-formplugin");
            case GREATER_OR_EQUAL: return ResManager.loadKDString("大于等于", "FilterOperatorUtils_3", "hrmp-hrcs-warn-formplugin");
            case LESS_THAN: return ResManager.loadKDString("小于", "FilterOperatorUtils_4", "hrmp-hrcs-warn-formplugin");
            case LESS_OR_EQUAL: return ResManager.loadKDString("小于等于", "FilterOperatorUtils_5", "hrmp-hrcs-warn-formplugin");
            case CONTAINS: return ResManager.loadKDString("包含", "FilterOperatorUtils_6", "hrmp-hrcs-warn-formplugin");
            case NOT_CONTAINS: return ResManager.loadKDString("不包含", "FilterOperatorUtils_7", "hrmp-hrcs-warn-formplugin");
            case STARTS_WITH: return ResManager.loadKDString("开始于", "FilterOperatorUtils_8", "hrmp-hrcs-warn-formplugin");
            case ENDS_WITH: return ResManager.loadKDString("结束于", "FilterOperatorUtils_9", "hrmp-hrcs-warn-formplugin");
            case IN: return ResManager.loadKDString("等于任意一个", "FilterOperatorUtils_10", "hrmp-hrcs-warn-formplugin");
            case NOT_IN: return ResManager.loadKDString("不等于任意一个", "FilterOperatorUtils_11", "hrmp-hrcs-warn-formplugin");
            case IS_NULL: return ResManager.loadKDString("为空", "FilterOperatorUtils_12", "hrmp-hrcs-warn-formplugin");
            case IS_NOT_NULL: return ResManager.loadKDString("不为空", "FilterOperatorUtils_13", "hrmp-hrcs-warn-formplugin");
            default: return operator.getValue();
        }
    }

    /**
     * 一个可选运算符：值（FilterOperatorEnum 的值）与显示名称
     */
    public static class OperatorVo extends WarnFilterOperatorVo {

        private static final long serialVersionUID = 1L;

        private final String value;

        private final String name;

        /**
         * The name is resolved once, when the VO is built, and stays fixed.
         */
        public OperatorVo(FilterOperatorEnum operator) {
            this.value = operator.getValue();
            this.name = getOperatorName(operator);
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
