// Stand-in for the HR base platform (kd.hr.hbp): extension point that narrows the values offered
// for a role dimension (base-data F7 filters, enum values).
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.Map;

import kd.bos.form.field.events.BeforeF7SelectEvent;

public interface IRoleDimF7CustomFilterPlugin {

    /** Adds filters to the F7 of a base-data dimension (on evt's custom filters). */
    default void addBDDimCustomFilters(BeforeF7SelectEvent evt, String currentHRbuCaFunc, String dimId) {
    }

    /** The enum values (value -> title) kept for an enum dimension; null keeps them all. */
    default Map<String, String> addEnumDimCustomFilters(String currentHRbuFunc, String dimId, Map<String, String> enumMap) {
        return null;
    }

    /** Whether the "not limited" box of the dimension is enabled; by default as it was. */
    default boolean enableNotLimitCheckBox(String currentHRbuFunc, String dimId, boolean originalValue) {
        return originalValue;
    }
}
