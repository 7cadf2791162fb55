/*
 * Tests whether any business-data row lacks a value under the given key. match asks for null-ness,
 * and the shared matchByIsNull serves the inverse test through its flag.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hrcs - 为空的解析服务类
 *
 */
public class NullSchemaRuleParser implements ISchemaRuleParser {

    private static final Log LOGGER = LogFactory.getLog(NullSchemaRuleParser.class);

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        return matchByIsNull(param, bizDataMap, true);
    }

    /**
     * Returns isNull at the first row whose value is null (a missing key counts) or is a string
     * that HRStringUtils.isEmpty rejects. Non-string values, even an empty list, count as present.
     * An empty row list or a first row without the key gives false.
     */
    public static boolean matchByIsNull(String param, List<Map<String, Object>> bizDataMap, boolean isNull){
        if(!CollectionUtils.isEmpty(bizDataMap) && bizDataMap.get(0).containsKey(param)){
            for (Map<String, Object> bizData : bizDataMap) {
                Object bizValue = bizData.get(param);
                LOGGER.info("NullSchemaRuleParser_match_param:{},value:{},paramClassName:{}", param, bizValue, bizValue == null ? null : bizValue.getClass().getName());
                if (bizValue == null) {
                    return isNull;
                }
                if (bizValue instanceof String && HRStringUtils.isEmpty((String) bizValue)) {
                    return isNull;
                }
            }
            return !isNull;
        }
        return false;
    }

}
