// Stand-in for the host platform (kd.bos): base of scheduled tasks; the host (kd.bos.host.Tasks) calls
// execute(RequestContext, params) and keeps the progress and data the task reports.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    private String taskId;
    private volatile boolean stop;
    private final List<String> progress = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() { return null; }

    public boolean isSupportReSchedule() { return false; }

    public String getTaskId() { return taskId; }

    public void setTaskId(String taskId) { this.taskId = taskId; }

    public void stop() throws KDException { stop = true; }

    public boolean isStop() { return stop; }

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress.add(percent + "% " + (desc == null ? "" : desc));
    }

    public void feedbackProgress(int percent) { feedbackProgress(percent, null, null); }

    public void feedbackCustomdata(Map<String, Object> data) {
        if (data != null) customData.putAll(data);
    }

    /** Progress the task reported (for the host). */
    public List<String> reportedProgress() { return progress; }

    /** Custom data the task reported (for the host). */
    public Map<String, Object> reportedCustomData() { return customData; }
}
