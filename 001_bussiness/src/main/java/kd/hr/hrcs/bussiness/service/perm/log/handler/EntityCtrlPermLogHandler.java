/*
 * Turns a stored entity-control permission log into readable entries and saves it. doHandler reads
 * the log type and passes it to resolveLog. resolveLog parses the before and after JSON snapshots
 * and fills the base-info entry, through fillBaseEntry for add or delete types and
 * fillBaseEntryModify for every other type. It then gathers affected roles into the influence-role
 * entry and the users holding them into the influence-user entry. One role-id list carries through
 * these steps: roles found because a control range changed are added first, then dropped from the
 * snapshot's dimension-role list so they are not entered twice.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.EntityCtrlLogService;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHandler;
import kd.hr.hrcs.common.constants.perm.log.DimRoleInfoModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlEntryRowModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlModel;
import kd.hr.hrcs.common.constants.perm.log.PermLogConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 实体维度权限日志
 */
public class EntityCtrlPermLogHandler extends PermLogHandler implements PermLogConstants {

    private static final Log LOGGER = LogFactory.getLog(EntityCtrlPermLogHandler.class);

    /**
     * Shared static helper bound to hrcs_permlog, used only at the end of resolveLog to persist
     * the log after all its entries are filled.
     */
    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * Any exception from parsing, lookups or saving is caught and logged here with the class name,
     * so the caller never sees it and the log is not saved by this call.
     */
    @Override
    public void doHandler(DynamicObject permLog) {
        try {
            long logType = permLog.getLong("logtype.id");
            resolveLog(permLog, logType);
        } catch (Exception exception) {
            LOGGER.error(EntityCtrlPermLogHandler.class.getName(), exception);
        }
    }

    /**
     * Used for whole additions or deletions: writes one base-info row per entry row with the full
     * three-part message. Range and must codes are turned into labels through the service maps,
     * and a code missing from a map passes null into the message.
     */
    private void fillBaseEntry(List<EntityCtrlEntryRowModel> entryRowModelList, Long logType, String opName, DynamicObjectCollection baseInfoEntry) {
        Map<String, String> authTips = EntityCtrlLogService.getAuthTips();
        Map<Boolean, String> mustMap = EntityCtrlLogService.getMustMap();
        for (EntityCtrlEntryRowModel entryRow : entryRowModelList) {
            String prop = entryRow.getProp();
            String dim = entryRow.getDim();
            String authRange = entryRow.getAuthRange();
            Boolean isMust = entryRow.isMust();
            String opDataMsg = this.getOpDataMsg(dim, authTips.get(authRange), mustMap.get(isMust));
            DynamicObject newEntryRow = baseInfoEntry.addNew();
            newEntryRow.set("baseinfo_changefield", prop);
            // For a delete the rows existed before the change, so the text goes to the before
            // column and the after column stays empty; every other type fills only the after
            // column.
            if (TYPE_ENTITYCTRL_DELETE == logType) {
                newEntryRow.set("baseinfo_beforedata", opDataMsg);
            } else {
                newEntryRow.set("baseinfo_afterdata", opDataMsg);
            }
            newEntryRow.set("baseinfo_description", opName);
        }
    }

    /**
     * Compares the two row lists by prop key and writes a row for each modified, deleted or added
     * prop. It returns the props whose control range changed, which resolveLog uses to find
     * affected roles.
     */
    private List<String> fillBaseEntryModify(List<EntityCtrlEntryRowModel> beforeEntryRows, List<EntityCtrlEntryRowModel> afterEntryRows, DynamicObjectCollection baseInfoEntry) {
        Map<String, String> authTips = EntityCtrlLogService.getAuthTips();
        Map<Boolean, String> mustMap = EntityCtrlLogService.getMustMap();
        // Props must be unique in the after list, because Collectors.toMap throws
        // IllegalStateException on a duplicate key and doHandler would then only log it.
        Map<String, EntityCtrlEntryRowModel> propEntryMap = afterEntryRows.stream().collect(Collectors.toMap(EntityCtrlEntryRowModel::getProp, it -> it));
        List<String> changeAuthProps = Lists.newArrayListWithExpectedSize(10);
        // Collects every prop from the before list, including unchanged ones skipped later, so the
        // second loop writes only props that are new.
        List<String> beforeOpProps = Lists.newArrayListWithCapacity(beforeEntryRows.size());
        for (EntityCtrlEntryRowModel beforeEntryRow : beforeEntryRows) {
            String prop = beforeEntryRow.getProp();
            String dim = beforeEntryRow.getDim();
            String authRange = beforeEntryRow.getAuthRange();
            boolean isMust = beforeEntryRow.isMust();
            StringBuilder beforeOpDataMsg = new StringBuilder();
            // Added before the unchanged check so an unchanged prop is also excluded from the
            // "add" pass.
            beforeOpProps.add(prop);
            StringBuilder afterOpDataMsg = new StringBuilder();
            String opName;
            if (propEntryMap.containsKey(prop)) {
                EntityCtrlEntryRowModel afterEntryRow = propEntryMap.get(prop);
                String afterDim = afterEntryRow.getDim();
                String afterAuth = afterEntryRow.getAuthRange();
                boolean afterMust = afterEntryRow.isMust();
                // Rows that the model's equals treats as identical produce no entry at all.
                if (beforeEntryRow.equals(afterEntryRow)) {
                    continue;
                }
                // Only the parts that differ are appended. If only the must flag changed from true
                // to false, before holds just the must tip for true, after holds the tip for
                // false, and changeAuthProps is not touched.
                if (!HRStringUtils.equals(dim, afterDim)) {
                    beforeOpDataMsg.append(getDimTip(dim));
                    afterOpDataMsg.append(getDimTip(afterDim));
                }
                if (!HRStringUtils.equals(authRange, afterAuth)) {
                    beforeOpDataMsg.append(getAuthRangeTip(authTips.get(authRange)));
                    afterOpDataMsg.append(getAuthRangeTip(authTips.get(afterAuth)));
                    // Only a control-range change marks the prop for role lookup; dimension or
                    // must changes alone do not.
                    changeAuthProps.add(prop);
                }
                if (isMust != afterMust) {
                    beforeOpDataMsg.append(getMustTip(mustMap.get(isMust)));
                    afterOpDataMsg.append(getMustTip(mustMap.get(afterMust)));
                }
                opName = ResManager.loadKDString("修改", "EntityCtrlPermLogHandler_3", "hrmp-hrcs-business");
            } else {
                beforeOpDataMsg.append(getOpDataMsg(dim, authTips.get(authRange), mustMap.get(isMust)));
                opName = ResManager.loadKDString("删除", "EntityCtrlPermLogHandler_1", "hrmp-hrcs-business");
            }
            DynamicObject newEntryRow = baseInfoEntry.addNew();
            newEntryRow.set("baseinfo_changefield", prop);
            newEntryRow.set("baseinfo_beforedata", beforeOpDataMsg.toString());
            newEntryRow.set("baseinfo_afterdata", afterOpDataMsg.toString());
            newEntryRow.set("baseinfo_description", opName);
        }
        // Second pass: after-list props never seen in the before list are new and get the full
        // message in the after column.
        String add = ResManager.loadKDString("新增", "EntityCtrlPermLogHandler_2", "hrmp-hrcs-business");
        for (EntityCtrlEntryRowModel afterEntryRow : afterEntryRows) {
            String prop = afterEntryRow.getProp();
            if (beforeOpProps.contains(prop)) {
                continue;
            }
            String dim = afterEntryRow.getDim();
            String authRange = afterEntryRow.getAuthRange();
            Boolean isMust = afterEntryRow.isMust();
            String opDataMsg = this.getOpDataMsg(dim, authTips.get(authRange), mustMap.get(isMust));
            DynamicObject newEntryRow = baseInfoEntry.addNew();
            newEntryRow.set("baseinfo_changefield", prop);
            newEntryRow.set("baseinfo_afterdata", opDataMsg);
            newEntryRow.set("baseinfo_description", add);
        }
        return changeAuthProps;
    }

    /**
     * Each tip ends in a newline so that several tips appended for one prop appear on separate
     * lines.
     */
    private String getDimTip(String dim) {
        return ResManager.loadKDString("维度：%s\n", "EntityCtrlPermLogHandler_6", "hrmp-hrcs-business", dim);
    }

    private String getAuthRangeTip(String authRange) {
        return ResManager.loadKDString("控权范围：%s\n", "EntityCtrlPermLogHandler_7", "hrmp-hrcs-business", authRange);
    }

    private String getMustTip(String isMust) {
        return ResManager.loadKDString("是否必选：%s\n", "EntityCtrlPermLogHandler_8", "hrmp-hrcs-business", isMust);
    }

    /**
     * Full message used for whole rows (add, delete, or a prop present on one side only); unlike
     * the single tips it has no trailing newline.
     */
    private String getOpDataMsg(String dim, String authRange, String isMust) {
        return ResManager.loadKDString("维度：%1$s\n"
                + "控权范围：%2$s\n"
                + "是否必选：%3$s", "EntityCtrlPermLogHandler_5", "hrmp-hrcs-business", dim, authRange, isMust);
    }

    private void resolveLog(DynamicObject permLog, long logType) {
        Map<Long, String> opNameMap = EntityCtrlLogService.getOpName();
        String opName = opNameMap.get(logType);
        DynamicObjectCollection baseEntry = permLog.getDynamicObjectCollection("baseinfoentry");
        String beforeOpDataStr = permLog.getString("beforeopdata");
        // The before snapshot holds the whole model (entity type, before rows and affected
        // dimension roles), while the after snapshot at 166 is just a row list.
        EntityCtrlModel beforeOpData = JSONArray.parseObject(beforeOpDataStr, EntityCtrlModel.class);
        String entityType = beforeOpData.getEntityType();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
        // Looked up only to get the entity's display name for the description set at the end.
        DynamicObject entityDy = serviceHelper.queryOriginalOne("name", entityType);
        String entityName = entityDy.getString("name");
        List<EntityCtrlEntryRowModel> beforeEntryRows = beforeOpData.getBeforeEntryRows();
        String afterOpDataStr = permLog.getString("afteropdata");
        List<EntityCtrlEntryRowModel> afterEntryRows = JSONArray.parseArray(afterOpDataStr, EntityCtrlEntryRowModel.class);
        DynamicObjectCollection influRoleEntry = permLog.getDynamicObjectCollection("influroleentry");
        List<String> effectRoleList = Lists.newArrayListWithExpectedSize(10);
        // Types other than delete and add are handled as a modify, which is the only path that can
        // add roles through a range change.
        if (TYPE_ENTITYCTRL_DELETE == logType) {
            fillBaseEntry(beforeEntryRows, logType, opName, baseEntry);
        } else if (TYPE_ENTITYCTRL_ADD == logType) {
            fillBaseEntry(afterEntryRows, logType, opName, baseEntry);
        } else {
            List<String> changeAuthProps = fillBaseEntryModify(beforeEntryRows, afterEntryRows, baseEntry);
            // The role-dimension lookup runs only when at least one prop's control range changed.
            if (CollectionUtils.isNotEmpty(changeAuthProps)) {
                List<String> changeAuthEffRoles = appendEffRoles(entityType, changeAuthProps, influRoleEntry);
                effectRoleList.addAll(changeAuthEffRoles);
            }
        }
        List<DimRoleInfoModel> effectDimRoleList = beforeOpData.getEffectDimRoleList();
        // Removes snapshot roles already written by appendEffRoles so the influence-role entry
        // does not list them again.
        effectDimRoleList.removeIf(it -> effectRoleList.contains(it.getRoleId()));
        List<String> otherEffectRoleList = fillEffRoleEntry(effectDimRoleList, influRoleEntry);
        effectRoleList.addAll(otherEffectRoleList);
        // Users are gathered for roles from both sources, range-change roles first and then the
        // snapshot roles.
        int effectUser = fillEffectUserEntry(effectRoleList, permLog.getDynamicObjectCollection("influuserentry"));
        // Marks the log as processed and records the count returned by fillEffectUserEntry before
        // saving.
        permLog.set("hashandle", true);
        permLog.set("influusernumber", effectUser);
        permLog.set("description",
                String.format(ResManager.loadKDString("%1$s“%2$s（%3$s）”的业务对象维度映射"
                        , "EntityCtrlPermLogHandler_4", "hrmp-hrcs-business"), opName, entityType, entityName));
        PERM_LOG_HELPER.saveOne(permLog);
    }

    /**
     * Finds roles with enabled dimension entries for this entity on any of the changed props. It
     * writes one influence-role row per result row and returns the role ids in query order.
     */
    private List<String> appendEffRoles(String entityType, List<String> changeAuthProps, DynamicObjectCollection influRoleEntry) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
        QFilter entityFilter = new QFilter("entry.entityType", QCP.equals, entityType);
        QFilter propFilter = new QFilter("entry.propkey", QCP.in, changeAuthProps);
        QFilter enableFilter = new QFilter("entry.enable", QCP.equals, "1");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection(
                "role,role.number,role.name", new QFilter[]{entityFilter, propFilter, enableFilter}
        );
        List<String> effectRoleList = Lists.newArrayListWithExpectedSize(collection.size());
        for (DynamicObject row : collection) {
            DynamicObject entryRow = influRoleEntry.addNew();
            String roleId = row.getString("role");
            entryRow.set("influrole_role", roleId);
            entryRow.set("influrole_rolenumber", row.getString("role.number"));
            entryRow.set("influrole_rolename", row.getString("role.name"));
            effectRoleList.add(roleId);
        }
        return effectRoleList;
    }

    /**
     * Drops snapshot roles with empty ids, which also changes the caller's list. It then reads
     * number and name from perm_role and writes one row per remaining role sorted by id, with its
     * business unit, dimension and an operation label.
     */
    private List<String> fillEffRoleEntry(List<DimRoleInfoModel> effectDimRoleList, DynamicObjectCollection influRoleEntry) {
        //去除角色为空的数据
        effectDimRoleList.removeIf(it -> HRStringUtils.isEmpty(it.getRoleId()));
        // Built before the sort below, so the returned ids keep the snapshot's order, not the
        // sorted order.
        List<String> effectRoleList = effectDimRoleList.stream().map(DimRoleInfoModel::getRoleId).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("id,number,name",
                new QFilter[]{new QFilter("id", QCP.in, effectRoleList)});
        Map<String, Pair<String, String>> roleInfo = collection.stream().collect(Collectors.toMap(
                it -> it.getString("id"),
                it -> Pair.of(it.getString("number"), it.getString("name"))
        ));
        // Maps the snapshot's add, modify and delete codes to labels; any other code leaves the
        // description null.
        Map<String, String> opNameMap = Maps.newHashMapWithExpectedSize(3);
        String add = ResManager.loadKDString("新增", "EntityCtrlPermLogHandler_2", "hrmp-hrcs-business");
        String delete = ResManager.loadKDString("删除", "EntityCtrlPermLogHandler_1", "hrmp-hrcs-business");
        String modify = ResManager.loadKDString("修改", "EntityCtrlPermLogHandler_3", "hrmp-hrcs-business");
        opNameMap.put("add", add);
        opNameMap.put("modify", modify);
        opNameMap.put("delete", delete);
        // Ids are compared as strings, so "1000" sorts before "999".
        effectDimRoleList.sort(new Comparator<DimRoleInfoModel>() {
            @Override
            public int compare(DimRoleInfoModel o1, DimRoleInfoModel o2) {
                return o1.getRoleId().compareTo(o2.getRoleId());
            }
        });
        for (DimRoleInfoModel dimRoleInfoModel : effectDimRoleList) {
            DynamicObject entryRow = influRoleEntry.addNew();
            String roleId = dimRoleInfoModel.getRoleId();
            Pair<String, String> detail = roleInfo.get(roleId);
            entryRow.set("influrole_role", roleId);
            entryRow.set("influrole_rolenumber", detail.getLeft());
            entryRow.set("influrole_rolename", detail.getRight());
            entryRow.set("influrole_bucafunc", dimRoleInfoModel.getBuId());
            entryRow.set("influrole_dimension", dimRoleInfoModel.getDimensionId());
            String opType = dimRoleInfoModel.getOpType();
            entryRow.set("influrole_description", opNameMap.get(opType));
        }
        return effectRoleList;
    }

    /**
     * Loads full user-role relation records for all affected roles and writes one row per record.
     * The count returned is records, not distinct users: a user holding two affected roles is
     * counted twice.
     */
    private int fillEffectUserEntry(List<String> effectRoleList, DynamicObjectCollection userEntry) {
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] userRoleDys = userRoleHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("role", QCP.in, effectRoleList)});
        HRBaseServiceHelper roleRoleHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection roleColl = roleRoleHelper.queryOriginalCollection("id,isintersection", new QFilter[]{new QFilter("id", QCP.in, effectRoleList)});
        // On a duplicate id the merge keeps the value already in the map.
        Map<String, String> roleMap = roleColl.stream().collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("isintersection"), (newVal, oldVal) -> newVal));
        for (DynamicObject userRoleDy : userRoleDys) {
            DynamicObject entryRow = userEntry.addNew();
            String roleId = userRoleDy.getString("role.id");
            entryRow.set("influuser_role", roleId);
            entryRow.set("influuser_rolenumber", userRoleDy.getString("role.number"));
            entryRow.set("influuser_rolename", userRoleDy.getString("role.name"));
            entryRow.set("influuser_permfile", userRoleDy.getString("permfile.id"));
            entryRow.set("influuser_fileorgname", userRoleDy.getString("permfile.org.name"));
            entryRow.set("influuser_fileorgnumber", userRoleDy.getString("permfile.org.number"));
            entryRow.set("influuser_validstart", userRoleDy.getDate("validstart"));
            entryRow.set("influuser_validend", userRoleDy.getDate("validend"));
            entryRow.set("influuser_dataproperty", userRoleDy.getString("customenable"));
            entryRow.set("influuser_creator", userRoleDy.getLong("creator.id"));
            // The intersection flag comes from hrcs_role rather than from the relation record,
            // keyed by the relation's role id.
            entryRow.set("influuser_intersection", roleMap.get(roleId));
            entryRow.set("influuser_isuserforbidden", userRoleDy.getString("user.isforbidden"));
        }
        return userRoleDys.length;
    }
}
