/*
 * Checks whether the values under one key in a list of business-data rows fall among a
 * comma-separated set of rule values, or, when the flag is off, whether none of them do. The
 * public matchByIsIn turns the rule string into a list of non-empty pieces and passes it to the
 * private overload of the same name. That overload returns at the first row with a hit.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hrcs - (不)属于以下选项的解析服务类
 *
 */
public class InSchemaRuleParser implements ISchemaRuleParser {

    private static final Log LOGGER = LogFactory.getLog(InSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        return matchByIsIn(param, paramDyn, value,bizDataMap, true);
    }

    /**
     * An empty row list or a first row without the key returns false whatever isIn is. A value of
     * "10,,20" becomes [10, 20].
     */
    public static boolean matchByIsIn(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap, boolean isIn){
        if(!CollectionUtils.isEmpty(bizDataMap) && bizDataMap.get(0).containsKey(param)){
            String[] split = value.split(",");
            List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
            for (String s : split) {
                if (HRStringUtils.isNotEmpty(s)) {
                    singleValList.add(s);
                }
            }
            return matchByIsIn(param, paramDyn, singleValList, bizDataMap, isIn);
        }
        return false;
    }

    /**
     * Returns isIn at the first hit and returns !isIn only after every row has been checked, so a
     * single matching row decides the result.
     */
    private static boolean matchByIsIn(String propKey, DynamicObject paramDyn, List<String> singleValList, List<Map<String, Object>> bizDataMap, boolean isIn){
        String suitType = paramDyn.getString("datatype");
        if("bd".equals(suitType) || "org".equals(suitType)) {
            for (Map<String, Object> bizData : bizDataMap) {
                Object bdValue = bizData.get(propKey);
                LOGGER.info("InSchemaRuleParser_match_param:{},value:{},paramClassName:{}", propKey, bdValue, bdValue == null ? null : bdValue.getClass().getName());
                // For bd and org parameters, a list value hits if any element's string form is in
                // the set, and a single value hits if its own string form is. A null value never
                // hits.
                if (bdValue instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> mulCol = (List<Object>) bdValue;
                    Optional<Object> optional = mulCol.stream().filter(mc -> singleValList.contains(mc.toString())).findAny();
                    if (optional.isPresent()) {
                        return isIn;
                    }
                }
                else {
                    bdValue = bdValue == null ? null : bdValue.toString();
                    if (singleValList.contains(bdValue)) {
                        return isIn;
                    }
                }
            }
        }
        else {
            for (Map<String, Object> bizData : bizDataMap) {
                Object comboValue = bizData.get(propKey);
                LOGGER.info("InSchemaRuleParser_match_param:{},value:{},paramClassName:{}", propKey, comboValue, comboValue == null ? null : comboValue.getClass().getName());
                if (comboValue != null) {
                    // Other types store comma-joined values: row "5,20" against rule "10,20" hits
                    // on "20", which gives true for in and false for not in. Empty pieces from
                    // this split cannot hit, because the set holds no empty strings.
                    String[] comboValueSplit = comboValue.toString().split(",");
                    for (String s : comboValueSplit) {
                        if (singleValList.contains(s)) {
                            return isIn;
                        }
                    }
                }
            }
        }
        return !isIn;
    }

}
