/*
 * Loads one label (id 1) with two values into the in-memory host and checks the map
 * getGroupExprMap builds for it. Each value rule points through its brm_target to a condition
 * written with $pl<field id>$ placeholders, and the test expects those placeholders read as the
 * hrcs_lblobjectfield names of label object 2, keyed first by the value's position and then by the
 * label object id.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/**
 * A label's value rules as the label screens show them: each value's condition, written with
 * field numbers ($pl<field id>$), is turned back into field names per label object.
 */
class LabelServiceHelperTest {

    @BeforeEach
    void setUp() {
        // Resets the host so rows loaded by an earlier test do not carry over into this one.
        Host.reset();
        // Rule 701 belongs to value 601 and target 901, and rule 702 to value 602 and target 902;
        // fields 501 (Age) and 502 (City) both belong to object 2, so every placeholder in the two
        // conditions can be resolved.
        Host.load("{"
                + "\"hrcs_labelobject\": [{\"id\": 2, \"number\": \"person\"}],"
                + "\"brm_scene\": [{\"id\": 9101, \"number\": \"Label_1_2\", \"sceneinputparams\": []}],"
                + "\"hrcs_lblobjectfield\": [{\"id\": 501, \"fieldname\": \"Age\", \"valuetype\": \"int\", \"labelobjectid\": 2},"
                + "  {\"id\": 502, \"fieldname\": \"City\", \"valuetype\": \"text\", \"labelobjectid\": 2}],"
                + "\"hrcs_labelobjectrel\": [{\"id\": 801, \"label\": 1, \"labelobject\": 2,"
                + "  \"brmscene\": {\"$entity\": \"brm_scene\", \"id\": 9101}}],"
                + "\"hrcs_labelvalue\": [{\"id\": 601, \"label\": 1}, {\"id\": 602, \"label\": 1}],"
                + "\"hrcs_labelvaluerule\": [{\"id\": 701, \"labelvalue\": 601, \"labelobject\": {\"$entity\": \"hrcs_labelobject\", \"id\": 2},"
                + "  \"brmtarget\": {\"$entity\": \"brm_target\", \"id\": 901}},"
                + "  {\"id\": 702, \"labelvalue\": 602, \"labelobject\": {\"$entity\": \"hrcs_labelobject\", \"id\": 2},"
                + "  \"brmtarget\": {\"$entity\": \"brm_target\", \"id\": 902}}],"
                + "\"brm_target\": [{\"id\": 901, \"conditions\": \"$pl501$ > 30 and $pl502$ = \\\"Paris\\\"\"},"
                + "  {\"id\": 902, \"conditions\": \"$pl501$ <= 30\"}]"
                + "}");
    }

    @Test
    void groupExprMapShowsEachValueRuleWithFieldNames() {
        Map<String, Map<String, Map<String, Object>>> groups = new LabelServiceHelper().getGroupExprMap(1L);
        // Two values give two outer entries, "0" for value 601 and "1" for value 602, each holding
        // the rule of label object "2".
        assertEquals(2, groups.size());
        Map<String, Object> first = groups.get("0").get("2");
        // The raw condition is kept under expr with its escaped quotes, while displayfunctiontext
        // carries the same text with $pl501$ read as Age and $pl502$ as City.
        assertEquals("$pl501$ > 30 and $pl502$ = \"Paris\"", first.get("expr"));
        assertEquals("Age > 30 and City = \"Paris\"", first.get("displayfunctiontext"));
        assertEquals("Age <= 30", groups.get("1").get("2").get("displayfunctiontext"));
        // refFieldNums holds the placeholders a condition uses without their dollar signs; the
        // second condition uses only pl501.
        assertEquals(java.util.Collections.singleton("pl501"), groups.get("1").get("2").get("refFieldNums"));
    }
}
