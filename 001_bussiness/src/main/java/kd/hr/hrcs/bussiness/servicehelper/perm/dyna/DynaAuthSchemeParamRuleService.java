/*
 * Builds a lookup of the enabled comparison operators for each rule-parameter type, read from the
 * hrcs_dynaruleoperator entity through one shared static helper. The method runs four queries, one
 * per operator category, each keeping enabled rows whose suittype contains that category's token,
 * ordered by index. Each row becomes a small map with the keys name, value and selecttype. The
 * four lists are then stored under ParamTypeEnum values.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class DynaAuthSchemeParamRuleService {

    /**
     * Shared by every call to the method below; it is bound to the operator entity, so all four
     * queries read the same table.
     */
    private static HRBaseServiceHelper DYN_RULE_HELPER = new HRBaseServiceHelper(
        "hrcs_dynaruleoperator");

    public static Map<String, List<Map<String, String>>> getComparisonOperatorsMap() {
        // 查询基础资料类型操作符
        QFilter bdQFilter = new QFilter("suittype", "like", "%," + "bd" + ",%");
        // The LIKE pattern only matches when the token has a comma on both sides, so a suittype of
        // ",bd,enum," matches both the bd and enum queries, while "bd,enum" matches neither.
        bdQFilter.and(new QFilter("enable", "=", "1"));
        // Only name, number and selecttype are loaded, and rows come back ordered by index, which
        // sets the order of the operators in each list.
        DynamicObject[] bdOptDys = DYN_RULE_HELPER
            .queryOriginalArray("name,number,selecttype",
                new QFilter[] {bdQFilter}, "index");
        List<Map<String, String>> bdOptMap =
            Arrays.stream(bdOptDys).map(dyn -> {
                HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
                optMap.put("name", dyn.getString("name"));
                // The operator's number is exposed under the key value, not number.
                optMap.put("value", dyn.getString("number"));
                optMap.put("selecttype",
                    dyn.getString("selecttype"));
                return optMap;
            }).collect(Collectors.toList());
        // 查询枚举型操作符
        QFilter enumQFilter = new QFilter("suittype", "like", "%," + "enum" + ",%");
        // An operator whose suittype lists several tokens appears in each matching list, as a
        // separate map.
        enumQFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] enumOptDys = DYN_RULE_HELPER
            .queryOriginalArray("name,number,selecttype",
                new QFilter[] {enumQFilter}, "index");
        List<Map<String, String>> enumOptMap =
            Arrays.stream(enumOptDys).map(dyn -> {
                HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
                optMap.put("name", dyn.getString("name"));
                optMap.put("value", dyn.getString("number"));
                optMap.put("selecttype",
                    dyn.getString("selecttype"));
                return optMap;
            }).collect(Collectors.toList());
        // 查询布尔型操作符
        QFilter booleanQFilter = new QFilter("suittype", "like", "%,boolean,%");
        booleanQFilter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] booleanOptDys = DYN_RULE_HELPER
            .queryOriginalArray("name,number,selecttype",
                new QFilter[] {booleanQFilter}, "index");
        List<Map<String, String>> booleanOptMap =
            Arrays.stream(booleanOptDys).map(dyn -> {
                HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
                optMap.put("name", dyn.getString("name"));
                optMap.put("value", dyn.getString("number"));
                optMap.put("selecttype",
                    dyn.getString("selecttype"));
                return optMap;
            }).collect(Collectors.toList());
        // 查询行政组织操作符
        QFilter orgQFilter = new QFilter("suittype", "like", "%,org,%");
        orgQFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] orgOptDys = DYN_RULE_HELPER
            .queryOriginalArray("name,number,selecttype",
                new QFilter[] {orgQFilter}, "index");
        List<Map<String, String>> orgOptMap = Arrays.stream(orgOptDys).map(dyn -> {
            HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
            optMap.put("name", dyn.getString("name"));
            optMap.put("value", dyn.getString("number"));
            optMap.put("selecttype", dyn.getString("selecttype"));
            return optMap;
        }).collect(Collectors.toList());
        // Every key is always put, even when its query returns no rows, so a caller gets an empty
        // list rather than a missing key.
        Map<String, List<Map<String, String>>> comparisonOperatorsMap =
            Maps.newHashMapWithExpectedSize(16);
        comparisonOperatorsMap.put(ParamTypeEnum.BOOLEAN.getValue(), booleanOptMap);
        // Operators tagged bd are filed under the DYNAMICOBJECT type, and those tagged enum under
        // MUL_ENUM below.
        comparisonOperatorsMap.put(ParamTypeEnum.DYNAMICOBJECT.getValue(), bdOptMap);
        comparisonOperatorsMap.put(ParamTypeEnum.ADMINORG.getValue(), orgOptMap);
        comparisonOperatorsMap.put(ParamTypeEnum.MUL_ENUM.getValue(), enumOptMap);
        return comparisonOperatorsMap;
    }


}
