/*
 * Background task that saves a source user's standard and custom roles onto target users. execute
 * reports staged progress and then calls doSave, which reads role ids, custom role pairs, target
 * user ids and optional start and end times from the parameters and passes them to
 * RoleMemberAssignSaveService. After both saves a success notice is sent as custom data; any
 * exception is logged and sent as a failure notice instead. While the task is registered, its id
 * sits in the hrcs app cache under userCopyPermTaskId, and stop clears that entry.
 */
package kd.hr.hrcs.bussiness.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;

import org.apache.commons.lang3.tuple.Pair;

public class UserCopyPermTask extends AbstractTask {
    private static final String USER_COPYPERM_TASK_ID = "userCopyPermTaskId";
    private static final Log log = LogFactory.getLog(UserCopyPermTask.class);
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserCopyPermTask", 1);

    /**
     * Stores the task id in the shared hrcs cache so that other code can find the running copy
     * task; stop writes null under the same key.
     */
    public void setTaskId(String id) {
        super.setTaskId(id);
        IHRAppCache appCache = HRAppCache.get("hrcs");
        appCache.put("userCopyPermTaskId", id);
    }

    public void stop() throws KDException {
        super.stop();
        IHRAppCache appCache = HRAppCache.get("hrcs");
        appCache.put("userCopyPermTaskId", null);
    }

    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserCopyPermTask_0", "hrmp-hrcs-business", new Object[0]);
        // Progress 0, 5, 10 and 20 is reported before any data is touched; only doSave does real
        // work, after which 98 is reported.
        this.feedbackProgress(0, desc, (Map)null);

        try {
            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据...", "UserCopyPermTask_1", "hrmp-hrcs-business", new Object[0]);
            int progress = 5;
            this.feedbackProgress(progress, desc, (Map)null);
            desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析...", "UserCopyPermTask_2", "hrmp-hrcs-business", new Object[0]);
            progress = 10;
            this.feedbackProgress(progress, desc, (Map)null);
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储...", "UserCopyPermTask_3", "hrmp-hrcs-business", new Object[0]);
            progress = 20;
            this.feedbackProgress(progress, desc, (Map)null);
            // When a stop was requested, stop() runs the parent stop and also clears the cached
            // task id.
            if (this.isStop()) {
                this.stop();
            }

            this.doSave(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserCopyPermTask_4", "hrmp-hrcs-business", new Object[0]);
            progress = 98;
            this.feedbackProgress(progress, desc, (Map)null);
        } catch (Exception ex) {
            log.error("UserCopyPermTask.execute error", ex);
            this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("用户权限复制失败。", "UserCopyPermTask_5", "hrmp-hrcs-business", new Object[0]), (Integer)null);
        }

    }

    private void doSave(Map<String, Object> params) throws Exception {
        List<String> sourceUserRoleId = (List)params.get("sourceUserRoleId");
        List<Pair<String, Long>> customSourceUserRoleId = Lists.newArrayListWithExpectedSize(16);
        // customSourceUserRoleId is a JSON array string of objects; each key/value pair in each
        // object becomes one (key as String, value as Long) pair, so [{"k1":v1},{"k2":v2,"k3":v3}]
        // gives three pairs.
        List<Map> customSourceUserRole = JSONObject.parseArray((String)params.get("customSourceUserRoleId"), Map.class);
        for (Map mapList : customSourceUserRole) {
            for (Object entry : mapList.entrySet()) {
                customSourceUserRoleId.add(Pair.of(String.valueOf(((Map.Entry)entry).getKey()), (Long)((Map.Entry)entry).getValue()));
            }
        }

        List<Long> targetUserId = (List)params.get("targetUserId");
        Object startDateObj = params.get("startDate");
        Object endDateObj = params.get("endDate");
        Date startDate = null;
        Date endDate = null;
        // Start and end are epoch millisecond Long values; a missing one stays null and is passed
        // on as null.
        if (Objects.nonNull(startDateObj)) {
            startDate = new Date((Long)startDateObj);
        }

        if (Objects.nonNull(endDateObj)) {
            endDate = new Date((Long)endDateObj);
        }

        // Standard roles are saved first and custom role pairs second, both tagged "userRoleCopy"
        // for hrcs_userpermfile; busiAfterSave runs only when both calls return without throwing.
        RoleMemberAssignSaveService.saveUserPermRole(sourceUserRoleId, targetUserId, startDate, endDate, "userRoleCopy", "hrcs_userpermfile");
        RoleMemberAssignSaveService.saveUserPermRoleCustom(customSourceUserRoleId, targetUserId, startDate, endDate, "userRoleCopy", "hrcs_userpermfile");
        this.busiAfterSave(params);
    }

    /**
     * Raises progress by one while it is below target and always reports the result, so (40, 45)
     * reports and returns 41 and (45, 45) reports and returns 45.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后...", "UserCopyPermTask_6", "hrmp-hrcs-business", new Object[0]);
        if (progress < target) {
            ++progress;
        }

        this.feedbackProgress(progress, desc, (Map)null);
        return progress;
    }

    /**
     * Builds the custom-data map sent to the client; showTime is added only when given, so the
     * failure notice carries none and the success notice carries 3000.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }

        this.feedbackCustomdata(result);
    }

    /**
     * Sends the success notice, shown for 3000; params is not read.
     */
    private void busiAfterSave(Map<String, Object> params) throws Exception {
        this.wrapFeedBack(true, "successNotice", ResManager.loadKDString("用户权限复制成功。", "UserCopyPermTask_7", "hrmp-hrcs-business", new Object[0]), 3000);
    }
}
