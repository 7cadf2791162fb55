// Stand-in for the HR base platform (kd.hr.hbp): extension point that narrows the values a
// dynamic-permission scheme's rule parameters offer.
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface ISchemeParamRuleCustomFilterPlugin {

    /** Allowed enum values by parameter number; null narrows nothing. */
    Map<String, List<String>> addParamRuleEnumValueCustomFilters();

    /** Filters of a base-data parameter's lookup by parameter number; null adds none. */
    Map<String, QFilter> addParamRuleF7ValueCustomFilters();
}
