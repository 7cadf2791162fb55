/*
 * Holds the content of a role workbook as in-memory collections: the roles, the function items
 * with the roles that hold them, the ticked dimensions, the data ranges and the field permissions.
 * Each part is a final collection returned by its getter, so callers fill and read it in place; no
 * setter replaces a collection. The sets and lists keep the order in which rows were added. Most
 * row types also carry an error text, or a map of error texts, beside their data.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * The content of the role initialisation workbook, one part per sheet: the roles (basic
 * information), the function items ticked per role, the dimensions per role and function type,
 * the data ranges and the field permissions; with the errors found on import when it is written
 * back with its error column. Source "1" marks content read from an imported file.
 */
public class RoleExcel {

    /**
     * Stored as given; nothing in this class reads it.
     */
    private String source;
    /**
     * These are insertion-ordered sets, but the row classes do not override equals or hashCode, so
     * a row is dropped as a duplicate only when the very same instance is added twice.
     */
    private final Set<RoleSheet> roleSet = new LinkedHashSet<>();
    private final Set<FunctionItemSheet> functionItemSet = new LinkedHashSet<>();
    /**
     * A single dimension sheet object, created together with the content and never replaced.
     */
    private final DimSheet dim = new DimSheet();
    private final Set<DataRangeSheet> dataRangeSet = new LinkedHashSet<>();
    private final Set<FieldPermSheet> fieldPermSet = new LinkedHashSet<>();

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public Set<RoleSheet> getRoleSet() { return roleSet; }
    public Set<FunctionItemSheet> getFunctionItemSet() { return functionItemSet; }
    public DimSheet getDim() { return dim; }
    public Set<DataRangeSheet> getDataRangeSet() { return dataRangeSet; }
    public Set<FieldPermSheet> getFieldPermSet() { return fieldPermSet; }

    /** A row of the role sheet; names and remarks by language number (e.g. zh_CN). */
    public static class RoleSheet {
        /**
         * Only the role id and number come from the constructor, and they have no setters; the
         * other texts stay null until they are set.
         */
        private String roleId, roleNumber, roleGroupNumber, roleGroupName, roleProperty, roleCBisIntersection;
        private String useScope, createAdminGrpNumber, createAdminGrpName, openRangeWithView, openRangeWithEdit;
        private String errorMsg;
        /**
         * Both maps are final and are filled through their getters.
         */
        private final Map<String, String> roleName = new HashMap<>();
        private final Map<String, String> roleRemark = new HashMap<>();

        public RoleSheet(String roleId, String roleNumber) {
            this.roleId = roleId;
            this.roleNumber = roleNumber;
        }

        public String getRoleId() { return roleId; }
        public String getRoleNumber() { return roleNumber; }
        public Map<String, String> getRoleName() { return roleName; }
        public Map<String, String> getRoleRemark() { return roleRemark; }
        public String getRoleGroupNumber() { return roleGroupNumber; }
        public void setRoleGroupNumber(String v) { roleGroupNumber = v; }
        public String getRoleGroupName() { return roleGroupName; }
        public void setRoleGroupName(String v) { roleGroupName = v; }
        /** The hrcs_role "property" combo value ("0": no custom range). */
        public String getRoleProperty() { return roleProperty; }
        public void setRoleProperty(String v) { roleProperty = v; }
        public String getRoleCBisIntersection() { return roleCBisIntersection; }
        public void setRoleCBisIntersection(String v) { roleCBisIntersection = v; }
        public String getUseScope() { return useScope; }
        public void setUseScope(String v) { useScope = v; }
        public String getCreateAdminGrpNumber() { return createAdminGrpNumber; }
        public void setCreateAdminGrpNumber(String v) { createAdminGrpNumber = v; }
        public String getCreateAdminGrpName() { return createAdminGrpName; }
        public void setCreateAdminGrpName(String v) { createAdminGrpName = v; }
        public String getOpenRangeWithView() { return openRangeWithView; }
        public void setOpenRangeWithView(String v) { openRangeWithView = v; }
        public String getOpenRangeWithEdit() { return openRangeWithEdit; }
        public void setOpenRangeWithEdit(String v) { openRangeWithEdit = v; }
        public String getErrorMsg() { return errorMsg; }
        public void setErrorMsg(String v) { errorMsg = v; }
    }

    /** A function item (cloud, app, entity, item name) and the roles (number, name) that have it. */
    public static class FunctionItemSheet {
        /**
         * The item's cloud, application, entity and name are fixed at construction and cannot
         * change afterwards.
         */
        private final String cloudNumber, appNumber, entityNumber, name;
        /**
         * Holds roles as (number, name) pairs; Pair compares by value, so a pair added twice is
         * kept once, at its first position.
         */
        private final Set<Pair<String, String>> roleSet = new LinkedHashSet<>();
        private final Map<String, String> roleErrMsg = new HashMap<>();
        /**
         * A single error text for the item, separate from the per-role map.
         */
        private String permErrMsg;

        public FunctionItemSheet(String cloudNumber, String appNumber, String entityNumber, String name) {
            this.cloudNumber = cloudNumber;
            this.appNumber = appNumber;
            this.entityNumber = entityNumber;
            this.name = name;
        }

        public String getCloudNumber() { return cloudNumber; }
        public String getAppNumber() { return appNumber; }
        public String getEntityNumber() { return entityNumber; }
        public String getName() { return name; }
        public Set<Pair<String, String>> getRoleSet() { return roleSet; }
        /** Error per role number. */
        public Map<String, String> getRoleErrMsg() { return roleErrMsg; }
        public String getPermErrMsg() { return permErrMsg; }
        public void setPermErrMsg(String v) { permErrMsg = v; }
    }

    /**
     * The role dimension sheet: ((dimension number, name), (role number, role name, function type))
     * per ticked dimension; errors by "roleNumber#functionType", and errors without a row.
     */
    public static class DimSheet {
        /**
         * A list rather than a set, so the same dimension, role and function type can appear more
         * than once.
         */
        private final List<Pair<Pair<String, String>, Triple<String, String, String>>> list = new ArrayList<>();
        private final Map<String, String> roleDimErrMsgMap = new HashMap<>();
        private final List<Triple<String, String, String>> appendErrMsgs = new ArrayList<>();

        public List<Pair<Pair<String, String>, Triple<String, String, String>>> getList() { return list; }
        public Map<String, String> getRoleDimErrMsgMap() { return roleDimErrMsgMap; }
        /** (role number, function type, error). */
        public List<Triple<String, String, String>> getAppendErrMsgs() { return appendErrMsgs; }
    }

    /** The data range of one role: its functions with business units and dimensions. */
    public static class DataRangeSheet {
        /**
         * These fields are not final: the no-argument constructor leaves number and name null, and
         * with no setters they stay null.
         */
        private String roleNumber, roleName;
        /**
         * Uses the same function type that PermSheetHelper reads for user data ranges, so business
         * units and dimensions are held in the same form.
         */
        private final List<MemberRoleSheet.FunctionType> funs = new ArrayList<>();

        public DataRangeSheet() {
        }

        public DataRangeSheet(String roleNumber, String roleName) {
            this.roleNumber = roleNumber;
            this.roleName = roleName;
        }

        public String getRoleNumber() { return roleNumber; }
        public String getRoleName() { return roleName; }
        public List<MemberRoleSheet.FunctionType> getFuns() { return funs; }
    }

    /** A field permission of a role. */
    public static class FieldPermSheet {
        /**
         * All data fields are final; only the error text can change after construction.
         */
        private final String roleNumber, roleName, appNumber, appName, entityNumber, entityName, fieldNumber, fieldName;
        private final boolean noView, noEdit;
        /**
         * The error found for this row; null until it is set.
         */
        private String errorMsg;

        public FieldPermSheet(String roleNumber, String roleName, String appNumber, String appName, String entityNumber,
                              String entityName, String fieldNumber, String fieldName, boolean noView, boolean noEdit) {
            this.roleNumber = roleNumber;
            this.roleName = roleName;
            this.appNumber = appNumber;
            this.appName = appName;
            this.entityNumber = entityNumber;
            this.entityName = entityName;
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
            this.noView = noView;
            this.noEdit = noEdit;
        }

        public String getRoleNumber() { return roleNumber; }
        public String getRoleName() { return roleName; }
        public String getAppNumber() { return appNumber; }
        public String getAppName() { return appName; }
        public String getEntityNumber() { return entityNumber; }
        public String getEntityName() { return entityName; }
        public String getFieldNumber() { return fieldNumber; }
        public String getFieldName() { return fieldName; }
        public boolean isNoView() { return noView; }
        public boolean isNoEdit() { return noEdit; }
        public String getErrorMsg() { return errorMsg; }
        public void setErrorMsg(String v) { errorMsg = v; }
    }
}
