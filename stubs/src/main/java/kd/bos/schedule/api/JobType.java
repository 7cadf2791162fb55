// Stand-in for the host platform (kd.bos): kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ,
    SYSTEM,
    REALTIME
}
