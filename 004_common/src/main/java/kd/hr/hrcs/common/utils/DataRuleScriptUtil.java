/*
 * Converts data-rule filters into script text. convertJsonToScript turns a FilterCondition JSON
 * into script through the platform filter builder. scriptAnd and scriptOr wrap two scripts in
 * parentheses joined by and/or. convertInQFiltet2Script renders a plain "in" QFilter as "( prop in
 * (...) )", first checking the property path against entity metadata through isBasedataProp and
 * getBaseEntityId. All methods are static and share no state.
 */
package kd.hr.hrcs.common.utils;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class DataRuleScriptUtil {

    /**
     * 解析规则json为脚本
     * 
     * @param entityType
     *            实体类型
     * @param dataRuleJson
     *            规则json
     * @return 解析后的脚本内容
     */
    public static String convertJsonToScript(MainEntityType entityType, String dataRuleJson) {
        if(HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        FilterCondition fc = SerializationUtils.fromJsonString(dataRuleJson, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(entityType, fc);
        // The time and user services are set, then buildFilter runs, before buildFilterScript is
        // read.
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
        String[] buildFilterScript = builder.buildFilterScript();// 第一个数据为script
        // A null or empty script array gives null, the same result as empty JSON input.
        if(buildFilterScript == null || buildFilterScript.length == 0) {
            return null;
        }
        return buildFilterScript[0];
    }

    /**
     * and把script合并，任一为空时返回另一个
     * 
     * @param script1
     * @param script2
     * @return
     */
    public static String scriptAnd(String script1, String script2) {
        // An empty side is dropped rather than producing "( and x )": scriptAnd("", "a = 1")
        // returns "a = 1" unwrapped, and two empty inputs return script2.
        if(HRStringUtils.isEmpty(script1)) {
            return script2;
        } else if(HRStringUtils.isEmpty(script2)) {
            return script1;
        }
        StringBuilder sb = new StringBuilder(" ( ");
        sb.append(script1).append(" and ").append(script2).append(" ) ");
        return sb.toString();
    }

    /**
     * or把script合并
     * 
     * @param script1
     * @param script2
     * @return
     */
    public static String scriptOr(String script1, String script2) {
        // Unlike scriptAnd, one empty side makes the whole result null instead of a one-sided or.
        if(HRStringUtils.isEmpty(script1) || HRStringUtils.isEmpty(script2)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(" ( ");
        sb.append(script1).append(" or ").append(script2).append(" ) ");
        return sb.toString();
    }

    /**
     * 把 QFilter 转为 Script
     * 
     * @param qFilter
     * @param propType
     * @param entityNumber
     * @return
     */
    public static String convertInQFiltet2Script(QFilter qFilter, String propType, String entityNumber) {
        if(qFilter == null) {
            return null;
        }
        // 仅支持IN的过滤条件转script
        if(!HRStringUtils.equals(qFilter.getCP(), "in") || CollectionUtils.isNotEmpty(qFilter.getNests(true))) {
            // Any other operator, or a filter with nested conditions, yields null.
            return null;
        }
        String scriptPropKey = qFilter.getProperty();
        // 判断是否为基础资料类型属性
        boolean isBaseData = isBasedataProp(entityNumber, scriptPropKey);
        // A basedata key is compared by id: "dept" becomes "dept.id", and "superior.dept" becomes
        // "superior.dept.id" when both levels are basedata.
        if (isBaseData){
            scriptPropKey = qFilter.getProperty() + ".id";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("( ");
        sb.append(scriptPropKey).append(" in (");
        // The value is cast to a raw Set, and each element is written with toString.
        Set ids = (Set)qFilter.getValue();
        StringJoiner joiner = new StringJoiner(", ");
        // For type "string" (any case) with a non-empty set, ids a and b give "'a', 'b'";
        // otherwise they join unquoted as "1, 2". An empty set gives "( prop in () )".
        if(HRStringUtils.equalsIgnoreCase(propType, "string")
            && CollectionUtils.isNotEmpty(ids)) {
            joiner = new StringJoiner("', '", "'", "'");
        }
        for(Object id : ids) {
            joiner.add(id.toString());
        }
        sb.append(joiner.toString());
        sb.append(") )");
        return sb.toString();
    }

    /**
     * 判断是否为基础资料类型属性, 包括直接基础资料、两级关系【上级.部门】
     * 
     * @param entityNumber
     * @param scriptPropKey
     * @return
     */
    private static boolean isBasedataProp(String entityNumber, String scriptPropKey) {
        if(!scriptPropKey.contains(".")) {
            // 直接配置基础资料
            String firstEntityTypeNumber = getBaseEntityId(entityNumber, scriptPropKey);
            if(HRStringUtils.isEmpty(firstEntityTypeNumber)) {
                return false;
            } else {
                return true;
            }
        } else {
            // With one dot, the first segment must be basedata on entityNumber, and the second
            // must be basedata on the entity the first points to; paths of three or more segments
            // return false.
            String[] scriptPropKeyArr = scriptPropKey.split("\\.");
            if(scriptPropKeyArr.length == 2) {
                String firstEntityTypeNumber = getBaseEntityId(entityNumber, scriptPropKeyArr[0]);
                if(HRStringUtils.isEmpty(firstEntityTypeNumber)) {
                    return false;
                } else {
                    String secondEntityTypeNumber = getBaseEntityId(firstEntityTypeNumber, scriptPropKeyArr[1]);
                    if(HRStringUtils.isEmpty(secondEntityTypeNumber)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        // 暂时不支持
        return false;
    }

    /**
     * 属性为基础资料类型时返回其基础资料实体编码，否则返回null
     * 
     * @param entityNumber
     * @param propKey
     * @return
     */
    private static String getBaseEntityId(String entityNumber, String propKey) {
        // A key missing from the field map, or a property that is not basedata, gives null.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if(property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp)property;
            return bdProp.getBaseEntityId();
        }
        return null;
    }

}
