package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

/**
 * Resolves the HR business function (hbss_hrbucafunc) that controls an application's or a
 * business object's data.
 */
public class HRBuCaServiceHelper {

    private HRBuCaServiceHelper() {
    }

    /**
     * The application's own business function (see HrbuCaControlHelper.queryAppSelfBuCa), or null
     * when the application has none.
     */
    public static Long getAppFuncId(String appId) {
        List<Long> funcIds = HrbuCaControlHelper.queryAppSelfBuCa().get(appId);
        // Only the first function listed for the app counts. A missing or empty list gives null,
        // not an exception.
        return funcIds == null || funcIds.isEmpty() ? null : funcIds.get(0);
    }

    /**
     * The business function of a business object in an application: the object's own function
     * when it has one, else the application's.
     */
    public static String getBuCaFuncFromSpec(String entityNumber, String appId) {
        return EntityCtrlServiceHelper.getBuCaFuncFromDB(entityNumber, appId, HRRoleFunctionPermHelper.getAllEntitySpecFunc());
    }

    /** The same as getBuCaFuncFromSpec(entityNumber, appId), under the name the entity-control save calls. */
    public static String getBuCaFunc(String entityNumber, String appId) {
        return getBuCaFuncFromSpec(entityNumber, appId);
    }

    /**
     * For application id -> business object numbers, the business function of each object:
     * application id -> (entity number -> the hbss_hrbucafunc row). Objects whose function is
     * unknown are left out.
     */
    public static Map<String, Map<String, DynamicObject>> getBuCaFuncFromSpec(Map<String, List<String>> appEntities) {
        Map<String, Map<String, DynamicObject>> result = new HashMap<>(16);
        if (appEntities == null || appEntities.isEmpty()) {
            return result;
        }
        Map<String, Long> entitySpecFunc = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        Map<String, List<Long>> appSelfFunc = HrbuCaControlHelper.queryAppSelfBuCa();
        Map<String, Map<String, Long>> funcIdByAppEntity = new HashMap<>(16);
        Set<Long> funcIds = new HashSet<>(16);
        appEntities.forEach((appId, entityNumbers) -> {
            // An app with a null list of entity numbers is skipped and is left out of the result.
            if (entityNumbers == null) {
                return;
            }
            List<Long> appFuncs = appSelfFunc.get(appId);
            Long appFunc = appFuncs == null || appFuncs.isEmpty() ? null : appFuncs.get(0);
            for (String entityNumber : entityNumbers) {
                // The object's own function wins over its app's. When neither exists the id is
                // null and the object is dropped.
                Long funcId = entitySpecFunc.getOrDefault(entityNumber, appFunc);
                if (funcId != null) {
                    funcIdByAppEntity.computeIfAbsent(appId, key -> new HashMap<>(16)).put(entityNumber, funcId);
                    funcIds.add(funcId);
                }
            }
        });
        // With no ids there is nothing to query, so the empty result is returned without issuing
        // an empty "in" filter.
        if (funcIds.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        Map<Long, DynamicObject> funcById = new HashMap<>(16);
        // A single query fetches every function at once, instead of one query per business object.
        for (DynamicObject func : funcHelper.queryOriginalArray("id,number,name", new QFilter[]{new QFilter("id", "in", funcIds)})) {
            funcById.put(func.getLong("id"), func);
        }
        funcIdByAppEntity.forEach((appId, entityFuncs) -> entityFuncs.forEach((entityNumber, funcId) -> {
            DynamicObject func = funcById.get(funcId);
            // Function ids that match no hbss_hrbucafunc row are left out, never mapped to null.
            if (func != null) {
                result.computeIfAbsent(appId, key -> new HashMap<>(16)).put(entityNumber, func);
            }
        }));
        return result;
    }
}
