/*
 * Evaluates permission rule conditions against business data and returns, for each scheme id and
 * each business-data id, a match flag and a message. The constructor caches the enabled operator
 * records by number. matchRule parses each scheme's condition JSON, and matchSingleRule evaluates
 * every condition through matchSingleCondition, writing the outcomes into the scheme's boolean
 * expression. handResultsByExt then merges in results obtained through the IPermRuleMatchPlugin
 * extension point. Each condition goes to a parser chosen by its operator, either a class loaded
 * by name or a microservice call.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.dyna.IPermRuleMatchPlugin;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchBO;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermRuleValidateUtil;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;

/**
 * hrcs - 权限方案匹配业务数据服务类
 *
 */
public class PermRuleMatchService implements IPermRuleMatchPlugin {

    private static final Log LOGGER = LogFactory.getLog(PermRuleMatchService.class);

    /**
     * Maps operator number to operator record. It is filled once in the constructor and is then
     * read by matchSingleCondition.
     */
    Map<String, DynamicObject> opMap;

    public PermRuleMatchService() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleoperator");
        // Only operators with enable "1" and status "C" are loaded, and a condition whose operator
        // is absent here simply fails. Collectors.toMap throws IllegalStateException if two loaded
        // operators share a number.
        DynamicObject[] ops = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        opMap= Arrays.stream(ops).collect(Collectors.toMap(op -> op.getString("number"), op -> op));
    }

    @Override
    public Map<Long, Map<Long, RuleMatchResponseBO>> matchRule(RuleMatchBO ruleMatchBO) {
        Map<Long, String> conditionMap = ruleMatchBO.getConditionMap();
        Map<Long, Map<Long, RuleMatchResponseBO>> matchResultsMap = Maps.newHashMapWithExpectedSize(conditionMap.size());
        if(!CollectionUtils.isEmpty(conditionMap)){
            Map<Long, List<Map<String, Object>>> bizDataMap = ruleMatchBO.getBizDataMap();
            for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
                Map<Long, RuleMatchResponseBO> bizDataResultMap = Maps.newHashMapWithExpectedSize(bizDataMap.size());
                // A condition that PermRuleValidateUtil judges empty lets every business-data
                // entry through with a null message, and no JSON is parsed.
                if(PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())){
                    for (Map.Entry<Long, List<Map<String, Object>>> bizDataEntry : bizDataMap.entrySet()) {
                        bizDataResultMap.put(bizDataEntry.getKey(), new RuleMatchResponseBO(true, null));
                    }
                }
                else {
                    PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(), PermRuleConditionInfo.class);
                    for (Map.Entry<Long, List<Map<String, Object>>> bizDataEntry : bizDataMap.entrySet()) {
                        RuleMatchResponseBO responseBO = matchSingleRule(ruleConditionInfo, ruleMatchBO.getRuleParamMap(), bizDataEntry.getValue());
                        bizDataResultMap.put(bizDataEntry.getKey(), responseBO);
                    }
                }
                matchResultsMap.put(entry.getKey(), bizDataResultMap);
            }
        }
        LOGGER.info("PermRuleMatchService_matchRule,results:{}", matchResultsMap);
        handResultsByExt(matchResultsMap, ruleMatchBO);
        return matchResultsMap;
    }


    /**
     * Each condition i is evaluated and its outcome is written into the expression at its
     * placeholder. For example, with the expression "T01 && (T02 || T03)", the outcomes true,
     * false, true give "true && (false || true)", which evaluates to true. A rule without
     * conditions matches with an empty message.
     */
    private RuleMatchResponseBO matchSingleRule(PermRuleConditionInfo ruleConditionInfo, Map<String, DynamicObject> paramMap, List<Map<String, Object>> bizDataList){
        List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        String conditionExpressStr = ruleConditionInfo.getConditionExpressStr();
        String msg = "";
        boolean results = true;
        if(!CollectionUtils.isEmpty(conditionList)) {
            List<String> paramNameList = Lists.newArrayListWithExpectedSize(conditionList.size());
            for (int i = 0; i < conditionList.size(); i++) {
                PermConditionInfo conditionInfo = conditionList.get(i);
                String param = conditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                boolean isMatch = matchSingleCondition(conditionInfo, paramDyn, bizDataList);
                // Failed conditions are recorded by display name even when the expression as a
                // whole still passes; the list is used only when the expression fails.
                if(!isMatch){
                    paramNameList.add(conditionInfo.getDisplayParam());
                }
                // conditions appear in the expression as T01..T09, T10, T11...
                String placeholder = i < 9 ? "T0" + (i + 1) : "T" + (i + 1);
                conditionExpressStr = conditionExpressStr.replace(placeholder, Boolean.toString(isMatch));
            }
            try {
                // Any error from the function engine, including a result that is not a Boolean, is
                // logged and rethrown as a KDBizException.
                results = (Boolean) HRFunctionHelper.executeFunction(conditionExpressStr, null);
            } catch (Exception e) {
                LOGGER.error("matchSingleRule_executeFunction_error,param:{},ex:{}", conditionExpressStr, e.getMessage());
                throw new KDBizException("matchSingleRule_executeFunction_error");
            }
            if(!results) {
                // The failure message joins the failed display names with a localized separator
                // and places them in a localized "not satisfied" template.
                String names = String.join(ResManager.loadKDString("、", "PermRuleMatchService_0", "hrmp-hrcs-business"), paramNameList);
                msg = ResManager.loadKDString("%s不满足", "PermRuleMatchService_1", "hrmp-hrcs-business", names);
            }
        }
        return new RuleMatchResponseBO(results, msg);
    }

    /**
     * Returns false without calling any parser when the parameter is missing from the rule's
     * parameter map or its operator was not loaded. Parsers receive the parameter record's id as
     * the key, so business-data rows are looked up by that id.
     */
    private boolean matchSingleCondition(PermConditionInfo conditionInfo, DynamicObject paramDyn, List<Map<String, Object>> bizDataList){
        boolean isMatch = false;
        if(paramDyn != null){
            String propKey = paramDyn.getString("id");
            String operators = conditionInfo.getOperators();
            DynamicObject operatorDyn = opMap.get(operators);
            if(operatorDyn != null) {
                // When parsertype is "1", the parser class named in parserclass is loaded locally.
                // Any other parsertype routes the call to the service named in mserviceclass.
                boolean isReflect = "1".equals(operatorDyn.getString("parsertype"));
                String value = conditionInfo.getValue();
                if(isReflect){
                    try {
                        String serviceName = operatorDyn.getString("parserclass");
                        @SuppressWarnings("unchecked")
                        Class<ISchemaRuleParser> serviceClass = (Class<ISchemaRuleParser>) Class.forName(serviceName);
                        // A fresh parser instance is created for each condition and each
                        // business-data entry, so a parser class needs an accessible no-argument
                        // constructor.
                        ISchemaRuleParser schemaRuleParser = serviceClass.newInstance();
                        isMatch = schemaRuleParser.match(propKey, paramDyn, value, bizDataList);
                    } catch (Exception e) {
                        LOGGER.error("matchSingleCondition_reflect_error", e);
                        throw new KDBizException("matchSingleCondition_reflect_error");
                    }
                }
                else{
                    DynamicObject app = operatorDyn.getDynamicObject("mserviceapp");
                    // The service is addressed by the operator app's cloud number in lower case,
                    // the app number and the service name. The "match" method is called with the
                    // same four arguments a local parser receives.
                    String cloudNum = app.getString("bizcloud.number").toLowerCase(Locale.ROOT);
                    String appNum = app.getString("number");
                    String isvNum = app.getString("isv");
                    String serviceName = operatorDyn.getString("mserviceclass");
                    try {
                        // The app's isv field picks the helper: this one literal uses
                        // invokeBizService, and every other isv uses invokeService.
                        if("kingdee".equals(isvNum)){
                            isMatch = (boolean) HRMServiceHelper.invokeBizService(cloudNum, appNum, serviceName, "match", new Object[]{propKey, paramDyn, value, bizDataList});
                        }
                        else{
                            isMatch = (boolean) HRMServiceHelper.invokeService(cloudNum, appNum, serviceName, "match", new Object[]{propKey, paramDyn, value, bizDataList});
                        }
                    } catch (Exception e) {
                        LOGGER.error("matchSingleCondition_invoke_error", e);
                        throw new KDBizException("matchSingleCondition_invoke_error");
                    }
                }
            }
        }
        return isMatch;
    }

    /**
     * Runs matchRule through an HRPluginProxy and merges each returned map into the own results in
     * place. For a business-data id present on both sides, the match becomes the AND of the two;
     * for example, own true and extension false gives false. The extension's message is appended
     * after a semicolon, or replaces an empty own message. Ids the own map lacks are ignored. A
     * scheme missing from the own results takes the extension's non-empty map as it is.
     */
    private void handResultsByExt(Map<Long, Map<Long, RuleMatchResponseBO>> matchResultsMap, RuleMatchBO ruleMatchBO){
        HRPluginProxy<IPermRuleMatchPlugin> proxy = new HRPluginProxy<>(this, IPermRuleMatchPlugin.class,
                "kd.hr.hbp.business.extpoint.permission.dyna.IPermRuleMatchPlugin", null);
        List<Map<Long, Map<Long, RuleMatchResponseBO>>> extResults = proxy.callReplace(plugin -> plugin.matchRule(ruleMatchBO));
        LOGGER.info("PermRuleMatchService_handResultsByExt,ext:{}", extResults);
        for (Map<Long, Map<Long, RuleMatchResponseBO>> extResult : extResults) {
            for (Map.Entry<Long, Map<Long, RuleMatchResponseBO>> entry: extResult.entrySet()) {
                if(!CollectionUtils.isEmpty(entry.getValue())){
                    Long schemeId = entry.getKey();
                    Map<Long, RuleMatchResponseBO> ruleMatchResponseBOMap = matchResultsMap.get(schemeId);
                    for (Map.Entry<Long, RuleMatchResponseBO> ruleMatchResponseBOEntry : entry.getValue().entrySet()) {
                        Long bizId = ruleMatchResponseBOEntry.getKey();
                        RuleMatchResponseBO extValue = ruleMatchResponseBOEntry.getValue();
                        if(ruleMatchResponseBOMap != null && extValue != null){
                            RuleMatchResponseBO ruleMatchResponseBO = ruleMatchResponseBOMap.get(bizId);
                            if(ruleMatchResponseBO != null) {
                                ruleMatchResponseBO.setMatch(extValue.isMatch() && ruleMatchResponseBO.isMatch());
                                String msg = ruleMatchResponseBO.getMsg();
                                if(!HRStringUtils.isEmpty(msg)){
                                    ruleMatchResponseBO.setMsg(msg + ";" + extValue.getMsg());
                                }
                                else {
                                    ruleMatchResponseBO.setMsg(extValue.getMsg());
                                }
                            }
                        }
                    }
                    if(ruleMatchResponseBOMap == null) {
                        ruleMatchResponseBOMap = entry.getValue();
                    }
                    matchResultsMap.put(schemeId, ruleMatchResponseBOMap);
                }
            }
        }
    }

}
