/*
 * Checks how WarnComplexObjTransferUtil turns join entities, query fields, entity relations and
 * calculated fields into an HRComplexObjContext. It covers which entity becomes the main one, the
 * order and types of the resulting fields, and the rejection of two relations that join the same
 * alias. Two helpers build the entity and relation beans.
 */
package kd.hr.hrcs.common.util.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

class WarnComplexObjTransferUtilTest {

    private static WarnJoinEntityBo entity(String number, String alias, String longNumber) {
        WarnJoinEntityBo entity = new WarnJoinEntityBo();
        entity.setEntityNumber(number);
        entity.setEntityAlias(alias);
        entity.setLongNumber(longNumber);
        return entity;
    }

    /**
     * Every relation built here left-joins hrpi_empjob under the given alias to hrpi_person p with
     * no conditions. Only the join alias varies.
     */
    private static WarnEntityRelationBo relation(String joinAlias) {
        WarnEntityRelationBo relation = new WarnEntityRelationBo();
        relation.setEntityNumber("hrpi_person");
        relation.setEntityAlias("p");
        relation.setJoinEntityNumber("hrpi_empjob");
        relation.setJoinEntityAlias(joinAlias);
        relation.setJoinType("left");
        relation.setConditions(Collections.emptyList());
        return relation;
    }

    @Test
    void calculatedFieldsFollowTheQueryFields() {
        WarnQueryFieldBo name = new WarnQueryFieldBo();
        name.setFieldAlias("p.name");
        name.setValueType("string");
        WarnCalFieldBo simple = new WarnCalFieldBo();
        simple.setFieldNumber("calc1");
        simple.setExpr("p.age + 1");
        simple.setType("simple");
        simple.setValueType("integer");
        WarnCalFieldBo other = new WarnCalFieldBo();
        other.setFieldNumber("calc2");
        other.setExpr("max(p.age)");
        other.setValueType("integer");
        // The duplicated reference is expected to collapse to a single alias in the field's
        // reference set.
        other.setRefEntityFields(Arrays.asList("p.age", "p.age"));

        // hrpi_person has long number 0 and hrpi_empjob has 0!1, and hrpi_person is expected to
        // become the context's main entity.
        HRComplexObjContext context = WarnComplexObjTransferUtil.transferToComplexObjContext(
                Arrays.asList(entity("hrpi_person", "p", "0"), entity("hrpi_empjob", "j", "0!1")),
                Collections.singletonList(name), Collections.singletonList(relation("j")),
                Arrays.asList(simple, other), Collections.emptyList());

        assertEquals("hrpi_person", context.getEntityNumber());
        assertEquals(1, context.getJoinRelationList().size());
        List<HRComplexObjFieldInfo> fields = context.getComplexObjFieldInfoList();
        // Query fields come first, then calculated fields in the order given.
        assertEquals(Arrays.asList("p.name", "calc1", "calc2"),
                fields.stream().map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toList()));
        // A calculated field of type simple is expected to become field type "2". A field with no
        // type set, like calc2, becomes "3".
        assertEquals("2", fields.get(1).getType());
        assertEquals("3", fields.get(2).getType());
        assertEquals(Collections.singleton("p.age"), fields.get(2).getRefFieldAliasSet());
    }

    @Test
    void twoRelationsToOneJoinAliasAreRefused() {
        // The relation list holds two joins onto alias j. The conversion is expected to throw
        // IllegalStateException rather than keep either one.
        assertThrows(IllegalStateException.class, () -> WarnComplexObjTransferUtil.transferToComplexObjContext(
                Collections.singletonList(entity("hrpi_person", "p", "0")), Collections.emptyList(),
                Arrays.asList(relation("j"), relation("j")), Collections.emptyList(), Collections.emptyList()));
    }
}
