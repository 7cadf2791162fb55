// Stand-in for the host platform (kd.bos): the scheduler's jobs and plans, kept in this process.
// Nothing fires on its own; a job is run with the launcher's `task` command using its parameters.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class ScheduleServiceHelper {

    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, PlanInfo> PLANS = new ConcurrentHashMap<>();

    /** Registers the job under its id (a new one if it has none) and returns the id. */
    public static String createJob(JobInfo jobInfo) {
        if (jobInfo.getId() == null || jobInfo.getId().isEmpty()) {
            jobInfo.setId(UUID.randomUUID().toString());
        }
        JOBS.put(jobInfo.getId(), jobInfo);
        return jobInfo.getId();
    }

    /** Registers the plan of an existing job and returns the plan's new id. */
    public static String createPlan(PlanInfo planInfo) {
        if (planInfo.getJobId() == null || !JOBS.containsKey(planInfo.getJobId())) {
            throw new IllegalArgumentException("no job " + planInfo.getJobId() + " for plan " + planInfo.getNumber());
        }
        String id = UUID.randomUUID().toString();
        planInfo.setId(id);
        PLANS.put(id, planInfo);
        return id;
    }

    public void deletePlan(String planId) {
        PLANS.remove(planId);
    }

    /** Deletes the job and the plans that run it. */
    public void deleteJob(String jobId) {
        JOBS.remove(jobId);
        PLANS.values().removeIf(plan -> jobId.equals(plan.getJobId()));
    }

    public static JobInfo getJob(String jobId) {
        return JOBS.get(jobId);
    }

    public static PlanInfo getPlan(String planId) {
        return PLANS.get(planId);
    }

}
