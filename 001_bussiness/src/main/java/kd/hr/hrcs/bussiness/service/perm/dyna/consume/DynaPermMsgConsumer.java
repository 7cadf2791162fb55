/*
 * Processes one dynamic-permission message. It may wait first, then decodes the Base64 content
 * into a map, loads the change info for its record id and builds a shared context that each later
 * step reads and fills. The flow resolves the scene, the assign and cancel data sources, the
 * triggering bill, the affected persons and the matching schemes. When any required piece is
 * missing it stops early with a success result. Otherwise it cancels relations, computes and
 * assigns roles, saves the results and an apply record, and logs a trace. Once the try is entered,
 * every path, including early returns and exceptions, responds to the message in the finally block
 * with the outcome flag.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;
import kd.hr.hrcs.common.model.perm.dyna.DynaDs;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPerson;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScene;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

@ExcludeFromJacocoGeneratedReport
public class DynaPermMsgConsumer {
    /**
     * The logger is the class's only state; it is static and shared by all calls.
     */
    private static final Log LOGGER = LogFactory.getLog(DynaPermMsgConsumer.class);


    /**
     * Returns a failure result only when the try catches an exception. Early exits and full
     * completion both return success. msgDyna is read before the try, so a null message throws to
     * the caller without any consumer response being sent.
     */
    public HRMServiceResult handleMsg(DynamicObject msgDyna) {
        LOGGER.info("DynaPermMsgConsumer entry,msgNumber:{},msgName:{}",msgDyna.get("number"),msgDyna.getString("name"));
        boolean successFlag = true;
        try {
            // The delay is on by default. When the system property is unset, the value "true" is
            // used and the thread sleeps. Any other value, such as "false", skips the wait.
            String isDynaPermDelayConsume = System.getProperty("isDynaPermConsumeDelay", "true");
            if(HRStringUtils.equals(isDynaPermDelayConsume,"true")){
                // 10 × 1000 ms gives a ten-second wait.
                long delayMills = 10L * 1000L;
                LOGGER.info("DynaPermMsgConsumer handleMsg delayMills:{}",delayMills);
                // An interrupt during the sleep is caught below, and the message is then reported
                // as failed.
                Thread.sleep(delayMills);
            }
            String contentBase64 = msgDyna.getString("msgcontent");
            // The content must deserialize to a map. Anything else throws a ClassCastException,
            // which the catch handles as a failure.
            Map<String, Object> msgContent = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(contentBase64);
            // The value must be a Long or null, or the cast throws. The lookup on the next line
            // passes the raw object instead.
            Long recordId = (Long)msgContent.get("recordId");
            // 获取异动信息
            Map<String, Object> chgInfoMap = PermFileSyncServiceHelper.getChgInfoByRecordId(msgContent.get("recordId"));
            // A null or empty change map ends processing with no permission changes. The finally
            // block still reports success.
            if(MapUtils.isEmpty(chgInfoMap)){
                LOGGER.info("DynaPermMsgConsumer result:false,getChgInfoByRecordId return null,dynaperm_consumer_exit.recordId:{}",
                        msgContent.get("recordId"));
                return HRMServiceResult.success();
            }
            // 构建消费动态权限的上下文
            DynaPermConsumeContext context = DynaPermMsgService.buildConsumeContextByMsg(msgDyna);
            // The context is built from the message row itself, so the record id must be added
            // separately.
            context.setRecordId(recordId);
            // 1、转换解析消息中的异动信息
            ChgInfoResult chgInfoResult = DynaPermMsgService.chgInfoMap2Result(chgInfoMap);
            context.setChgInfoResult(chgInfoResult);
            // 2、查询本次消息对应的动态权限方案场景
            DynaScene scene = DynaPermMsgService.getSceneByPublisherId(context.getPublisherId());
            if(Objects.isNull(scene)){
                LOGGER.info("DynaPermMsgConsumer result:false,scene is empty,dynaperm_consumer_exit");
                return HRMServiceResult.success();
            }
            context.setScene(scene);
            // 3、查询分配数据源
            DynamicObject assignDsDyn = DynaPermMsgService.queryAssignDynaObjectByPublisherId(context.getPublisherId());
            // The bill source from the change info selects how the assign object is converted. A
            // null result ends the flow.
            DynaDs assignDs = DynaPermMsgService.dynaObject2DataSourceBean(assignDsDyn,chgInfoResult.getBillSource());
            if (assignDs == null) {
                LOGGER.info("DynaPermMsgConsumer result:false,assignDs is empty,dynaperm_consumer_exit");
                return HRMServiceResult.success();
            }
            context.setAssignDyna(assignDsDyn);
            context.setAssignDs(assignDs);
            // 4、查询撤销数据源
            DynamicObject cancelDsDyn = DynaPermMsgService.queryCancelDynaObject();
            // Unlike the assign source, a null cancel source does not end the flow. It is stored
            // and passed on to the cancel calculation as is.
            DynaDs cancelDs = DynaPermMsgService.dynaObject2DataSourceBean(cancelDsDyn,chgInfoResult.getBillSource());
            context.setCancelDyna(cancelDsDyn);
            context.setCancelDs(cancelDs);
            // 5、查询触发动态权限的业务单
            HRBaseServiceHelper billHelper = new HRBaseServiceHelper(chgInfoResult.getBillSource());
            // The bill is loaded by id from the entity named by the bill source. The same object
            // feeds the person calculation and the context.
            DynamicObject billDyna = billHelper.queryOne(chgInfoResult.getBillId());
            context.setBillDyna(billDyna);
            // 6、获取需要权限变更的人员
            List<DynaDsPerson> dsPersonList = DynaPermMsgService.calDsPersonList(assignDs, chgInfoResult,billDyna);
            context.setDsPersonList(dsPersonList);
            // The person list is stored in the context before this check, so the context already
            // holds the empty list when the method returns.
            if(CollectionUtils.isEmpty(dsPersonList)){
                LOGGER.info("DynaPermMsgConsumer result:false,dsPersonList is empty,dynaperm_consumer_exit");
                return HRMServiceResult.success();
            }
            // 7、根据场景获取动态权限方案
            List<DynaScheme> schemeList = DynaSchemeService.getDynaSchemeByScene(scene.getId(), assignDs,
                    chgInfoResult.getBillSource());
            context.setSchemeList(schemeList);
            if(CollectionUtils.isEmpty(schemeList)){
                LOGGER.info("DynaPermMsgConsumer result:false,schemeList is empty,dynaperm_consumer_exit");
                return HRMServiceResult.success();
            }
            LOGGER.info("DynaPermMsgConsumer getDynaSchemeByScene result schemeList:{}",
                    DynaPermLogService.getSchemeSimpleInfo(schemeList));
            // 8、构建申请记录
            ApplyRecord applyRecord = new ApplyRecord();
            applyRecord.setSceneId(scene.getId());
            applyRecord.setMessageId(context.getMsgId());
            applyRecord.setMsgPublisher(context.getPublisherId());
            context.setApplyRecord(applyRecord);
            // 设置方案的规则参数值到上下文中
            DynaSchemeMatchService.setAllRuleParamsToContext(context);
            // 9、计算需要撤销的角色授权人、数据规则、授权用户、账号关联。并直接撤销。
            DynaSchemeService.calSchemeNeedCancelRelat(context, schemeList, dsPersonList, cancelDs);
            DynaSchemeService.doCancelRelats(schemeList,applyRecord);
            // 10、计算需要分配的角色、数据规则、全量权限文件
            DynaSchemeService.calSchemeNeedAssignPermFiles(context, schemeList, dsPersonList);
            // 11、填充变更后数据组织范围到角色中
            DynaSchemeRoleService.fillSchemeRoleDataRange(schemeList);
            // 12 分配角色、直接调用角色分配服务
            DynaRoleAssignService.assignSchemeRole(context, schemeList,applyRecord);
            // 13、保存角色分配的结果
            DynaRoleAssignService.doSaveRelatsToDb(schemeList);
            // 14、保存申请历史
            DynaApplyRecordService.saveApplyRecord(applyRecord);
            // 15、写结果日志
            LOGGER.info(
                    "DynaPermMsgConsumer result:true,personSize:{},dsPersonList:{}",
                            dsPersonList.size(),dsPersonList);
            LOGGER.info("DynaPermMsgConsumer result:true,schemeList size:{}",schemeList.size());
            DynaPermLogService.writeSchemeListLog(LOGGER,schemeList);
            LOGGER.info("DynaPermMsgConsumer result:true,applyRecord:{}",applyRecord);
            DynaPermDealTraceService.writeDealTraceLog(context);

        } catch (Exception ex){
            // A false flag makes both the consumer response and the returned result report
            // failure.
            successFlag = false;
            LOGGER.error("DynaPermMsgConsumer result:false,happen_exception.",ex);
        }finally {
            // The inner try means a failed response is only logged. It neither replaces the
            // outcome flag nor escapes the method.
            try {
                String successMsg = ResManager.loadKDString("动态权限处理完成", "DynaPermMsgConsumer_0", "hrmp-hrcs-business", new Object[0]);
                String failMsg = ResManager.loadKDString("动态权限处理失败", "DynaPermMsgConsumer_1", "hrmp-hrcs-business", new Object[0]);
                // Both localized texts are passed together with the flag, so the response carries
                // the text matching the outcome.
                PermFileSyncServiceHelper.rspConsumerMsg(msgDyna, successFlag, successMsg, failMsg);
            }catch (Exception exc){
                LOGGER.error("DynaPermMsgConsumer-rsp-consumer-fail.",exc);
            }

        }
        // Reached only after the full flow or a caught exception. The caller gets a success or
        // failure result matching the outcome flag.
        return successFlag ? HRMServiceResult.success() : HRMServiceResult.fail(
                ResManager.loadKDString("动态权限处理失败", "DynaPermMsgConsumer_1", "hrmp-hrcs-business", new Object[0]));
    }

}
