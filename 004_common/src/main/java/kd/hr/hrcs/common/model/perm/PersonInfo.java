package kd.hr.hrcs.common.model.perm;

import java.util.Objects;
import java.util.Set;

/**
 * A person a dynamic permission is about: how it was given (original id and its type: 1 user,
 * 2 person, 3 employee, 4 position relation), the ids resolved from it, its positions and whether
 * it matched the scheme's rule.
 */
public class PersonInfo implements Cloneable {

    /** the id as the message gave it */
    private Long original;

    /** what the original id is: 1 user, 2 person, 3 employee, 4 position relation */
    private String type;

    private Long personId;

    private Long employeeId;

    private Long depempId;

    private Long userId;

    private Set<DepInfo> depSet;

    private boolean isMatchRule;

    private String matchRuleMsg;

    public Long getOriginal() {
        return original;
    }

    public void setOriginal(Long original) {
        this.original = original;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Set<DepInfo> getDepSet() {
        return depSet;
    }

    public void setDepSet(Set<DepInfo> depSet) {
        this.depSet = depSet;
    }

    public Boolean getIsMatchRule() {
        return isMatchRule;
    }

    public void setIsMatchRule(Boolean isMatchRule) {
        this.isMatchRule = isMatchRule;
    }

    public String getMatchRuleMsg() {
        return matchRuleMsg;
    }

    public void setMatchRuleMsg(String matchRuleMsg) {
        this.matchRuleMsg = matchRuleMsg;
    }

    /** true when neither a person nor a user was found for the original id */
    public boolean isEmpty() {
        return personId == null && userId == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PersonInfo that = (PersonInfo) o;
        return Objects.equals(personId, that.personId) && Objects.equals(employeeId, that.employeeId)
                && Objects.equals(depempId, that.depempId) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(personId, employeeId, depempId, userId);
    }

    @Override
    public String toString() {
        return "PersonInfo{original=" + original + ", type=" + type + ", personId=" + personId
                + ", employeeId=" + employeeId + ", depempId=" + depempId + ", userId=" + userId
                + ", depSet=" + depSet + ", isMatchRule=" + isMatchRule + ", matchRuleMsg='" + matchRuleMsg + "'}";
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError("Can't clone CloneInstance", ex);
        }
    }
}
