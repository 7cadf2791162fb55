/*
 * Runs after the save transaction. It takes the template's id from the first saved data entity
 * only. It deletes the join-entity, query-field and entity-relation rows that carry that id and
 * rebuilds them from the JSON option variables, and `newRow` stamps every rebuilt row with the
 * same source/sourceid pair the delete matches. Join entities are saved first because relations
 * refer to them through ids generated in that loop. Calculated fields then go through
 * `WarnCalcFieldService`, and `parse` turns any absent variable into an empty list.
 */
package kd.hr.hrcs.opplugin.web.earlywarn.objtpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预警对象模板-保存：存储画布上的关联实体、查询字段、实体关系和计算字段
 * The template screen hands its canvas to the save as option variables (joinEntities, queryFields,
 * entityRelations, calculateFields, JSON arrays). Once the template is saved they replace its rows
 * (source "warnobjtpl", sourceid the template's id); a save without them leaves the rows alone.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplSaveOp extends HRDataBaseOp implements WarnCalFieldConstants {

    /**
     * Stamped on every row this op writes and used in the delete filter, so rows written under one
     * value are only found again while it stays the same.
     */
    private static final String SOURCE_WARN_OBJ_TPL = "warnobjtpl";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Only joinEntities is checked: if it is missing or empty, queryFields, entityRelations
        // and calculateFields are ignored even when present, and nothing is deleted.
        String joinEntitiesStr = getOption().getVariableValue("joinEntities", "");
        if (HRStringUtils.isEmpty(joinEntitiesStr)) {
            return;
        }
        // The id is read from index 0 alone, so the option variables are taken to describe a
        // single template.
        long warnObjTplId = args.getDataEntities()[0].getLong("id");
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_warnscenejoinentity");
        HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrcs_warnscenequeryfield");
        HRBaseServiceHelper entityRelHelper = new HRBaseServiceHelper("hrcs_warnsceneentityrel");
        // One filter array serves all three deletes, since the three entities share the source and
        // sourceid fields.
        QFilter[] tplRows = {new QFilter("source", "=", SOURCE_WARN_OBJ_TPL), new QFilter("sourceid", "=", warnObjTplId)};
        // All old rows are gone before any new row is saved, so the rebuilt rows fully replace the
        // stored ones rather than merging with them.
        entityRelHelper.deleteByFilter(tplRows);
        joinEntityHelper.deleteByFilter(tplRows);
        queryFieldHelper.deleteByFilter(tplRows);

        // 关联实体：关系按实体别名找到其行id
        List<WarnJoinEntityBo> joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        // Keyed by alias; if two join entities share an alias the later put wins, and relations
        // naming that alias point at the later row.
        Map<String, Long> entityIdByAlias = Maps.newHashMapWithExpectedSize(joinEntities.size());
        List<DynamicObject> joinEntityDys = Lists.newArrayList();
        for (int index = 0; index < joinEntities.size(); index++) {
            WarnJoinEntityBo joinEntity = joinEntities.get(index);
            DynamicObject joinEntityDy = newRow(joinEntityHelper, warnObjTplId);
            // The id is generated here rather than left to the save, so the alias map can hold it
            // before anything is stored. For example, aliases "p" and "e" might get 1001 and 1002;
            // a relation from "p" to "e" then stores entityid 1001 and joinentityid 1002.
            joinEntityDy.set("id", ORM.create().genLongId("hrcs_warnscenejoinentity"));
            joinEntityDy.set("entitynumber", joinEntity.getEntityNumber());
            joinEntityDy.set("entityalias", joinEntity.getEntityAlias());
            joinEntityDy.set("type", joinEntity.getType());
            joinEntityDy.set("longnumber", joinEntity.getLongNumber());
            // Stores the 0-based position in the JSON array, which keeps the canvas order of the
            // join entities.
            joinEntityDy.set("index", index);
            joinEntityDy.set("iscore", joinEntity.isCore());
            entityIdByAlias.put(joinEntity.getEntityAlias(), joinEntityDy.getLong("id"));
            joinEntityDys.add(joinEntityDy);
        }
        joinEntityHelper.save(joinEntityDys);

        List<DynamicObject> queryFieldDys = Lists.newArrayList();
        // An absent queryFields gives an empty list here, so the save stores nothing and the
        // template is left with no query fields, because the old ones were already deleted.
        for (WarnQueryFieldBo queryField : parse("queryFields", WarnQueryFieldBo.class)) {
            DynamicObject queryFieldDy = newRow(queryFieldHelper, warnObjTplId);
            queryFieldDy.set("entitynumber", queryField.getEntityNumber());
            queryFieldDy.set("fieldalias", queryField.getFieldAlias());
            queryFieldDy.set("fieldpath", queryField.getFieldPath());
            queryFieldDy.set("fieldname", queryField.getFieldName());
            queryFieldDy.set("complextype", queryField.getComplexType());
            queryFieldDy.set("valuetype", queryField.getValueType());
            queryFieldDy.set("controltype", queryField.getControlType());
            queryFieldDys.add(queryFieldDy);
        }
        queryFieldHelper.save(queryFieldDys);

        List<DynamicObject> entityRelDys = Lists.newArrayList();
        for (WarnEntityRelationBo entityRelation : parse("entityRelations", WarnEntityRelationBo.class)) {
            DynamicObject entityRelDy = newRow(entityRelHelper, warnObjTplId);
            // An alias that matches no join entity gives null from the map, and the relation is
            // stored with a null entity reference.
            entityRelDy.set("entityid", entityIdByAlias.get(entityRelation.getEntityAlias()));
            entityRelDy.set("joinentityid", entityIdByAlias.get(entityRelation.getJoinEntityAlias()));
            entityRelDy.set("jointype", entityRelation.getJoinType());
            // The conditions entry is created on the relation row, and each JoinConditionBo fills
            // one entry row in the order given.
            DynamicObjectCollection conditionDys = entityRelHelper.generateEmptyEntryCollection(entityRelDy, "joinconditions");
            for (JoinConditionBo condition : entityRelation.getConditions()) {
                DynamicObject conditionDy = entityRelHelper.generateEmptyEntryDynamicObject("joinconditions");
                conditionDy.set("leftprop", condition.getLeftProp());
                conditionDy.set("comparetype", condition.getCompareType());
                conditionDy.set("rightproptype", condition.getRightPropType());
                conditionDy.set("rightprop", condition.getRightProp());
                conditionDy.set("rightpropval", condition.getRightPropVal());
                conditionDy.set("logictype", condition.getLogicType());
                conditionDys.add(conditionDy);
            }
            entityRelDys.add(entityRelDy);
        }
        entityRelHelper.save(entityRelDys);

        // 计算字段：来源为预警项（模板和场景的加载方法按此来源读取）
        List<WarnCalFieldBo> calFields = parse("calculateFields", WarnCalFieldBo.class);
        // Only fields with an empty source are changed; a field that already names a source keeps
        // it.
        calFields.stream().filter(calField -> HRStringUtils.isEmpty(calField.getSource())).forEach(calField -> calField.setSource(SOURCE_TYPE_FIELD));
        // The stored rows are loaded (none for a new template) so that the ones removed are deleted.
        WarnCalcFieldService.getInstance().saveCalFieldsForWarnObjTpl(true, warnObjTplId, calFields);
    }

    /**
     * Every row built here belongs to the template through source and sourceid, which is how the
     * next save's delete finds it.
     */
    private DynamicObject newRow(HRBaseServiceHelper helper, long warnObjTplId) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        dy.set("source", SOURCE_WARN_OBJ_TPL);
        dy.set("sourceid", warnObjTplId);
        return dy;
    }

    /**
     * An absent or empty variable yields a new empty list, never null, so callers can loop over it
     * without a check.
     */
    private <T> List<T> parse(String variableName, Class<T> type) {
        String value = getOption().getVariableValue(variableName, "");
        return HRStringUtils.isEmpty(value) ? Lists.newArrayList() : JSON.parseArray(value, type);
    }
}
