/*
 * Builds entity-authorization permission log records from a list of EntityCtrlModel change
 * descriptions and saves them in one batch. resolveLog turns each model into one hrcs_permlog
 * record, taking its button label from the map getOpName returns. The before state keeps the
 * entity type, the before rows and the affected dimension roles, while the after state holds only
 * the after rows. getAuthTips and getMustMap return localized label maps keyed by
 * authorization-scope code and by required flag.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.DimRoleInfoModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlEntryRowModel;
import kd.hr.hrcs.common.constants.perm.log.EntityCtrlModel;
import kd.hr.hrcs.common.constants.perm.log.PermLogConstants;

public class EntityCtrlLogService {

    /**
     * 保存实体授权日志
     */
    public static void resolveLog(List<EntityCtrlModel> entityCtrlLogInfos) {
        // 初始化属性
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
        // Records are collected here and saved together after the loop rather than one by one.
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // The label map is built once per call and shared by all entries.
        Map<Long, String> opName = getOpName();
        for (int index = 0; index < entityCtrlLogInfos.size(); index++) {
            EntityCtrlModel entityCtrlLogInfo = entityCtrlLogInfos.get(index);
            DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();
            // The log number is the current time to the second plus the zero-padded list index, so
            // entries of one call differ by suffix, e.g. index 7 at 20240101120000 gives
            // "20240101120000007"; %03d pads only to a minimum, so index 1000 adds a fourth digit.
            permLogDy.set("number", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + String.format("%03d", index));
            permLogDy.set("operator", RequestContext.get().getCurrUserId());
            permLogDy.set("operationtime", new Date());
            permLogDy.set("description", "");
            permLogDy.set("clienttype", "web");
            permLogDy.set("opentitytype", "hrcs_entityctrl");
            long logType = entityCtrlLogInfo.getLogType();
            // Log types missing from the label map give a null button name.
            permLogDy.set("opbtnname", opName.get(logType));
            permLogDy.set("logtype", logType);

            String entityType = entityCtrlLogInfo.getEntityType();
            List<EntityCtrlEntryRowModel> beforeEntryRows = entityCtrlLogInfo.getBeforeEntryRows();
            List<DimRoleInfoModel> effectDimRoleList = entityCtrlLogInfo.getEffectDimRoleList();

            // A fresh model is built so the before JSON carries only the entity type, before rows
            // and affected dimension roles, and leaves out the after rows, which are stored on
            // their own below.
            EntityCtrlModel entityCtrlModel = new EntityCtrlModel(entityType);
            entityCtrlModel.setBeforeEntryRows(beforeEntryRows);
            entityCtrlModel.setEffectDimRoleList(effectDimRoleList);
            permLogDy.set("entitytype", entityType);
            permLogDy.set("beforeopdata", JSONArray.toJSONString(entityCtrlModel));
            permLogDy.set("afteropdata", JSONArray.toJSONString(entityCtrlLogInfo.getAfterEntryRows()));
            dynamicObjectCollection.add(permLogDy);
        }

        // An empty input list still reaches this call, with an empty collection.
        PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
    }

    /**
     * 按操作类型存入不同值
     */
    public static Map<Long, String> getOpName() {
        // Maps each of the three entity-authorization log types (add, modify, delete) to its
        // localized button label; any other type has no entry.
        Map<Long, String> opNameMap = Maps.newHashMapWithExpectedSize(3);
        String add = ResManager.loadKDString("新增", "EntityCtrlLogService_2", "hrmp-hrcs-business", new Object[0]);
        String delete = ResManager.loadKDString("删除", "EntityCtrlLogService_1", "hrmp-hrcs-business", new Object[0]);
        String modify = ResManager.loadKDString("修改", "EntityCtrlLogService_3", "hrmp-hrcs-business", new Object[0]);
        opNameMap.put(PermLogConstants.TYPE_ENTITYCTRL_ADD, add);
        opNameMap.put(PermLogConstants.TYPE_ENTITYCTRL_MODIFY, modify);
        opNameMap.put(PermLogConstants.TYPE_ENTITYCTRL_DELETE, delete);
        return opNameMap;
    }

    /**
     * 根据业务类型放入授权范围提示
     */
    public static Map<String, String> getAuthTips() {
        String authRow = ResManager.loadKDString("行数据范围", "EntityCtrlLogService_4", "hrmp-hrcs-business", new Object[0]);
        String authBD = ResManager.loadKDString("基础资料选择范围", "EntityCtrlLogService_5", "hrmp-hrcs-business", new Object[0]);
        String authAll = ResManager.loadKDString("全部", "EntityCtrlLogService_6", "hrmp-hrcs-business", new Object[0]);
        // Keys are the string codes "1", "2" and "3", not numbers, so lookups must pass the code
        // as a string.
        Map<String, String> authTips = Maps.newHashMapWithExpectedSize(3);
        authTips.put("1", authRow);
        authTips.put("2", authBD);
        authTips.put("3", authAll);
        return authTips;
    }

    /**
     * 根据是否必填放入相应提示
     */
    public static Map<Boolean, String> getMustMap() {
        String must = ResManager.loadKDString("是", "EntityCtrlLogService_7", "hrmp-hrcs-business", new Object[0]);
        String unMust = ResManager.loadKDString("否", "EntityCtrlLogService_8", "hrmp-hrcs-business", new Object[0]);
        // Keyed by Boolean so a caller can look up the label straight from a required flag: true
        // gives "yes", false gives "no".
        Map<Boolean, String> mustMap = Maps.newHashMapWithExpectedSize(2);
        mustMap.put(Boolean.TRUE, must);
        mustMap.put(Boolean.FALSE, unMust);
        return mustMap;
    }


}
