/*
 * Validates warning common-condition plugins: on save it checks each number's format, and on
 * delete it rejects preset records and warns when any warning scene's common conditions still
 * reference the plugin. The reference check reads every scene's commoncondition JSON and builds a
 * map from plugin id to the names of referencing scenes. It then looks up each entity's primary
 * key as a string.
 */
package kd.hr.hrcs.opplugin.validator.earlywarn.plugin;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 预警常用条件插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class CommonConditionPluginValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(CommonConditionPluginValidator.class);

    @Override
    public void validate() {
        // Exceptions are logged and swallowed, so a check that throws leaves the operation to
        // continue without its messages.
        try {
            String operationKey = this.getOperateKey();
            if ("save".equals(operationKey)) {
                saveFieldCheck();
            }else  if ("delete".equals(operationKey)) {
                // Both delete checks run on the same batch, so a preset plugin that is also
                // referenced gets both an error and a warning.
                deleteCheckSysPreSet();
                deleteCheckRef();
            }
        } catch (Exception e) {
            LOG.error("error:", e);
        }

    }

    private void saveFieldCheck() {
        ExtendedDataEntity[] data = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject dy = dataEntity.getDataEntity();
            String number = dy.getString("number");
            // The format rules live in WarningCommonUtils.validateNumber; a failing number adds an
            // error to that entity only.
            if (!WarningCommonUtils.validateNumber(number)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码请输入英文大小写、数字或“_”", "CommonConditionPluginValidator_0",
                        "hrmp-hrcs-warn-opplugin"));
            }
        }
    }

    private void deleteCheckRef() {
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_warnscene");
        // The 1 = 1 filter loads every scene, so the work grows with the number of scenes rather
        // than with the batch size.
        DynamicObject[] dbSceneDys = sceneHelper.queryOriginalArray("name,commoncondition",
                new QFilter[] { QFilter.of("1 = 1")});
        // key为plugin的id, value为引用插件的场景名称
        Map<String, Set<String>> pluginIdToSceneNameMap = Maps.newHashMapWithExpectedSize(dbSceneDys.length);
        for (DynamicObject dbSceneDy : dbSceneDys) {
            String commonConditionStr = dbSceneDy.getString("commoncondition");
            if (HRStringUtils.isNotEmpty(commonConditionStr)) {
                // commoncondition holds a JSON array of conditions; only entries whose source is
                // "plugin" carry a plugin id, which is read from ruleValue.
                List<WarnCommonConditionBo> conditions = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
                for (WarnCommonConditionBo conditionBo : conditions) {
                    if ("plugin".equals(conditionBo.getSource())) {
                        String pluginId = conditionBo.getRuleValue();
                        // putIfAbsent guarantees a set exists, so computeIfPresent always adds the
                        // name; scenes S1 and S2 both citing plugin 42 give "42" mapped to {S1,
                        // S2}.
                        pluginIdToSceneNameMap.putIfAbsent(pluginId, Sets.newHashSetWithExpectedSize(16));
                        pluginIdToSceneNameMap.computeIfPresent(pluginId, (oldKey, set) -> {
                            set.add(dbSceneDy.getString("name"));
                            return set;
                        });
                    }
                }
            }
        }

        ExtendedDataEntity[] data = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject dy = dataEntity.getDataEntity();
            Object deleteId = dy.getPkValue();
            // The key is turned into a string because the map keys come from ruleValue strings.
            Set<String> refSceneNameSet = pluginIdToSceneNameMap.get(String.valueOf(deleteId));
            if (refSceneNameSet != null) {
                // The reference is recorded as a warning rather than an error, naming the plugin
                // and the comma-joined scene names.
                this.addWarningMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("预警常用条件插件\"{0}\"已被【{1}】引用，禁止删除", "CommonConditionPluginValidator_1",
                                "hrmp-hrcs-warn-opplugin"),
                        dy.getString("name"), StringUtils.join(refSceneNameSet, ",")));
            }
        }
    }
    private void deleteCheckSysPreSet() {
        ExtendedDataEntity[] data = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject dy = dataEntity.getDataEntity();
            // issyspreset equal to "1" marks preset data, which gets an error on delete.
            if("1".equals(dy.getString("issyspreset"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "预置数据不可删除", "CommonConditionPluginValidator_2", "hrmp-hrcs-warn-opplugin"));
            }
        }
    }

}
