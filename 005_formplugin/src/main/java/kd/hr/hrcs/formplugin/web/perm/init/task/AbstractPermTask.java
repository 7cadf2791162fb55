package kd.hr.hrcs.formplugin.web.perm.init.task;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Base of the permission import/export tasks: the task's work gets a progress function taking
 * (text, width, done), which reports done out of width as the task's percent.
 */
public abstract class AbstractPermTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The percent is done * 100 / width in long arithmetic, cut toward zero: 3 done of 8 gives
        // 37. A width of 0 throws ArithmeticException.
        doExecute(requestContext, params, progress -> feedbackProgress(
                (int) (progress.getRight() * 100 / progress.getMiddle()), progress.getLeft(), null));
    }

    public abstract void doExecute(RequestContext requestContext, Map<String, Object> params,
                                   Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException;
}
