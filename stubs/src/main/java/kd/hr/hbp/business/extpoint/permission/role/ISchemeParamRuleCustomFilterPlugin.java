// Stand-in for the HR base platform (kd.hr.hbp): extension point that narrows the values offered
// for the parameters of a dynamic-permission scheme's business rules (F7 filters by parameter
// number, enum values by parameter number).
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface ISchemeParamRuleCustomFilterPlugin {

    /** parameter number -> filter on the parameter's base-data F7; null adds none. */
    default Map<String, QFilter> addParamRuleF7ValueCustomFilters() {
        return null;
    }

    /** parameter number -> the enum values kept; null keeps them all. */
    default Map<String, List<String>> addParamRuleEnumValueCustomFilters() {
        return null;
    }
}
