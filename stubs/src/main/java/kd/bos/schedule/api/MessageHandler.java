// Stand-in for the host platform (kd.bos): handles the scheduler's messages to a running task.
package kd.bos.schedule.api;

public interface MessageHandler {
    void onMessage(Object message);
}
