/*
 * Scheduled task that archives permission logs by calling PermLogTaskServiceHelper.archivePermLog,
 * ignoring the context and parameters it receives.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogTaskServiceHelper;

public class PermLogArchiveTask extends AbstractTask {

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        PermLogTaskServiceHelper.archivePermLog();
    }

    /**
     * Returning true tells the scheduler that this task may be rescheduled.
     */
    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
