/*
 * Supplies custom filters for the parameter rule values in a dynamic permission scheme. One map
 * restricts an F7 reference by a query filter, and the other restricts an enumeration to allowed
 * values. In both maps the key names the parameter that the filter applies to.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * @Description: 动态权限参数应用方案，添加参数范围-业务规则-F7(enum)参数自定义过滤实现类
 * @see kd.hr.hbp.business.extpoint.permission.role.ISchemeParamRuleCustomFilterPlugin
 */
@ExcludeFromJacocoGeneratedReport
public class SchemeParamRuleCustomFilterPluginTest implements ISchemeParamRuleCustomFilterPlugin {

  @Override
  public Map<String, QFilter> addParamRuleF7ValueCustomFilters() {
    // 参数配置-关联F7的过滤
    HashMap<String, QFilter> filterMap = Maps.newHashMapWithExpectedSize(49);
    // Limits the "bdTest" F7 parameter to the single record whose id is 1010.
    filterMap.put("bdTest", new QFilter("id", "=", 1010L));
    return filterMap;
  }

  @Override
  public Map<String, List<String>> addParamRuleEnumValueCustomFilters() {
    // 参数配置-关联枚举类的过滤
    HashMap<String, List<String>> filterMap = Maps.newHashMapWithExpectedSize(49);
    // This list holds the allowed enumeration values for "enumTest"; here only "A" is allowed.
    List<String> list = Lists.newArrayListWithCapacity(49);
    list.add("A");
    filterMap.put("enumTest", list);
    return filterMap;
  }
}
