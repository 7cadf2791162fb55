/*
 * Writes the log for removing a role from a user, working from the before snapshot in
 * beforeopdata, since no after state remains. Field texts come from the inherited
 * getBaseDataFieldMap rather than from a fetched related record. Each non-empty field in
 * LOG_FIELD_ARR gets a base-info row with its value on the before side, an empty after side and
 * the delete description. When the assignment has no custom data, the record is saved at once.
 * Otherwise the inherited deal methods add detail tagged "userRoleDelete" before the save, and
 * exceptions are logged and swallowed.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogHandler;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;

/**
 * @Description: 角色分配删除日志处理类
 */
public class RoleAssignDeleteLogHandler extends RoleAssignLogHandler {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignDeleteLogHandler.class);

    @Override
    public void doHandler(DynamicObject dyn) {
        try {
            String beforeOpData = dyn.getString("beforeopdata");
            UserRoleAssignParam beforeRoleAssignInfo = SerializationUtils.fromJsonString(beforeOpData, UserRoleAssignParam.class);
            HashMap<Object, Object> objectObjectHashMap = getBaseDataFieldMap(beforeRoleAssignInfo, dyn);
            DynamicObjectCollection baseInfoEntry = dyn.getDynamicObjectCollection("baseinfoentry");
            for (RoleAssignFieldEnum field : LOG_FIELD_ARR) {
                // A field whose text is missing or empty is skipped; a non-String value would
                // throw ClassCastException and end in the catch.
                if (!HRStringUtils.isEmpty((String) objectObjectHashMap.get(field))) {
                    DynamicObject baseinfoentry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
                    baseinfoentry.set("baseinfo_changefield", field.getDescription());
                    baseinfoentry.set("baseinfo_beforedata", objectObjectHashMap.get(field));
                    baseinfoentry.set("baseinfo_afterdata", "");
                    baseinfoentry.set("baseinfo_description", RoleLogBaseService.getInstance().getDelStr());
                    baseInfoEntry.add(baseinfoentry);
                }
            }
            // This template puts the user name first and the role name second, the reverse of the
            // add handler, so user U and role R give 删除”U“的“R”角色.
            dyn.set("description",
                String.format(ResManager.loadKDString("删除”%1$s“的“%2$s”角色", "RoleAssignAddLogHandler_4", "hrmp-hrcs-business", new Object[0]),
                    objectObjectHashMap.get(RoleAssignFieldEnum.name), objectObjectHashMap.get(RoleAssignFieldEnum.rolename)));
            //传过来的是否自定义数据，为否直接save
            if (!beforeRoleAssignInfo.isCustomData()) {
                dyn.set("influusernumber", 1);
                dyn.set("hashandle", Boolean.TRUE);
                PERM_LOG_HELPER.saveOne(dyn);
                return;
            }
            //处理维度跟数据数据维度
            dealOrgAndDimData(beforeRoleAssignInfo, dyn, "userRoleDelete");
            //处理基础数据规则和业务数据规则
            dealDataRuleAndBdDataRule(dyn, beforeRoleAssignInfo, "userRoleDelete");
            //处理字段权限
            dealWithFieldPerm(dyn, beforeRoleAssignInfo, "userRoleDelete");
            //save
            dyn.set("influusernumber", 1);
            // The header values match the add handler, 1 influenced user and handled, on both save
            // paths.
            dyn.set("hashandle", Boolean.TRUE);
            PERM_LOG_HELPER.saveOne(dyn);
        } catch (Exception e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleAssignDeleteLogHandler", e);
        }
    }

}
