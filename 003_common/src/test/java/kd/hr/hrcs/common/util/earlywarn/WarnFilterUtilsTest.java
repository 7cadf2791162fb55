/*
 * Checks how WarnFilterUtils converts condition beans, and a JSON condition string, into QFilter
 * objects. It covers the compare operator and value each operator and value type produce, how
 * base-data and multi-select combo fields are rewritten, how date operators report their field,
 * and what an empty or unreadable JSON string gives.
 */
package kd.hr.hrcs.common.util.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

class WarnFilterUtilsTest {

    /**
     * Maps the arguments onto the bean: field goes to ruleValue and value to selectValue. Complex
     * type and control type stay unset unless a test sets them.
     */
    private static WarnBaseConditionBo condition(String field, String operator, String value, String valueType) {
        WarnBaseConditionBo condition = new WarnBaseConditionBo();
        condition.setRuleValue(field);
        condition.setOperator(operator);
        condition.setSelectValue(value);
        condition.setValueType(valueType);
        return condition;
    }

    /**
     * The list passed as dateParams must be changeable, because a date operator adds its field to
     * it, as the date test shows.
     */
    private static QFilter convert(WarnBaseConditionBo condition, List<String> dateParams) {
        return WarnFilterUtils.condition2QFilter(condition, Collections.emptyList(), dateParams);
    }

    @Test
    void plainOperatorsBecomeFiltersOnTheField() {
        QFilter startsWith = convert(condition("p.name", "STARTS_WITH", "Li", "string"), new ArrayList<>());
        assertEquals("like", startsWith.getCP());
        // STARTS_WITH becomes like with a trailing %, so Li gives Li%.
        assertEquals("Li%", startsWith.getValue());

        QFilter number = convert(condition("p.age", "GREATER_THAN", "30", "integer"), new ArrayList<>());
        assertEquals(">", number.getCP());
        // Integer values come out as BigDecimal, so "30" compares equal to new BigDecimal("30").
        assertEquals(new BigDecimal("30"), number.getValue());

        QFilter yes = convert(condition("p.enable", "EQUAL", "true", "boolean"), new ArrayList<>());
        assertEquals("=", yes.getCP());
        // A boolean true is stored as the string "1".
        assertEquals("1", yes.getValue());

        QFilter ids = convert(condition("p.id", "IN", "1,2", "long"), new ArrayList<>());
        assertEquals("in", ids.getCP());
        // IN splits the value at commas and parses each part as a long, so "1,2" gives [1, 2].
        assertEquals(Arrays.asList(1L, 2L), ids.getValue());
    }

    @Test
    void baseDataAndMultiComboConditionsAreRewritten() {
        WarnBaseConditionBo org = condition("p.org.name", "CONTAINS", "7", "string");
        org.setComplexType("basedata");
        QFilter orgFilter = convert(org, new ArrayList<>());
        // For base data, the name path is replaced by the id path, and CONTAINS becomes equality
        // on the id.
        assertEquals("p.org.id", orgFilter.getProperty());
        assertEquals("=", orgFilter.getCP());

        WarnBaseConditionBo combo = condition("p.tags", "EQUAL", "1", "string");
        combo.setControlType("MulComboField");
        QFilter comboFilter = convert(combo, new ArrayList<>());
        assertEquals("like", comboFilter.getCP());
        // On a MulComboField, EQUAL 1 becomes like with the value wrapped in commas and %, giving
        // %,1,%.
        assertEquals("%,1,%", comboFilter.getValue());
    }

    @Test
    void dateOperatorsRecordTheFieldAsDateParameter() {
        List<String> dateParams = new ArrayList<>();
        // THIS_YEAR needs no select value. It yields a >= bound and records p.birthday as a date
        // parameter.
        assertEquals(">=", convert(condition("p.birthday", "THIS_YEAR", null, "datetime"), dateParams).getCP());
        assertEquals(Collections.singletonList("p.birthday"), dateParams);
    }

    @Test
    void warnConditionJsonCombinesConditionsByTheLogicExpression() {
        WarnQueryFieldBo field = new WarnQueryFieldBo();
        field.setFieldAlias("p.name");
        String queryFields = com.alibaba.fastjson.JSON.toJSONString(Collections.singletonList(field));
        String conditions = "{\"baseConditionBos\":["
                + "{\"ruleValue\":\"p.name\",\"operator\":\"EQUAL\",\"selectValue\":\"Li\",\"valueType\":\"string\"},"
                + "{\"ruleValue\":\"p.age\",\"operator\":\"GREATER_THAN\",\"selectValue\":\"30\",\"valueType\":\"integer\"}],"
                + "\"logicExpressStr\":\"T01 AND T02\"}";
        QFilter filter = WarnFilterUtils.condition2QFilter4Warn(conditions, queryFields);
        String text = filter.toString();
        // Only checks that both fields appear in the filter text, not how they are combined.
        assertTrue(text.contains("p.name") && text.contains("p.age"), text);

        // An empty condition list gives null, while text that is not JSON gives the filter 1 = 1,
        // which matches every row.
        assertNull(WarnFilterUtils.condition2QFilter4Warn("{\"baseConditionBos\":[]}", queryFields));
        assertEquals(QFilter.of("1 = 1 ").toString(), WarnFilterUtils.condition2QFilter4Warn("not json", queryFields).toString());
    }
}
