// Stand-in for the host platform's permission service (kd.bos), on the store: platform roles
// (perm_role), their function permissions (perm_roleperm: roleid, entry roleperm with bizapp,
// entity, permitem) and the users' roles (perm_userrole: user, role).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PermissionServiceHelper {

    private static final String ROLE = "perm_role";
    private static final String ROLE_PERM = "perm_roleperm";
    private static final String USER_ROLE = "perm_userrole";

    private PermissionServiceHelper() {
    }

    /** Creates the platform role; a missing or taken number is refused with a message. */
    public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        String number = roleInfo.getNum();
        if (number == null || number.trim().isEmpty()) {
            processInfo.append("The role number is empty.");
            return false;
        }
        if (QueryServiceHelper.exists(ROLE, new QFilter[]{new QFilter("number", "=", number)})) {
            processInfo.append("The role number ").append(number).append(" is already used.");
            return false;
        }
        if (roleInfo.getId() == null || roleInfo.getId().isEmpty()) {
            roleInfo.setId(ORM.create().genStringId(ROLE));
        }
        DynamicObject role = new DynamicObject(MetadataServiceHelper.getDataEntityType(ROLE));
        role.set("id", roleInfo.getId());
        role.set("number", number);
        role.set("name", roleInfo.getLocaleName());
        role.set("remark", roleInfo.getRemarkLocale());
        role.set("enable", Boolean.FALSE.equals(roleInfo.getEnable()) ? "0" : "1");
        role.set("group", roleInfo.getGroupId());
        role.set("roletype", roleInfo.getType());
        role.set("usescope", roleInfo.getUseScope());
        role.set("createadmingrp", roleInfo.getCreateAdminGrp());
        SaveServiceHelper.save(new DynamicObject[]{role});
        return true;
    }

    /** Deletes the platform role, its function permissions and its users' assignments. */
    public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        String roleId = roleInfo.getId();
        if (roleId == null || !QueryServiceHelper.exists(ROLE, roleId)) {
            processInfo.append("The role does not exist.");
            return false;
        }
        DeleteServiceHelper.delete(ROLE_PERM, new QFilter[]{new QFilter("roleid", "=", roleId)});
        DeleteServiceHelper.delete(USER_ROLE, new QFilter[]{new QFilter("role", "=", roleId)});
        DeleteServiceHelper.delete(ROLE, new Object[]{roleId});
        return true;
    }

    /**
     * Adds (add = true) or removes the role's function permissions: app id -> (entity number ->
     * permission item ids). Refused for a role that does not exist.
     */
    public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItems,
                                             boolean add, StringBuilder processInfo) {
        if (roleId == null || !QueryServiceHelper.exists(ROLE, roleId)) {
            processInfo.append("The role does not exist.");
            return false;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(ROLE_PERM, "roleid,roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
        DynamicObject rolePerm;
        if (found.length > 0) {
            rolePerm = found[0];
        } else {
            rolePerm = new DynamicObject(MetadataServiceHelper.getDataEntityType(ROLE_PERM));
            rolePerm.set("roleid", roleId);
        }
        DynamicObjectCollection rows = rolePerm.getDynamicObjectCollection("roleperm");
        appEntityPermItems.forEach((appId, entityItems) -> entityItems.forEach((entity, permItems) -> {
            for (String permItem : permItems) {
                DynamicObject existing = null;
                for (DynamicObject row : rows) {
                    if (appId.equals(row.getString("bizapp.id")) && entity.equals(row.getString("entity.id"))
                            && permItem.equals(row.getString("permitem.id"))) {
                        existing = row;
                        break;
                    }
                }
                if (add && existing == null) {
                    DynamicObject row = rows.addNew();
                    row.set("bizapp", appId);
                    row.set("entity", entity);
                    row.set("permitem", permItem);
                } else if (!add && existing != null) {
                    rows.remove(existing);
                }
            }
        }));
        SaveServiceHelper.save(new DynamicObject[]{rolePerm});
        return true;
    }

    /** The applications and their business objects the roles grant: app id -> entity numbers. */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> appEntity = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ROLE_PERM, "roleperm.bizapp.id,roleperm.entity.id",
                new QFilter[]{new QFilter("roleid", "in", roleIds)})) {
            String appId = row.getString("roleperm.bizapp.id");
            String entity = row.getString("roleperm.entity.id");
            List<String> entities = appEntity.computeIfAbsent(appId, key -> new ArrayList<>());
            if (!entities.contains(entity)) {
                entities.add(entity);
            }
        }
        return appEntity;
    }

    /** Whether one of the user's roles grants the permission item on the app's business object. */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        Set<String> roleIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(USER_ROLE, "role", new QFilter[]{new QFilter("user", "=", userId)})) {
            roleIds.add(row.getString("role"));
        }
        if (roleIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists(ROLE_PERM, new QFilter[]{new QFilter("roleid", "in", roleIds),
                new QFilter("roleperm.bizapp", "=", kd.bos.permission.cache.util.PermCommonUtil.getAppIdFromSuspectedAppNum(appId)), new QFilter("roleperm.entity", "=", entityNumber),
                new QFilter("roleperm.permitem", "=", permItemId)});
    }

    /** Whether the user holds this specific permission item; the same check as checkPermission. */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId, appId, entityNumber, permItemId);
    }
}
