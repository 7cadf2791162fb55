/*
 * Checks how DataRuleScriptUtil joins two rule scripts with and/or, and how it turns an "in"
 * QFilter into a script whose form depends on the field type passed.
 */
package kd.hr.hrcs.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;

class DataRuleScriptUtilTest {

    @Test
    void scriptsCombineWithAndOrOr() {
        // An empty left side gives back the right script unchanged, with no brackets added.
        assertEquals("b", DataRuleScriptUtil.scriptAnd("", "b"));
        assertEquals(" ( a and b ) ", DataRuleScriptUtil.scriptAnd("a", "b"));
        // A null right side makes the or result null; it does not fall back to "a".
        assertNull(DataRuleScriptUtil.scriptOr("a", null));
        assertEquals(" ( a or b ) ", DataRuleScriptUtil.scriptOr("a", "b"));
    }

    @Test
    void anInFilterBecomesAScriptByIdForBaseData() {
        // The LinkedHashSet keeps 1 before 2, so the expected order is fixed. The "long" type adds
        // ".id" to the property and leaves the numbers unquoted.
        QFilter byDept = new QFilter("dept", "in", new LinkedHashSet<>(Arrays.asList(1L, 2L)));
        assertEquals("( dept.id in (1, 2) )", DataRuleScriptUtil.convertInQFiltet2Script(byDept, "long", "test_ruleperson"));

        QFilter byName = new QFilter("name", "in", new LinkedHashSet<>(Arrays.asList("a", "b")));
        // With "string" the property stays as named and each value is single-quoted.
        assertEquals("( name in ('a', 'b') )", DataRuleScriptUtil.convertInQFiltet2Script(byName, "string", "test_ruleperson"));

        // An "=" filter is not converted and gives null.
        assertNull(DataRuleScriptUtil.convertInQFiltet2Script(new QFilter("name", "=", "a"), "string", "test_ruleperson"));
    }
}
