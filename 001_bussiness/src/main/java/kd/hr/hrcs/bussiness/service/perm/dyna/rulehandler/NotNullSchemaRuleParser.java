/*
 * Not-null test that delegates to NullSchemaRuleParser.matchByIsNull with false, so it passes only
 * when every row has a non-null, non-empty value under the key.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;

/**
 * hrcs - 不为空的解析服务类
 *
 */
public class NotNullSchemaRuleParser implements ISchemaRuleParser {

    @Override
    public boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap) {
        return NullSchemaRuleParser.matchByIsNull(param, bizDataMap, false);
    }

}
