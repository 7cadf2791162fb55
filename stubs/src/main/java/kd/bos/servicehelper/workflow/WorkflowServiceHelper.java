// Stand-in for the workflow server: running tasks are rows of wf_task (id, processinstanceid, name,
// activityid, participants as comma-separated user ids); completing a task removes it and writes its
// opinion to wf_hicomment (taskid, userid, type, decision, message, activityname, assignee, time).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkflowServiceHelper {

    private static final String TASK = "wf_task";
    private static final String COMMENT = "wf_hicomment";

    /**
     * The running task, or null when there is none (finished or never started).
     */
    public static TaskInfo findTaskById(Long taskId) {
        DynamicObject row = taskRow(taskId);
        if (row == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(row.getLong("id"));
        info.setProcessInstanceId(row.getLong("processinstanceid"));
        info.setName(row.getString("name"));
        info.setActivityId(row.getString("activityid"));
        info.setParticipants(parseIds(row.getString("participants")));
        return info;
    }

    /**
     * A participant decides on the task: the task ends and the decision is kept as a comment.
     */
    public static void completeTask(Long taskId, Long userId, String decisionNumber, String opinion,
        Map<String, Object> variables) {
        DynamicObject row = taskRow(taskId);
        if (row == null) {
            throw new KDBizException("workflow task " + taskId + " is not running");
        }
        List<Long> participants = parseIds(row.getString("participants"));
        if (!participants.isEmpty() && !participants.contains(userId)) {
            throw new KDBizException("user " + userId + " is not a participant of workflow task " + taskId);
        }
        HRBaseServiceHelper comments = new HRBaseServiceHelper(COMMENT);
        DynamicObject comment = comments.generateEmptyDynamicObject();
        comment.set("taskid", taskId);
        comment.set("userid", userId);
        comment.set("type", "approve");
        comment.set("decision", decisionNumber);
        comment.set("message", opinion);
        comment.set("activityname", row.getString("name"));
        comment.set("variables", variables == null ? null : variables.toString());
        comment.set("time", new Date());
        comments.saveOne(comment);
        new HRBaseServiceHelper(TASK).deleteOne(taskId);
    }

    public static Comment createNewComment() {
        return new Comment();
    }

    public static void addComment(Comment comment) {
        HRBaseServiceHelper comments = new HRBaseServiceHelper(COMMENT);
        DynamicObject row = comments.generateEmptyDynamicObject();
        row.set("taskid", comment.getTaskId());
        row.set("userid", comment.getUserId());
        row.set("type", comment.getType());
        row.set("decision", comment.getResultName());
        row.set("message", comment.getMessage());
        row.set("activityname", text(comment.getActivityName()));
        row.set("assignee", text(comment.getAssignee()));
        row.set("time", comment.getTime());
        comments.saveOne(row);
    }

    /**
     * The task gets new participants.
     */
    public static void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> participants) {
        if (taskInfo == null) {
            throw new KDBizException("no workflow task");
        }
        DynamicObject row = taskRow(taskInfo.getId());
        if (row == null) {
            throw new KDBizException("workflow task " + taskInfo.getId() + " is not running");
        }
        row.set("participants", participants.stream().map(String::valueOf).collect(Collectors.joining(",")));
        new HRBaseServiceHelper(TASK).updateOne(row);
        taskInfo.setParticipants(new ArrayList<>(participants));
    }

    /**
     * The task passes to another user, with an opinion.
     */
    public static void taskTransfer(Long taskId, Long newHandlerId, ILocaleString opinion, Boolean keepOriginal) {
        DynamicObject row = taskRow(taskId);
        if (row == null) {
            throw new KDBizException("workflow task " + taskId + " is not running");
        }
        row.set("participants", String.valueOf(newHandlerId));
        new HRBaseServiceHelper(TASK).updateOne(row);
        Comment comment = createNewComment();
        comment.setType("transfer");
        comment.setTaskId(taskId);
        comment.setUserId(newHandlerId);
        comment.setMessage(text(opinion));
        comment.setTime(new Date());
        addComment(comment);
    }

    private static DynamicObject taskRow(Long taskId) {
        if (taskId == null || taskId == 0L) {
            return null;
        }
        return new HRBaseServiceHelper(TASK).loadDynamicObject(new QFilter[] {new QFilter("id", "=", taskId)});
    }

    private static List<Long> parseIds(String text) {
        List<Long> ids = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return ids;
        }
        Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(Long::valueOf)
            .forEach(ids::add);
        return ids;
    }

    private static String text(ILocaleString value) {
        return value == null ? null : value.toString();
    }
}
