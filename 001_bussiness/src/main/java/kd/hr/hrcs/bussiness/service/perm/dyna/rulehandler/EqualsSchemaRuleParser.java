/*
 * Tests a rule value for equality, or for inequality when the flag is off, against the values
 * stored under one key in a list of business-data rows. match fixes the flag to true, and
 * matchByIsEquals is public so that callers can pass false for the inverse test. Base-data and
 * organisation parameters compare whole values or list elements by their string form. Other types
 * look for the value among the comma-separated pieces of each row.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hrcs - 是否与某条件相等的解析服务类
 *
 */
public class EqualsSchemaRuleParser implements ISchemaRuleParser {

    private static final Log LOGGER = LogFactory.getLog(EqualsSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        return matchByIsEquals(param, paramDyn, value, bizDataMap, true);
    }

    /**
     * Returns isEquals when any row holds the value and !isEquals otherwise. For example, with
     * isEquals false, isMatch starts true, and the first row that holds the value sets it to false
     * and ends the loop. An empty row list or a first row without the key returns false in both
     * senses.
     */
    public static boolean matchByIsEquals(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap, boolean isEquals){
        if(!CollectionUtils.isEmpty(bizDataMap) && bizDataMap.get(0).containsKey(param)){
            String suitType = paramDyn.getString("datatype");
            boolean isMatch = !isEquals;
            // The parameter object's datatype chooses the comparison: "bd" and "org" compare each
            // value's string form exactly, and every other type is treated as a comma-joined list.
            if("bd".equals(suitType) || "org".equals(suitType)) {
                for (Map<String, Object> bizData : bizDataMap) {
                    Object bizValue = bizData.get(param);
                    LOGGER.info("EqualsSchemaRuleParser_match_param:{},value:{},paramClassName:{}", param, bizValue, bizValue == null ? null : bizValue.getClass().getName());
                    if (bizValue instanceof List) {
                        @SuppressWarnings("unchecked")
                        List<Object> mulCol = (List<Object>) bizValue;
                        for (Object baseDataId : mulCol) {
                            if (Objects.equals(baseDataId.toString(), value)) {
                                isMatch = isEquals;
                                break;
                            }
                        }
                    }
                    else{
                        bizValue = bizValue == null ? null : bizValue.toString();
                        isMatch = isEquals == Objects.equals(bizValue, value);
                    }
                    // Stops once isMatch equals isEquals, that is, at the first row that holds the
                    // value.
                    if (isEquals && isMatch || !isEquals && !isMatch) {
                        break;
                    }
                }
            }
            else {
                for (Map<String, Object> bizData : bizDataMap) {
                    Object bizValue = bizData.get(param);
                    LOGGER.info("EqualsSchemaRuleParser_match_param:{},value:{},paramClassName:{}", param, bizValue, bizValue == null ? null : bizValue.getClass().getName());
                    // A null row value, including a row missing the key, leaves isMatch as it was,
                    // so that row neither decides nor ends the loop.
                    if (bizValue != null) {
                        String[] split = bizValue.toString().split(",");
                        List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
                        for (String s : split) {
                            if (HRStringUtils.isNotEmpty(s)) {
                                singleValList.add(s);
                            }
                        }
                        // For example, row "1,2,3" with value "2": contains is true, so isMatch
                        // becomes isEquals and the loop breaks.
                        isMatch = isEquals == singleValList.contains(value);
                    }
                    if (isEquals && isMatch || !isEquals && !isMatch) {
                        break;
                    }
                }
            }
            return isMatch;
        }
        return false;
    }
}
