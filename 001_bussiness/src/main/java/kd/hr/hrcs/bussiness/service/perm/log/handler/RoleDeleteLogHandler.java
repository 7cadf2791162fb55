/*
 * Builds the detail rows of a role-deletion permission log. It parses the role snapshot taken
 * before the delete, stored as JSON in "beforeopdata", and fills each entry collection of the same
 * log record: basic fields, functions, dimensions, data ranges, field permissions, open scopes and
 * affected users. Every row takes its before value from the snapshot, has an empty or null after
 * value, and carries the delete description from RoleLogBaseService. doHandler runs the whole pass
 * and hands organisation, business-dimension and data-rule rows to handleDataRange. It then fills
 * the header, marks the record handled and saves it; an exception at any step skips the save and
 * is only logged.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHandler;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.FunctionItemLogModel;
import kd.hr.hrcs.common.constants.perm.log.MulValue;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;
import kd.hr.hrcs.common.constants.perm.log.RoleDimLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleUserFileModel;
import kd.hr.hrcs.common.constants.perm.log.ScopeModel;

/**
 * @Description 删除角色处理日志处理器
 */
public class RoleDeleteLogHandler extends PermLogHandler {
    private static final Log LOGGER = LogFactory.getLog(RoleAddLogHandler.class);
    /**
     * Bound to the hrcs_permlog entity. It creates empty rows for each entry type by entry key and
     * also saves the finished record.
     */
    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    @Override
    public void doHandler(DynamicObject dyn) {
        // The catch logs any failure and does not rethrow it, so the caller gets no error and the
        // record stays unsaved.
        try {
            //角色信息json字符串
            String beforeOpData = dyn.getString("beforeopdata");
            RoleInfoLogModel beforeRoleInfo = SerializationUtils.fromJsonString(beforeOpData, RoleInfoLogModel.class);
            List<FieldModel> fieldModelList = beforeRoleInfo.getFieldModelList();
            DynamicObjectCollection baseInfoEntry = dyn.getDynamicObjectCollection("baseinfoentry");
            // Each field model gives at most one basic-info row. Rows whose before value is blank
            // are dropped, so unset fields leave no trace.
            for (FieldModel fieldModel : fieldModelList) {
                DynamicObject infoEntry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
                infoEntry.set("baseinfo_changefield", fieldModel.getPropName());
                //删除时，after data为空
                infoEntry.set("baseinfo_afterdata", "");
                infoEntry.set("baseinfo_description", RoleLogBaseService.getInstance().getDelStr());
                //角色名称和备注多语处理
                if (HRStringUtils.equals(fieldModel.getPropNum(), "rolename") || HRStringUtils.equals(fieldModel.getPropNum(), "roleremark")) {
                    infoEntry.set("baseinfo_beforedata", getLocaleName(fieldModel.getMulValueList()));
                    for (MulValue mulValue : fieldModel.getMulValueList()) {
                        if (HRStringUtils.isNotEmpty(mulValue.getValue())) {
                            baseInfoEntry.add(infoEntry);
                            break;
                        }
                    }
                    continue;
                }
                // All other fields use the plain string value from the snapshot.
                infoEntry.set("baseinfo_beforedata", fieldModel.getVal());
                if (HRStringUtils.isNotEmpty(fieldModel.getVal())) {
                    baseInfoEntry.add(infoEntry);
                }
            }
            //功能项数据
            List<FunctionItemLogModel> functionItemLogModelList = beforeRoleInfo.getFunctionItemLogModelList();
            DynamicObjectCollection roleFuncEntry = dyn.getDynamicObjectCollection("rolefuncentry");
            // One row per function item. setBaseInfoFuncEntry fills the identifying columns, and
            // this loop adds only the delete description.
            for (FunctionItemLogModel functionItemLogModel : functionItemLogModelList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rolefuncentry");
                //处理日志基础数据
                RoleLogBaseService.getInstance().setBaseInfoFuncEntry(functionItemLogModel, entryDyna);
                entryDyna.set("rolefunc_description", RoleLogBaseService.getInstance().getDelStr());
                roleFuncEntry.add(entryDyna);
            }
            //判定维度
            List<RoleDimLogModel> roleDimLogModelList = beforeRoleInfo.getRoleDimLogModelList();
            DynamicObjectCollection roleDimEntry = dyn.getDynamicObjectCollection("roledimentry");
            for (RoleDimLogModel roleDimLogModel : roleDimLogModelList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roledimentry");
                RoleLogBaseService.getInstance().setBaseInfoRoleDimEntry(roleDimLogModel, entryDyna);
                // The before value is the dimension's check flag turned into display text by
                // getCheckDimStr.
                entryDyna.set("roledim_beforedata", RoleLogBaseService.getInstance().getCheckDimStr(roleDimLogModel.getCheck()));
                entryDyna.set("roledim_afterdata", "");
                entryDyna.set("roledim_description", RoleLogBaseService.getInstance().getDelStr());
                roleDimEntry.add(entryDyna);
            }
            //业务数据范围
            handleDataRange(dyn, beforeRoleInfo);
            //字段权限
            List<FieldPermLogModel> fieldPermLogModelList = beforeRoleInfo.getFieldPermLogModelList();

            // One row per field-permission model. The rolefield_ columns go into the
            // "rangefieldentry" collection.
            for (FieldPermLogModel fieldPermLogModel : fieldPermLogModelList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
                DynamicObjectCollection rangeFieldEntry = dyn.getDynamicObjectCollection("rangefieldentry");
                RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
                entryDyna.set("rolefield_beforedata", RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel));
                entryDyna.set("rolefield_afterdata", "");
                entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getDelStr());
                rangeFieldEntry.add(entryDyna);
            }
            //开放范围
            List<ScopeModel> scopeModelList = beforeRoleInfo.getScopeModelList();
            DynamicObjectCollection roleOpenEntry = dyn.getDynamicObjectCollection("roleopenentry");
            // One row per open scope. It records the admin group id, number and name, and the
            // scope text as the before value.
            for (ScopeModel scopeModel : scopeModelList) {
                DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roleopenentry");
                entry.set("roleopen_admingroup", scopeModel.getAdminGroupId());
                entry.set("roleopen_admingroupnumber", scopeModel.getAdminGroupNumber());
                entry.set("roleopen_admingroupname", scopeModel.getAdminGroupName());
                entry.set("roleopen_beforedata", RoleLogBaseService.getInstance().getScopeStr(scopeModel));
                entry.set("roleopen_afterdata", "");
                entry.set("roleopen_description", RoleLogBaseService.getInstance().getDelStr());
                // Fills the user-related columns of this scope row from the scope model.
                RoleLogBaseService.getInstance().getUserDynamicObjects(scopeModel, entry);
                roleOpenEntry.add(entry);
            }
            //影响范围
            DynamicObjectCollection inUserEntry = dyn.getDynamicObjectCollection("influuserentry");
            //影响用户数
            List<RoleUserFileModel> roleUserFileModelList = beforeRoleInfo.getRoleUserFileModelList();
            // Gathers the permission-file ids of all affected users so that they load in one call
            // instead of one query per user.
            List<Long> permFileIds = roleUserFileModelList.stream().map(RoleUserFileModel::getPermFileId).collect(Collectors.toList());
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
            DynamicObject[] permFileDys = helper.loadDynamicObjectArray(permFileIds.toArray());
            // Indexes the loaded files by id. The merge function keeps the first object when two
            // share an id, so duplicates do not make toMap throw.
            Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(permFileDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
            // Adds one row per user model in the snapshot. getBaseInfoUserFiles looks up each
            // user's file in the map by id.
            for (RoleUserFileModel roleUserFileModel : roleUserFileModelList) {
                DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("influuserentry");
                RoleLogBaseService.getInstance().getBaseInfoUserFiles(dynamicObjectMap, beforeRoleInfo, roleUserFileModel, entry);
                inUserEntry.add(entry);
            }
            //主单数据设置
            dyn.set("rolenumber", beforeRoleInfo.getRoleNumber());
            dyn.set("rolename", beforeRoleInfo.getRoleName());
            dyn.set("hashandle", true);

            // The affected-user count is the size of the snapshot list, so a duplicated user model
            // is counted twice.
            dyn.set("influusernumber", roleUserFileModelList.size());
            // Loads the localized template under key RoleDeleteLogHandler_0. It fills %1$s with
            // the role number and %2$s with the name, so R001 and "HR Admin" give 删除“R001 HR
            // Admin”.
            dyn.set("description", String.format(ResManager.loadKDString("删除“%1$s %2$s”", "RoleDeleteLogHandler_0", "hrmp-hrcs-business", new Object[0]),
                    beforeRoleInfo.getRoleNumber(), beforeRoleInfo.getRoleName()));
            // Saving is the last step, so the record is written only when every entry above was
            // built without an exception.
            PERM_LOG_HELPER.saveOne(dyn);
        } catch (Exception ex) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleDeleteLogHandler", ex);
        }
    }

    /**
     * 获取名称前端展示
     */
    private static String getLocaleName(List<MulValue> mulValues) {
        // A null list gives an empty string, and an empty list also gives one because the loop
        // appends nothing.
        if (mulValues == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (MulValue mulValue : mulValues) {
            // Each language becomes "name:value" followed by a newline, and the last newline is
            // kept. Two entries produce two lines.
            sb.append(mulValue.getName()).append(":");
            sb.append(mulValue.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Writes four collections from one snapshot: organisation ranges, business-dimension values,
     * basic-data rules and data rules. Every row is marked as deleted.
     */
    private void handleDataRange(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo) {
        //业务数据范围
        List<DataRangeLogModel> dataRangeLogModelList = beforeRoleInfo.getDataRangeLogModelList();
        DynamicObjectCollection rangeOrgDataEntry = dyn.getDynamicObjectCollection("rangeorgentry");
        // One organisation row per data range. rangeorg_beforeorgs is set only when the range has
        // organisations, otherwise it keeps the default from the empty row.
        for (DataRangeLogModel dataRangeLogModel : dataRangeLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", dataRangeLogModel.getBuCaFuncId());
            entryDyna.set("rangeorg_afterorgs", "");
            List<OrgModel> orgRangeList = dataRangeLogModel.getOrgRangeList();
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                entryDyna.set("rangeorg_beforeorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getDelStr());
            rangeOrgDataEntry.add(entryDyna);
        }
        DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangebizentry");
        // A second pass over the same ranges. It expands each range into one row per dimension
        // group, so a range with three groups gives three business rows.
        for (DataRangeLogModel dataRangeLogModel : dataRangeLogModelList) {
            List<DimGrpLogModel> dimValues = dataRangeLogModel.getDimValues();
            // setDimValName runs on the whole group list before getDimDisValue reads any group to
            // build the before text.
            RoleLogBaseService.getInstance().setDimValName(dimValues);
            for (DimGrpLogModel dimGrpLogModel : dimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", dataRangeLogModel.getBuCaFuncId());
                entryDyna.set("rangebiz_afterbizdata","");
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                entryDyna.set("rangebiz_beforebizdata",sb );
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                rangeDataEntry.add(entryDyna);
            }
        }
        List<BDDataRuleModel> bdDataRuleModelList = beforeRoleInfo.getBdDataRuleModelList();
        List<DataRuleModel> dataRuleModelList = beforeRoleInfo.getDataRuleModelList();
        DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
        DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
        //查询基础数据范围、数据规则名称
        List<Long> bdDataRuleIds = bdDataRuleModelList.stream().map(BDDataRuleModel::getDataRuleId).collect(Collectors.toList());
        List<Long> dataRuleIds = dataRuleModelList.stream().map(DataRuleModel::getDataRuleId).collect(Collectors.toList());

        // This adds to the list built by the stream just above, not to the snapshot's own rule
        // list.
        bdDataRuleIds.addAll(dataRuleIds);
        Map<Long, String> map = RoleLogBaseService.getInstance().getLongStringMap(bdDataRuleIds);
        for (BDDataRuleModel bdDataRuleModel : bdDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            entryDyna.set("rolebddr_beforedr", bdDataRuleModel.getDataRuleId());
            // The name comes from the shared map and is null when the map holds no entry for this
            // rule id.
            entryDyna.set("rolebddr_beforedrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            // The after rule is null and its description is empty because the role and its rules
            // are gone after the delete.
            entryDyna.set("rolebddr_afterdr", null);
            entryDyna.set("rolebddr_afterdrdesc", "");
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getDelStr());
            rangeBdEntry.add(entryDyna);
        }
        for (DataRuleModel dataRuleModel : dataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            // The data-rule rows follow the same before/after pattern as the basic-data rows, but
            // use the roledr_ columns in "rangedrentry".
            entryDyna.set("roledr_beforedr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_beforedrdesc", map.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_afterdr", null);
            entryDyna.set("roledr_afterdrdesc", "");
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getDelStr());
            rangeDrEntry.add(entryDyna);
        }
    }

}
