/*
 * Reads a role's field permissions from hrcs_rolefield and turns each business-object row into a
 * UserRoleFieldPermInfo. Each info holds one FieldPermModel per field entry, and getBlValue turns
 * the stored ban flags into "1" or "0". Results are keyed by app id and entity number joined with
 * '@'.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.md.FieldPermModel;

/**
 * Helpers for field permissions (no read / no write flags).
 */
public class HRListFieldPermServiceHelper {

    private HRListFieldPermServiceHelper() {
    }

    /**
     * The role's field permissions (hrcs_rolefield), keyed "appId@entityNumber"; only one
     * business object's when both the app and the entity are given.
     */
    public static Map<String, UserRoleFieldPermInfo> getRoleFieldPermInfoFromDatabase(String appIdStr, String entityNumStr, String roleId) {
        Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = new HashMap<>(16);
        QFilter filter = new QFilter("role", "=", roleId);
        // The filter is narrowed only when both values are non-empty; if either is missing, the
        // field permissions of every business object of the role are returned.
        if (HRStringUtils.isNotEmpty(entityNumStr) && HRStringUtils.isNotEmpty(appIdStr)) {
            filter.and(new QFilter("entitytype", "=", entityNumStr)).and(new QFilter("app", "=", appIdStr));
        }
        DynamicObject[] roleFields = new HRBaseServiceHelper("hrcs_rolefield").query(
                "id,app,entitytype,fieldpermentry,fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite",
                new QFilter[]{filter});
        for (DynamicObject roleField : roleFields) {
            String entityNum = roleField.getString("entitytype");
            UserRoleFieldPermInfo info = new UserRoleFieldPermInfo();
            info.setId(roleField.getLong("id"));
            // Field number to display name for this entity, looked up once per role row; a field
            // missing from the map gets a null name.
            Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
            List<FieldPermModel> fieldPermModels = info.getFieldPermModelList();
            for (DynamicObject row : roleField.getDynamicObjectCollection("fieldpermentry")) {
                FieldPermModel model = new FieldPermModel();
                // Each model carries the role id passed in, while the hrcs_rolefield row id is
                // kept on info through setId.
                model.setRoleFieldId(roleId);
                model.setEntryId(row.get("id"));
                model.setFiledNum(row.getString("fieldname"));
                model.setEntityNum(entityNum);
                model.setFiledName(fieldMap.get(row.getString("fieldname")));
                // For example, a stored "true" or "1" becomes "1", and null, "0" or "false" become
                // "0".
                model.setIsBanRead(getBlValue(row.getString("isbanread")) ? "1" : "0");
                model.setIsBanWrite(getBlValue(row.getString("isbanwrite")) ? "1" : "0");
                fieldPermModels.add(model);
            }
            // Two rows with the same app and entity produce the same key, so the later row
            // replaces the earlier one.
            fieldPermInfoMap.put(roleField.getString("app") + '@' + entityNum, info);
        }
        return fieldPermInfoMap;
    }

    /** A stored flag ("1" or "true") as a boolean; anything else is false. */
    public static boolean getBlValue(String flag) {
        // Calling equals on the constants makes a null flag return false instead of throwing.
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }
}
