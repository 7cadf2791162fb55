/*
 * Turns the JSON after-snapshot of a newly created role into detail rows on a permission-log
 * record, then marks the record handled and saves it. doHandler parses afteropdata into a
 * RoleInfoLogModel and walks its lists in a fixed order: base fields, functions, dimensions, data
 * ranges (through handleDataRange), field permissions and public scopes. Each item appends a new
 * entry row whose before side is empty and whose description is the add text from
 * RoleLogBaseService. The static PERM_LOG_HELPER both creates the empty entry rows and persists
 * the record. Any exception is logged and swallowed, so a failure before or during saveOne leaves
 * the record unsaved by this handler.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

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
import kd.hr.hrcs.common.constants.perm.log.ScopeModel;

/**
 * @Description: 角色新增日志处理类
 */
public class RoleAddLogHandler extends PermLogHandler {

    private static final Log LOGGER = LogFactory.getLog(RoleAddLogHandler.class);

    /**
     * One static helper bound to the hrcs_permlog entity, shared by all calls; it builds empty
     * entry rows by entry name and saves the finished log record.
     */
    private final static HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    @Override
    public void doHandler(DynamicObject permLog) {
        try {
            // A creation has no prior state, so the after snapshot is the only input; every before
            // value written below is empty or null.
            String afterOpData = permLog.getString("afteropdata");
            RoleInfoLogModel afterRoleInfo = SerializationUtils.fromJsonString(afterOpData, RoleInfoLogModel.class);
            List<FieldModel> fieldModelList = afterRoleInfo.getFieldModelList();
            DynamicObjectCollection baseInfoEntry = permLog.getDynamicObjectCollection("baseinfoentry");
            // The model lists are iterated without null checks; a null list throws
            // NullPointerException, which the catch at the end logs, and the record is then not
            // saved.
            for (FieldModel fieldModel : fieldModelList) {
                DynamicObject baseinfoentry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
                baseinfoentry.set("baseinfo_changefield", fieldModel.getPropName());
                baseinfoentry.set("baseinfo_beforedata", "");
                baseinfoentry.set("baseinfo_description", RoleLogBaseService.getInstance().getAddStr());
                // Multilingual fields keep one value per language, so their after text joins all
                // of them, while other fields carry a single value in getVal.
                if (HRStringUtils.equals(fieldModel.getPropNum(), "rolename")
                    || HRStringUtils.equals(fieldModel.getPropNum(), "roleremark")) {
                    // The row is built first but is added below only when at least one language
                    // value is non-empty; for values "" and "HR" under names A and B the after
                    // text is "A:\nB:HR\n" and the row is kept.
                    baseinfoentry.set("baseinfo_afterdata", getLocaleName(fieldModel.getMulValueList()));
                    for (MulValue mulValue : fieldModel.getMulValueList()) {
                        if (HRStringUtils.isNotEmpty(mulValue.getValue())) {
                            baseInfoEntry.add(baseinfoentry);
                            // The break keeps the row from being added once per non-empty language
                            // value.
                            break;
                        }
                    }
                } else {
                    // A single-valued field is logged only when its value is non-empty, so blank
                    // optional fields leave no row.
                    baseinfoentry.set("baseinfo_afterdata", fieldModel.getVal());
                    if (HRStringUtils.isNotEmpty(fieldModel.getVal())) {
                        baseInfoEntry.add(baseinfoentry);
                    }
                }
            }
            List<FunctionItemLogModel> functionItemLogModelList = afterRoleInfo.getFunctionItemLogModelList();
            DynamicObjectCollection roleFuncEntry = permLog.getDynamicObjectCollection("rolefuncentry");
            // Unlike base fields, every function item gets a row with no emptiness filter.
            for (FunctionItemLogModel functionItemLogModel : functionItemLogModelList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rolefuncentry");
                RoleLogBaseService.getInstance().setBaseInfoFuncEntry(functionItemLogModel, entryDyna);
                entryDyna.set("rolefunc_description", RoleLogBaseService.getInstance().getAddStr());
                roleFuncEntry.add(entryDyna);
            }
            List<RoleDimLogModel> roleDimLogModelList = afterRoleInfo.getRoleDimLogModelList();
            DynamicObjectCollection roleDimEntry = permLog.getDynamicObjectCollection("roledimentry");
            for (RoleDimLogModel roleDimLogModel : roleDimLogModelList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roledimentry");
                RoleLogBaseService.getInstance().setBaseInfoRoleDimEntry(roleDimLogModel, entryDyna);
                entryDyna.set("roledim_beforedata", "");
                // The after text is derived from the dimension's check flag by RoleLogBaseService
                // rather than stored in the model.
                entryDyna.set("roledim_afterdata",
                    RoleLogBaseService.getInstance().getCheckDimStr(roleDimLogModel.getCheck()));
                entryDyna.set("roledim_description", RoleLogBaseService.getInstance().getAddStr());
                roleDimEntry.add(entryDyna);
            }
            // 维度/业务数据/数据规则
            handleDataRange(permLog, afterRoleInfo);
            // 字段权限
            List<FieldPermLogModel> fieldPermLogModelList = afterRoleInfo.getFieldPermLogModelList();
            for (FieldPermLogModel fieldPermLogModel : fieldPermLogModelList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
                // Rows go to the rangefieldentry collection, fetched on each pass of the loop.
                DynamicObjectCollection rangeFieldEntry = permLog.getDynamicObjectCollection("rangefieldentry");
                RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
                entryDyna.set("rolefield_beforedata", "");
                entryDyna.set("rolefield_afterdata",
                    RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel));
                entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getAddStr());
                rangeFieldEntry.add(entryDyna);
            }

            // 公开
            List<ScopeModel> scopeModelList = afterRoleInfo.getScopeModelList();
            DynamicObjectCollection roleOpenEntry = permLog.getDynamicObjectCollection("roleopenentry");
            // Each public scope becomes one row carrying the admin group's id, number and name,
            // plus a scope text and user data filled in by RoleLogBaseService.
            for (ScopeModel scopeModel : scopeModelList) {
                DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roleopenentry");
                entry.set("roleopen_admingroup", scopeModel.getAdminGroupId());
                entry.set("roleopen_admingroupnumber", scopeModel.getAdminGroupNumber());
                entry.set("roleopen_admingroupname", scopeModel.getAdminGroupName());
                entry.set("roleopen_beforedata", "");
                entry.set("roleopen_afterdata", RoleLogBaseService.getInstance().getScopeStr(scopeModel));
                entry.set("roleopen_description", RoleLogBaseService.getInstance().getAddStr());
                // 获取人员实体数据
                RoleLogBaseService.getInstance().getUserDynamicObjects(scopeModel, entry);
                roleOpenEntry.add(entry);
            }
            // Header fields are set only after all entry rows are built, so the saved record
            // carries rows and summary together.
            permLog.set("rolenumber", afterRoleInfo.getRoleNumber());
            permLog.set("rolename", afterRoleInfo.getRoleName());
            permLog.set("hashandle", Boolean.TRUE);
            // A role creation is recorded as influencing 0 users, while the assignment handlers
            // record 1.
            permLog.set("influusernumber", 0);
            // The localized template puts number then name, so role number R01 with name Auditor
            // gives 新增“R01 Auditor”.
            permLog.set("description",
                String.format(ResManager.loadKDString("新增“%1$s %2$s”", "RoleAddLogHandler_0", "hrmp-hrcs-business", new Object[0]),
                    afterRoleInfo.getRoleNumber(), afterRoleInfo.getRoleName()));
            PERM_LOG_HELPER.saveOne(permLog);
        } catch (Exception e) {
            // The class name is the log message; the exception is not rethrown, so callers cannot
            // see that the log was not saved.
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleAddLogHandler", e);
        }
    }

    /**
     * Returns "" for a null list and also for an empty one; each value becomes "name:value\n", and
     * a null value is appended as the text "null" by StringBuilder.
     */
    private static String getLocaleName(List<MulValue> mulValues) {
        if (mulValues == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (MulValue mulValue : mulValues) {
            sb.append(mulValue.getName()).append(":");
            sb.append(mulValue.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * 维度/业务数据/数据规则
     *
     * @param dyn
     * @param afterRoleInfo
     */
    private void handleDataRange(DynamicObject dyn, RoleInfoLogModel afterRoleInfo) {
        // 维度
        List<DataRangeLogModel> dataRangeLogModelList = afterRoleInfo.getDataRangeLogModelList();
        // First pass: one dimension row per data range, keyed by its BuCaFuncId.
        DynamicObjectCollection rangeOrgDataEntry = dyn.getDynamicObjectCollection("rangeorgentry");
        for (DataRangeLogModel dataRangeLogModel : dataRangeLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", dataRangeLogModel.getBuCaFuncId());
            // 旧值
            entryDyna.set("rangeorg_beforeorgs", "");
            // 新值
            List<OrgModel> orgRangeList = dataRangeLogModel.getOrgRangeList();
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                // When the org list is null or empty, rangeorg_afterorgs is left at the new row's
                // default instead of being set.
                entryDyna.set("rangeorg_afterorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getAddStr());
            rangeOrgDataEntry.add(entryDyna);
        }
        // 业务数据
        DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangebizentry");
        // 维度取维度值名称
        for (DataRangeLogModel dataRangeLogModel : dataRangeLogModelList) {
            // Second pass over the same ranges: a range with N dimension groups yields N
            // business-data rows, each tagged with the range's BuCaFuncId.
            List<DimGrpLogModel> dimValues = dataRangeLogModel.getDimValues();
            // 设置维度值名称
            RoleLogBaseService.getInstance().setDimValName(dimValues);
            for (DimGrpLogModel dimGrpLogModel : dimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", dataRangeLogModel.getBuCaFuncId());
                // 旧值
                entryDyna.set("rangebiz_beforebizdata", "");
                // 新值
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                // Display text is read after setDimValName has run on the whole list, so
                // getDimDisValue can use the names it filled in.
                entryDyna.set("rangebiz_afterbizdata", sb);
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                rangeDataEntry.add(entryDyna);
            }
        }
        // 数据规则
        List<BDDataRuleModel> bdDataRuleModelList = afterRoleInfo.getBdDataRuleModelList();
        List<DataRuleModel> dataRuleModelList = afterRoleInfo.getDataRuleModelList();
        DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
        DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
        // Ids from both rule lists are merged so their descriptions come from one lookup;
        // base-data ids 11 and 12 with business id 21 give the lookup list [11, 12, 21].
        List<Long> bdDataRuleIds = bdDataRuleModelList.stream().map(BDDataRuleModel::getDataRuleId).collect(Collectors.toList());
        List<Long> dataRuleIds = dataRuleModelList.stream().map(DataRuleModel::getDataRuleId).collect(Collectors.toList());
        bdDataRuleIds.addAll(dataRuleIds);
        Map<Long, String> map = RoleLogBaseService.getInstance().getLongStringMap(bdDataRuleIds);
        // 基础数据规则
        for (BDDataRuleModel bdDataRuleModel : bdDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            // No rule existed before creation, so the before rule is null and its description
            // empty.
            entryDyna.set("rolebddr_beforedr", null);
            entryDyna.set("rolebddr_beforedrdesc", "");
            entryDyna.set("rolebddr_afterdr", bdDataRuleModel.getDataRuleId());
            // An id missing from the lookup map yields null here, leaving the after description
            // unset.
            entryDyna.set("rolebddr_afterdrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getAddStr());
            rangeBdEntry.add(entryDyna);
        }
        //业务数据规则
        for (DataRuleModel dataRuleModel : dataRuleModelList) {
            // Business-data rules follow the same pattern as base-data rules but write
            // rangedrentry rows with the roledr_ prefix.
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            entryDyna.set("roledr_beforedr", null);
            entryDyna.set("roledr_beforedrdesc", "");
            entryDyna.set("roledr_afterdr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_afterdrdesc", map.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getAddStr());
            rangeDrEntry.add(entryDyna);
        }
    }
}
