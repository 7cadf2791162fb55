/*
 * Acts as the distributed-transaction participant for role initialization. Try hands the parameter
 * object to PermRoleInitHrService to save data, and cancel asks the same service to delete it.
 * Confirm writes one operation-log row per role. It needs roleNumberKeyMap in the
 * RoleInitTccParamBO to map each role number in the "rolebaseentry" rows to a role id. It does
 * nothing when the parameter, the map or the entries are missing or empty.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/**
 *
 * {@link PermRoleInitHmpTccService}
 * 角色初始化-操作日志保存
 *
 */
public class PermRoleInitHmpTccService extends TCCAdapterService {

    private static final Log LOGGER = LogFactory.getLog(PermRoleInitHmpTccService.class);

    /**
     * Log type code written to every log row this class builds.
     */
    public static final long LOG_TYPE = 1020L;

    @Override
    public void Try(Object paramBO) throws Exception {
        // Delegates the whole try phase to PermRoleInitHrService; any exception from that call
        // propagates out of Try.
        PermRoleInitHrService.getInstance().saveData(paramBO);
    }

    @Override
    public DtxResponse confirm(Object paramBO, Object extraParam) throws Exception {
        // Each early exit returns null, the same value a completed run returns.
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null) {
            return null;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()) {
            return null;
        }
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        if (collection == null || collection.size() == 0) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            String roleNumber = entry.getString("rbase_number");
            // A role number absent from the map gives null, which is then stored as the log's
            // role.
            String roleId = roleNumberKeyMap.get(roleNumber);

            HRBaseServiceHelper logHelper = new HRBaseServiceHelper( "hrcs_permlog");

            DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();
            // Number is the current second's timestamp plus the entry index padded to three
            // digits, so index 7 appends "007"; an index of 1000 or more appends four digits.
            String permLogNumber = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + String.format("%03d", i);
            permLogDy.set("number", permLogNumber);
            permLogDy.set("operator", RequestContext.get().getCurrUserId());
            permLogDy.set("operationtime", new Date());
            permLogDy.set("role", roleId);
            permLogDy.set("clienttype", "web");
            permLogDy.set("opentitytype", "hrcs_perminitrecord");
            permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermRoleInitHmpTccService_0", "hrmp-hrcs-business", new Object[0]));
            permLogDy.set("logtype", LOG_TYPE );

            RoleInfoLogModel beforeRoleInfoLogModel = new RoleInfoLogModel();
            RoleInfoLogModel afterRoleInfoLogModel = new RoleInfoLogModel();
            // The before-state stays an empty model, while the after-state is passed to the helper
            // with the role id to fill.
            RolePermLogServiceHelper.setPermLogDataByRoleId(afterRoleInfoLogModel, null, roleId);

            permLogDy.set("beforeopdata", SerializationUtils.toJsonString(beforeRoleInfoLogModel));
            permLogDy.set("afteropdata", SerializationUtils.toJsonString(afterRoleInfoLogModel));
            LOGGER.info("kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitHmpTccService.confirm");
            dynamicObjectCollection.add(permLogDy);
        }

        // All rows are saved in one call after the loop, so nothing is written if building any row
        // throws.
        PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        return null;
    }

    /**
     * Compensation path: hands its parameter object to PermRoleInitHrService to delete what the
     * try phase saved.
     */
    @Override
    public void cancel(Object paramBO) throws Exception {
        // 补偿事务
        PermRoleInitHrService.getInstance().deleteData(paramBO);
    }
}
