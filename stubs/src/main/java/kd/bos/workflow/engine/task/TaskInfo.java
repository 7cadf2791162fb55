// Stand-in for the workflow server: a running workflow task (entity wf_task in the store).
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long processInstanceId;
    private String name;
    private String activityId;
    private List<Long> participants = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public List<Long> getParticipants() {
        return participants;
    }

    public void setParticipants(List<Long> participants) {
        this.participants = participants;
    }

    @Override
    public String toString() {
        return "TaskInfo{id=" + id + ", name=" + name + ", participants=" + participants + '}';
    }
}
