/*
 * Writes the log for assigning a role to a user, working from the after snapshot in afteropdata.
 * It loads the related assignment record by relate id, builds a map from field enum to display
 * text through RoleAssignLogBussinessHelper.getFieldMap, and adds one base-info row for each field
 * in LOG_FIELD_ARR whose text is non-empty. When the assignment carries no custom data, the record
 * is saved at once. Otherwise the inherited dealOrgAndDimData, dealDataRuleAndBdDataRule and
 * dealWithFieldPerm add detail rows tagged "userRoleAdd" before the save. Exceptions are logged
 * and swallowed.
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
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.common.constants.perm.HRPermLogConst;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;

/**
 * @Description: 角色分配新增日志处理类
 */
public class RoleAssignAddLogHandler extends RoleAssignLogHandler implements HRPermLogConst {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignAddLogHandler.class);

    @Override
    public void doHandler(DynamicObject dyn) {
        try {
            String afterOpData = dyn.getString("afteropdata");
            UserRoleAssignParam afterRoleAssignInfo = SerializationUtils.fromJsonString(afterOpData, UserRoleAssignParam.class);
            //处理业务数据，getRelateId获取id
            DynamicObject roleAssignRelate = RoleAssignLogBussinessHelper.getRoleAssignRelate(afterRoleAssignInfo.getRelateId());
            // The map is keyed by RoleAssignFieldEnum and is read below both for entry rows and
            // for the description.
            HashMap<Object, Object> objectObjectHashMap = RoleAssignLogBussinessHelper.getFieldMap(afterRoleAssignInfo, roleAssignRelate, dyn);
            //拼装修改字段
            DynamicObjectCollection baseInfoEntry = dyn.getDynamicObjectCollection("baseinfoentry");
            //写入明细
            for (RoleAssignFieldEnum field : LOG_FIELD_ARR) {
                // Values are cast to String, so a non-String value throws ClassCastException and
                // ends in the catch; fields that are missing or empty produce no row.
                if (!HRStringUtils.isEmpty((String) objectObjectHashMap.get(field))) {
                    DynamicObject baseinfoentry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
                    baseinfoentry.set("baseinfo_changefield", field.getDescription());
                    baseinfoentry.set("baseinfo_beforedata", "");
                    baseinfoentry.set("baseinfo_afterdata", objectObjectHashMap.get(field));
                    baseinfoentry.set("baseinfo_description", RoleLogBaseService.getInstance().getAddStr());
                    baseInfoEntry.add(baseinfoentry);
                }
            }
            // Role name comes first and user name second, so role R and user U give 分配“R”给“U”.
            dyn.set("description",
                String.format(ResManager.loadKDString("分配“%1$s”给“%2$s”", "RoleAssignAddLogHandler_2", "hrmp-hrcs-business", new Object[0]),
                    objectObjectHashMap.get(RoleAssignFieldEnum.rolename), objectObjectHashMap.get(RoleAssignFieldEnum.name)));
            //传过来的是否自定义数据，为否直接save
            if (!afterRoleAssignInfo.isCustomData()) {
                dyn.set("influusernumber", 1);
                dyn.set("hashandle", Boolean.TRUE);
                PERM_LOG_HELPER.saveOne(dyn);
                return;
            }
            //处理维度跟数据数据维度
            dealOrgAndDimData(afterRoleAssignInfo, dyn, "userRoleAdd");
            //处理基础数据规则和业务数据规则
            dealDataRuleAndBdDataRule(dyn, afterRoleAssignInfo, "userRoleAdd");

            //处理字段权限
            dealWithFieldPerm(dyn, afterRoleAssignInfo, "userRoleAdd");
            dyn.set("influusernumber", 1);
            dyn.set("hashandle", Boolean.TRUE);
            PERM_LOG_HELPER.saveOne(dyn);
        } catch (Exception e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleAssignAddLogHandler", e);
        }
    }
}
