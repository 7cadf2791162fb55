/*
 * Stops the disable and delete operations on warning object templates while warning scenes still
 * reference them. Both checks collect the batch's primary keys and query hrcs_warnscene once for
 * scenes whose warnobjtpl is among those keys. They group the scene names by template, then add an
 * error to each entity whose key has referencing scenes. Disabling is blocked only by enabled
 * scenes, while deleting is blocked by any scene.
 */
package kd.hr.hrcs.opplugin.validator.earlywarn.objtpl;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 预警对象模板校验
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(WarnObjTplValidator.class);

    @Override
    public void validate() {
        // Any exception is logged and swallowed, so a failing query adds no errors and the
        // operation goes on without these checks.
        try {
            String operationKey = this.getOperateKey();
            if ("disable".equals(operationKey)) {
                disableCheck();
            } else if ("delete".equals(operationKey)) {
                deleteCheck();
            }
        } catch (Exception e) {
            LOG.error("error:", e);
        }

    }

    private void disableCheck() {
        ExtendedDataEntity[] data = this.getDataEntities();
        // Null keys and keys whose string form is "0" are dropped; if none remain, no query is
        // made.
        Set<Object> objTplIds = Arrays.stream(data).map(ExtendedDataEntity::getDataEntity).map(DataEntityBase::getPkValue)
            .filter(id -> id != null && !"0".equals(String.valueOf(id))).collect(Collectors.toSet());
        if (objTplIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_warnscene");
        // Only scenes with enable equal to "1" count, so a template referenced only by disabled
        // scenes can still be disabled.
        DynamicObject[] sceneObjs = sceneHelper.queryOriginalArray(String.join(",", Lists.newArrayList("name", "warnobjtpl")),
            new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("warnobjtpl", "in", objTplIds)});
        if (sceneObjs == null || sceneObjs.length <= 0) {
            return;
        }
        // Names are wrapped in curly quotes and kept in a set per template, so duplicate scene
        // names collapse into one entry.
        Map<Object, Set<String>> objTplIdToEnableSceneNameMap = Arrays.stream(sceneObjs).collect(
            Collectors.groupingBy(scene -> scene.get("warnobjtpl"),
                Collectors.mapping(scene -> "“" + scene.getString("name") + "”", Collectors.toSet())));
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject dy = dataEntity.getDataEntity();
            Object pkValue = dy.getPkValue();
            // The entities skipped here are the same ones filtered out of the query keys above.
            if (pkValue == null || "0".equals(String.valueOf(pkValue))) {
                continue;
            }
            Set<String> sceneNames = objTplIdToEnableSceneNameMap.get(pkValue);
            if (sceneNames != null && !sceneNames.isEmpty()) {
                // Scene names are joined with the ideographic comma, so scenes A and B yield
                // “A”、“B” inside the message.
                this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("可用状态预警场景{0}引用了此预警对象模板，不允许禁用。",
                    "WarnObjTplValidator_0", "hrmp-hrcs-warn-opplugin"), String.join("、", sceneNames)));
            }
        }
    }

    /**
     * Mirrors disableCheck step for step, differing only in the scene filter and the message text.
     */
    private void deleteCheck() {
        ExtendedDataEntity[] data = this.getDataEntities();
        Set<Object> objTplIds = Arrays.stream(data).map(ExtendedDataEntity::getDataEntity).map(DataEntityBase::getPkValue)
            .filter(id -> id != null && !"0".equals(String.valueOf(id))).collect(Collectors.toSet());
        if (objTplIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_warnscene");
        // Unlike the disable check, no enable filter is applied, so disabled scenes also block
        // deletion.
        DynamicObject[] sceneObjs = sceneHelper.queryOriginalArray(String.join(",", Lists.newArrayList("name", "warnobjtpl")),
            new QFilter[] {new QFilter("warnobjtpl", "in", objTplIds)});
        if (sceneObjs == null || sceneObjs.length <= 0) {
            return;
        }
        Map<Object, Set<String>> objTplIdToSceneNameMap = Arrays.stream(sceneObjs).collect(
            Collectors.groupingBy(scene -> scene.get("warnobjtpl"),
                Collectors.mapping(scene -> "“" + scene.getString("name") + "”", Collectors.toSet())));
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject dy = dataEntity.getDataEntity();
            Object pkValue = dy.getPkValue();
            if (pkValue == null || "0".equals(String.valueOf(pkValue))) {
                continue;
            }
            Set<String> sceneNames = objTplIdToSceneNameMap.get(pkValue);
            if (sceneNames != null && !sceneNames.isEmpty()) {
                this.addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("删除失败，该预警对象模板已被预警场景{0}引用，需取消引用关系后才可删除。",
                    "WarnObjTplValidator_1", "hrmp-hrcs-warn-opplugin"), String.join("、", sceneNames)));
            }
        }
    }

}
