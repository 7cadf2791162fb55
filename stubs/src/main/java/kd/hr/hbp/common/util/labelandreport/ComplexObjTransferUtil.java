// Stand-in for the HR base platform (kd.hr.hbp): turns the join entities, query fields and entity
// relations that a label or report configures into the context of a complex-object query.
package kd.hr.hbp.common.util.labelandreport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class ComplexObjTransferUtil {

    /** The context, or null when no join entity is the main one (long number "0"). */
    public static HRComplexObjContext transferToComplexObjContext(List<JoinEntityCommonBo> joinEntities,
            List<QueryFieldCommonBo> queryFields, List<EntityRelationCommonBo> entityRelations, List<QFilter> qFilters) {
        JoinEntityCommonBo main = null;
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            if ("0".equals(joinEntity.getLongNumber())) {
                main = joinEntity;
            }
        }
        if (main == null) {
            return null;
        }
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber(main.getEntityNumber());
        List<HRComplexObjJoinRelation> relations = new ArrayList<>();
        for (EntityRelationCommonBo relationBo : entityRelations) {
            HRComplexObjJoinRelation relation = new HRComplexObjJoinRelation(relationBo.getEntityNumber(),
                    relationBo.getEntityAlias(), relationBo.getJoinEntityNumber(), relationBo.getJoinEntityAlias(),
                    relationBo.getJoinType());
            List<HRComplexObjConditionRow> rows = new ArrayList<>();
            if (relationBo.getConditions() != null) {
                for (JoinConditionBo conditionBo : relationBo.getConditions()) {
                    boolean rightIsField = "field".equals(conditionBo.getRightPropType());
                    HRComplexObjConditionRow row = new HRComplexObjConditionRow(conditionBo.getLeftProp(),
                            rightIsField ? conditionBo.getRightProp() : conditionBo.getRightPropVal());
                    row.setCompareOp(conditionBo.getCompareType());
                    row.setLogicOp(conditionBo.getLogicType());
                    row.setRightFieldItem(rightIsField);
                    rows.add(row);
                }
            }
            relation.setCondition(rows);
            relations.add(relation);
        }
        context.setJoinRelationList(relations);
        List<HRComplexObjFieldInfo> fields = new ArrayList<>();
        for (QueryFieldCommonBo queryField : queryFields) {
            HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(queryField.getFieldAlias(), "1",
                    queryField.getFieldAlias());
            fieldInfo.setDataType(DataTypeEnum.of(queryField.getValueType()));
            fields.add(fieldInfo);
        }
        context.setComplexObjFieldInfoList(fields);
        context.setQfilterList(qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters));
        return context;
    }
}
