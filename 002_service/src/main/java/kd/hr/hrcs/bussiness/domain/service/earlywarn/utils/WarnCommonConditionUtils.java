/*
 * For one warning scene, builds a map from each common-condition key to the names of the warning
 * schemes that select it. One query loads every scheme in the scene. Each non-empty basecondition
 * is parsed from JSON into a WarnBaseConditionReturnVo, and its condition entries are walked. An
 * entry counts only when it has both a rule key and a selected value.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;

/**
 *
 * @desc 预警通用条件去方案中获取的工具类
 
 */
@ExcludeFromJacocoGeneratedReport
public class WarnCommonConditionUtils {

    private static final Log LOG = LogFactory.getLog(WarnCommonConditionUtils.class);

    /**
     * 获取预警通用条件与使用其的方案名称列表映射
     * @param sceneId
     * @return
     */
    public static Map<String, List<String>> getReferCommonConditionToSchemeName(Long sceneId) {
        // Any exception from the query, the JSON parsing or the loop is caught below, logged and
        // turned into an empty map, so a partly built map is never returned.
        try {
            // 预警场景ID为空或为0时不处理
            if (sceneId == null || sceneId == 0) {
                return Collections.emptyMap();
            }

            Map<String, List<String>> ruleValueUniqueToSchemeName = Maps.newHashMapWithExpectedSize(16);

            HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_warnscheme");
            // Only the two needed columns are loaded, joined as "name,basecondition", and the
            // filter keeps just the schemes whose warnscene equals sceneId.
            DynamicObject[] dbData = schemeHelper.queryOriginalArray(String.join(",", Lists.newArrayList("name", "basecondition")),
                    new QFilter[] {
                            new QFilter("warnscene", "=", sceneId)
                    });

            // 获取所有条件是选择的被检查预警时，统计其中引用的通用条件
            for (DynamicObject dy : dbData) {
                String baseStr = dy.getString("basecondition");
                if (HRStringUtils.isEmpty(baseStr)) {
                    continue;
                }
                WarnBaseConditionReturnVo baseConditionVo = SerializationUtils.fromJsonString(baseStr, WarnBaseConditionReturnVo.class);
                List<WarnBaseConditionBo> baseConditionBos = baseConditionVo.getBaseConditionBos();
                for (WarnBaseConditionBo baseConditionBo : baseConditionBos) {
                    // 只有选择了条件
                    String ruleValueUnique = baseConditionBo.getRuleValueUnique();
                    String selectValue = baseConditionBo.getSelectValue();
                    if (HRStringUtils.isEmpty(selectValue) || HRStringUtils.isEmpty(ruleValueUnique)) {
                        continue;
                    }
                    // Each key's list is sized to the scheme count, since at most that many
                    // distinct names can refer to it. A scheme that selects the same key twice
                    // adds its name twice. Example: if schemes A and B select k1 and only B
                    // selects k2, the result is {k1=[A, B], k2=[B]}.
                    ruleValueUniqueToSchemeName.putIfAbsent(ruleValueUnique, Lists.newArrayListWithExpectedSize(dbData.length));
                    ruleValueUniqueToSchemeName.computeIfPresent(ruleValueUnique, (oldKey, list) -> {
                        list.add(dy.getString("name"));
                        return list;
                    });
                }
            }

            return ruleValueUniqueToSchemeName;
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return Collections.emptyMap();
        }
    }
}
