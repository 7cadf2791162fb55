/*
 * Turns one role-modification permission log record into detailed change rows. It reads the pre-
 * and post-change role snapshots from the record's JSON fields and compares them section by
 * section. Added, changed and deleted items go into the record's entry collections. doHandler
 * drives the run: each handle method fills its own entry collection and reports whether it added
 * anything, and those flags build the description and decide whether the record is saved or
 * deleted. The user-file step runs after the other comparisons because it reads the function,
 * dimension, range and field entries they filled.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import com.google.common.collect.Lists;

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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHandler;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.FieldModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.FunctionItemLogModel;
import kd.hr.hrcs.common.constants.perm.log.MulValue;
import kd.hr.hrcs.common.constants.perm.log.RoleDimLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleUserFileModel;
import kd.hr.hrcs.common.constants.perm.log.ScopeModel;

/**
 * 角色修改的日志处理器
 */
public class RoleModifyLogHandler extends PermLogHandler {

    private static final Log LOGGER = LogFactory.getLog(RoleModifyLogHandler.class);

    /**
     * The same record dyn is both input and output for every step; any exception thrown along the
     * way is logged and swallowed, so in that case the record is neither saved nor deleted here.
     */
    @Override
    public void doHandler(DynamicObject dyn) {
        try {
            String beforeOpData = dyn.getString("beforeopdata");
            String afterOpData = dyn.getString("afteropdata");
            // Both JSON snapshots become the same model type; everything below treats
            // beforeRoleInfo as the state prior to the change and afterRoleInfo as the state
            // following it.
            RoleInfoLogModel beforeRoleInfo = SerializationUtils.fromJsonString(beforeOpData, RoleInfoLogModel.class);
            RoleInfoLogModel afterRoleInfo = SerializationUtils.fromJsonString(afterOpData,RoleInfoLogModel.class);
            // 基本信息
            boolean isModifyBase = handleBaseInfo(dyn, beforeRoleInfo, afterRoleInfo);
            // 功能权限
            boolean isModifyFunc = handleFunctionPerm(dyn, beforeRoleInfo, afterRoleInfo);
            // 角色维度
            boolean isModifyDim = handleRoleDim(dyn, beforeRoleInfo, afterRoleInfo);
            // 数据维度规则
            boolean isModifyDimRule = handleDimRule(dyn, beforeRoleInfo, afterRoleInfo);
            // 字段权限
            boolean isModifyFieldPerm = handleFieldPerm(dyn, beforeRoleInfo, afterRoleInfo);
            // 公开范围
            boolean isModifyScope = handleScopeEntry(dyn, beforeRoleInfo, afterRoleInfo);
            // 影响用户权限文件
            handleUserFile(dyn, beforeRoleInfo, afterRoleInfo);
            // 影响的用户数
            DynamicObjectCollection inUserEntry = dyn.getDynamicObjectCollection("influuserentry");
            // Counted only now because handleUserFile, just above, appends the affected permission
            // files to this collection.
            dyn.set("influusernumber", inUserEntry.size());
            // 是否已处理
            dyn.set("hashandle", true);

            // The number and name columns take the pre-change values, while the description below
            // quotes the post-change number and name, so after a rename the columns show the old
            // identity and the text shows the new one.
            dyn.set("rolenumber", beforeRoleInfo.getRoleNumber());
            dyn.set("rolename", beforeRoleInfo.getRoleName());
            // Placeholders 3 to 8 each become either a localized section label ending in the
            // separator 、 or an empty string, in the fixed order base info, function, dimension,
            // data range, field, scope; for example a change to base info and field permission
            // fills only those two labels, each with a trailing separator.
            String format = String.format(ResManager
                            .loadKDString("修改“%1$s %2$s”%3$s%4$s%5$s%6$s%7$s%8$s"
                                    , "RoleModifyLogHandler_0", "hrmp-hrcs-business")
                    , afterRoleInfo.getRoleNumber()
                    , afterRoleInfo.getRoleName()
                    , isModifyBase ? ResManager.loadKDString("基本信息、", "RoleModifyLogHandler_1","hrmp-hrcs-business") : ""
                    , isModifyFunc ? ResManager.loadKDString("功能权限、", "RoleModifyLogHandler_2","hrmp-hrcs-business") : ""
                    , isModifyDim ? ResManager.loadKDString("角色维度、", "RoleModifyLogHandler_3","hrmp-hrcs-business") : ""
                    , isModifyDimRule ? ResManager.loadKDString("数据范围、", "RoleModifyLogHandler_4","hrmp-hrcs-business") : ""
                    , isModifyFieldPerm ? ResManager.loadKDString("字段权限、", "RoleModifyLogHandler_5","hrmp-hrcs-business") : ""
                    , isModifyScope ? ResManager.loadKDString("公开范围、", "RoleModifyLogHandler_6","hrmp-hrcs-business"):"");
            // Cuts the text at the last separator to drop the one left by the final label; in the
            // example above the text then ends with the field permission label instead of 、.
            if (format.contains("、")) {
                format = format.substring(0, format.lastIndexOf("、"));
            }
            dyn.set("description", format);

            // A record is kept only if at least one section produced rows; the user-file step is
            // not part of this test, so affected files on their own never keep a record.
            if (!isModifyBase && !isModifyFunc && !isModifyDim && !isModifyDimRule && !isModifyFieldPerm &&
                    !isModifyScope) {
                //没有实质变更进行删除
                PERM_LOG_HELPER.deleteOne(dyn.getLong("id"));
            }else {
                PERM_LOG_HELPER.saveOne(dyn);
            }
        } catch (Exception e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleModifyLogHandler", e);
        }
    }

    /**
     * 处理影响用户权限文件
     *
     * @param dyn 被操作的单据分录
     * @param roleInfo 操作前数据
     * @param beforeRoleInfo 操作后数据
     */
    private void handleUserFile(DynamicObject dyn, RoleInfoLogModel roleInfo, RoleInfoLogModel beforeRoleInfo) {
        // The first model is the pre-change snapshot and the second the post-change one, as
        // doHandler passes them; all set to true means every permission file on the post-change
        // snapshot is logged, otherwise addEntry may log only the files whose data property is
        // "0".
        boolean all = false;
        DynamicObjectCollection inUserEntry = dyn.getDynamicObjectCollection("influuserentry");
        // 功能权限 or 角色维度 引起
        DynamicObjectCollection roleFuncEntry = dyn.getDynamicObjectCollection("rolefuncentry");
        DynamicObjectCollection roleDimEntry = dyn.getDynamicObjectCollection("roledimentry");

        // A change of role property or intersection mode, or any function or dimension row,
        // affects every file no matter what the data and field sections hold.
        if (!HRStringUtils.equals(roleInfo.getRoleProperty(), beforeRoleInfo.getRoleProperty()) ||
                (!HRStringUtils.equals(roleInfo.getRoleCBisIntersection(), beforeRoleInfo.getRoleCBisIntersection())) ||
                roleFuncEntry.size() > 0 || roleDimEntry.size() > 0) {
            all = true;
        } else {
            // 1.判断是否有影响，数据权限，字段权限  2.引起用户权限文件变更的是影响的用户
            DynamicObjectCollection fieldPermEntry = dyn.getDynamicObjectCollection("rangefieldentry");

            DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangebizentry");
            DynamicObjectCollection rangeOrgEntry = dyn.getDynamicObjectCollection("rangeorgentry");
            DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
            // These range collections and rangefieldentry are only read here; they hold what the
            // earlier steps in doHandler put in them.
            DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
            // 是否影响数据范围
            boolean isDataRangeModify = rangeOrgEntry.size() > 0 || rangeDataEntry.size() > 0 ||
                    rangeBdEntry.size() > 0 || rangeDrEntry.size() > 0;

            // In this branch the property and intersection values are equal in both snapshots, so
            // testing the first model alone is enough; a role property of "0" treats any data
            // range or field change as affecting every file.
            if(HRStringUtils.equals(roleInfo.getRoleProperty(),"0")){
                if (isDataRangeModify) {
                    all = true;
                } else if (fieldPermEntry.size() > 0) {
                    all = true;
                }
            }else if (HRStringUtils.equals(roleInfo.getRoleCBisIntersection(), "0")) {
                // 都是如下的数据权限文件
                if (isDataRangeModify) {
                    // Intersection mode "0": any data range or field change logs only the partial
                    // set, and passing false means addEntry never returns early.
                    addEntry(beforeRoleInfo, inUserEntry, false);
                } else if (fieldPermEntry.size() > 0) {
                    addEntry(beforeRoleInfo, inUserEntry, false);
                }
            } else if (HRStringUtils.equals(roleInfo.getRoleCBisIntersection(), "1")) {
                // 数据维度交集角色，数据/字段/维度权限都是如下的权限文件
                if (isDataRangeModify) {
                    // Intersection mode "1" behaves like role property "0": any data range or
                    // field change marks every file.
                    all = true;
                } else if (fieldPermEntry.size() > 0) {
                    all = true;
                }
            } else if (HRStringUtils.equals(roleInfo.getRoleCBisIntersection(), "2")) { // 数据范围
                // 数据范围交集角色，部分为影响用户
                if (isDataRangeModify) {
                    // Intersection mode "2": a data range change sets all first, so the addEntry
                    // call below returns at once; only a field change without a range change logs
                    // the partial set. For example, one field row with no range rows gives partial
                    // rows, while both together give every file.
                    all = true;
                }
                if (fieldPermEntry.size() > 0) {
                    addEntry(beforeRoleInfo, inUserEntry, all);
                }
            } else if (HRStringUtils.equals(roleInfo.getRoleCBisIntersection(), "3")) { // 字段权限
                // 字段权限或交集角色，部分为影响用户
                if (fieldPermEntry.size() > 0) {
                    // Intersection mode "3" mirrors mode "2" with the roles swapped: a field
                    // change sets all, and only a range change without a field change logs the
                    // partial set.
                    all = true;
                }
                if (isDataRangeModify) {
                    addEntry(beforeRoleInfo, inUserEntry, all);
                }
            }
        }
        // Because addEntry returns early whenever all is already true, this method never adds a
        // file twice.
        if (all) {
            List<RoleUserFileModel> roleUserFileModelList = beforeRoleInfo.getRoleUserFileModelList();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
            List<Long> permFileIds = roleUserFileModelList.stream().
                    map(RoleUserFileModel::getPermFileId).collect(Collectors.toList());
            // Loads all referenced permission file records in one call; the map keeps the first
            // record when two share an id and is passed to getBaseInfoUserFiles for every model.
            DynamicObject[] permFileDys = helper.loadDynamicObjectArray(permFileIds.toArray());
            Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(permFileDys).
                    collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
            // One influuserentry row is appended per file model on the post-change snapshot, in
            // list order.
            for (RoleUserFileModel roleUserFileModel : roleUserFileModelList) {
                DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("influuserentry");
                RoleLogBaseService.getInstance().getBaseInfoUserFiles(dynamicObjectMap, beforeRoleInfo, roleUserFileModel, entry);
                inUserEntry.add(entry);
            }
        }
    }

    /**
     * 部分影响用户权限文件
     *
     * @param beforeRoleInfo 角色数据
     * @param inUserEntry 影响的数据行
     * @param all 是否影响整体
     */
    private void addEntry(RoleInfoLogModel beforeRoleInfo, DynamicObjectCollection inUserEntry, boolean all) {
        // 如果影响整体则不需要执行单个
        if (all) {
            // Returning here is what keeps rows from being duplicated when handleUserFile adds
            // every file afterwards.
            return;
        }
        // Builds the same id-to-record map as handleUserFile, but only files whose data property
        // equals "0" produce rows below; files with any other value are skipped.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        List<Long> permFileIds = beforeRoleInfo.getRoleUserFileModelList().stream()
                .map(RoleUserFileModel::getPermFileId).collect(Collectors.toList());
        DynamicObject[] permFileDys = helper.loadDynamicObjectArray(permFileIds.toArray());
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(permFileDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        for (RoleUserFileModel roleUserFileModel : beforeRoleInfo.getRoleUserFileModelList()) {
            //非影响范围 原始权限文件类型 = 0
            if (HRStringUtils.equals(roleUserFileModel.getDataProperty(),"0")){
                DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("influuserentry");
                RoleLogBaseService.getInstance().getBaseInfoUserFiles(dynamicObjectMap, beforeRoleInfo, roleUserFileModel, entry);
                inUserEntry.add(entry);
            }
        }
    }

    /**
     * 基本信息
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleBaseInfo(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {

        // Only fields in the post-change list are examined, so a field found only in the
        // pre-change list yields no row; the two lists are matched by property name, while the
        // multilingual choice below is made by property number.
        List<FieldModel> beforeFieldModelList = beforeRoleInfo.getFieldModelList();
        List<FieldModel> fieldModelList = afterRoleInfo.getFieldModelList();
        DynamicObjectCollection baseInfoEntry = dyn.getDynamicObjectCollection("baseinfoentry");

        for (FieldModel fieldModel : fieldModelList) {
            // A row is built for every field but added only when a change is found.
            DynamicObject emptyEntryDynamicObject = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
            //变更字段
            emptyEntryDynamicObject.set("baseinfo_changefield", fieldModel.getPropName());
            //变更内容
            emptyEntryDynamicObject.set("baseinfo_description", RoleLogBaseService.getInstance().getModifyStr());

            // rolename and roleremark carry one value per locale and are compared locale by
            // locale; every other field is compared as a single value.
            if (!HRStringUtils.equals(fieldModel.getPropNum(), "rolename")
                    && !HRStringUtils.equals(fieldModel.getPropNum(), "roleremark")) {

                for (FieldModel model : beforeFieldModelList) {
                    if (HRStringUtils.equals(fieldModel.getPropName(), model.getPropName())) {
                        // Takes the first pre-change field with the same property name; if none
                        // matches, the before value is never set on the row.
                        emptyEntryDynamicObject.set("baseinfo_beforedata", model.getVal());
                        break;
                    }
                }
                emptyEntryDynamicObject.set("baseinfo_afterdata", fieldModel.getVal());
                // Reading the value back from the row yields a string to compare with the new
                // value; the row is added only when they differ.
                String beforeData = emptyEntryDynamicObject.getString("baseinfo_beforedata");
                if (!HRStringUtils.equals(beforeData, fieldModel.getVal())) {
                    baseInfoEntry.add(emptyEntryDynamicObject);
                }

            } else {
                //多语言字段
                List<MulValue> beforeMulValueList = Lists.newArrayListWithExpectedSize(beforeFieldModelList.size());
                // Starts from an empty list, so a multilingual field missing from the pre-change
                // snapshot has nothing to compare against and yields no row.
                boolean isModify = false;

                for (FieldModel model : beforeFieldModelList) {
                    if (HRStringUtils.equals(fieldModel.getPropName(), model.getPropName())) {
                        beforeMulValueList = model.getMulValueList();
                        break;
                    }
                }

                // Marks both the new and the old value of a locale when their texts differ, and
                // getLocaleName prints only marked values; a locale present on one side only is
                // never marked. For example, before zh_CN A and en_US B, after zh_CN A2 and en_US
                // B marks only zh_CN, giving before text 【name】:A and after text 【name】:A2, each
                // ending in a newline.
                for (MulValue mulValue : fieldModel.getMulValueList()) {
                    for (MulValue value : beforeMulValueList) {
                        if (HRStringUtils.equals(mulValue.getLocaleId(), value.getLocaleId()) &&
                                !HRStringUtils.equals(mulValue.getValue(), value.getValue())) {
                            mulValue.setModify(true);
                            value.setModify(true);
                            isModify = true;
                        }
                    }
                }

                emptyEntryDynamicObject.set("baseinfo_beforedata", getLocaleName(beforeMulValueList));
                emptyEntryDynamicObject.set("baseinfo_afterdata", getLocaleName(fieldModel.getMulValueList()));

                if (isModify) {
                    baseInfoEntry.add(emptyEntryDynamicObject);
                }
            }
        }
        // True when the base info entry holds any row once the loop ends.
        return baseInfoEntry.size() > 0;
    }

    /**
     * 获取多语言描述
     *
     * @param mulValues 多语言描述对象
     * @return 返回多语言描述
     */
    private static String getLocaleName(List<MulValue> mulValues) {
        // A null list gives an empty string; otherwise each value whose modify flag is set adds
        // one line, and unmarked values are left out.
        if (mulValues == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (MulValue mulValue : mulValues) {
            if (mulValue.getModify()) {
                // 【多语言】 : 描述\n
                sb.append("【").append(mulValue.getName()).append("】").append(":");
                sb.append(mulValue.getValue()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * 公开范围
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleScopeEntry(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {

        // Public-scope entries are compared by administrator group id; duplicate ids within one
        // snapshot collapse to the last model.
        DynamicObjectCollection roleOpenEntry = dyn.getDynamicObjectCollection("roleopenentry");

        List<ScopeModel> beforeScopeModelList = beforeRoleInfo.getScopeModelList();
        List<ScopeModel> scopeModelList = afterRoleInfo.getScopeModelList();

        Map<Long, ScopeModel> beforeScopeModelMap = beforeScopeModelList.stream()
                .collect(Collectors.toMap(ScopeModel::getAdminGroupId, model -> model, (v1, v2) -> v2));

        Map<Long, ScopeModel> scopeModelMap = scopeModelList.stream()
                .collect(Collectors.toMap(ScopeModel::getAdminGroupId, model -> model, (v1, v2) -> v2));

        // 新增的管理员组(修改后的为基准,修改前没有)
        List<ScopeModel> newScopeModelList = Lists.newArrayListWithExpectedSize(scopeModelList.size());
        // 变化的管理员组
        List<ScopeModel> modifyScopeModelList = Lists.newArrayListWithExpectedSize(scopeModelList.size());

        // A group present in both snapshots counts as changed only when its modifiable flag
        // differs; other differences produce no row.
        for (ScopeModel model : scopeModelList) {
            if (!beforeScopeModelMap.containsKey(model.getAdminGroupId())) {
                newScopeModelList.add(model);
            } else {
                ScopeModel beforeModel = beforeScopeModelMap.get(model.getAdminGroupId());
                if(Boolean.compare(beforeModel.getModifiable(),model.getModifiable())!= 0 ){
                    //可修改属性发生变化
                    modifyScopeModelList.add(model);
                }
            }
        }

        // Rows are appended in three groups, added first, then changed, then deleted, each
        // carrying the group id, number, name and its user rows.
        for (ScopeModel scopeModel : newScopeModelList) {
            DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roleopenentry");
            entry.set("roleopen_admingroup", scopeModel.getAdminGroupId());
            entry.set("roleopen_admingroupnumber", scopeModel.getAdminGroupNumber());
            entry.set("roleopen_admingroupname", scopeModel.getAdminGroupName());
            // 设置用户分录
            RoleLogBaseService.getInstance().getUserDynamicObjects(scopeModel,entry);
            entry.set("roleopen_beforedata", "");
            entry.set("roleopen_afterdata", RoleLogBaseService.getInstance().getScopeStr(scopeModel));
            entry.set("roleopen_description", RoleLogBaseService.getInstance().getAddStr());
            roleOpenEntry.add(entry);
        }

        for (ScopeModel scopeModel : modifyScopeModelList) {
            DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roleopenentry");
            entry.set("roleopen_admingroup", scopeModel.getAdminGroupId());
            entry.set("roleopen_admingroupnumber", scopeModel.getAdminGroupNumber());
            entry.set("roleopen_admingroupname", scopeModel.getAdminGroupName());
            // 设置用户分录
            RoleLogBaseService.getInstance().getUserDynamicObjects(scopeModel,entry);
            // Both the before and the after text of a changed group are derived from the
            // post-change model.
            entry.set("roleopen_beforedata", RoleLogBaseService.getInstance().getBeforeScopeStr(scopeModel));
            entry.set("roleopen_afterdata", RoleLogBaseService.getInstance().getScopeStr(scopeModel));
            entry.set("roleopen_description", RoleLogBaseService.getInstance().getModifyStr());
            roleOpenEntry.add(entry);
        }

        // Deleted groups are those in the pre-change list whose id is missing from the post-change
        // map; their before text comes from the pre-change model and the after text is empty.
        List<ScopeModel> deleteScopeModelList = Lists.newArrayListWithExpectedSize(beforeScopeModelList.size());
        for (ScopeModel model : beforeScopeModelList) {
            if (!scopeModelMap.containsKey(model.getAdminGroupId())) {
                deleteScopeModelList.add(model);
            }
        }

        for (ScopeModel scopeModel : deleteScopeModelList) {
            DynamicObject entry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roleopenentry");
            entry.set("roleopen_admingroup", scopeModel.getAdminGroupId());
            entry.set("roleopen_admingroupnumber", scopeModel.getAdminGroupNumber());
            entry.set("roleopen_admingroupname", scopeModel.getAdminGroupName());
            // 设置用户分录
            RoleLogBaseService.getInstance().getUserDynamicObjects(scopeModel,entry);
            entry.set("roleopen_beforedata", RoleLogBaseService.getInstance().getScopeStr(scopeModel));
            entry.set("roleopen_afterdata", "");
            entry.set("roleopen_description", RoleLogBaseService.getInstance().getDelStr());
            roleOpenEntry.add(entry);
        }

        // True when the scope entry holds any row after the three passes.
        return roleOpenEntry.size() > 0;
    }

    /**
     * 字段权限
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleFieldPerm(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {

        List<FieldPermLogModel> beforeFieldPermLogModelList = beforeRoleInfo.getFieldPermLogModelList();
        List<FieldPermLogModel> fieldPermLogModelList = afterRoleInfo.getFieldPermLogModelList();

        // The inherited setRangeFieldEntry does the comparison and returns the collection it
        // filled; a non-empty collection means field permissions changed.
        DynamicObjectCollection rangeFieldEntry = setRangeFieldEntry(dyn, beforeFieldPermLogModelList, fieldPermLogModelList);

        return rangeFieldEntry.size() > 0;
    }

    /**
     * 数据维度规则
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleDimRule(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {
        // 数据范围
        boolean isModifyRange = handleDataRange(dyn, beforeRoleInfo, afterRoleInfo);
        // BD数据规则
        boolean isModifyBd = handleBdDataRule(dyn, beforeRoleInfo, afterRoleInfo);
        // 数据规则
        boolean isModifyDr = handleDataRule(dyn, beforeRoleInfo, afterRoleInfo);
        // Each result is stored before the flags are combined, so all three comparisons always run
        // and fill their entries; combining the calls inline with || would skip the later ones
        // once one returned true.
        return isModifyRange || isModifyBd || isModifyDr;
    }

    /**
     * 数据范围
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleDataRange(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {

        List<DataRangeLogModel> beforeDataRangeLogModelList = beforeRoleInfo.getDataRangeLogModelList();
        List<DataRangeLogModel> dataRangeLogModelList = afterRoleInfo.getDataRangeLogModelList();

        // 设置组织范围
        boolean isModifyOrg = handleOrgRange(dyn, beforeDataRangeLogModelList, dataRangeLogModelList);

        // The organization range and the business data range are compared separately, and the
        // range is reported as changed when either comparison finds a difference.
        DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangebizentry");
        boolean isModifyRangeData = setRangeDataEntry(rangeDataEntry, beforeDataRangeLogModelList, dataRangeLogModelList);
        return isModifyOrg || isModifyRangeData;
    }

    /**
     * 数据规则
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleDataRule(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {

        DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
        List<DataRuleModel> beforeDataRuleModelList = beforeRoleInfo.getDataRuleModelList();
        List<DataRuleModel> dataRuleModelList = afterRoleInfo.getDataRuleModelList();

        // The return value of setRangeDrEntry is not used; the change flag is taken from the
        // collection size instead.
        setRangeDrEntry(rangeDrEntry, beforeDataRuleModelList, dataRuleModelList);

        return rangeDrEntry.size() > 0;
    }

    /**
     * BD规则
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleBdDataRule(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {

        DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
        List<BDDataRuleModel> beforeBdDataRuleModelList = beforeRoleInfo.getBdDataRuleModelList();
        List<BDDataRuleModel> bdDataRuleModelList = afterRoleInfo.getBdDataRuleModelList();

        // As with data rules, the change flag comes from the size of the collection rather than a
        // returned value.
        setRangeBdEntry(rangeBdEntry, beforeBdDataRuleModelList, bdDataRuleModelList);

        return rangeBdEntry.size() > 0;
    }

    /**
     * 功能权限
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleFunctionPerm(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {
        DynamicObjectCollection roleFuncEntry = dyn.getDynamicObjectCollection("rolefuncentry");

        List<FunctionItemLogModel> beforeItemLogModelList = beforeRoleInfo.getFunctionItemLogModelList();
        List<FunctionItemLogModel> functionItemLogModelList = afterRoleInfo.getFunctionItemLogModelList();

        // Items are keyed by getKeyFunction, and a duplicate key keeps the last item; functions
        // have no changed case, only added and deleted.
        Map<String, FunctionItemLogModel> beforeFunctionMap = beforeItemLogModelList.stream()
                .collect(Collectors.toMap(this::getKeyFunction, model -> model, (v1, v2) -> v2));
        Map<String, FunctionItemLogModel> functionMap = functionItemLogModelList.stream()
                .collect(Collectors.toMap(this::getKeyFunction, model -> model, (v1, v2) -> v2));

        List<FunctionItemLogModel> newFunctionList = Lists.newArrayListWithExpectedSize(functionItemLogModelList.size());
        for (FunctionItemLogModel model : functionItemLogModelList) {
            if (!beforeFunctionMap.containsKey(getKeyFunction(model))) {
                newFunctionList.add(model);
            }
        }

        // Added items come first, then deleted ones, each row filled by setBaseInfoFuncEntry and
        // labelled with the add or delete text.
        for (FunctionItemLogModel functionItemLogModel : newFunctionList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rolefuncentry");
            RoleLogBaseService.getInstance().setBaseInfoFuncEntry(functionItemLogModel, entryDyna);
            entryDyna.set("rolefunc_description", RoleLogBaseService.getInstance().getAddStr());
            roleFuncEntry.add(entryDyna);
        }

        List<FunctionItemLogModel> deleteFunctionList = Lists.newArrayListWithExpectedSize(beforeItemLogModelList.size());
        for (FunctionItemLogModel model : beforeItemLogModelList) {
            if (!functionMap.containsKey(getKeyFunction(model))) {
                deleteFunctionList.add(model);
            }
        }

        for (FunctionItemLogModel functionItemLogModel : deleteFunctionList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rolefuncentry");
            RoleLogBaseService.getInstance().setBaseInfoFuncEntry(functionItemLogModel, entryDyna);
            entryDyna.set("rolefunc_description", RoleLogBaseService.getInstance().getDelStr());
            roleFuncEntry.add(entryDyna);
        }
        return roleFuncEntry.size() > 0;
    }

    /**
     * 功能权限设置key
     *
     * @param model 功能权限
     * @return 返回功能权限的key
     */
    private String getKeyFunction(FunctionItemLogModel model) {
        // Joins the three parts with #, for example app id A, entity E and item 7 give A#E#7; a
        // null part appears as the text null.
        return model.getAppId() + "#" + model.getEntityNum() + "#" + model.getPermItemId();
    }

    /**
     * 角色可用性维度
     *
     * @param dyn 被操作的单据分录
     * @param beforeRoleInfo 操作前数据
     * @param afterRoleInfo   操作后数据
     */
    private boolean handleRoleDim(DynamicObject dyn, RoleInfoLogModel beforeRoleInfo, RoleInfoLogModel afterRoleInfo) {
        List<RoleDimLogModel> beforeRoleDimLogModelList = beforeRoleInfo.getRoleDimLogModelList();
        List<RoleDimLogModel> roleDimLogModelList = afterRoleInfo.getRoleDimLogModelList();

        // Dimensions are keyed by getKeyByRoleDim, and a duplicate key keeps the last model.
        Map<String, RoleDimLogModel> beforeRoleDimLogMap = beforeRoleDimLogModelList.stream()
                .collect(Collectors.toMap(this::getKeyByRoleDim, model -> model, (v1, v2) -> v2));
        Map<String, RoleDimLogModel> roleDimLogMap = roleDimLogModelList.stream()
                .collect(Collectors.toMap(this::getKeyByRoleDim, model -> model, (v1, v2) -> v2));

        //新增的角色维度(修改后的为基准,修改前没有)
        DynamicObjectCollection roleDimEntry = dyn.getDynamicObjectCollection("roledimentry");
        List<RoleDimLogModel> newRoleDimLogModelList = Lists.newArrayListWithExpectedSize(roleDimLogModelList.size());
        //变化的角色维度
        List<RoleDimLogModel> modifyRoleDimLogModelList = Lists.newArrayListWithExpectedSize(roleDimLogModelList.size());

        for (RoleDimLogModel model : roleDimLogModelList) {
            if (!beforeRoleDimLogMap.containsKey(getKeyByRoleDim(model))) {
                newRoleDimLogModelList.add(model);
            }else {
                RoleDimLogModel beforeModel = beforeRoleDimLogMap.get(getKeyByRoleDim(model));
                // A dimension present in both snapshots counts as changed only when its check flag
                // flips.
                if(Boolean.compare(beforeModel.getCheck(),model.getCheck())!=0 ){
                    //勾选状态发生变化
                    modifyRoleDimLogModelList.add(model);
                }
            }
        }

        for (RoleDimLogModel roleDimLogModel : newRoleDimLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roledimentry");
            RoleLogBaseService.getInstance().setBaseInfoRoleDimEntry(roleDimLogModel, entryDyna);
            entryDyna.set("roledim_beforedata", "");
            entryDyna.set("roledim_afterdata", RoleLogBaseService.getInstance().getCheckDimStr(roleDimLogModel.getCheck()));
            entryDyna.set("roledim_description", RoleLogBaseService.getInstance().getAddStr());
            roleDimEntry.add(entryDyna);
        }

        for (RoleDimLogModel roleDimLogModel : modifyRoleDimLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roledimentry");
            RoleLogBaseService.getInstance().setBaseInfoRoleDimEntry(roleDimLogModel, entryDyna);
            // A changed row exists only when the flag flipped, so the before text is derived by
            // negating the post-change flag instead of reading the pre-change model.
            entryDyna.set("roledim_beforedata", RoleLogBaseService.getInstance().getCheckDimStr(!roleDimLogModel.getCheck()));
            entryDyna.set("roledim_afterdata", RoleLogBaseService.getInstance().getCheckDimStr(roleDimLogModel.getCheck()));
            entryDyna.set("roledim_description", RoleLogBaseService.getInstance().getModifyStr());
            roleDimEntry.add(entryDyna);
        }


        List<RoleDimLogModel> deleteRoleDimLogModelList = Lists.newArrayListWithExpectedSize(beforeRoleDimLogModelList.size());

        for (RoleDimLogModel model : beforeRoleDimLogModelList) {
            if (!roleDimLogMap.containsKey(getKeyByRoleDim(model))) {
                deleteRoleDimLogModelList.add(model);
            }
        }

        // Deleted dimensions take their before text from the pre-change flag and leave the after
        // text empty.
        for (RoleDimLogModel roleDimLogModel : deleteRoleDimLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("roledimentry");
            RoleLogBaseService.getInstance().setBaseInfoRoleDimEntry(roleDimLogModel, entryDyna);
            entryDyna.set("roledim_beforedata", RoleLogBaseService.getInstance().getCheckDimStr(roleDimLogModel.getCheck()));
            entryDyna.set("roledim_afterdata", "");
            entryDyna.set("roledim_description", RoleLogBaseService.getInstance().getDelStr());
            roleDimEntry.add(entryDyna);
        }
        // True when the dimension entry holds any row after the added, changed and deleted passes.
        return roleDimEntry.size() > 0;
    }
    /**
     * 角色维度设置key
     *
     * @param model 角色维度数据
     * @return 返回角色维度key
     */
    private String getKeyByRoleDim(RoleDimLogModel model) {
        // Four parts joined with #, for example function 1, dimension 2, entity E and property key
        // K give 1#2#E#K; a null part appears as the text null.
        return model.getBuCaFuncId() + "#" + model.getDimId() + "#" + model.getEntityNum() + "#" + model.getPropKey();
    }
}
