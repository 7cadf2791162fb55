/*
 * Helpers for dynamic permission scenes: they build the subscription entry that registers this
 * module as a consumer of a published message, and they draw random integers in a range. The
 * subscribe variant derives the subscriber number and delegates to the general builder.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;

/**
 * description：动态权限方案场景处理Helper类
 */
@ExcludeFromJacocoGeneratedReport
public final class DynaSceneHelper {

    /**
     * 构造用户主数据订阅中销订阅信息
     *
     * @param msgPublisherNo 消息发布编号
     * @return 销订阅列表
     */
    public static List<Map<String, Object>> buildSubscriberMapListForSubscribe(String msgPublisherNo) {
        // The subscriber number is the publisher number with "_dynaperm" appended. For example,
        // "ABC" becomes "ABC_dynaperm".
        String msgSubNo = msgPublisherNo + "_dynaperm";
        // 构建订阅信息并订阅
        return buildSubscriberMapList(msgSubNo, msgPublisherNo, true);
    }

    /**
     * 构造用户主数据订阅中销订阅信息
     *
     * @param msgSubNo       消息订阅编号
     * @param msgPublisherNo 消息发布编号
     * @param isSubscriber   是否订阅
     * @return 销订阅列表
     */
    public static List<Map<String, Object>> buildSubscriberMapList(String msgSubNo,
                                                                   String msgPublisherNo,
                                                                   boolean isSubscriber) {
        // The list always holds exactly one map, describing one subscription or unsubscription.
        List<Map<String, Object>> subscriberMapList = new ArrayList<>(1);
        Map<String, Object> consumeMsgMap = new HashMap<>(16);
        consumeMsgMap.put("msgSubNo", msgSubNo);
        consumeMsgMap.put("msgPublisherNo", msgPublisherNo);
        // The subscription flag is encoded as "1" to subscribe and "0" to unsubscribe.
        consumeMsgMap.put("subStatus", isSubscriber ? "1" : "0"); // 订阅情况
        consumeMsgMap.put("consumerCloudId", "0PEIU203SX4Y"); // 所属云ID
        consumeMsgMap.put("consumerAppId", "15NPDX/GJFOO"); // 所属应用
        consumeMsgMap.put("consumerService", "IHRCSMsgConsumerService"); // 消息消费service
        consumeMsgMap.put("consumerMethod", "consumerDyPerm"); // 消息消费method
        consumeMsgMap.put("isNonoriginal", "0"); // 非原单据处理
        consumeMsgMap.put("subscribeDdId", "108010"); //订阅消息DDId
        consumeMsgMap.put("description", ResManager.loadKDString("动态权限订阅", HrcsBusinessRes.DynaSceneHelper_1.resId(), "hrmp-hrcs-business", new Object[0]));
        subscriberMapList.add(consumeMsgMap);
        return subscriberMapList;
    }


    /**
     * 依据限制范围，随机一个范围内的一个正确随机数
     *
     * @param min
     * @param max
     * @return
     */
    public static int randomRangeInt(int min, int max) {
        // Both bounds must be positive and max must be strictly greater than min, so equal bounds
        // are rejected.
        HRAssert.isTrue(min > 0, "parameter[min] must be greater than zero");
        HRAssert.isTrue(max > 0, "parameter[max] must be greater than zero");
        HRAssert.isTrue(max > min, "parameter[max] must be greater than parameter[min]");
        // Both bounds are inclusive. For example, min 3 and max 7 give nextInt(5), which returns 0
        // to 4; adding 3 gives 3 to 7.
        return (new SecureRandom()).nextInt(max - min + 1) + min;
    }
}
