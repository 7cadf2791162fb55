/*
 * Holds one member of a dynamic grant: the id it started from and that id's type, the person,
 * assignment, employee and user ids resolved from it, and the user's departments. It also records
 * whether the member matched the scheme's rule, with a message. Identity rests on userId alone, so
 * equals and hashCode merge any entries that resolve to the same user, and isEmpty marks an entry
 * that has no user yet.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.Objects;
import java.util.Set;

/**
 * 人员信息：动态授权的成员，由人员、任职或工号解析出的用户及其部门
 */
public class PersonInfo implements Cloneable {

    /**
     * 原始标识（人员、任职或用户的id）
     */
    private Long original;

    /**
     * 原始标识的类型
     */
    private String type;

    private Long personId;

    private Long depempId;

    private Long employeeId;

    private Long userId;

    private Set<DepInfo> depSet;

    /**
     * Stored as a primitive, so a new instance reads false until it is set.
     */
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

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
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

    /**
     * The argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setIsMatchRule(Boolean isMatchRule) {
        this.isMatchRule = isMatchRule;
    }

    public String getMatchRuleMsg() {
        return matchRuleMsg;
    }

    public void setMatchRuleMsg(String matchRuleMsg) {
        this.matchRuleMsg = matchRuleMsg;
    }

    /**
     * 未解析出用户时为空
     */
    public boolean isEmpty() {
        return userId == null;
    }

    /**
     * 浅拷贝：部门集合与原对象共用
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; wrapping it as unchecked
            // lets clone declare no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 同一用户视为同一成员
     */
    @Override
    public boolean equals(Object obj) {
        // Two members whose userId is null are equal, since Objects.equals(null, null) is true, so
        // in a HashSet all unresolved members collapse into one.
        return obj instanceof PersonInfo && Objects.equals(userId, ((PersonInfo) obj).userId);
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: the same userId gives the same hash, and null hashes to 0.
        return Objects.hashCode(userId);
    }

    @Override
    public String toString() {
        return "PersonInfo{original=" + original + ", type=" + type + ", personId=" + personId
                + ", depempId=" + depempId + ", employeeId=" + employeeId + ", userId=" + userId
                + ", depSet=" + depSet + ", isMatchRule=" + isMatchRule + ", matchRuleMsg=" + matchRuleMsg + '}';
    }
}
