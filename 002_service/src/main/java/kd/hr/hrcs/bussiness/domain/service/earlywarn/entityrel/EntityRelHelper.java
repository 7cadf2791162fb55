/*
 * Converts loaded entity-relation data objects into WarnEntityRelationBo objects, one per input
 * and in the same order. Each result carries the id, number and alias of both joined entities, the
 * join type, the source and source id, and a list of JoinConditionBo built from the relation's
 * "joinconditions" collection. The single static method keeps no state.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.entityrel;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnEntityRelConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;

/**
 * 实体关系帮助类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class EntityRelHelper implements WarnEntityRelConstants {

    /**
     * 组装实体关系列表
     */
    public static List<WarnEntityRelationBo> assembleEntityRelations(
            List<DynamicObject> entityRelationDyList) {

        // Sized to the input, so the result holds exactly one element per input relation, and an
        // empty input gives an empty list.
        List<WarnEntityRelationBo> entityRelations = Lists.newArrayListWithCapacity(
                entityRelationDyList.size());

        for (DynamicObject entityRelationDy : entityRelationDyList) {
            WarnEntityRelationBo entityRelation = new WarnEntityRelationBo();
            // Both referenced entities must be set. A null "entityid" or "joinentityid" makes the
            // getString calls below throw a NullPointerException.
            DynamicObject entityDy = entityRelationDy.getDynamicObject("entityid");
            DynamicObject joinEntityDy = entityRelationDy
                    .getDynamicObject("joinentityid");
            entityRelation.setId(entityRelationDy.getString("id"));
            entityRelation.setEntityId(entityDy.getString("id"));
            entityRelation.setEntityNumber(entityDy.getString("entitynumber"));
            entityRelation.setEntityAlias(entityDy.getString("entityalias"));
            entityRelation.setJoinType(entityRelationDy.getString("jointype"));
            entityRelation.setJoinEntityId(joinEntityDy.getString("id"));
            entityRelation.setJoinEntityNumber(
                    joinEntityDy.getString("entitynumber"));
            entityRelation.setJoinEntityAlias(joinEntityDy.getString("entityalias"));
            entityRelation.setSource(entityRelationDy.getString("source"));
            entityRelation.setSourceId(entityRelationDy.getString("sourceid"));

            DynamicObjectCollection joinConditionCol = entityRelationDy
                    .getDynamicObjectCollection("joinconditions");
            // Conditions are copied in the collection's iteration order, so their order and their
            // logic types stay paired as stored.
            List<JoinConditionBo> joinConditions = Lists
                    .newArrayListWithCapacity(joinConditionCol.size());

            // 组装实体关系各关联关系条件
            for (DynamicObject joinConditionDy : joinConditionCol) {
                JoinConditionBo joinCondition = new JoinConditionBo();
                joinCondition.setId(joinConditionDy.getString("id"));
                joinCondition.setLeftProp(joinConditionDy.getString("leftprop"));
                joinCondition
                        .setCompareType(joinConditionDy.getString("comparetype"));
                String rightPropType = joinConditionDy
                        .getString("rightproptype");
                joinCondition.setRightPropType(rightPropType);

                // Only one right-hand value is filled. A right-side type of "field" copies
                // rightprop; any other type copies rightpropval, and the other setter is left
                // unset.
                if (HRStringUtils.equals(rightPropType, "field")) {
                    joinCondition.setRightProp(joinConditionDy.getString("rightprop"));
                } else {
                    joinCondition.setRightPropVal(
                            joinConditionDy.getString("rightpropval"));
                }

                joinCondition.setLogicType(joinConditionDy.getString("logictype"));
                joinConditions.add(joinCondition);
            }

            // Set after the inner loop finishes, so each relation carries its own complete
            // condition list.
            entityRelation.setConditions(joinConditions);
            entityRelations.add(entityRelation);
        }

        return entityRelations;
    }
}
