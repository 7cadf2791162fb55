/*
 * Validates warning scene records according to the operation key. On save it checks the data
 * filter condition through the rule engine and blocks removing any field that a referencing
 * warning scheme still uses. On next step it requires the number, name and description. On delete
 * it blocks scenes that a warning scheme references. Problems are reported through
 * addErrorMessage, and any exception is only logged, so a failure inside validation adds no error
 * message.
 */
package kd.hr.hrcs.opplugin.validator.earlywarn.scene;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

@ExcludeFromJacocoGeneratedReport
public class WarnSceneValidator extends AbstractValidator implements WarnSceneFieldConstants, WarningSceneConstants {

    private static final Log LOGGER = LogFactory.getLog(WarnSceneValidator.class);
    /**
     * Helper bound to the hrcs_warnscene entity, used to reload the stored copy of a scene so it
     * can be compared with the edited one.
     */
    private static final HRBaseServiceHelper SCENE_OBJ_HELPER = new HRBaseServiceHelper("hrcs_warnscene");

    public boolean isAddBillNoForContent() {
        return false;
    }

    @Override
    public void validate() {
        // Every exception is caught and logged without adding an error, so an unexpected failure
        // (for example a missing stored scene) does not stop the operation.
        try {
            String operation = getOperateKey();
            ExtendedDataEntity[] dataEntities = getDataEntities();
            if (HRStringUtils.equals(operation, "save")) {

                // On save, only the first data entity is validated.
                ExtendedDataEntity dataEntity = dataEntities[0];
                // 校验过滤条件
                String dataFilter = dataEntity.getDataEntity().getString("datafilter");
                if (StringUtils.isNotEmpty(dataFilter)) {
                    // The rule engine checks the filter condition; each message it returns becomes
                    // its own error on the entity.
                    RuleValidateInfo info = RuleValidateUtil.validCondition(dataFilter, true);
                    if (!info.isSuccess()) {
                        for (String msg : info.getMsgList()) {
                            addErrorMessage(dataEntity, msg);
                        }
                    }
                }

                // 校验查询字段删除后是否被预警方案引用
                validateQueryFieldRefByScheme(dataEntity);

            } else if ("nextstep".equals(operation)) {
                checkMustInput();
            } else if (HRStringUtils.equals(operation, "delete")) {
                // With a single scene the message omits the scene name; with several, each message
                // is prefixed with that scene's name so the user can tell which deletion failed.
                boolean single = dataEntities.length == 1;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 被预警方案引用的预警场景不允许删除
                    // 查询引用了该预警场景的预警方案
                    DynamicObjectCollection dynamicObjectCollection = new HRBaseServiceHelper("hrcs_warnscheme")
                            .queryOriginalCollection("name,warnscene", new QFilter[]{
                                    new QFilter("warnscene", "in", dataEntity.getDataEntity().getPkValue())
                            });
                    // The names of the referencing schemes are quoted and comma-joined, so schemes
                    // A and B appear as "A","B" in the message.
                    if (dynamicObjectCollection.size() > 0) {
                        if (single) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "删除失败，该预警场景已被预警方案%1$s引用，需取消引用关系才可删除。",
                                    "WarnSceneValidator_5", "hrmp-hrcs-warn-opplugin"),
                                    dynamicObjectCollection.stream()
                                            .map(it -> '"' + it.getString("name") + '"')
                                            .collect(Collectors.joining(","))));
                        } else {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString(
                                            "%1$s：删除失败，该预警场景已被预警方案%2$s引用，需取消引用关系才可删除。",
                                            "WarnSceneValidator_4", "hrmp-hrcs-warn-opplugin"),
                                            dataEntity.getDataEntity().getString("name"),
                                            dynamicObjectCollection.stream()
                                                    .map(it -> '"' + it.getString("name") + '"')
                                                    .collect(Collectors.joining(","))));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error("WarnSceneValidator_validate_error:", exception);
        }
    }

    private void validateQueryFieldRefByScheme(ExtendedDataEntity sceneObjEntity) {
        // The bill primary key is cast to Long, which assumes the scene uses a long key.
        Long sceneObjPkId = (Long) sceneObjEntity.getBillPkId();
        DynamicObject sceneDy = sceneObjEntity.getDataEntity();

        // A new record has no stored copy to compare against, so the check is skipped.
        if (!sceneDy.getDataEntityState().getFromDatabase()) { //新增
            return;
        }
        DynamicObject dbSceneDy = SCENE_OBJ_HELPER.queryOne(sceneObjPkId);
        DynamicObject dbObjTpl = dbSceneDy.getDynamicObject("warnobjtpl");
        DynamicObject newObjTpl = sceneDy.getDynamicObject("warnobjtpl");
        // If the warning object template was changed, any scheme linked to the scene blocks the
        // save, and the field-level check below is skipped by the return. For example, schemes X
        // and Y produce “X”、“Y” in the message.
        if (!dbObjTpl.getPkValue().equals(newObjTpl.getPkValue())) {
            List<String> relSchemeNames = WarnSchemeService.getSceneRelSchemeNames(sceneObjPkId);
            if (!relSchemeNames.isEmpty()) {
                relSchemeNames = relSchemeNames.stream()
                        .map(name -> "“" + name + "”")
                        .collect(Collectors.toList());
                addErrorMessage(sceneObjEntity, MessageFormat.format(ResManager.loadKDString(
                        "修改失败，预警方案{0}引用了此预警对象字段，需取消引用关系才可修改。", "WarnSceneValidator_1",
                        "hrmp-hrcs-warn-opplugin"), String.join("、", relSchemeNames)));
            }
            return;
        }

        //查询字段
        List<WarnQueryFieldBo> queryFields = Lists.newArrayListWithExpectedSize(0);
        //计算字段
        List<WarnCalFieldBo> calFields = Lists.newArrayListWithExpectedSize(0);

        // The current field lists arrive as JSON arrays in the operation's option variables; if a
        // variable is empty its list stays empty, so every referenced field would then count as
        // removed.
        String queryFieldsStr = getOption().getVariableValue("queryFields", "");
        String calFieldsStr = getOption().getVariableValue("calculateFields", "");

        Set<String> fieldAliasSet = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        }

        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // Only calculated fields marked as selected count as kept.
            calFields = calFields.stream().filter(WarnCalFieldBo::getSelected).collect(Collectors.toList());
        }

        // The kept set combines the query fields' aliases with the selected calculated fields'
        // numbers, because schemes refer to fields by these identifiers.
        fieldAliasSet.addAll(queryFields.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet()));
        fieldAliasSet.addAll(calFields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toSet()));

        DynamicObject[] refSchemeDys = WarnSchemeService.getSceneRefSchemeDys(sceneObjPkId);
        Set<String> refFields = Sets.newHashSetWithExpectedSize(16);

        if (refSchemeDys != null && refSchemeDys.length > 0) {
            DynamicObject[] schemeMsgConfDys = WarnSchemeService.getSchemeMsgConfDys(Arrays.stream(refSchemeDys)
                    .map(DataEntityBase::getPkValue).toArray());
            // Each scheme's message configuration is keyed by its sourceid, which is matched
            // against the scheme's primary key; if two configurations share a sourceid, the later
            // one wins.
            Map<Object, DynamicObject> schemeIdToMsgConf = Arrays.stream(schemeMsgConfDys)
                    .collect(Collectors.toMap(dy -> dy.get("sourceid"), Function.identity(), (x, y) -> y));

            for (DynamicObject refSchemeDy : refSchemeDys) {
                // Collects the field aliases each referencing scheme uses, plus those used in its
                // message configuration when one exists.
                refFields.addAll(WarnSchemeService.getSchemeDyBCRefFieldAlias(refSchemeDy));
                DynamicObject msgConfig = schemeIdToMsgConf.get(refSchemeDy.getPkValue());
                if (msgConfig != null) {
                    refFields.addAll(WarnSchemeService.getMsgConfigRefFieldAlias(msgConfig));
                }
            }
        }

        // Whatever is still referenced but no longer kept has been removed illegally; for example,
        // references {a,b,c} minus kept {a,c} leaves {b}, and b is reported.
        refFields.removeAll(fieldAliasSet);
        if (!refFields.isEmpty()) {
            addErrorMessage(sceneObjEntity, MessageFormat.format(ResManager.loadKDString(
                    "当前预警场景下有预警方案引用了字段{0}，引用字段不允许移除。", "WarnSceneValidator_2", "hrmp-hrcs-warn-opplugin"),
                    String.join("、", refFields)));
        }
    }

    /**
     * Runs over every data entity and emits at most one message per entity, listing all of that
     * entity's missing fields together.
     */
    private void checkMustInput() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectType objectType = entity.getDynamicObjectType();
            List<String> emptyPropertyNames = Lists.newArrayListWithExpectedSize(10);
            String number = entity.getString("number");
            if (HRStringUtils.isEmpty(number)) {
                // The message uses the property's localized display name rather than its key, so
                // the user sees the field label.
                emptyPropertyNames.add("“" + objectType.getProperty("number").getDisplayName().getLocaleValue() + "”");
            }

            ILocaleString name = entity.getLocaleString("name");
            // A multilingual name counts as empty when it is null, has no language entries, or
            // every language value is empty.
            if (name == null || name.isEmpty() || name.values().stream().allMatch(HRStringUtils::isEmpty)) {
                emptyPropertyNames.add("“" + objectType.getProperty("name").getDisplayName().getLocaleValue() + "”");
            }

            ILocaleString description = entity.getLocaleString("description");
            // Description uses the same emptiness rule as name, so a value filled in any one
            // language passes.
            if (description == null || description.isEmpty() || description.values().stream().allMatch(HRStringUtils::isEmpty)) {
                emptyPropertyNames.add("“" + objectType.getProperty("description").getDisplayName().getLocaleValue() + "”");
            }

            if (!emptyPropertyNames.isEmpty()) {
                // The missing labels are joined with 、; for example, an empty number and
                // description yield one message listing both labels.
                addErrorMessage(dataEntity, MessageFormat.format(ResManager
                                .loadKDString("请按要求填写{0}。", "WarnSceneValidator_0", "hrmp-hrcs-warn-opplugin"),
                        String.join("、", emptyPropertyNames)));
            }
        }
    }
}
