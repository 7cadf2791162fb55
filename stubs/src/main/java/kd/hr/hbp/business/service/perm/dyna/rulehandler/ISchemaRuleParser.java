// Stand-in for the HR base platform (kd.hr.hbp): a parser of one rule operator of a permission scheme.
package kd.hr.hbp.business.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISchemaRuleParser {

    /**
     * @param param      the key of the rule parameter in the business rows
     * @param paramDyn   the rule parameter
     * @param value      the condition's value
     * @param bizDataMap the business rows
     */
    boolean match(String param, DynamicObject paramDyn, String value, List<Map<String, Object>> bizDataMap);
}
