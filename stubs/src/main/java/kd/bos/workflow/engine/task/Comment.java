// Stand-in for the workflow server: an opinion written on a workflow task (entity wf_hicomment in the store).
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private Long userId;
    private Date time;
    private ILocaleString activityName;
    private String resultName;
    private ILocaleString assignee;
    private Long taskId;
    private String message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public ILocaleString getActivityName() {
        return activityName;
    }

    public void setActivityName(ILocaleString activityName) {
        this.activityName = activityName;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public ILocaleString getAssignee() {
        return assignee;
    }

    public void setAssignee(ILocaleString assignee) {
        this.assignee = assignee;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
