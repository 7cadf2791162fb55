/*
 * Records how one dynamic permission message was processed as a single row in
 * hrcs_dynamsgdealtrace. The header carries the trace, message, scene and data source ids plus the
 * person list and change result as strings. Each scheme in the context adds one row to schemeentry
 * with its assign and cancel intermediates. Each rule parameter calculation result adds one row to
 * ruleparamcalentry.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamCalResult;

/**
 * 动态权限消费，写入日志服务
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPermDealTraceService {
    private static final Log LOGGER = LogFactory.getLog(DynaPermDealTraceService.class);


    /**
     * 写入流程追踪表
     * @param context 消费过程上下文
     */
    public static void writeDealTraceLog(DynaPermConsumeContext context) {
        try {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynamsgdealtrace");
            DynamicObject msgDealTraceDyna = helper.generateEmptyDynamicObject();
            msgDealTraceDyna.set("traceid", context.getTraceId());
            msgDealTraceDyna.set("message", context.getMsgId());
            msgDealTraceDyna.set("scene", context.getScene().getId());
            msgDealTraceDyna.set("assignds", context.getAssignDs().getId());
            // The cancel data source is optional and is written only when present; the assign data
            // source and scene are read without such a check.
            if (!Objects.isNull(context.getCancelDs())) {
                msgDealTraceDyna.set("cancelds", context.getCancelDs().getId());
            }
            // Collections and result objects are stored as their toString text through
            // objectToString, so a null becomes an empty string.
            msgDealTraceDyna.set("dynadsperson", DynaPermCommonService.objectToString(context.getDsPersonList()));
            msgDealTraceDyna.set("chginforesult", DynaPermCommonService.objectToString(context.getChgInfoResult()));
            DynamicObjectCollection schemeEntryCollection = msgDealTraceDyna.getDynamicObjectCollection("schemeentry");
            DynamicObjectCollection calResultEntryCollection = msgDealTraceDyna.getDynamicObjectCollection("ruleparamcalentry");
            List<DynaScheme> schemeList = context.getSchemeList();
            for (DynaScheme scheme : schemeList) {
                DynamicObject row = schemeEntryCollection.addNew();
                row.set("scheme", scheme.getId());
                // Stores the length of the scheme's condition string, not the condition itself; a
                // null condition throws here and aborts the whole trace.
                row.set("conditionsize", scheme.getCondition().length());
                row.set("assign_person", DynaPermCommonService.objectToString(scheme.getAssignPersonInfos()));
                row.set("assign_ruleparamval", DynaPermCommonService.objectToString(scheme.getAssignMatchRuleParamVal()));
                row.set("assign_matchresult", DynaPermCommonService.objectToString(scheme.getAssignMatchRuleResult()));
                row.set("assign_dealedperson", DynaPermCommonService.objectToString(scheme.getAssignDealedPersonInfos()));
                row.set("assign_matchedperson", DynaPermCommonService.objectToString(scheme.getMatchedAssignPersonInfos()));
                row.set("assign_permfile", DynaPermCommonService.objectToString(scheme.getNeedAssignPermFiles()));
                row.set("cancel_person", DynaPermCommonService.objectToString(scheme.getCancelPersonInfos()));
                row.set("cancel_ruleparamval", DynaPermCommonService.objectToString(scheme.getCancelMatchRuleParamVal()));
                row.set("cancel_matchresult", DynaPermCommonService.objectToString(scheme.getCancelMatchRuleResult()));
                row.set("cancel_dealedperson", DynaPermCommonService.objectToString(scheme.getCancelDealedPersonInfos()));
                row.set("cancel_nomatcheduser", DynaPermCommonService.objectToString(scheme.getNoMatchedUserIds()));
                row.set("cancel_relats", DynaPermCommonService.objectToString(scheme.getNeedCancelRelats()));
                //写入调用规则参数计算服务结果
                for (RuleParamCalResult calResult : scheme.getRuleParamCalResults()) {
                    DynamicObject calResultDyna = calResultEntryCollection.addNew();
                    calResultDyna.set("calparam_scheme", calResult.getSchemeId());
                    DynamicObjectCollection ruleParamColl = calResultDyna.getDynamicObjectCollection("multiruleparam");
                    DynamicObjectType orgRangeType = ruleParamColl.getDynamicObjectType();
                    for (Long ruleParamId : calResult.getRuleParamIds()) {
                        // Each item is created with the collection's own item type and its
                        // fbasedataid is set to the rule parameter id, which is how the
                        // multi-select rule parameter field is filled.
                        DynamicObject ruleParamDyna = new DynamicObject(orgRangeType);
                        ruleParamDyna.set("fbasedataid", ruleParamId);
                        ruleParamColl.add(ruleParamDyna);
                    }
                    calResultDyna.set("calmode", calResult.getCalMode());
                    calResultDyna.set("appnumber", calResult.getAppNumber());
                    calResultDyna.set("mserviceclass", calResult.getMserviceClass());
                    calResultDyna.set("mservicemethod", calResult.getMserviceMethod());
                    calResultDyna.set("apiinparam", calResult.getApiInParam());
                    calResultDyna.set("apiresult", calResult.getApiResult());
                    calResultDyna.set("ruleparamval", calResult.getRuleParamVal());
                }
            }
            // Runs once, after all schemes and calculation rows are added, so a failure anywhere
            // above means no partial trace is stored.
            helper.saveOne(msgDealTraceDyna);
        } catch (Exception ex) {
            LOGGER.error("DynaPermMsgConsumer writeDealTraceLog error. ", ex);
        }
    }
}
