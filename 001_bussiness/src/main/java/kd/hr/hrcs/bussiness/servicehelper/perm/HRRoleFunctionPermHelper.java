package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Function-permission helpers for HR roles.
 */
public class HRRoleFunctionPermHelper {

    private HRRoleFunctionPermHelper() {
    }

    /**
     * Puts the role's function permissions (perm_roleperm: app, business object, permission item)
     * in the view's page cache, as the permissions being edited and as the role's own:
     * [{appId, entityNumber, permItemId}].
     */
    public static void setAssignedAppEntity(IFormView view, String roleId) {
        List<Map<String, String>> funcPermDataList = new ArrayList<>(16);
        DynamicObject rolePerm = new HRBaseServiceHelper("perm_roleperm").queryOne("roleperm",
                new QFilter[]{new QFilter("roleid", "=", roleId)});
        if (rolePerm != null) {
            for (DynamicObject row : rolePerm.getDynamicObjectCollection("roleperm")) {
                Map<String, String> funcPerm = new HashMap<>(4);
                funcPerm.put("appId", row.getString("bizapp.id"));
                funcPerm.put("entityNumber", row.getString("entity.id"));
                funcPerm.put("permItemId", row.getString("permitem.id"));
                funcPermDataList.add(funcPerm);
            }
        }
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        permPageCacheUtil.updateFuncPermDataList(funcPermDataList);
        permPageCacheUtil.setRoleFuncPermDataList(funcPermDataList);
    }

    /**
     * The business objects that carry their own HR business function (instead of their
     * application's one): entity number -> function id (hbss_hrbucafunc). When an entity is bound
     * twice, the first binding wins.
     */
    public static Map<String, Long> getAllEntitySpecFunc() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_entitybusinesstype");
        DynamicObjectCollection rows = helper.queryOriginalCollection("entitytype,businesstype.controlfuntype", new QFilter[0]);
        Map<String, Long> entitySpecFunc = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String entityNumber = row.getString("entitytype");
            long funcId = row.getLong("businesstype.controlfuntype");
            if (entityNumber != null && !entityNumber.isEmpty() && funcId != 0L) {
                entitySpecFunc.putIfAbsent(entityNumber, funcId);
            }
        }
        return entitySpecFunc;
    }
}
