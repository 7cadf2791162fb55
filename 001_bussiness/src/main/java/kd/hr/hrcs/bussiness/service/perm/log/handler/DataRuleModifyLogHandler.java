/*
 * Builds the detail entries of a permission-log record for a changed data-rule scheme and saves
 * the record. The record's "afteropdata" JSON is parsed into a DataRuleLogModel. Its field list is
 * paired with the embedded before-model's fields to fill the base-info entry with old and new
 * values. The affected data-rule roles, affected basic-data data-rule roles and affected role
 * assignments are copied into the role and user entries. The record is then flagged as handled,
 * given an affected-user count and a description, and saved. Any exception is logged and
 * swallowed, and nothing is saved if a step before the save throws.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHandler;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleLogRoleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogRoleAssignModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleLogRoleModel;
import kd.hr.hrcs.common.constants.perm.log.FieldModel;

public class DataRuleModifyLogHandler extends PermLogHandler {
    private final static Log LOGGER = LogFactory.getLog(DataRuleModifyLogHandler.class);

    /**
     * Bound to the "hrcs_permlog" entity. It creates the blank entry rows for every collection
     * below and performs the final save.
     */
    public static HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    @Override
    public void doHandler(DynamicObject dyn) {

        try {
            String afterOpData = dyn.getString("afteropdata");
            DataRuleLogModel dataRuleLogModel = SerializationUtils.fromJsonString(afterOpData, DataRuleLogModel.class);
            //修改数据规则方案信息
            DataRuleLogModel beforeDataRuleModel = dataRuleLogModel.getBeforeDataRuleModel();
            DynamicObjectCollection baseInfoEntry = dyn.getDynamicObjectCollection("baseinfoentry");
            List<FieldModel> fieldModelList = dataRuleLogModel.getFieldModelList();
            // A missing before-model, or a null field list on either side, throws here or in the
            // loops and ends in the catch without saving.
            List<FieldModel> beforeFieldModelList = beforeDataRuleModel.getFieldModelList();
            // Every after-field is compared against every before-field by property number, and
            // each matching pair adds one row. For example, after fields {A, B} and before fields
            // {A, C} yield a single row for A. An unmatched field adds nothing, a duplicated
            // number adds one row per pair, and a pair is recorded even when its two values are
            // equal.
            for (FieldModel fieldModel : fieldModelList) {
                String propNum = fieldModel.getPropNum();
                for (FieldModel beforeFieldModel : beforeFieldModelList) {
                    String beforePropNum = beforeFieldModel.getPropNum();
                    if (HRStringUtils.equals(propNum, beforePropNum)) {
                        DynamicObject infoEntry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
                        infoEntry.set("baseinfo_changefield", fieldModel.getPropName());
                        infoEntry.set("baseinfo_beforedata", beforeFieldModel.getVal());
                        infoEntry.set("baseinfo_afterdata", fieldModel.getVal());
                        infoEntry.set("baseinfo_description", RoleLogBaseService.getInstance().getModifyStr());
                        baseInfoEntry.add(infoEntry);
                    }
                }
            }


            // Both role lists below append to this one collection. The influence type tells their
            // rows apart.
            DynamicObjectCollection influRoleEntry = dyn.getDynamicObjectCollection("influroleentry");
            List<DataRuleLogRoleModel> affectDataRuleRoleList = dataRuleLogModel.getAffectDataRuleRoleList();
            for (DataRuleLogRoleModel dataRuleLogRoleModel : affectDataRuleRoleList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("influroleentry");
                // "dr" rows carry a permission item, while the "bddr" rows further down carry a
                // field key and name instead.
                entryDyna.set("influrole_influtype", "dr");
                entryDyna.set("influrole_role", dataRuleLogRoleModel.getRoleNum());
                entryDyna.set("influrole_bizapp", dataRuleLogRoleModel.getApp());
                entryDyna.set("influrole_entitytype", dataRuleLogRoleModel.getEntityType());
                entryDyna.set("influrole_permitem", dataRuleLogRoleModel.getPermItem());
                entryDyna.set("influrole_rolenumber", dataRuleLogRoleModel.getRoleNumDisplay());
                entryDyna.set("influrole_rolename", dataRuleLogRoleModel.getRoleName());
                influRoleEntry.add(entryDyna);
            }

            List<BDDataRuleLogRoleModel> affectBDDataRuleRoleList = dataRuleLogModel.getAffectBDDataRuleRoleList();
            for (BDDataRuleLogRoleModel bdDataRuleLogRoleModel : affectBDDataRuleRoleList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("influroleentry");
                entryDyna.set("influrole_influtype", "bddr");
                entryDyna.set("influrole_role", bdDataRuleLogRoleModel.getRoleNum());
                entryDyna.set("influrole_bizapp", bdDataRuleLogRoleModel.getApp());
                entryDyna.set("influrole_entitytype", bdDataRuleLogRoleModel.getEntityType());
                entryDyna.set("influrole_propkey", bdDataRuleLogRoleModel.getField());
                entryDyna.set("influrole_propname", bdDataRuleLogRoleModel.getFieldName());
                entryDyna.set("influrole_rolenumber", bdDataRuleLogRoleModel.getRoleNumDisplay());
                entryDyna.set("influrole_rolename", bdDataRuleLogRoleModel.getRoleName());
                influRoleEntry.add(entryDyna);
            }
            DynamicObjectCollection influUserEntry = dyn.getDynamicObjectCollection("influuserentry");
            List<DataRuleLogRoleAssignModel> affectRoleAssignList = dataRuleLogModel.getAffectRoleAssignList();
            // Each role assignment becomes exactly one user row, holding the role, permission
            // file, file organisation and intersection values.
            for (DataRuleLogRoleAssignModel dataRuleLogRoleAssignModel : affectRoleAssignList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("influuserentry");
                entryDyna.set("influuser_role", dataRuleLogRoleAssignModel.getRole());
                entryDyna.set("influuser_permfile", dataRuleLogRoleAssignModel.getPermFile());
                entryDyna.set("influuser_dataproperty", dataRuleLogRoleAssignModel.getCustomEnable());
                entryDyna.set("influuser_bizapp", dataRuleLogRoleAssignModel.getApp());
                entryDyna.set("influuser_entitytype", dataRuleLogRoleAssignModel.getEntityType());
                entryDyna.set("influuser_permitem", dataRuleLogRoleAssignModel.getPermItem());
                entryDyna.set("influuser_propkey", dataRuleLogRoleAssignModel.getFieldKey());
                entryDyna.set("influuser_propname", dataRuleLogRoleAssignModel.getFieldName());
                entryDyna.set("influuser_rolenumber", dataRuleLogRoleAssignModel.getRoleNum());
                entryDyna.set("influuser_rolename", dataRuleLogRoleAssignModel.getRoleName());
                entryDyna.set("influuser_fileorgnumber", dataRuleLogRoleAssignModel.getPermFileOrgNum());
                entryDyna.set("influuser_fileorgname", dataRuleLogRoleAssignModel.getPermFileOrgName());
                entryDyna.set("influuser_intersection", dataRuleLogRoleAssignModel.getIntersection());
                influUserEntry.add(entryDyna);
            }

            dyn.set("hashandle", true);
            // The count is the size of the assignment list. It does not include any rows the user
            // entry held before this call.
            dyn.set("influusernumber", affectRoleAssignList.size());
            // The scheme's entity name is substituted into the localized template through
            // String.format.
            dyn.set("description", String.format(ResManager.loadKDString("修改”%s“的数据规则方案", "DataRuleModifyLogHandler_0", "hrmp-hrcs-business", new Object[0]), dataRuleLogModel.getEntityName()));
            PERM_LOG_HELPER.saveOne(dyn);
        } catch (Exception ex) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.DataRuleModifyLogHandler", ex);
        }
    }
}
