/*
 * Finds the entity numbers whose CtrlType metadata, stored in T_META_ENTITY rows of type 24, says
 * function permission is not controlled. getNoCtrlPermEntitysFromCache serves this set from
 * HRPermCacheMgr as a JSON string. On a miss it fills the cache from the HR-cloud-only query, so
 * the cached set never includes entities outside the HR clouds. Both query methods parse each
 * row's FDATA into a PermissionControlType and keep the row's FNUMBER only when isControlFunction
 * is false.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 角色管理相关 Service
 */
public class RoleManageService {
    private static final Log LOGGER = LogFactory.getLog(RoleManageService.class);

    /**
     * 获取不控制行权限对象
     */
    public static Set<String> getNoCtrlPermEntitysFromCache() {
        long start = System.currentTimeMillis();
        String cacheType = HRPermCacheMgr.getType4NoCtrlPermEntitys();
        String cacheKey = "ALL_NO_CTRL_PERM_ENTITYS";
        String cacheVal = HRPermCacheMgr.getCache(cacheType, cacheKey);
        // A null or empty cached string counts as a miss. In that case the result is computed and
        // written to the cache before it is returned, so later calls take the cached branch.
        if (HRStringUtils.isEmpty(cacheVal)) {
            Set<String> noCtrlPermEntitys = queryNoCtrlPermEntitysHr();
            HRPermCacheMgr.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(noCtrlPermEntitys));
            LOGGER.info("RoleManageService.getNoCtrlPermEntitysFromCache not_cache, query time:{} ms." +
                            "noCtrlPermEntity size:{}",
                    (System.currentTimeMillis() - start), noCtrlPermEntitys.size());
            return noCtrlPermEntitys;
        } else {
            // The cached JSON is read back as a raw Set, so its element type comes from the JSON
            // content and is not checked to be String.
            Set<String> noCtrlPermEntitys = SerializationUtils.fromJsonString(cacheVal, Set.class);
            LOGGER.info("RoleManageService.getNoCtrlPermEntitysFromCache have_cache, time:{} ms." +
                            "noCtrlPermEntity size:{}",
                    (System.currentTimeMillis() - start), noCtrlPermEntitys.size());
            return noCtrlPermEntitys;
        }
    }

    /**
     * 查询不控制行权限的实体：平台查所有
     * 查询条件：实体类型(FTYPE)为24的元数据，KEY：CtrlType
     */
    public static Set<String> queryNoCtrlPermEntitys() {
        Set<String> noCtrlPermEntitys = Sets.newHashSetWithExpectedSize(16);

        // querty all entity EntityNumber, Control Type.
        String sql = "select FNUMBER, FDATA from T_META_ENTITY where FKEY = 'CtrlType' AND FTYPE = '24' ";
        String algoKey = "RoleManageService.queryEntityIsCtrlPermBatch";
        long startTime = System.currentTimeMillis();
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.meta, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fdata = row.getString("FDATA");
                PermissionControlType pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                // Entities that control function permission are skipped. Only the entities that do
                // not control it are collected into the result.
                if (!pct.isControlFunction()) {
                    noCtrlPermEntitys.add(row.getString("FNUMBER"));
                }
            }
        }
        LOGGER.info("RoleManageService queryNoCtrlPermEntitys end,cost_mills:{} ms", System.currentTimeMillis() - startTime);
        return noCtrlPermEntitys;
    }

    /**
     * 查询不控制行权限的实体：仅查HR云下的实体
     */
    public static Set<String> queryNoCtrlPermEntitysHr() {
        Set<String> noCtrlPermEntitys = Sets.newHashSetWithExpectedSize(16);
        long startTime = System.currentTimeMillis();
        // The returned id string is pasted as is inside the IN ( ) clause below, so it must
        // already be in SQL list form, for example 1,2,3.
        String hrCloudStrIds = HRCloudServiceHelper.getAllHRCloudIdInStr();

        // check all HR entity
        // querty all entity EntityNumber, Control Type.
        String sql = "select en.FNUMBER, en.FDATA from T_META_ENTITY en left join t_meta_entitydesign e on en.fnumber=e.fnumber\n" +
                "    left join t_meta_bizapp a on e.fbizappid = a.fid\n" +
                "where a.fbizcloudid in (" + hrCloudStrIds + ")\n" +
                "and en.FKEY = 'CtrlType' AND en.FTYPE = '24' ";
        // This algo key is the same string that queryNoCtrlPermEntitys uses, so both queries carry
        // one label.
        String algoKey = "RoleManageService.queryEntityIsCtrlPermBatch";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.meta, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fdata = row.getString("FDATA");
                PermissionControlType pct = SerializationUtils.fromJsonString(fdata, PermissionControlType.class);
                if (!pct.isControlFunction()) {
                    noCtrlPermEntitys.add(row.getString("FNUMBER"));
                }
            }
        }
        LOGGER.info("RoleManageService queryNoCtrlPermEntitys end2,cost_mills:{} ms", System.currentTimeMillis() - startTime);
        return noCtrlPermEntitys;
    }

}
