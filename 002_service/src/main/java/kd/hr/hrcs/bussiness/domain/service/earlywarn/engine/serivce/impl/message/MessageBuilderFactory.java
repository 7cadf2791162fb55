/*
 * Singleton factory that picks the message builder. It returns the SplitMessageBuilder instance
 * when the context asks for split messages, and the NoSplitMessageBuilder instance otherwise.
 * getInstance uses double-checked locking on a volatile field, so concurrent first calls still
 * create a single factory.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

@ExcludeFromJacocoGeneratedReport
public class MessageBuilderFactory {


    private MessageBuilderFactory() {
    }

    private static volatile MessageBuilderFactory service = null;

    public static MessageBuilderFactory getInstance() {
        if (service == null) {
            synchronized (MessageBuilderFactory.class) {
                if (service == null) {
                    service = new MessageBuilderFactory();
                }
            }
        }
        return service;
    }


    public IMessageBuilder createMessageBuilder(EarlyWarnContext context) {
        context.getWarnScheme();

        // 是否按照消息数拆分消息
        final boolean isSplitMsg = context.isSplitMsg();

        // Only isSplitMsg decides the choice; the split dimension is not looked at here, so an
        // empty dimension still gets the split builder.
        if (isSplitMsg) {
            return SplitMessageBuilder.getInstance();
        }

        // 单条发送消息
        return NoSplitMessageBuilder.getInstance();
    }

}
