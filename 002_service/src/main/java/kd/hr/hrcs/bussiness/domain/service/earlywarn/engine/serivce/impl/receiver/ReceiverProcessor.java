/*
 * Singleton that reads the fixed receivers configured on a warning scheme and stores their
 * distinct system user ids on the EarlyWarnContext. processReceiver writes the receiver list only
 * when the scheme has at least one fixed-receiver entry. Otherwise the context keeps whatever
 * receivers it already had.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * @Description  接收人处理类
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverProcessor {

    private ReceiverProcessor() {
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ReceiverProcessor service = null;

    public static ReceiverProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverProcessor.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (service == null) {
                    service = new ReceiverProcessor();
                }
            }
        }
        return service;
    }

    public void processReceiver(EarlyWarnContext context, EngineLog log) {
        if (context == null) {
            return;
        }
        DynamicObject dynamicObject = context.getWarnScheme();
        // 消息接收人基础分录
        DynamicObjectCollection rcFixEntryColl = dynamicObject.getDynamicObjectCollection("rcfixentryentity");
        if (null != rcFixEntryColl && !rcFixEntryColl.isEmpty()) {
            List<Long> userList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject entryDy : rcFixEntryColl) {
                // Each entry's rcfixuser is a user reference, and its id is the system user id.
                userList.add(entryDy.getDynamicObject("rcfixuser").getLong("id"));
            }
            if (CollectionUtils.isEmpty(userList)) {
                // The message is loaded through ResManager by key and resource project, so it can
                // be shown localized.
                throw new KDBizException(ResManager.loadKDString("解析接收人用户信息为空，请检查接收人配置信息是否正确。", "ReceiverProcessor_0", "hrmp-hrcs-warn-business", new Object[0]));
            }
            // 去重
            List<Long> newList = userList.stream().distinct().collect(Collectors.toList());
            context.setReceiverUserIds(newList);
        }
    }
}
