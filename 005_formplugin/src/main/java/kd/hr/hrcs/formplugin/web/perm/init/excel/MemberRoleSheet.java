/*
 * Holds one row of the permission export in memory. The member, org and role are kept as plain
 * strings, along with the relation id and the validity, and four sets hold what the role grants.
 * The nested value types define equality on their identifying keys only, so these sets drop
 * entries that differ just in display names; FieldPerm also counts its view and edit flags.
 * FunctionType can be cloned so that each member gets business units and dimensions it can change
 * on its own. The three rule and field sets start empty, while funs stays null until set.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * One member's assignment of one role, as the permission export writes it: the member (user) and
 * the org of the member's permission file, the role, the validity of the assignment, and what the
 * role gives the member: its business functions (each with its business units and dimensions),
 * data rules, base-data rules and field permissions.
 */
public class MemberRoleSheet {

    private String memberId;
    private String memberNumber;
    private String memberName;
    private String orgId;
    private String orgNumber;
    private String orgName;
    private String roleId;
    private String roleNumber;
    private String roleName;
    private Long memberRoleRelateId;
    /**
     * Both dates are held as passed, not copied, so a caller that keeps and changes a Date changes
     * the sheet too.
     */
    private Date validStart;
    private Date validEnd;
    private String customEnable;
    /**
     * No default: null until setFuns is called, unlike the three sets below.
     */
    private Set<FunctionType> funs;
    /**
     * Starts empty, so callers can add through getDataRules without a null check. The same holds
     * for baseDataRules and fieldPerms.
     */
    private Set<DataRule> dataRules = new HashSet<>();
    private Set<BaseDataRule> baseDataRules = new HashSet<>();
    private Set<FieldPerm> fieldPerms = new HashSet<>();

    public String getMemberId() { return memberId; }
    public void setMemberId(String memberId) { this.memberId = memberId; }
    public String getMemberNumber() { return memberNumber; }
    public void setMemberNumber(String memberNumber) { this.memberNumber = memberNumber; }
    public String getMemberName() { return memberName; }
    public void setMemberName(String memberName) { this.memberName = memberName; }
    public String getOrgId() { return orgId; }
    public void setOrgId(String orgId) { this.orgId = orgId; }
    public String getOrgNumber() { return orgNumber; }
    public void setOrgNumber(String orgNumber) { this.orgNumber = orgNumber; }
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleNumber() { return roleNumber; }
    public void setRoleNumber(String roleNumber) { this.roleNumber = roleNumber; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    /** The user-role relation's id; 0 for a role that has no member. */
    public Long getMemberRoleRelateId() { return memberRoleRelateId; }
    public void setMemberRoleRelateId(Long memberRoleRelateId) { this.memberRoleRelateId = memberRoleRelateId; }
    public Date getValidStart() { return validStart; }
    public void setValidStart(Date validStart) { this.validStart = validStart; }
    public Date getValidEnd() { return validEnd; }
    public void setValidEnd(Date validEnd) { this.validEnd = validEnd; }
    public String getCustomEnable() { return customEnable; }
    public void setCustomEnable(String customEnable) { this.customEnable = customEnable; }
    /**
     * Returns the set held, not a copy, so changes through it show in this sheet; null if it was
     * never set.
     */
    public Set<FunctionType> getFuns() { return funs; }
    public void setFuns(Set<FunctionType> funs) { this.funs = funs; }
    public Set<DataRule> getDataRules() { return dataRules; }
    /**
     * Replaces the set itself; passing null here makes getDataRules return null.
     */
    public void setDataRules(Set<DataRule> dataRules) { this.dataRules = dataRules; }
    public Set<BaseDataRule> getBaseDataRules() { return baseDataRules; }
    public void setBaseDataRules(Set<BaseDataRule> baseDataRules) { this.baseDataRules = baseDataRules; }
    public Set<FieldPerm> getFieldPerms() { return fieldPerms; }
    public void setFieldPerms(Set<FieldPerm> fieldPerms) { this.fieldPerms = fieldPerms; }

    /** A business function (hbss_hrbucafunc) of the role, its business units and dimensions. */
    public static class FunctionType implements Cloneable {
        /**
         * Id and name are final and are the only fields that equals and hashCode use.
         */
        private final Long id;
        private final String name;
        /**
         * Business units and dimensions are not final and play no part in equality, so they can be
         * replaced for one member while the function still counts as the same one.
         */
        private Set<Pair<String, String>> buOrgs;
        private List<Dim> dims;

        /**
         * Keeps the given set and list as they are; copies are made only in clone.
         */
        public FunctionType(Long id, String name, Set<Pair<String, String>> buOrgs, List<Dim> dims) {
            this.id = id;
            this.name = name;
            this.buOrgs = buOrgs;
            this.dims = dims;
        }

        public Long getId() { return id; }
        public String getName() { return name; }
        /** Business units as (number, name). */
        public Set<Pair<String, String>> getBuOrgs() { return buOrgs; }
        public void setBuOrgs(Set<Pair<String, String>> buOrgs) { this.buOrgs = buOrgs; }
        public List<Dim> getDims() { return dims; }
        public void setDims(List<Dim> dims) { this.dims = dims; }

        /** A copy with its own business units and dimensions, for one member. */
        @Override
        public FunctionType clone() {
            // Copies only the outer set and list, which must not be null because the copy
            // constructors reject null. The Pair and Dim elements stay shared, so setGroupId on a
            // Dim reached through the copy also changes the original.
            return new FunctionType(id, name, new HashSet<>(buOrgs), new ArrayList<>(dims));
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also rejects null. Two functions with the same id and name are equal even
            // if their units or dimensions differ, so a Set keeps only the first one added.
            if (!(o instanceof FunctionType)) return false;
            FunctionType other = (FunctionType) o;
            return Objects.equals(id, other.id) && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() { return Objects.hash(id, name); }

        @Override
        public String toString() { return name + "(" + id + ")"; }
    }

    /**
     * A dimension of a business function in one dimension group: its values as (name, number), or
     * all values; for an org dimension its values by structure project (number, name, values).
     */
    public static class Dim {
        /**
         * The only field that can change after construction. Dim does not override equals, so two
         * Dims are equal only when they are the same object.
         */
        private long groupId;
        private final Long id;
        private final String name;
        private final String number;
        private final int enable;
        private final String dataSource;
        /**
         * Held as passed, not copied, like dimValues below.
         */
        private final Set<Triple<String, String, Set<Pair<String, String>>>> structProject;
        private final boolean all;
        private final Set<Pair<String, String>> dimValues;

        /**
         * Takes every value at once; only groupId can be changed later.
         */
        public Dim(long groupId, Long id, String name, String number, int enable, String dataSource,
                   Set<Triple<String, String, Set<Pair<String, String>>>> structProject, boolean all,
                   Set<Pair<String, String>> dimValues) {
            this.groupId = groupId;
            this.id = id;
            this.name = name;
            this.number = number;
            this.enable = enable;
            this.dataSource = dataSource;
            this.structProject = structProject;
            this.all = all;
            this.dimValues = dimValues;
        }

        public long getGroupId() { return groupId; }
        /**
         * Seen by every list that holds this Dim, FunctionType clones included, since clone shares
         * Dim objects.
         */
        public void setGroupId(long groupId) { this.groupId = groupId; }
        public Long getId() { return id; }
        public String getName() { return name; }
        public String getNumber() { return number; }
        public int getEnable() { return enable; }
        public String getDataSource() { return dataSource; }
        public Set<Triple<String, String, Set<Pair<String, String>>>> getStructProject() { return structProject; }
        public boolean isAll() { return all; }
        public Set<Pair<String, String>> getDimValues() { return dimValues; }
    }

    /** A data rule given to the member on a permission item of a business object. */
    public static class DataRule {
        /**
         * The names and the permission item number and name are for display. Equality uses the app
         * number, entity number, permission item id and rule number only.
         */
        private final String appNumber, appName, entityNumber, entityName;
        private final String permItemId, permItemNumber, permItemName, dataRuleNumber, dataRuleName;

        public DataRule(String appNumber, String appName, String entityNumber, String entityName, String permItemId,
                        String permItemNumber, String permItemName, String dataRuleNumber, String dataRuleName) {
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.permItemId = permItemId;
            this.permItemNumber = permItemNumber;
            this.permItemName = permItemName;
            this.dataRuleNumber = dataRuleNumber;
            this.dataRuleName = dataRuleName;
        }

        public String getAppNumber() { return appNumber; }
        public String getAppName() { return appName; }
        public String getEntityNumber() { return entityNumber; }
        public String getEntityName() { return entityName; }
        public String getPermItemNumber() { return permItemNumber; }
        public String getPermItemName() { return permItemName; }
        public String getDataRuleNumber() { return dataRuleNumber; }
        public String getDataRuleName() { return dataRuleName; }

        @Override
        public boolean equals(Object o) {
            // Only another DataRule can be equal; a BaseDataRule with the same numbers is not.
            if (!(o instanceof DataRule)) return false;
            DataRule r = (DataRule) o;
            // e.g. two rules with the same app, entity, item id and rule number but different
            // names are equal, so a HashSet keeps the first one added.
            return Objects.equals(appNumber, r.appNumber) && Objects.equals(entityNumber, r.entityNumber)
                    && Objects.equals(permItemId, r.permItemId) && Objects.equals(dataRuleNumber, r.dataRuleNumber);
        }

        @Override
        public int hashCode() { return Objects.hash(appNumber, entityNumber, permItemId, dataRuleNumber); }
    }

    /** A base-data rule given to the member on a base-data property of a business object. */
    public static class BaseDataRule {
        /**
         * Equality uses the app number, entity number, property key and rule number; the names and
         * propEntityName are not compared.
         */
        private final String appNumber, appName, entityNumber, entityName, propKey, propEntityName;
        private final String dataRuleNumber, dataRuleName;

        public BaseDataRule(String appNumber, String appName, String entityNumber, String entityName, String propKey,
                            String propEntityName, String dataRuleNumber, String dataRuleName) {
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.propKey = propKey;
            this.propEntityName = propEntityName;
            this.dataRuleNumber = dataRuleNumber;
            this.dataRuleName = dataRuleName;
        }

        public String getAppNumber() { return appNumber; }
        public String getAppName() { return appName; }
        public String getEntityNumber() { return entityNumber; }
        public String getEntityName() { return entityName; }
        public String getPropKey() { return propKey; }
        public String getPropEntityName() { return propEntityName; }
        public String getDataRuleNumber() { return dataRuleNumber; }
        public String getDataRuleName() { return dataRuleName; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BaseDataRule)) return false;
            BaseDataRule r = (BaseDataRule) o;
            // e.g. the same rule number on two different property keys of one entity gives two
            // entries in a set.
            return Objects.equals(appNumber, r.appNumber) && Objects.equals(entityNumber, r.entityNumber)
                    && Objects.equals(propKey, r.propKey) && Objects.equals(dataRuleNumber, r.dataRuleNumber);
        }

        @Override
        public int hashCode() { return Objects.hash(appNumber, entityNumber, propKey, dataRuleNumber); }
    }

    /** A field the member may not view and/or not edit on a business object. */
    public static class FieldPerm {
        private final String appNumber, appName, entityNumber, entityName, fieldNumber, fieldName;
        /**
         * The two flags are independent; the constructor accepts any combination, both false
         * included.
         */
        private final boolean noView, noEdit;

        public FieldPerm(String appNumber, String appName, String entityNumber, String entityName, String fieldNumber,
                         String fieldName, boolean noView, boolean noEdit) {
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
            this.noView = noView;
            this.noEdit = noEdit;
        }

        public String getAppNumber() { return appNumber; }
        public String getAppName() { return appName; }
        public String getEntityNumber() { return entityNumber; }
        public String getEntityName() { return entityName; }
        public String getFieldNumber() { return fieldNumber; }
        public String getFieldName() { return fieldName; }
        public boolean isNoView() { return noView; }
        public boolean isNoEdit() { return noEdit; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FieldPerm)) return false;
            FieldPerm r = (FieldPerm) o;
            // The flags are part of equality, so the same field with (noView true, noEdit false)
            // and with (true, true) gives two entries in a set, while differing names do not.
            return Objects.equals(appNumber, r.appNumber) && Objects.equals(entityNumber, r.entityNumber)
                    && Objects.equals(fieldNumber, r.fieldNumber) && noView == r.noView && noEdit == r.noEdit;
        }

        @Override
        public int hashCode() { return Objects.hash(appNumber, entityNumber, fieldNumber, noView, noEdit); }
    }
}
