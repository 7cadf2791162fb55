/*
 * Decides whether any business-data row holds, under the given key, a value that has one of the
 * comma-separated rule pieces as a substring. The public match cleans the rule value into a list
 * of pieces and hands it to the private overload, which walks the rows and stops at the first hit.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hrcs - 是否仅包含条件的解析服务类
 *
 */
public class ContainSubSchemaRuleParser implements ISchemaRuleParser {

    private static final Log LOGGER = LogFactory.getLog(ContainSubSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        // Only the first row is checked for the key, so an empty row list or a first row without
        // the key makes the condition fail outright.
        if(!CollectionUtils.isEmpty(bizDataMap) && bizDataMap.get(0).containsKey(param)){
            // Empty pieces are dropped, so "A,,B" becomes [A, B]; a value made only of commas
            // leaves no pieces, and then nothing can match.
            String[] split = value.split(",");
            List<String> singleValList = Lists.newArrayListWithExpectedSize(split.length);
            for (String s : split) {
                if (HRStringUtils.isNotEmpty(s)) {
                    singleValList.add(s);
                }
            }
            return match(param, singleValList, bizDataMap);
        }
        return false;
    }

    /**
     * Returns true as soon as one row value contains one piece. Rows whose value is null are
     * skipped, and so are later rows that lack the key.
     */
    private static boolean match(String propKey, List<String> singleValList, List<Map<String, Object>> bizDataMap){
        boolean isMatch = false;
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(propKey);
            LOGGER.info("ContainSubSchemaRuleParser_match_paramClassName:{},value:{}", bizValue == null ? null : bizValue.getClass().getName(), bizValue);
            if (bizValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> mulCol = (List<String>) bizValue;
                for (String longNum : mulCol) {
                    for (String s : singleValList) {
                        // contains is a substring test, so the piece "01" matches the element
                        // "0101".
                        if (longNum.contains(s)) {
                            isMatch = true;
                            break;
                        }
                    }
                    if (isMatch) {
                        break;
                    }
                }
            }
            else if(bizValue != null){
                for (String s : singleValList) {
                    if (bizValue.toString().contains(s)) {
                        isMatch = true;
                        break;
                    }
                }
            }
            if (isMatch) {
                break;
            }
        }
        return isMatch;
    }

}
