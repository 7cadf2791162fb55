// Stand-in for the HR base platform (kd.hr.hbp): where a formula item's values come from.
package kd.hr.hbp.business.service.formula.enums;

public enum CalItemTypeEnum {
    ENUM,
    BASE_DATA,
    BASIC
}
