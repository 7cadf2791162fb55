/*
 * Manages activity instances: records tied to workflow tasks that carry a status code, a list of
 * handlers, and links to business and bound bills. generateActivityTask creates an instance
 * together with a CREATE flow record. Reject, rejectToNode, terminate, consent, assignTask,
 * transferTask and revocation each follow the same steps: load the instance, check the handler and
 * status, set the new status, handle time and handlers in memory, save the instance and a flow
 * record in one save call, write a node log, and then sometimes drive the workflow engine. Whether
 * the engine is called depends on the flow parameter from the scheme's task configuration: reject,
 * rejectToNode, terminate, assign and transfer call it only for FLOW_BY_HANDLE, while consent
 * calls it for both FLOW_BY_HANDLE and FLOW_BY_ACTIVATE. Failed checks come back as error entries
 * on an OperationResult. Failed platform calls are rethrown as KDException with code "4" for the
 * workflow and "5" for saving.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.activity.exception.ActivityErrorCode;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityCommonUtil;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityRecConstructHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.DecOptionNumberEnum;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.common.constants.activity.ActivityConstants;

public class ActivityInsServiceHelper {


    /**
     * Entity for flow records. Only generateActivityTask builds a record from this name directly;
     * the other transitions get their records from ActivityRecConstructHelper.
     */
    private static final String ENTITYNAME_REC = "hrcs_actassignrec";
    /**
     * Entity for activity instances. Every save operation in this class runs under this name, even
     * when the array also holds a flow record.
     */
    private static final String ENTITYNAME_INS = "hrcs_activityins";
    private static final Log log = LogFactory.getLog(ActivityInsServiceHelper.class);
    /**
     * Default field list. It is used when a caller passes an empty selector, and it is always used
     * by getLatestActivityTask and getActivityTasksByUser.
     */
    private static final String PROPERTIES_INS = "id,applier,bizbillid,biznum,bizkey,bindbizbillid,bindbiznum"
        + ",bindbizkey,bindinglayoutid,actthemestr,taskstatus,createtime,wfcurtaskid,wfprocessinsid"
        + ",wfprocessdefinitionid,actscheme,schemenumber,schemeversion,activity,handletime,handlers,wfnode";

    /**
     * Resource project passed to every ResManager.loadKDString lookup for the localized messages.
     */
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";
    /**
     * Maps the decision codes used by the four workflow wrappers to an enum whose display name
     * becomes the result name of a rebuilt history comment. Its three keys are exactly the codes
     * that rejectWorkFlowTask, rejectWorkFlowToNodeTask, consentWorkFlowTask and
     * terminateWorkFlowTask pass.
     */
    private static final Map<String, DecOptionNumberEnum> DEC_OPTION_NUMBER_MAPPING = new HashMap<>();

    static {
        DEC_OPTION_NUMBER_MAPPING.put("consent", DecOptionNumberEnum.CONSENT);
        DEC_OPTION_NUMBER_MAPPING.put("reject", DecOptionNumberEnum.REJECT);
        DEC_OPTION_NUMBER_MAPPING.put("terminal", DecOptionNumberEnum.TERMINAL);
    }

    /**
     * 调用工作流工具类完成驳回节点
     *
     * @param actInsId         活动实例ID
     * @param userId           用户ID
     * @param auditMessage     驳回意见
     * @param rejectBackToNode 是否允许驳回
     */
    public static void rejectWorkFlowTask(Long actInsId, Long userId, String auditMessage,
        boolean rejectBackToNode) {
        // Serves both as the decision code sent to the engine and as the lookup key into
        // DEC_OPTION_NUMBER_MAPPING.
        String decOptionNumber = "reject";
        Map<String, Object> variables = new HashMap<>();
        // Both variables carry the same flag as the string "true" or "false", because the engine
        // receives them as process variables.
        variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
        variables.put("allowRejectAndGoBack", String.valueOf(rejectBackToNode));
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, variables);
    }

    /**
     * 调用工作流工具类完成驳回指定节点
     *
     * @param actInsId         活动实例ID
     * @param userId           用户ID
     * @param auditMessage     驳回意见
     * @param rejectBackToNode 是否允许驳回
     * @param nextNodeId       驳回目标节点ID
     */
    public static void rejectWorkFlowToNodeTask(Long actInsId, Long userId, String auditMessage,
                                         boolean rejectBackToNode, String nextNodeId) {
        String decOptionNumber = "reject";
        Map<String, Object> variables = new HashMap<>();
        variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
        variables.put("allowRejectAndGoBack", String.valueOf(rejectBackToNode));
        // These two variables are added on top of the plain reject variables so that the engine
        // receives the id of the node to go back to.
        variables.put("dynType", "dynReject");
        variables.put("nextNodeId", nextNodeId);
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, variables);
    }

    /**
     * 调用工作流工具类完成处理节点
     *
     * @param actInsId     活动实例ID
     * @param userId       用户ID
     * @param auditMessage 处理意见
     */
    public static void consentWorkFlowTask(Long actInsId, Long userId, String auditMessage) {
        String decOptionNumber = "consent";
        // Consent sends no process variables, so it passes an empty mutable map.
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, new HashMap<>());
    }

    /**
     * 调用工作流工具类完成终止节点
     *
     * @param actInsId     活动实例ID
     * @param userId       用户ID
     * @param auditMessage 终止意见
     */
    public static void terminateWorkFlowTask(Long actInsId, Long userId, String auditMessage) {
        String decOptionNumber = "terminal";
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, new HashMap<>());
    }

    /**
     * 调用工作流工具类完成activiti节点
     *
     * @param actInsId        活动实例ID
     * @param userId          用户ID
     * @param decOptionNumber 处理人的决策选项编码
     * @param auditMessage    审核意见
     */
    @ExcludeFromJacocoGeneratedReport
    private static void completeWorkFlowTask(Long actInsId, Long userId, String decOptionNumber,
        String auditMessage, Map<String, Object> variables) {

        // Only wfcurtaskid is loaded. If the instance is missing, the task id becomes 0, so
        // findTaskById below is called with 0.
        DynamicObject actInsInfo = getActivityInsById("wfcurtaskid", actInsId);
        Long taskId = null != actInsInfo ? actInsInfo.getLong("wfcurtaskid") : 0L;

        // A null or zero user id falls back to the user of the current request, both for
        // completing the task and for the comment.
        if (userId == null || userId.compareTo(0L) == 0) {
            userId = RequestContext.get().getCurrUserId();
        }
        try {
            // A live task is completed. If no task is found, it is treated as already finished,
            // and its history comment is rewritten instead.
            TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
            log.info(MessageFormat.format("find taskInfo ? {0} ,actInsId is {1},taskId is {2}", taskInfo, actInsId, taskId));
            if (taskInfo != null) {
                try {
                    // Any engine failure is wrapped as a KDException with code "4". The outer
                    // catch then logs it with the ids.
                    WorkflowServiceHelper.completeTask(taskId, userId,
                        decOptionNumber, auditMessage, variables);
                } catch (Exception ex) {
                    throw new KDException(ex,
                        new ErrorCode("4", ResManager.loadKDString("中台调用工作流失败",
                            "ActivityInsServiceHelper_13", HRCS_BUSINESS, new Object[0])));
                }
            } else {
                // Fallback for a task the engine no longer returns. If wf_hicomment has a row for
                // this task id, all rows for that task are deleted and one new comment is added
                // with this user, the current time, the old activity name, the decision's display
                // name and the assignee label. If no row exists, nothing is written.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wf_hicomment");
                QFilter[] qFilters = {new QFilter("taskid", "=", taskId)};

                DynamicObject item = serviceHelper.queryOne("activityname", qFilters);
                if (null != item) {
                    // Deleting by the same filter removes every earlier comment of the task, so
                    // only the comment built below remains.
                    serviceHelper.deleteByFilter(qFilters);
                    Comment comment = WorkflowServiceHelper.createNewComment();
                    comment.setType("comment");
                    comment.setUserId(userId);
                    comment.setTime(TimeServiceHelper.now());
                    comment.setActivityName(item.getLocaleString("activityname"));
                    // The decision code is one of the three mapped keys, so the lookup returns the
                    // matching enum for its display name.
                    comment.setResultName(DEC_OPTION_NUMBER_MAPPING.get(decOptionNumber).getName());
                    // getAssignee turns the user id into a multi-language label of the user name
                    // and main organization.
                    comment.setAssignee(getAssignee(userId));
                    comment.setTaskId(taskId);

                    WorkflowServiceHelper.addComment(comment);
                }

            }

        } catch (KDException ex) {
            // KDExceptions, including the one wrapped above, are logged with the task and instance
            // ids and then rethrown unchanged. Other runtime exceptions pass through without this
            // log.
            log.info(String.format("taskId : %d actInsId: %d", taskId, actInsId), ex);
            throw ex;
        }
    }

    /**
     * 任务驳回
     *
     * @param activityInsId 活动实例id
     * @param userId        用户id
     * @param auditMessage  审批意见
     * @return 操作结果
     */
    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage) {
        // Plain reject with rejectBackToNode set to false.
        return reject(activityInsId, userId, auditMessage, false);
    }

    /**
     * Rejects an instance. Only a current handler may do this (basicCheck runs with the handler
     * test on). In FLOW_BY_HANDLE mode, the status must also pass canRejectStatus, and after
     * saving, the workflow task is completed with the "reject" decision. In FLOW_BY_ACTIVATE mode
     * there is no status check and no workflow call; only the instance, the record and the node
     * log are written. The status code written is "30".
     */
    @ExcludeFromJacocoGeneratedReport
    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage,
        boolean rejectBackToNode) {
        // 查询活动实例
        DynamicObject taskInsInfo = getActivityInsById("actscheme,activity,handlers,taskstatus"
            + ",handletime,wfprocessinsid,wfnode", activityInsId);
        // basicCheck reads the handlers of the loaded instance, so the instance must exist at this
        // point. If the current user is not among the handlers, the error result is returned
        // before anything changes.
        OperationResult result = basicCheck(Boolean.TRUE, taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }
        // The old status must be read before constructTaskInfo overwrites it, because the node log
        // records the change from the old status to the new one.
        String preTaskstatus = taskInsInfo.getString("taskstatus");
        // The flow parameter comes from the scheme's task configuration for this scheme and
        // activity. Any value other than the two constants ends in the KDBizException at the end
        // of the method.
        Integer flowParam = getFlowParam(taskInsInfo.getLong("actscheme.id"),
            taskInsInfo.getLong("activity.id"));

        // Workflow-driven mode: check the status, then save, then log, then complete the engine
        // task. Because of this order, the engine is only called after the instance is stored.
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            if (!ActivityCommonUtil.canRejectStatus(taskInsInfo)) {
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("只有运行中的任务允许驳回", "ActivityInsServiceHelper_1", HRCS_BUSINESS, new Object[0]),
                    ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }
            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "30");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT", userId, auditMessage,
                null);
            // 3保存活动实例及任务流转记录
            try {
                // One save call carries both the updated instance and the REJECT record. Any
                // exception is rethrown as KDException code "5" before the node log or the engine
                // is touched.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"30",WorkflowEventEnum.REJECT.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
            // 4更新任务状态，并调用工作流驳回节点
            rejectWorkFlowTask(activityInsId, userId, auditMessage, rejectBackToNode);
        } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0){
            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "30");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT", userId, auditMessage,
                    null);
            // 3保存活动实例及任务流转记录
            try {
                // Same save as in the handle branch. In this mode the method stops after the node
                // log, without calling the engine.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"30",WorkflowEventEnum.REJECT.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
        }else {
            // The error text is built from the flow parameter value that was not recognized.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }
        // On success, the result is the one returned by the save operation, not the one from
        // basicCheck.
        return result;
    }

    /**
     * 任务终止
     *
     * @param activityInsId 活动实例id
     * @param userId        用户id
     * @param auditMessage  审批意见
     * @return 操作结果
     */
    @ExcludeFromJacocoGeneratedReport
    public static OperationResult terminate(Long activityInsId, Long userId, String auditMessage) {

        // 查询活动实例
        DynamicObject taskInsInfo = getActivityInsById("actscheme,activity,handlers,taskstatus"
            + ",handletime,wfprocessinsid,wfnode", activityInsId);
        // Terminate runs basicCheck without the handler test, so any user may terminate. The check
        // only produces a success result here.
        OperationResult result = basicCheck(Boolean.FALSE, taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        String preTaskstatus = taskInsInfo.getString("taskstatus");
        Integer flowParam = getFlowParam(taskInsInfo.getLong("actscheme.id"),
                taskInsInfo.getLong("activity.id"));
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // Only FLOW_BY_HANDLE mode checks the status, using the same rule as consent. The
            // status code written is "50".
            if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
                result.addErrorInfo(new OperateErrorInfo(
                        ResManager.loadKDString("只有运行中的任务允许终止", "ActivityInsServiceHelper_2", HRCS_BUSINESS, new Object[0]),
                        ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }

            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "50");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "TERMINATE", userId, auditMessage,
                    null);
            // 3保存活动实例及任务流转记录
            try {
                // The instance and the TERMINATE record are saved in one call, before the node log
                // and the "terminal" decision sent to the engine.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"50",WorkflowEventEnum.TERMINATE.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
            // 4更新任务状态，并调用工作流终止节点
            terminateWorkFlowTask(activityInsId, userId, auditMessage);
        } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {
            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "50");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "TERMINATE", userId, auditMessage,
                    null);
            // 3保存活动实例及任务流转记录
            try {
                // In FLOW_BY_ACTIVATE mode the save and the node log are the only effects.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"50",WorkflowEventEnum.TERMINATE.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
        } else {
            // A flow parameter that is not recognized stops terminate with a business exception.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }
        return result;
    }

    /**
     * 任务处理
     *
     * @param activityInsId 活动实例id
     * @param userId        用户id
     * @param auditMessage  审批意见
     * @return 操作结果
     */
    public static OperationResult consent(Long activityInsId, Long userId, String auditMessage) {
        // 查询活动实例
        DynamicObject taskInsInfo = getActivityInsById("actscheme,activity,handlers,taskstatus"
                + ",handletime,wfprocessinsid,wfnode", activityInsId);

        // Consent first needs the instance to exist, because the scheme lookup below reads its
        // actscheme and activity.
        OperationResult result = checkNull(taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }
        // The handler check is configurable. The scheme is fetched again by number, version and
        // activity, and checkhandler is read from the first actinfo row of the first scheme entry,
        // so the scheme must have at least one of each. Example: checkhandler "1" requires the
        // current user to be a handler; "0" lets any user consent.
        DynamicObject dynamicObject = taskInsInfo.getDynamicObject("actscheme");
        DynamicObject tempActivityScheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId
                ("actschemeentry.checkhandler", dynamicObject.getString("number"),
                        dynamicObject.getString("version"), taskInsInfo.getLong("activity.id"));
        boolean checkHandler = HRStringUtils.equals("1",
                tempActivityScheme.getDynamicObjectCollection("actschemeentry").get(0)
                        .getDynamicObjectCollection("actinfo").get(0).getString("checkhandler"));
        // 如果不校验处理人则忽略校验
        result = basicCheck(checkHandler, taskInsInfo, activityInsId);

        // An error here means the handler check failed. The instance is left untouched.
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        // Captured for the node log before the status becomes "40".
        String preTaskstatus = taskInsInfo.getString("taskstatus");
        Integer flowParam = getFlowParam(taskInsInfo.getLong("actscheme.id"),
                taskInsInfo.getLong("activity.id"));

        // Only FLOW_BY_HANDLE mode requires canConsentOrTerminateStatus before consenting.
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
                result.addErrorInfo(new OperateErrorInfo(
                        ResManager.loadKDString("只有运行中的任务允许处理", "ActivityInsServiceHelper_3", HRCS_BUSINESS, new Object[0]),
                        ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }

            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "40");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "CONSENT", userId, auditMessage,
                    null);
            // 3保存活动实例及任务流转记录
            try {
                // The instance and the CONSENT record are saved together. Afterwards the node log
                // is written and the engine task is completed with "consent".
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"40",WorkflowEventEnum.CONSENT.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
            // 4更新任务状态，并调用工作流处理节点
            consentWorkFlowTask(activityInsId, userId, auditMessage);
        } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0){
            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "40");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "CONSENT", userId, auditMessage,
                    null);
            // 3保存活动实例及任务流转记录
            try {
                // Unlike reject and terminate, the FLOW_BY_ACTIVATE branch of consent also
                // completes the workflow task after the save and the node log.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"40",WorkflowEventEnum.CONSENT.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
            // 4更新任务状态，并调用工作流处理节点
            consentWorkFlowTask(activityInsId, userId, auditMessage);
        }else {
            // A flow parameter that is not recognized stops consent with a business exception.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }
        return result;
    }

    /**
     * Replaces all handlers with exactly one entry pointing to the current request user. The new
     * entry uses the collection's own element type, and the bos_user object carries only the id as
     * a reference.
     */
    private static void constructHandler(DynamicObjectCollection handlerColl) {
        DynamicObjectType dynamicObjectType = handlerColl.getDynamicObjectType();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
                ActivityInsServiceHelper.ENTITYNAME_INS);
        // Clearing first means that whoever acted becomes the sole recorded handler, whatever the
        // handler list was before.
        handlerColl.clear();
        DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
        DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
        handlerUsers.set("id", RequestContext.get().getCurrUserId());
        mulBasedataDy.set("fbasedataid", handlerUsers);
        handlerColl.add(mulBasedataDy);
    }

    /**
     * Changes the instance in memory only: new status, handle time now, and the current user as
     * sole handler. The caller must save the instance afterwards.
     */
    private static void constructTaskInfo(DynamicObject taskInsInfo, String taskStatus) {
        taskInsInfo.set("taskstatus", taskStatus);
        taskInsInfo.set("handletime", TimeServiceHelper.now());
        DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
        constructHandler(handlerColl);
    }

    /**
     * Returns a successful result when the handler test is off or the current user is a handler.
     * Otherwise it returns a failed result with one error keyed by the instance id. The instance
     * must not be null when checkHandler is true.
     */
    private static OperationResult basicCheck(boolean checkHandler, DynamicObject taskInsInfo,
        Long activityInsId) {
        OperationResult result = new OperationResult();
        if (checkHandler && !validateCanHandleByCurUser(taskInsInfo)) {
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("非当前活动处理人不允许进行此项操作", "ActivityInsServiceHelper_5",
                    HRCS_BUSINESS, new Object[0]), ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * When the instance exists, the result is returned without setting success. Callers decide by
     * counting error entries, not by the success flag.
     */
    @ExcludeFromJacocoGeneratedReport
    private static OperationResult checkNull(DynamicObject taskInsInfo, Long activityInsId) {
        OperationResult result = new OperationResult();
        if (taskInsInfo == null) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
                    ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }
        return result;
    }

    /**
     * Adds errors to the caller's result and returns that same object. It never sets the success
     * flag. A missing instance is reported first and skips the handler test.
     */
    @ExcludeFromJacocoGeneratedReport
    private static OperationResult revocationBasicCheck(boolean checkHandler, DynamicObject taskInsInfo,
                                               Long activityInsId, OperationResult result) {
        if (taskInsInfo == null) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
                    ErrorLevel.Error, activityInsId));
            return result;
        }
        if (checkHandler && !validateCanHandleByCurUser(taskInsInfo)) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("非当前活动处理人不允许进行此项操作", "ActivityInsServiceHelper_5",
                            HRCS_BUSINESS, new Object[0]), ErrorLevel.Error, activityInsId));
            return result;
        }
        return result;
    }

    /**
     * An empty or null selector falls back to PROPERTIES_INS. Callers treat a null result as
     * "instance not found".
     */
    public static DynamicObject getActivityInsById(String selectProperties, Long activityInsId) {
        String selector = ActivityInsServiceHelper.PROPERTIES_INS;
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ActivityInsServiceHelper.ENTITYNAME_INS);
        return insHelper.queryOne(selector, new QFilter[]{new QFilter("id", "=", activityInsId)});
    }

    /**
     * Batch form of getActivityInsById with the same selector fallback, filtered with "in" on the
     * given ids.
     */
    public static DynamicObject[] getActivityInsByIds(String selectProperties, Set<Long> activityInsIds) {
        String selector = ActivityInsServiceHelper.PROPERTIES_INS;
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ActivityInsServiceHelper.ENTITYNAME_INS);
        return insHelper.query(selector,
            new QFilter[]{new QFilter("id", "in", activityInsIds)});
    }

    /**
     * Handler entries whose reference or primary key is null are skipped. Keys are compared as
     * Long. Example: handlers 1001 and 1002 with current user 1002 give true. An empty handler
     * list gives false.
     */
    public static boolean validateCanHandleByCurUser(DynamicObject taskInsInfo) {
        DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
        Long curUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject temp : handlerColl) {
            if (temp.get("fbasedataid") != null) {
                if (((DynamicObject) temp.get("fbasedataid")).getPkValue() != null) {
                    Long dbHandlerId = (Long) ((DynamicObject) temp.get("fbasedataid")).getPkValue();
                    if (curUserId.compareTo(dbHandlerId) == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 生成活动任务
     *
     * @param nodeId                 节点Id
     * @param bizBillCreatorId       业务流申请人
     * @param bizBillId              业务单据id
     * @param bizNum                 单据编号
     * @param bizKey                 业务实体标识
     * @param bindBizBillId          绑定业务单据id
     * @param bindBizNum             绑定业务单据number
     * @param bindBizKey             绑定业务实体标识
     * @param bindinglayoutid        绑定业务单据表单id
     * @param wfProDefId             流程定义id
     * @param wfProInsId             工作流实例id
     * @param wfCurTaskId            当前任务id
     * @param activitySchemeNumber   活动方案number
     * @param activitySchemeVersion  活动方案version
     * @param activityId             活动id
     * @param wfNodeParticipantIds   节点参与人信息
     * @return 操作结果
     */
    public static OperationResult generateActivityTask(String nodeId, Long bizBillCreatorId,
                                                       String bizBillId, String bizNum,
                                                       String bizKey, String bindBizBillId, String bindBizNum, String bindBizKey,
                                                       String bindinglayoutid, Long wfProDefId,
                                                       Long wfProInsId, Long wfCurTaskId, String activitySchemeNumber,
                                                       String activitySchemeVersion, Long activityId,
                                                       Long[] wfNodeParticipantIds) {
        // 生成活动实例
        DynamicObject actIns = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME_INS);
        // The instance is filled in memory first. The scheme lookup, the duplicate check and the
        // id generation follow before anything is saved.
        actIns.set("applier", bizBillCreatorId);
        actIns.set("bizbillid", bizBillId);
        actIns.set("biznum", bizNum);
        actIns.set("bizkey", bizKey);
        actIns.set("bindbizbillid", bindBizBillId);
        actIns.set("bindbiznum", bindBizNum);
        actIns.set("bindbizkey", bindBizKey);
        actIns.set("bindinglayoutid", bindinglayoutid);
        // Sets the handlers and the status together: "20" when participants are given, "10" when
        // there are none.
        setHandlersAndStatus(actIns, wfNodeParticipantIds);
        actIns.set("createtime", TimeServiceHelper.now());
        actIns.set("wfcurtaskid", wfCurTaskId);
        actIns.set("wfprocessdefinitionid", wfProDefId);
        actIns.set("wfprocessinsid", wfProInsId);
        actIns.set("schemenumber", activitySchemeNumber);
        actIns.set("schemeversion", activitySchemeVersion);
        actIns.set("activity", activityId);
        actIns.set("wfnode", nodeId);

        // The scheme is found by number, version and activity. It supplies the theme string and
        // the scheme id for the instance.
        DynamicObject actScheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId(
                "bizobj,actschemeentry.tasktheme,actschemeentry.activity", activitySchemeNumber,
                activitySchemeVersion, activityId);
        actIns.set("actthemestr",
            ActivitySchemeServiceHelper.transformActivityTheme(actScheme, activityId));

        // With no matching scheme, the id is null. The duplicate check still runs, and the method
        // then returns without saving.
        Long schemeId = null != actScheme ? (Long) actScheme.getLong("id") : null;
        actIns.set("actscheme", schemeId);
        // Stops creation when an open instance already exists for the same activity, scheme,
        // version, workflow task, business bill, business key and bound bill.
        OperationResult result = validateNotDupTask(activityId, schemeId, activitySchemeVersion,
            wfCurTaskId, bizBillId, bizKey, bindBizBillId);
        // The duplicate check's error result is returned as it is, with the id of the existing
        // instance.
        if (!result.isSuccess() && result.getAllErrorInfo().size() > 0) {
            result.setSuccess(false);
            return result;
        }
        // 生成活动流转记录
        Long actInsId = ORM.create().genLongId(ENTITYNAME_INS);
        // The id is generated before saving so that the CREATE record can point at the instance it
        // will be saved with.
        actIns.set("id", actInsId);

        String desc = ResManager.loadKDString("由工作流创建并自动分配给流程参与人", "ActivityInsServiceHelper_6",
            HRCS_BUSINESS, new Object[0]);
        // The CREATE record is built here directly, not through ActivityRecConstructHelper. It
        // holds only the description, the assign type and the instance link.
        DynamicObject recDyn = new HRBaseServiceHelper(ENTITYNAME_REC).generateEmptyDynamicObject();
        recDyn.set("description", desc);
        recDyn.set("assigntype", "CREATE");
        recDyn.set("activityins", actInsId);

        // A missing scheme turns the duplicate check's success result into a failure with no error
        // entries, and nothing is saved.
        if (null == schemeId) {
            result.setSuccess(false);
            return result;
        }
        // The new instance and its CREATE record are saved in one call under the instance entity.
        return OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
            new DynamicObject[]{actIns, recDyn}, OperateOption.create());
    }

    /**
     * Adds one handler entry per participant id, in the given order, without removing duplicates.
     * Example: ids 7 and 8 give status "20" and two handlers. A null or empty array gives status
     * "10" and leaves the handlers as they were.
     */
    private static void setHandlersAndStatus(DynamicObject actIns, Long[] wfNodeParticipantIds) {
        if (null != wfNodeParticipantIds && wfNodeParticipantIds.length > 0) {
            actIns.set("taskstatus", "20");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
                    ActivityInsServiceHelper.ENTITYNAME_INS);
            DynamicObjectCollection dyColl = actIns.getDynamicObjectCollection("handlers");
            DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
            for (Long handlerId : wfNodeParticipantIds) {
                DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
                DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
                handlerUsers.set("id", handlerId);
                mulBasedataDy.set("fbasedataid", handlerUsers);
                dyColl.add(mulBasedataDy);
            }
        } else {
            actIns.set("taskstatus", "10");
        }

    }

    /**
     * Counts only instances with status "10", "20" or "40" as duplicates, so instances with other
     * status codes, such as the "30", "50" or "70" written elsewhere in this class, do not block a
     * new one. Only the first match is read, and its key is put on the error.
     */
    @ExcludeFromJacocoGeneratedReport
    private static OperationResult validateNotDupTask(Long activityId, Long schemeId,
        String activitySchemeVersion, Long wfCurTaskId, String bizBillId, String bizKey,
        String bindBizBillId) {
        OperationResult result = new OperationResult();
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        QFilter qfilter = new QFilter("activity", "=", activityId);
        qfilter.and(new QFilter("actscheme", "=", schemeId));
        qfilter.and(new QFilter("schemeversion", "=", activitySchemeVersion));
        qfilter.and(new QFilter("wfcurtaskid", "=", wfCurTaskId));
        qfilter.and(new QFilter("bizbillid", "=", bizBillId));
        qfilter.and(new QFilter("bizkey", "=", bizKey));
        qfilter.and(new QFilter("bindbizbillid", "=", bindBizBillId));
        QFilter statusFilter = new QFilter("taskstatus", "=", "10");
        statusFilter.or(new QFilter("taskstatus", "=", "20"));
        statusFilter.or(new QFilter("taskstatus", "=", "40"));
        qfilter.and(statusFilter);
        // Only the id is selected. Existence is enough to block creation.
        DynamicObject insInDB = insHelper.queryOne("id", qfilter);
        if (insInDB != null && insInDB.getPkValue() != null) {
            log.info(String.format("根据活动id、活动方案、业务单据id查询到有正在执行的活动实例，因此不重复生成,过滤条件为 ：%s",
                qfilter.toSerializedString()));
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(ResManager.loadKDString(
                    "查询到对应单据已有活动正在进行中，不允许重复生成", "ActivityInsServiceHelper_7", HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, insInDB.getPkValue()));
            return result;
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * 任务分配：清空原处理人后设置新的处理人，状态变为处理中，并记录分配历史
     *
     * @param activityInsId 活动实例id
     * @param newHandlerId  新的处理人id
     * @param auditMessage  分配意见
     * @return 操作结果
     */
    public static OperationResult assignTask(Long activityInsId, List<Long> newHandlerId,
        String auditMessage) {
        // Assigns new handlers. The instance must exist, the list must not be empty, and the
        // status must pass canAssignOrTransferStatus. There is no handler check, so any user may
        // assign. The current handlers are replaced in memory, the status is set to "20", and the
        // instance is saved with an ASSIGN record.
        OperationResult result = new OperationResult();
        DynamicObject actInsInfo = getActivityInsById("", activityInsId);
        if (actInsInfo == null) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
                    ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        // Read before the status is forced to "20", so the node log can tell whether the status
        // actually changed.
        String  preTaskstatus = actInsInfo.getString("taskstatus");
        if (newHandlerId == null || newHandlerId.size() == 0) {
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("待分配的处理人不能为空", "ActivityInsServiceHelper_8", HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }
        if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("非待处理或进行中的活动不允许进行分配操作", "ActivityInsServiceHelper_9",
                            HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }
        // The acting user is stored as the operator of the ASSIGN record.
        Long curUserId = RequestContext.get().getCurrUserId();

        // 修改活动实例，设置新的处理人
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        // The old handlers are dropped completely, so after the save the instance has exactly the
        // ids in the list, including any repeated ids.
        DynamicObjectCollection dyColl = actInsInfo.getDynamicObjectCollection("handlers");
        // 先清空原处理人
        dyColl.clear();
        for (Long handlerId : newHandlerId) {
            DynamicObject mulBasedataDy = new DynamicObject(dyColl.getDynamicObjectType());
            DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
            handlerUsers.set("id", handlerId);
            mulBasedataDy.set("fbasedataid", handlerUsers);
            dyColl.add(mulBasedataDy);
        }
        // Assigning always leaves the instance at status "20", even if it was "10" before.
        actInsInfo.set("taskstatus", "20"); // 任务状态修改为处理中

        DynamicObject assignRec = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
                "ASSIGN", curUserId, auditMessage, null);
        try {
            // The instance and the ASSIGN record are saved together. A failure becomes KDException
            // code "5" before any node log or engine update.
            result = OperationServiceHelper
                .executeOperate("save", ENTITYNAME_INS,
                    new DynamicObject[]{actInsInfo, assignRec}, OperateOption.create());
        } catch (Exception exception) {
            throw new KDException(exception,
                new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                    "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
        }
        //记录节点日志
        if (!preTaskstatus.equals("20")){
            // The node log is written only when the status really changes. Example: "10" to "20"
            // is logged, but "20" to "20" is not.
            ActivityNodeLogServiceHelper.save(preTaskstatus,"20",WorkflowEventEnum.ASSIGN.name()
                    ,RequestContext.get().getCurrUserId(),actInsInfo.getLong("wfprocessinsid"),actInsInfo.getString("wfnode"));
        }
        // The flow parameter is read after the save. It decides only whether the engine's
        // participants are updated too.
        Integer flowParam = getFlowParam(actInsInfo.getLong("actscheme.id"),
            actInsInfo.getLong("activity.id"));

        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            Long wfTaskID = actInsInfo.getLong("wfcurtaskid");
            // A zero workflow task id means the instance has no linked engine task, so only the
            // local save takes effect.
            if (wfTaskID != 0){
                // 调用工作流分配任务，更新节点参与人
                log.info("Assign task [{}] with handlers [{}].", wfTaskID, newHandlerId);
                try {
                    // The engine task is looked up again and given the same handler list as the
                    // instance.
                    WorkflowServiceHelper.updateTaskInfoAndParticipant(getWFTaskInfo(wfTaskID), newHandlerId);
                } catch (Exception ex) {
                    throw new KDException(ex,
                            new ErrorCode("4", ResManager.loadKDString("中台调用工作流失败",
                                    "ActivityInsServiceHelper_13", HRCS_BUSINESS, new Object[0])));
                }
            }
        }
        return result;
    }

    /**
     * Thin lookup of the engine task that assignTask passes to updateTaskInfoAndParticipant.
     */
    private static TaskInfo getWFTaskInfo(Long wfTaskId) {
        return WorkflowServiceHelper.findTaskById(wfTaskId);
    }

    /**
     * 任务转交：仅当前处理人可将待处理或进行中的任务转交给他人
     *
     * @param activityInsId 活动实例id
     * @param newHandlerId  新的处理人id
     * @param auditMessage  转交意见
     * @return 操作结果
     */
    public static OperationResult transferTask(Long activityInsId, Long newHandlerId,
        String auditMessage) {
        // Transfers the current user's handler slot to one other user. The instance must exist and
        // pass canAssignOrTransferStatus. The current user must be among the handlers, and the
        // target must not already be a handler. Only if both hold are the instance and a TRANSFER
        // record saved, and, in FLOW_BY_HANDLE mode, the engine task is transferred.
        OperationResult result = new OperationResult();
        DynamicObject actInsInfo = getActivityInsById("", activityInsId);
        if (actInsInfo == null) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
                    ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("非待处理或进行中的活动不允许进行转交", "ActivityInsServiceHelper_10",
                            HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        DynamicObjectCollection handlerColl = actInsInfo.getDynamicObjectCollection("handlers");
        Long curUserId = RequestContext.get().getCurrUserId();
        boolean isCurrentHandler = false;
        DynamicObject transRecInfo = null;
        // 记录原处理人ID，用于判断处理人是否重复
        Set<Long> oriHandlerIDs = new HashSet<>(handlerColl.size());
        boolean isDupHandler = false;
        // Each handler with a reference is checked against the ids seen so far, against the target
        // and against the current user. Example: handlers 5 and 9, current user 9 and target 5
        // give isCurrentHandler true and isDupHandler true, so the transfer fails with the
        // "already a handler" error and nothing is saved.
        for (int i = 0; i < handlerColl.size(); i++) {
            DynamicObject temp = handlerColl.get(i);
            if (temp.get("fbasedataid") != null) {
                if (((DynamicObject) temp.get("fbasedataid")).getPkValue() != null) {
                    Long oriHandlerId = (Long) ((DynamicObject) temp.get("fbasedataid")).getPkValue();
                    // 原处理人中是否存在重复
                    if (oriHandlerIDs.contains(oriHandlerId)) {
                        isDupHandler = true;
                    }
                    // 新增的处理人是否已经是当前任务的处理人
                    if (oriHandlerId.compareTo(newHandlerId) == 0) {
                        isDupHandler = true;
                    }
                    oriHandlerIDs.add(oriHandlerId);
                    // 判断原处理人里是否存在当前用户，若存在则替换（转交）否则不允许转交
                    if (oriHandlerId.compareTo(curUserId) == 0) {
                        isCurrentHandler = true;
                        // The current user's slot is rewritten in place with the target id, so the
                        // other handlers keep their positions.
                        temp.set("fbasedataid", newHandlerId);
                        handlerColl.set(i, temp);
                        // The TRANSFER record is built inside the loop. If the current user
                        // appears in more than one slot, the record from the last match is the one
                        // saved.
                        transRecInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(
                                activityInsId, "TRANSFER", curUserId, auditMessage, null);
                        // 生成记录的处理人信息
                        DynamicObjectCollection curHandlerColl = transRecInfo
                            .getDynamicObjectCollection("mulhandler");
                        DynamicObjectType curDyType = curHandlerColl.getDynamicObjectType();
                        DynamicObject curMulBasedataDy = new DynamicObject(curDyType);
                        curMulBasedataDy.set("fbasedataid", newHandlerId);
                        curHandlerColl.add(curMulBasedataDy);
                    }
                }
            }
        }

        // The "not a current handler" error is reported first, and it is keyed by the instance's
        // primary key.
        if (!isCurrentHandler) {
            result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("非当前活动处理人不允许进行转交", "ActivityInsServiceHelper_11",
                            HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, actInsInfo.getPkValue()));
            result.setSuccess(false);
        } else {
            // Target already a handler, or repeated handlers: the instance changed in memory is
            // not saved.
            if (isDupHandler) {
                result.addErrorInfo(new OperateErrorInfo(
                        ResManager.loadKDString("该人员已为当前任务的处理人，不可以转交给此人", "ActivityInsServiceHelper_12",
                                HRCS_BUSINESS, new Object[0]),
                    ErrorLevel.Error, actInsInfo.getPkValue()));
                result.setSuccess(false);
            } else {
                try {
                    // Save first, then the engine. If saving fails, no workflow transfer is
                    // attempted.
                    result = OperationServiceHelper.executeOperate("save",
                            ENTITYNAME_INS, new DynamicObject[]{actInsInfo, transRecInfo},
                            OperateOption.create());
                } catch (Exception exception) {
                    throw new KDException(exception,
                            new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                    "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
                }

                // 调用工作流转交任务
                Integer flowParam = getFlowParam(actInsInfo.getLong("actscheme.id"),
                    actInsInfo.getLong("activity.id"));

                // Only FLOW_BY_HANDLE mode hands the engine task over to the new user. The audit
                // message becomes the transfer opinion.
                if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
                    Long wfTaskId = actInsInfo.getLong("wfcurtaskid");
                    ILocaleString transferOpinion = new LocaleString(auditMessage);
                    // 调用工作流任务转交
                    try {
                        // Engine failures are rethrown as KDException code "4" after the local
                        // save has already happened.
                        WorkflowServiceHelper.taskTransfer(wfTaskId, newHandlerId, transferOpinion,
                            Boolean.TRUE);
                    } catch (Exception ex) {
                        throw new KDException(ex,
                                new ErrorCode("4", ResManager.loadKDString("中台调用工作流失败",
                                        "ActivityInsServiceHelper_13", HRCS_BUSINESS, new Object[0])));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The bound bill id must be a non-empty Long or String, otherwise KDBizException is thrown. It
     * is stored as a string, together with the bound bill number. A missing instance is silently
     * ignored. SaveServiceHelper.update writes the row directly, without a flow record or node
     * log.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void updateTaskBindBillInfo(final Long taskId, final Object bindBizBillId,
        final String bindBizNum) {
        if (ObjectUtils.isEmpty(bindBizBillId) || (!(bindBizBillId instanceof Long) && !(bindBizBillId instanceof String))) {
            throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
        }
        Optional.ofNullable(getActivityInsById("", taskId)).ifPresent(taskInfo -> {
            taskInfo.set("bindbizbillid", String.valueOf(bindBizBillId));
            taskInfo.set("bindbiznum", bindBizNum);
            SaveServiceHelper.update(new DynamicObject[] {taskInfo});
        });
    }

    /**
     * 根据业务表单ID获取活动方案
     *
     * @param bindBizBillId 业务表单ID
     * @return 活动方案BO
     */
    public static DynamicObject getActivitySchemeByBindBizBillId(final Object bindBizBillId) {
        // The same id validation as updateTaskBindBillInfo. The id is compared as a string, and
        // the first instance row with that bound bill id is returned with only its actscheme
        // field.
        if (ObjectUtils.isEmpty(bindBizBillId) || (!(bindBizBillId instanceof Long) && !(bindBizBillId instanceof String))) {
            throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
        }
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ActivityInsServiceHelper.ENTITYNAME_INS);
        return serviceHelper.queryOne("actscheme",
            new QFilter[] {new QFilter("bindbizbillid", "=", String.valueOf(bindBizBillId))});
    }

    /**
     * 通过任务实体ID获取key
     *
     * @param entityId 任务实体ID
     * @return 实体key
     */
    public static String getBizKey(Object entityId) {
        // Looks up bos_entityobject by the given primary key and returns its id as a string, or
        // null when there is no row.
        return Optional.ofNullable(new HRBaseServiceHelper("bos_entityobject").queryOne("id", entityId))
            .map(it -> it.getString("id")).orElse(null);
    }

    /**
     * 根据业务单据ID及活动ID获取最新的活动实例
     *
     * @param bizBillId 业务单据id
     * @param activityId 活动ID
     * @return 活动实例
     */
    public static DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {

        // The business bill id must be a non-empty Long or String. The query is ordered by
        // createtime descending and limited to one row, so the newest instance wins. Example:
        // instances created at t1 and a later t2 give the t2 instance. With no match the result is
        // null.
        if (ObjectUtils.isEmpty(bizBillId) || (!(bizBillId instanceof Long) && !(bizBillId instanceof String))) {
            throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
        }

        QFilter billFilter = new QFilter("bizbillid", "=", String.valueOf(bizBillId));
        QFilter actFilter = new QFilter("activity.id", "=", activityId);
        QFilter[] filters = new QFilter[] {billFilter, actFilter};

        DynamicObjectCollection dyColl = QueryServiceHelper.query(ENTITYNAME_INS, PROPERTIES_INS, filters, "createtime desc", 1);

        return dyColl.size() > 0 ? dyColl.get(0) : null;
    }

    /**
     * 根据过滤条件查询活动实例信息
     *
     * @param selectProperties 选择的字段
     * @param filters          过滤条件
     * @return 单据的实例
     */
    public static DynamicObjectCollection getActivityTasks(final String selectProperties,
        final QFilter filters) {
        // Runs the given filter with the selector fallback of getSelector and returns the rows as
        // a DynamicObjectCollection.
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
                ActivityInsServiceHelper.ENTITYNAME_INS);
        String selector = getSelector(selectProperties);
        final DynamicObject[] dyArr = hrBaseServiceHelper.query(selector, new QFilter[]{filters});
        return arrToColl(dyArr);
    }

    /**
     * 根据当前用户查询未处理状态的工作流信息
     *
     * @param selectProperties 选择的字段
     * @param bizKey           业务实体标识(hrcs_add_asgn)
     * @param userId           用户ID
     * @param isQueryAll       是否查询全部状态的任务
     * @return 单据的实例
     */
    public static DynamicObjectCollection getActivityTasks(final String selectProperties,
                                                           final String bizKey, Long userId, boolean isQueryAll) {

        // A null or zero user id means the current user. Matching on handlers.fbasedataid finds
        // instances where the user is any one of the handlers. The status is limited to "20"
        // unless isQueryAll is set, and an empty bizKey adds no filter.
        if (userId == null || userId.longValue() == 0L) {
            userId = RequestContext.get().getCurrUserId();
        }
        QFilter filter = new QFilter("handlers.fbasedataid", "in", userId);
        if (StringUtils.isNotEmpty(bizKey)) {
            filter.and(new QFilter("bizkey", "=", bizKey));
        }
        if (!isQueryAll) {
            filter.and(new QFilter("taskstatus", "=", "20"));
        }
        QFilter[] filters = {filter};
        final String selector = getSelector(selectProperties);
        final DynamicObject[] dyArr = new HRBaseServiceHelper(
                ActivityInsServiceHelper.ENTITYNAME_INS).query(selector, filters);
        return arrToColl(dyArr);
    }

    /**
     * 根据当前用户查询未处理状态的工作流信息
     *
     * @param selectProperties 选择的字段
     * @param bizKey           业务实体标识(hrcs_add_asgn)
     * @param bindBizKey       绑定业务实体标识
     * @param userId           用户ID
     * @param isQueryAll       是否查询全部状态的任务
     * @return 单据的实例
     */
    public static DynamicObjectCollection getActivityTasks(final String selectProperties,
        final String bizKey, final String bindBizKey, Long userId, boolean isQueryAll) {

        // Same as the previous overload, plus an optional filter on the bound business key. The
        // helper is created before the status filter is added, which has no effect on the query.
        if (userId == null || userId.longValue() == 0L) {
            userId = RequestContext.get().getCurrUserId();
        }
        QFilter filter = new QFilter("handlers.fbasedataid", "in", userId);
        if (StringUtils.isNotEmpty(bizKey)) {
            filter.and(new QFilter("bizkey", "=", bizKey));
        }
        if (StringUtils.isNotEmpty(bindBizKey)) {
            filter.and(new QFilter("bindbizkey", "=", bindBizKey));
        }
        final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
                ActivityInsServiceHelper.ENTITYNAME_INS);
        if (!isQueryAll) {
            filter.and(new QFilter("taskstatus", "=", "20"));
        }
        QFilter[] filters = {filter};

        String selector = getSelector(selectProperties);
        final DynamicObject[] dyArr = hrBaseServiceHelper.query(selector, filters);
        return arrToColl(dyArr);
    }

    /**
     * 根据用户ID，查询该用户下所有的活动任务
     *
     * @param userId 用户ID
     * @return 活动实例集合
     */
    public static DynamicObjectCollection getActivityTasksByUser(Long userId) {

        // Returns instances of every status where the user is a handler, always with
        // PROPERTIES_INS. A null or zero id means the current user.
        if (userId == null || userId.longValue() == 0L) {
            userId = RequestContext.get().getCurrUserId();
        }
        QFilter billFilter = new QFilter("handlers.fbasedataid", "in", userId);

        QFilter[] filters = new QFilter[] {billFilter};
        final HRBaseServiceHelper hrBaseServiceHelper =
            new HRBaseServiceHelper(ActivityInsServiceHelper.ENTITYNAME_INS);
        final DynamicObject[] dyArr = hrBaseServiceHelper.query(PROPERTIES_INS, filters);
        return arrToColl(dyArr);
    }

    /**
     * Wraps the query array in a new collection so that the query methods return
     * DynamicObjectCollection.
     */
    private static DynamicObjectCollection arrToColl(final DynamicObject[] dynArr) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        dyColl.addAll(Arrays.asList(dynArr));
        return dyColl;
    }

    /**
     * An empty or null selector falls back to PROPERTIES_INS, the same rule as getActivityInsById.
     */
    private static String getSelector(String selectProperties) {
        String selector = ActivityInsServiceHelper.PROPERTIES_INS;
        if (StringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        return selector;
    }

    /**
     * 根据活动方案ID及活动ID获取方案配置信息中的流转控制字段值
     *
     * @param activitySchemeId 活动方案ID
     * @param activityId       活动ID
     * @return 流转控制字段值
     */
    public static Integer getFlowParam(Long activitySchemeId, Long activityId) {
        // The flow parameter is read from the task configuration of the scheme and activity. It is
        // null when no configuration exists.
        DynamicObject taskConfigInfo = ActivitySchemeServiceHelper
            .getTaskConfigByIdAndActivityId(activitySchemeId, activityId);
        return Optional.ofNullable(taskConfigInfo).map(it -> it.getInt("flowparam"))
            .orElse(null);
    }

    /**
     * 根据活动实例ID获取方案配置信息字段值
     *
     * @param actInsId 活动实例ID
     * @return 方案配置信息字段值
     */
    public static Integer getFlowParam(Long actInsId) {
        // Loads the instance with the default fields and resolves its scheme and activity. It
        // returns null if the instance is missing.
        DynamicObject insInfo = getActivityInsById("", actInsId);
        return Optional.ofNullable(insInfo).map(it -> {
            Long activitySchemeId = it.getLong("actscheme.id");
            Long activityId = it.getLong("activity.id");
            return getFlowParam(activitySchemeId, activityId);
        }).orElse(null);
    }

    /**
     * 根据业务单据id查询活动实例
     *
     * @param selectProperties 选择的字段
     * @param bizBillId        业务单据id
     * @return 活动实例
     */
    public static DynamicObject[] getActivityInsByBizId(String selectProperties, String bizBillId) {
        // Returns every instance of the business bill, in any status, with the selector fallback.
        String selector = PROPERTIES_INS;
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        return insHelper.query(selector,
                new QFilter[]{new QFilter("bizbillid", "=", bizBillId)});
    }

    /**
     * 更新异常处理状态
     *
     * @param result      处理结果
     * @param exceptionId 异常记录ID
     */
    public static void updateExceptionStatus(String result, Long exceptionId) {
        // The exception record must exist. Its result, modifier and modifytime are overwritten,
        // with the time taken from new Date() rather than TimeServiceHelper.now().
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityexception");
        DynamicObject dynamicObject = helper.queryOne("id,result,modifytime,modifier", new QFilter[]{new QFilter("id", "=", exceptionId)});
        dynamicObject.set("result", result);
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        helper.updateOne(dynamicObject);
    }

    /**
     * 任务撤回
     *
     * @param bizBillId    业务单据id
     * @param userId       用户id
     * @param auditMessage 撤回意见
     * @param result       操作结果
     * @return 操作结果
     */
    @ExcludeFromJacocoGeneratedReport
    public static OperationResult revocation(String bizBillId, Long userId,
                                             String auditMessage, OperationResult result) {

        // Revokes the open instances of a business bill. They are fetched newest first with status
        // "20" or "10"; if there are none, the caller's result is returned untouched. Errors are
        // added to the caller's result without setting its success flag. FLOW_BY_HANDLE mode
        // revokes only the newest instance. FLOW_BY_ACTIVATE mode revokes all of them. In both
        // modes every instance of the bill is marked abandoned.
        ArrayList<DynamicObject> runningActInsByBillid = getRunningActInsByBillid(bizBillId);
        if (CollectionUtils.isEmpty(runningActInsByBillid)) {
            return result;
        }


        // The newest open instance drives the checks, the flow parameter and the node log.
        DynamicObject taskInsInfo = runningActInsByBillid.get(0);
        String preTaskstatus = taskInsInfo.getString("taskstatus");
        Long activityInsId = taskInsInfo.getLong("id");

        // No handler test, and the list never holds nulls, so this only leaves the result as it
        // is. The error count is still checked afterwards.
        revocationBasicCheck(Boolean.FALSE, taskInsInfo, activityInsId, result);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        Integer flowParam = getFlowParam(taskInsInfo.getLong("actscheme.id"),
                taskInsInfo.getLong("activity.id"));
        // Workflow-driven mode checks the status with the consent/terminate rule and then revokes
        // only the newest instance, writing status "70".
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
                result.addErrorInfo(new OperateErrorInfo(
                        ResManager.loadKDString("只有运行中的任务允许撤回", "ActivityInsServiceHelper_15", HRCS_BUSINESS, new Object[0]),
                        ErrorLevel.Error, activityInsId));
                // Returns the caller's result with an added error, but without setting success
                // false, matching revocationBasicCheck.
                return result;
            }
            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "70");

            // 将同单据的活动实例标记为作废
            abandonActivityIns(taskInsInfo);
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REVOCATION",
                    userId, auditMessage, null);
            // 3保存活动实例及任务流转记录
            try {
                // Saves the revoked instance and its REVOCATION record. Abandoning the bill's
                // instances has already been written by its own update.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }

            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus, "70", WorkflowEventEnum.REVOKE.name()
                    , userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {

            // Each open instance gets status "70", the current user as handler and its own
            // REVOCATION record, and each is saved in a separate call. Only the last save's result
            // is kept in result.
            for (DynamicObject dynamicObject : runningActInsByBillid) {
                // 1构造新的活动实例
                constructTaskInfo(dynamicObject, "70");
                // 2构造新的活动流转记录
                DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(dynamicObject.getLong("id"), "REVOCATION", userId, auditMessage,
                        null);
                // 3保存活动实例及任务流转记录
                try {
                    result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                            new DynamicObject[]{dynamicObject, recInfo}, OperateOption.create());
                } catch (Exception exception) {
                    throw new KDException(exception,
                            new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                    "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
                }
            }

            // Abandoning all instances of the bill happens after the individual saves. A failure
            // is rethrown as KDException code "5".
            try {
                // 将同单据的活动实例标记为作废
                abandonActivityIns(taskInsInfo);

            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }

            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus, "70", WorkflowEventEnum.REVOKE.name()
                    , userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } else {
            // A flow parameter that is not recognized stops revocation with a business exception.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }


        return result;
    }

    /**
     * 将同一业务单据下的活动实例标记为已作废
     * @param taskInsInfo 活动实例
     */
    private static void abandonActivityIns(DynamicObject taskInsInfo) {
        // Every instance of the same business bill is marked with isabandon "1", whatever its
        // status, and all are written in one batch update.
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ActivityInsServiceHelper.ENTITYNAME_INS);
        QFilter[] filters = {new QFilter("bizbillid", "=", taskInsInfo.getString("bizbillid"))};
        DynamicObject[] query = insHelper.query("taskstatus,isabandon", filters);
        for (DynamicObject dynamicObject : query) {
            dynamicObject.set("isabandon", "1");
        }
        insHelper.update(query);
    }

    /**
     * Queries all instances of the bill, newest first, and keeps only status "20" or "10" while
     * preserving that order. Example: statuses "40" (newest), "20", "10" give the "20" instance
     * first, then the "10" instance.
     */
    public static ArrayList<DynamicObject> getRunningActInsByBillid(String bizbillid) {
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ActivityInsServiceHelper.ENTITYNAME_INS);
        ArrayList<DynamicObject> actList = Lists.newArrayListWithCapacity(16);
        DynamicObject[] query = insHelper.query("actscheme,activity,handlers,taskstatus,handletime,bizbillid,isabandon,wfprocessinsid,wfnode",new QFilter[]{new QFilter("bizbillid", "=", bizbillid)},"createtime desc");
        for (DynamicObject dynamicObject : query) {
            if ("20".equals(dynamicObject.getString("taskstatus")) || "10".equals(dynamicObject.getString("taskstatus"))){
                actList.add(dynamicObject);
            }

        }
        return actList;
    }

    /**
     * 任务指定节点驳回
     *
     * @param activityInsId    活动实例id
     * @param userId           用户id
     * @param auditMessage     审批意见
     * @param nodeId           节点标识
     * @param rejectBackToNode 是否允许驳回
     * @return 操作结果
     */
    public static OperationResult rejectToNode(Long activityInsId, Long userId,
                                               String auditMessage, String nodeId, boolean rejectBackToNode) {
        // 查询活动实例
        DynamicObject taskInsInfo = getActivityInsById("actscheme,activity,handlers,taskstatus"
                + ",handletime,wfprocessinsid,wfnode", activityInsId);
        // Same flow as reject: a handler check, a status check in FLOW_BY_HANDLE mode, status
        // "30", and a REJECT record. The difference is that the engine call sends the target node
        // id with the reject.
        OperationResult result = basicCheck(Boolean.TRUE, taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }
        // Read before constructTaskInfo sets status "30", so the node log shows the change.
        String preTaskstatus = taskInsInfo.getString("taskstatus");
        Integer flowParam = getFlowParam(taskInsInfo.getLong("actscheme.id"),
                taskInsInfo.getLong("activity.id"));

        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            if (!ActivityCommonUtil.canRejectStatus(taskInsInfo)) {
                result.addErrorInfo(new OperateErrorInfo(
                        ResManager.loadKDString("只有运行中的任务允许驳回", "ActivityInsServiceHelper_1", HRCS_BUSINESS, new Object[0]),
                        ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }
            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "30");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT", userId, auditMessage,
                    null);
            // 3保存活动实例及任务流转记录
            try {
                // Saving comes before the node log and the engine call. A failure is rethrown as
                // KDException code "5".
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"30",WorkflowEventEnum.REJECT.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
            // 4更新任务状态，并调用工作流驳回节点
            rejectWorkFlowToNodeTask(activityInsId, userId, auditMessage, rejectBackToNode, nodeId);
        } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0){
            // 1构造新的活动实例
            constructTaskInfo(taskInsInfo, "30");
            // 2构造新的活动流转记录
            DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT", userId, auditMessage,
                    null);
            // 3保存活动实例及任务流转记录
            try {
                // In FLOW_BY_ACTIVATE mode only the instance, the record and the node log are
                // written; the node id is not used.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                        new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception,
                        new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败",
                                "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            //记录节点日志
            ActivityNodeLogServiceHelper.save(preTaskstatus,"30",WorkflowEventEnum.REJECT.name()
                    ,userId,taskInsInfo.getLong("wfprocessinsid"),taskInsInfo.getString("wfnode"));
        }else {
            // A flow parameter that is not recognized stops rejectToNode with a business
            // exception.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }
        return result;
    }

    /**
     * Builds a multi-language assignee label for one user. The label is the user name plus the
     * name of the user's main organization for each locale, or the name alone when there is no
     * administrative organization. The user must exist in bos_user.
     */
    private static ILocaleString getAssignee(Long userId) {

        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");

        DynamicObject user = userHelper.queryOne("name", userId);
        Map<Long, ILocaleString> assignerMap = new HashMap<>();
        assignerMap.put(userId, user.getLocaleString("name"));
        //查询主组织
        List<Long> assignerIds = new ArrayList<>(assignerMap.keySet());
        // Each returned map is read as user id to main organization id. The first key is taken as
        // the user, any value as the organization (0 when there is none), and the first entry wins
        // for a repeated user.
        List<Map<Long, Long>> userMainOrgList = UserServiceHelper.getUserMainOrgId(assignerIds);
        Map<Long, Long> userMainOrgMap = userMainOrgList.stream().collect(
            Collectors.toMap(it -> new ArrayList<>(it.keySet()).get(0),
                it -> new ArrayList<>(it.values()).stream().findAny().orElse(0L), (oldValue, newValue) -> oldValue));

        List<Long> mainOrgIdList = userMainOrgList
            .stream()
            .flatMap(it -> it.values().stream())
            .distinct()
            .collect(Collectors.toList());
        // Only organizations flagged fisadministrative "1" are loaded, so a main organization
        // without that flag counts as missing below.
        final DynamicObject[] mainOgrItems = BusinessDataServiceHelper
            .load(
                "bos_org",
                "name",
                new QFilter[] {new QFilter("fisadministrative", "=", "1"),
                    new QFilter("id", "in", mainOrgIdList)});
        Map<Long, ILocaleString> mainOrgMap = Arrays.stream(mainOgrItems).collect(Collectors
            .toMap(it -> it.getLong("id"), it -> it.getLocaleString("name"), (oldValue, newValue) -> oldValue));

        // 拼接处理人
        Map<String, String> mulLang = new HashMap<>();
        // With no organization, or a name that was not found, the user's names are used per
        // locale, joined with "   |   " if a locale already has a value. Otherwise the locales
        // come from the organization name, and each becomes the user name for that locale followed
        // by two spaces and the organization name. Example: user "A" and organization "B" in one
        // locale give "A  B".
        assignerMap.forEach((tempUserId, tempUserName) -> {
            Long tempMainOrgId = userMainOrgMap.get(tempUserId);
            ILocaleString mainOrgName = mainOrgMap.get(tempMainOrgId);
            if ((null == tempMainOrgId || 0L == tempMainOrgId) || null == mainOrgName) {
                tempUserName.forEach((localeId, tempUserNameStr) -> {
                    mulLang.compute(localeId, (key, value) -> {
                        if (null == value || "".equals(value)) {
                            return tempUserNameStr;
                        } else {
                            return value + "   |   " + tempUserNameStr;
                        }
                    });
                });
            } else {
                mainOrgName.forEach((localeId, mainOrgNameStr) -> {
                    mulLang.compute(localeId, (key, value) -> {
                        String newValue = "";
                        if (null != value && !"".equals(value)) {
                            newValue = value + "   |   ";
                        }
                        // A blank organization name for a locale leaves just the user name for
                        // that locale.
                        if (null == mainOrgNameStr || "".equals(mainOrgNameStr.trim())) {
                            return newValue + tempUserName.get(key);
                        } else {
                            return newValue + tempUserName.get(key)
                                + "  " + mainOrgNameStr;
                        }
                    });
                });
            }
        });

        // The per-locale strings become the LocaleString set as the comment's assignee.
        return LocaleString.fromMap(mulLang);
    }

}
