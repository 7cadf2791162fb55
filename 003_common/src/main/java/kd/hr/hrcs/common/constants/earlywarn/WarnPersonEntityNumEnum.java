/*
 * Five person-related types, each mapped to the entity number that getEntityNumber() returns.
 * Names and numbers differ, e.g. ORG_PERSON maps to hrpi_depemp.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public enum WarnPersonEntityNumEnum {

    //用户
    USER("bos_user"),
    //人员
    PERSON("hrpi_person"),
    // 员工
    EMPLOYEE("hrpi_employee"),
    // 人员任职
    ORG_PERSON("hrpi_depemp"),
    // 候选人
    ORG_CANDIDATE("hcf_candidate");

    private final String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    WarnPersonEntityNumEnum(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
