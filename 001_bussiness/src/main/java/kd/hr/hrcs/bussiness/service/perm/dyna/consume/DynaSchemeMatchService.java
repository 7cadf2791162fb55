/*
 * Matches the people and departments of a dynamic permission scheme against the scheme's rule
 * condition and records, for each person and each department, whether the rule hit.
 * setAllRuleParamsToContext must run first, because schemeMatchRule reads the rule parameter maps
 * it stores on the context. getApiInParamInfoByDs builds the API descriptions that schemeMatchRule
 * passes on. For each person, or each of their departments, buildSingleMatchBizData computes
 * parameter values from API calls, bill fields, formulas and related parameters, then expands them
 * into rows by Cartesian product. Rows and condition are rewritten (ids to boids, org ids to long
 * numbers) before PermRuleMatchService evaluates them, and the results are copied onto cloned
 * PersonInfo and DepInfo objects stored on the DynaScheme.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchBO;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler.PermRuleMatchService;
import kd.hr.hrcs.bussiness.util.PermRuleValidateUtil;
import kd.hr.hrcs.common.model.perm.DepInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaDs;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsts;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaRuleParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamCalResult;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only static helpers and a logger. All per-run state lives in the DynaPermConsumeContext
 * and DynaScheme objects passed in, which these methods both read and fill.
 */
@ExcludeFromJacocoGeneratedReport
public class DynaSchemeMatchService {

    private static final Log LOGGER = LogFactory.getLog(DynaSchemeMatchService.class);


    /**
     * Loads every hrcs_dynaruleparam record, with no filter, and stores two maps keyed by
     * parameter id on the context: typed DynaRuleParam objects and the raw records.
     * schemeMatchRule and buildSingleMatchBizData read both maps, so this must be called on the
     * context before them.
     */
    public static void setAllRuleParamsToContext(DynaPermConsumeContext context) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaruleparam");
        DynamicObject[] allRuleParamDynaArr = helper.queryOriginalArray("id,number,datatype,entitytype.number,isrelatparam,relatruleparam.id,relatpropkey", null);

        Map<Long, DynaRuleParam> ruleParamMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> allRuleParamDynaMap = Maps.newHashMapWithExpectedSize(16);

        for (DynamicObject ruleParamDyna : allRuleParamDynaArr) {
            Long id = ruleParamDyna.getLong("id");
            allRuleParamDynaMap.put(id, ruleParamDyna);

            DynaRuleParam dynaRuleParam = new DynaRuleParam();
            dynaRuleParam.setId(id);
            dynaRuleParam.setNumber(ruleParamDyna.getString("number"));
            dynaRuleParam.setDataType(ruleParamDyna.getString("datatype"));
            dynaRuleParam.setEntityType(ruleParamDyna.getString("entitytype.number"));
            // Relation fields are copied only for related parameters. For the others,
            // relatRuleParamId and relatPropKey stay unset, which is why getRelatedRuleParams
            // checks isRelatParam before comparing ids.
            Boolean isRelatParam = ruleParamDyna.getBoolean("isrelatparam");
            dynaRuleParam.setIsRelatParam(isRelatParam);
            if (isRelatParam) {
                dynaRuleParam.setRelatRuleParamId(ruleParamDyna.getLong("relatruleparam.id"));
                dynaRuleParam.setRelatPropKey(ruleParamDyna.getString("relatpropkey"));
            }
            ruleParamMap.put(id, dynaRuleParam);
        }
        context.setAllRuleParamMap(ruleParamMap);
        context.setAllRuleParamDynaMap(allRuleParamDynaMap);
    }

    /**
     * 根据数据源找出对应的API入参信息
     */
    public static Map<Long, DynaApiInfo> getApiInParamInfoByDs(DynaDs dynaDs) {
        // 查询出API信息
        List<DynaDsParam> paramList = dynaDs.getParamList();
        // An id of 0 means the parameter has no publisher data source or no API source, so 0 is
        // dropped from both id sets before they feed the 'in' filters.
        Set<Long> publisherDsIds = paramList.stream()
                .filter(param -> !Objects.equals(param.getPublisherDsId(), 0L))
                .map(DynaDsParam::getPublisherDsId).collect(Collectors.toSet());

        Set<Long> apiIds = paramList.stream()
                .filter(param -> !Objects.equals(param.getApiSourceId(), 0L))
                .map(DynaDsParam::getApiSourceId).collect(Collectors.toSet());

        HRBaseServiceHelper publisherDsHelper = new HRBaseServiceHelper("hrcs_dynapublisherds");
        // Each publisher data source names one API (apisource) and an entry list. Each entry maps
        // an API input entry id (inputparamentryid) to the source field key that supplies its
        // value.
        DynamicObject[] publisherDsDynaArr = publisherDsHelper.query("id,apisource.id,paramentry.apifieldkey,paramentry.seq,paramentry.inputparamentryid",
                new QFilter[]{
                        new QFilter("id", "in", publisherDsIds),
                }
        );

        HRBaseServiceHelper apiHelper = new HRBaseServiceHelper("hrcs_apideploy");
        // Both kinds of API input are fetched. inputentryentity holds the inputs used for type 2
        // APIs and entryfield1 those used for type 1 APIs; the type read below decides which one
        // is used.
        DynamicObject[] apiDynaArr = apiHelper.query("id,type,bizcloud.number,bizapp.number,bizapp.isv,service,method,inputentryentity.id,inputentryentity.inputfieldkey,inputentryentity.inputfieldtype,inputentryentity.inputfielddefault,inputentryentity.seq,entryfield1.id,entryfield1.apifieldtype1,entryfield1.apifieldkey1,entryfield1.seq",
                new QFilter[]{
                        new QFilter("id", "in", apiIds),
                });

        // Indexes API records by id so each publisher data source can find its API.
        Map<Long, DynamicObject> apiDynaMap = Maps.newHashMapWithExpectedSize(16);
        Arrays.stream(apiDynaArr).forEach(dyna -> apiDynaMap.put(dyna.getLong("id"), dyna));

        Map<Long, DynaApiInfo> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyna : publisherDsDynaArr) {
            DynaApiInfo dynaApiInfo = new DynaApiInfo();
            dynaApiInfo.setPublisherDsId(dyna.getLong("id"));

            Long apiId = dyna.getLong("apisource.id");
            dynaApiInfo.setApiSourceId(apiId);

            // When the API record is not found, the DynaApiInfo keeps a null type and null service
            // data and both entry maps stay empty. Its in-params then carry only the entry id and
            // source field key, since neither type branch runs.
            DynamicObject apiDyna = apiDynaMap.get(apiId);
            Map<Long, DynamicObject> customInParamEntryDynaMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, DynamicObject> configInParamEntryDynaMap = Maps.newHashMapWithExpectedSize(16);
            if (apiDyna != null) {
                dynaApiInfo.setType(apiDyna.getString("type"));
                dynaApiInfo.setCloudNumber(apiDyna.getString("bizcloud.number"));
                dynaApiInfo.setAppNumber(apiDyna.getString("bizapp.number"));
                dynaApiInfo.setIsv(apiDyna.getString("bizapp.isv"));
                dynaApiInfo.setServiceClass(apiDyna.getString("service"));
                dynaApiInfo.setMethod(apiDyna.getString("method"));

                // Input entries are indexed by entry id so that paramentry rows can be joined to
                // them through inputparamentryid.
                for (DynamicObject inParamEntryDyna : apiDyna.getDynamicObjectCollection("inputentryentity")) {
                    customInParamEntryDynaMap.put(inParamEntryDyna.getLong("id"), inParamEntryDyna);
                }

                for (DynamicObject inParamEntryDyna : apiDyna.getDynamicObjectCollection("entryfield1")) {
                    configInParamEntryDynaMap.put(inParamEntryDyna.getLong("id"), inParamEntryDyna);
                }
            }

            List<DynaApiInParam> apiInParams = Lists.newArrayListWithExpectedSize(16);
            DynamicObjectCollection paramEntry = dyna.getDynamicObjectCollection("paramentry");
            for (DynamicObject entryDyna : paramEntry) {
                DynaApiInParam inParam = new DynaApiInParam();
                inParam.setInParamEntryId(entryDyna.getLong("inputparamentryid"));
                inParam.setSrcFieldKey(entryDyna.getString("apifieldkey"));

                // Type 2 inputs take type, default, key and seq from inputentryentity; type 1
                // inputs have no default. An entry id missing from the API is logged and skipped,
                // so that input is not part of the list.
                if (HRStringUtils.equals(dynaApiInfo.getType(), "2")) {
                    DynamicObject inParamEntryDyna = customInParamEntryDynaMap.get(entryDyna.getLong("inputparamentryid"));
                    if (Objects.isNull(inParamEntryDyna)) {
                        LOGGER.warn("DynaPermMsgConsumer getApiInParamInfoByDs customApi apiinput entryid not exist!!!! apiId:{},entryid:{}", apiId, entryDyna.getLong("inputparamentryid"));
                        continue;
                    }
                    inParam.setInParamType(inParamEntryDyna.getString("inputfieldtype"));
                    inParam.setInParamDefault(inParamEntryDyna.getString("inputfielddefault"));
                    inParam.setInputFieldKey(inParamEntryDyna.getString("inputfieldkey"));
                    inParam.setSeq(inParamEntryDyna.getInt("seq"));
                } else if (HRStringUtils.equals(dynaApiInfo.getType(), "1")) {
                    DynamicObject inParamEntryDyna = configInParamEntryDynaMap.get(entryDyna.getLong("inputparamentryid"));
                    if (Objects.isNull(inParamEntryDyna)) {
                        LOGGER.warn("DynaPermMsgConsumer getApiInParamInfoByDs configedApi apiinput entryid not exist!!!! apiId:{},entryid:{}", apiId, entryDyna.getLong("inputparamentryid"));
                        continue;
                    }
                    inParam.setInParamType(inParamEntryDyna.getString("apifieldtype1"));
                    inParam.setInputFieldKey(inParamEntryDyna.getString("apifieldkey1"));
                    inParam.setSeq(inParamEntryDyna.getInt("seq"));
                }

                apiInParams.add(inParam);
            }

            // 对apiInParams根据seq排序
            Collections.sort(apiInParams, new Comparator<DynaApiInParam>() {
                @Override
                public int compare(DynaApiInParam o1, DynaApiInParam o2) {
                    // Sorting by seq fixes the argument order, because buildSingleMatchBizData
                    // passes type 2 inputs to the microservice positionally in list order. For
                    // inputs with seq 2, 1, 3 the list ends up ordered 1, 2, 3.
                    return o1.getSeq().compareTo(o2.getSeq());
                }
            });

            dynaApiInfo.setApiInParams(apiInParams);
            // Keyed by publisher data source id, the same key that schemeMatchRule groups API
            // parameters under (sameApiMap) and later uses to look each API up.
            result.put(dynaApiInfo.getPublisherDsId(), dynaApiInfo);
        }

        LOGGER.info("DynaPermMsgConsumer getApiInParamInfoByDs datasource number:{},apiInfoMap:{}", dynaDs.getNumber(), result);
        return result;
    }

    /**
     * Returns clones of the people with the given match flag and message set on each clone and,
     * when the person has departments, on clones of each department. Flags are set only on the
     * clones. Used when the scheme has no condition, so no rule evaluation is needed.
     */
    private static List<PersonInfo> clonePersonInfos(List<PersonInfo> personInfos, Boolean isMatch, String matchMsg) {
        List<PersonInfo> dealedPersonInfos = Lists.newArrayListWithExpectedSize(personInfos.size());
        for (PersonInfo personInfo : personInfos) {
            PersonInfo dealedPersonInfo = (PersonInfo) personInfo.clone();
            dealedPersonInfo.setIsMatchRule(isMatch);
            dealedPersonInfo.setMatchRuleMsg(matchMsg);
            Set<DepInfo> depSet = personInfo.getDepSet();

            // A null or empty dep set is left as the clone carries it; only a non-empty set is
            // replaced by a new set of flagged clones.
            if (CollectionUtils.isNotEmpty(depSet)) {
                Set<DepInfo> dealedDepSet = Sets.newHashSetWithExpectedSize(depSet.size());
                for (DepInfo depInfo : depSet) {
                    DepInfo dealedDepInfo = (DepInfo) depInfo.clone();
                    dealedDepInfo.setIsMatchRule(isMatch);
                    dealedDepInfo.setMatchRuleMsg(matchMsg);
                    dealedDepSet.add(dealedDepInfo);
                }
                dealedPersonInfo.setDepSet(dealedDepSet);
            }

            dealedPersonInfos.add(dealedPersonInfo);
        }

        return dealedPersonInfos;
    }

    /**
     * Evaluates one scheme's condition for its people under one action, '1' (assign) or '2'
     * (cancel). It stores the row values, the engine result and the flagged clones on the scheme
     * under that action, and returns the clones. Reads the rule parameter maps set by
     * setAllRuleParamsToContext and the assign or cancel data source held by the context.
     */
    public static List<PersonInfo> schemeMatchRule(DynaPermConsumeContext context, String authAction, DynaScheme scheme, List<PersonInfo> schemePersonInfos,
                                                   DynamicObject dataSource, Map<Long, DynaApiInfo> apiInfoMap) {

        // 封装规则集参数
        if (HRStringUtils.isEmpty(scheme.getCondition())) {
            // 如果规则集条件为空，判断权限动作
            if (HRStringUtils.equals(authAction, "1")) {
                // 分配 为空表示无限制，直接分配
                List<PersonInfo> dealedPersonInfos = clonePersonInfos(schemePersonInfos, true, "");
                // Assign with no condition: everyone matches with an empty message, and the method
                // returns before any value is computed or the engine is called.
                scheme.setAssignDealedPersonInfos(dealedPersonInfos);
                return dealedPersonInfos;
            } else if (HRStringUtils.equals(authAction, "2")) {
                // 取消 为空表示命中条件，需要将数据源的数据取消
                List<PersonInfo> dealedPersonInfos = clonePersonInfos(schemePersonInfos, false, ResManager.loadKDString("条件为空，需要取消", "DynaSchemeService_2", "hrmp-hrcs-business", new Object[]{}));
                // Cancel with no condition: every person and department is flagged as not matched,
                // with the loaded message, and stored as the cancel result.
                scheme.setCancelDealedPersonInfos(dealedPersonInfos);
                return dealedPersonInfos;
            }
        }

        // The condition JSON is parsed here only to learn which rule parameters it uses. The
        // string itself reaches the engine through conditionMap, after replaceOrgLongNum may
        // rewrite it.
        PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(scheme.getCondition(), PermRuleConditionInfo.class);
        List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();

        Map<Long, DynaRuleParam> allRuleParamMap = context.getAllRuleParamMap();

        // 规则集所有参数，包含关联参数的主参数
        Set<Long> schemeRuleParamIds = Sets.newHashSetWithExpectedSize(16);
        // Condition params are parameter ids held as strings. A related parameter also pulls in
        // its main parameter, because the related value is looked up from the main one's value.
        // For example, a condition on related param 12 whose main param is 7 yields {12, 7}.
        for (PermConditionInfo conditionInfo : conditionList) {
            Long ruleParamId = Long.parseLong(conditionInfo.getParam());
            schemeRuleParamIds.add(ruleParamId);
            DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);
            if (dynaRuleParam != null && dynaRuleParam.getIsRelatParam()) {
                schemeRuleParamIds.add(dynaRuleParam.getRelatRuleParamId());
            }
        }

        // The action decides whose parameter definitions are used: the assign data source for '1'
        // and the cancel one for '2'. Any other action leaves the list empty, so no parameter
        // values are computed.
        List<DynaDsParam> dsParamList = Lists.newArrayListWithExpectedSize(16);
        if (HRStringUtils.equals(authAction, "1")) {
            dsParamList = context.getAssignDs().getParamList();
        } else if (HRStringUtils.equals(authAction, "2")) {
            dsParamList = context.getCancelDs().getParamList();
        }

        List<DynaDsParam> schemeParamList = Lists.newArrayListWithExpectedSize(16);
        // Only the data source parameters that the scheme needs are kept; their fetch mode and
        // fetch source decide how each value is computed.
        for (DynaDsParam dsParam : dsParamList) {
            if (schemeRuleParamIds.contains(dsParam.getRuleParamId())) {
                schemeParamList.add(dsParam);
            }
        }

        Map<Long, List<Long>> sameApiMap = Maps.newHashMapWithExpectedSize(16);// key为发布源id，value为适用于这个接口的规则参数id集合
        for (DynaDsParam dsParam : schemeParamList) {
            // Parameters fetched by API (fetch mode 1, source 2) are grouped by publisher data
            // source. Each API is then called once per person or department and supplies all its
            // parameters from the same result row. For example, params 5 and 6 on publisher 100
            // give {100: [5, 6]}.
            if (HRStringUtils.equals(dsParam.getFetchMode(), "1")
                    && HRStringUtils.equals(dsParam.getFetchSource(), "2")) {
                Long publisherDsId = dsParam.getPublisherDsId();
                List<Long> apiRuleParamIds = sameApiMap.getOrDefault(publisherDsId, Lists.newArrayListWithExpectedSize(16));
                apiRuleParamIds.add(dsParam.getRuleParamId());
                sameApiMap.put(publisherDsId, apiRuleParamIds);
            }
        }

        // Lookup from rule parameter id to its data source definition; if two definitions share a
        // parameter id, the later one wins.
        Map<Long, DynaDsParam> dsParamMap = Maps.newHashMapWithExpectedSize(16);
        for (DynaDsParam dsParam : schemeParamList) {
            dsParamMap.put(dsParam.getRuleParamId(), dsParam);
        }

        RuleMatchBO ruleMatchBO = new RuleMatchBO();

        Map<Long, DynamicObject> allRuleParamDynaMap = context.getAllRuleParamDynaMap();
        Map<String, DynamicObject> schemeRuleParamDynaMap = Maps.newHashMapWithExpectedSize(16);// 封装规则集所有参数id
        // The engine expects parameter records keyed by the id as a string, matching the keys of
        // the row maps built below. A related parameter's main param is included even if the
        // condition does not use it directly.
        for (Long ruleParamId : schemeRuleParamIds) {
            schemeRuleParamDynaMap.put(ruleParamId.toString(), allRuleParamDynaMap.get(ruleParamId));
        }

        ruleMatchBO.setRuleParamMap(schemeRuleParamDynaMap);

        // Holds one condition keyed by scheme id, so the engine result is looked up by
        // scheme.getId(). The same map object stays attached to ruleMatchBO, so the later in-place
        // rewrite by replaceOrgLongNum reaches the engine.
        Map<Long, String> conditionMap = Maps.newHashMapWithExpectedSize(1);
        conditionMap.put(scheme.getId(), scheme.getCondition());
        ruleMatchBO.setConditionMap(conditionMap);

        List<RuleParamCalResult> schemeRuleParamCalResults = Lists.newArrayListWithExpectedSize(16);

        // 封装bizDataMap 需要设置每个depempId和它的计算出的规则集参数值
        Map<Long, List<Map<String, Object>>> bizDataMap = Maps.newHashMapWithExpectedSize(16);// 分配所有目标员工，每行对应一个员工（要判断主要接口方法是否返回行政组织信息，有多少行数据就有多少行静态参数）
        // Rows are keyed by user id for a person without departments, and by department id for
        // each department of a person. Each key holds all value combinations computed for it, and
        // the same keys are used below to read the engine's answers back.
        for (PersonInfo personInfo : schemePersonInfos) {
            Set<DepInfo> depSet = personInfo.getDepSet();
            if (CollectionUtils.isEmpty(depSet)) {
                List<RuleParamCalResult> ruleParamCalResults = Lists.newArrayListWithExpectedSize(16);
                List<Map<String, Object>> singleMatchRuleDataParam = buildSingleMatchBizData(context, sameApiMap, dsParamMap, apiInfoMap, schemeRuleParamIds, personInfo, personInfo.getDepempId(), ruleParamCalResults);
                bizDataMap.put(personInfo.getUserId(), singleMatchRuleDataParam);
                schemeRuleParamCalResults.addAll(ruleParamCalResults);
            } else {
                for (DepInfo depInfo : depSet) {
                    List<RuleParamCalResult> ruleParamCalResults = Lists.newArrayListWithExpectedSize(16);
                    List<Map<String, Object>> singleMatchRuleDataParam = buildSingleMatchBizData(context, sameApiMap, dsParamMap, apiInfoMap, schemeRuleParamIds, personInfo, depInfo.getDepId(), ruleParamCalResults);
                    bizDataMap.put(depInfo.getDepId(), singleMatchRuleDataParam);
                    schemeRuleParamCalResults.addAll(ruleParamCalResults);
                }
            }
        }

        // Every computation record gathered for this scheme is tagged with the scheme id before it
        // is stored on the scheme.
        schemeRuleParamCalResults.stream().forEach(calResult -> calResult.setSchemeId(scheme.getId()));// 设置schemeid进去
        scheme.setRuleParamCalResults(schemeRuleParamCalResults);

        // 针对基础资料的参数值做boId转换
        fillBoId(conditionMap, schemeRuleParamDynaMap, bizDataMap);
        // Runs after fillBoId, so the org ids it collects from rows are already boids wherever
        // fillBoId converted them. Both steps rewrite bizDataMap in place; this one also rewrites
        // conditionMap.
        replaceOrgLongNum(conditionMap, schemeRuleParamDynaMap, bizDataMap);

        ruleMatchBO.setBizDataMap(bizDataMap);

        LOGGER.info("DynaPermMsgConsumer matchRule entry params,conditionMap:{} ,bizDataMap:{}", ruleMatchBO.getConditionMap(), bizDataMap);
        // 调用引擎进行规则匹配
        Map<Long, Map<Long, RuleMatchResponseBO>> matchRuleResultMap = new PermRuleMatchService().matchRule(ruleMatchBO);
        LOGGER.info("DynaPermMsgConsumer matchRule result, matchRuleResultMap:{},come from schemeInfo:{} ", matchRuleResultMap, scheme.getName());


        // 将这个Map的结果对应给personInfo
        Map<Long, RuleMatchResponseBO> schemeMatchResponseBOMap = matchRuleResultMap.get(scheme.getId());
        List<PersonInfo> dealedPersonInfos = Lists.newArrayListWithExpectedSize(16);

        // Results are read back under the keys written above. A person without departments takes
        // the answer stored under their user id; a person with departments gets one answer per
        // department.
        for (PersonInfo personInfo : schemePersonInfos) {
            Set<DepInfo> depSet = personInfo.getDepSet();
            if (CollectionUtils.isEmpty(depSet)) {
                RuleMatchResponseBO ruleMatchResponseBO = schemeMatchResponseBOMap.get(personInfo.getUserId());
                PersonInfo dealedPersonInfo = (PersonInfo) personInfo.clone();
                dealedPersonInfo.setIsMatchRule(ruleMatchResponseBO.isMatch());
                dealedPersonInfo.setMatchRuleMsg(ruleMatchResponseBO.getMsg());
                dealedPersonInfos.add(dealedPersonInfo);
            } else {
                // The person's own flag is set true when at least one department matched;
                // otherwise it keeps the value copied by clone. Each department clone carries its
                // own flag and message.
                PersonInfo dealedPersonInfo = (PersonInfo) personInfo.clone();

                Set<DepInfo> dealedDepInfos = Sets.newHashSetWithExpectedSize(depSet.size());
                for (DepInfo depInfo : depSet) {
                    RuleMatchResponseBO ruleMatchResponseBO = schemeMatchResponseBOMap.get(depInfo.getDepId());
                    DepInfo dealedDepInfo = (DepInfo) depInfo.clone();
                    dealedDepInfo.setIsMatchRule(ruleMatchResponseBO.isMatch());
                    if(ruleMatchResponseBO.isMatch()){
                        dealedPersonInfo.setIsMatchRule(true); // 只要有一个匹配上了，就是匹配上了
                    }
                    dealedDepInfo.setMatchRuleMsg(ruleMatchResponseBO.getMsg());
                    dealedDepInfos.add(dealedDepInfo);
                }
                dealedPersonInfo.setDepSet(dealedDepInfos);
                dealedPersonInfos.add(dealedPersonInfo);
            }
        }

        // 设置到方案中，便于汇总
        if (HRStringUtils.equals(authAction, "1")) {
            // Values, engine result and flagged clones are stored under the action, so assign and
            // cancel runs of the same scheme are kept apart.
            scheme.setAssignMatchRuleParamVal(bizDataMap);
            scheme.setAssignMatchRuleResult(matchRuleResultMap);
            scheme.setAssignDealedPersonInfos(dealedPersonInfos);
        } else if (HRStringUtils.equals(authAction, "2")) {
            scheme.setCancelMatchRuleParamVal(bizDataMap);
            scheme.setCancelMatchRuleResult(matchRuleResultMap);
            scheme.setCancelDealedPersonInfos(dealedPersonInfos);
        }

        return dealedPersonInfos;
    }

    /**
     * Computes all rows of rule parameter values for one person and one department (or depemp) id.
     * Each value source adds a list of maps from parameter id string to value: one list per API
     * group, per bill field parameter and per formula parameter. Related parameters are then added
     * into those maps, and the lists are multiplied into rows. A record of each computation is
     * appended to ruleParamCalResults.
     */
    private static List<Map<String, Object>> buildSingleMatchBizData(DynaPermConsumeContext context, Map<Long, List<Long>> sameApiMap, Map<Long, DynaDsParam> dsParamMap, Map<Long, DynaApiInfo> apiInfoMap, Set<Long> schemeRuleParamIds,
                                                                     PersonInfo personInfo, Long depId, List<RuleParamCalResult> ruleParamCalResults) {
        List<List<Map<String, Object>>> ruleParamValueResult = Lists.newArrayListWithExpectedSize(16);

        // 计算接口配置的数据
        for (Map.Entry<Long, List<Long>> entry : sameApiMap.entrySet()) {
            List<Long> apiRuleParamIds = entry.getValue();
            if (CollectionUtils.isEmpty(apiRuleParamIds)) {
                continue;
            }
            // Looks up the API by publisher data source id in the map built by
            // getApiInParamInfoByDs. The cloud number is lower-cased before the call.
            DynaApiInfo apiInfo = apiInfoMap.get(entry.getKey());
            // 只处理自定义/指定接口
            String cloudNumber = apiInfo.getCloudNumber().toLowerCase(Locale.ROOT);
            String appNumber = apiInfo.getAppNumber();

            List<Object> invokeParams = Lists.newArrayListWithExpectedSize(16);

            ChgInfoResult chgInfoResult = context.getChgInfoResult();
            // 便于获取，前面将api入参进行了排序
            if (HRStringUtils.equals(apiInfo.getType(), "2")) {
                // Type 2: each sorted in-param's value is resolved from the change info, the
                // person and the department id, then passed positionally to the API's own cloud
                // and app.
                for (DynaApiInParam apiInParam : apiInfo.getApiInParams()) {
                    invokeParams.add(DynaPermCommonService.getApiInParamValueByFieldKey(apiInParam, chgInfoResult, personInfo, depId));
                }
            } else if (HRStringUtils.equals(apiInfo.getType(), "1")) {
                // Type 1: the call always goes to hrmp/hrcs with three arguments: the API source
                // id, an AND of 'inputFieldKey = value' filters built from the in-params, and an
                // empty string.
                cloudNumber = "hrmp";
                appNumber = "hrcs";
                // Stays null when the API has no in-params; two in-params a and b give (a = va)
                // and (b = vb).
                QFilter resultQFilter = null;
                for (DynaApiInParam apiInParam : apiInfo.getApiInParams()) {
                    Object paramValue = DynaPermCommonService.getApiInParamValueByFieldKey(apiInParam, chgInfoResult, personInfo, depId);
                    QFilter qFilter = new QFilter(apiInParam.getInputFieldKey(), "=", paramValue);
                    if (resultQFilter == null) {
                        resultQFilter = qFilter;
                    } else {
                        resultQFilter = resultQFilter.and(qFilter);
                    }
                }
                invokeParams.add(apiInfo.getApiSourceId());
                invokeParams.add(resultQFilter);
                invokeParams.add("");
            }

            LOGGER.info("DynaPermMsgConsumer buildSingleMatchBizData ready to invokeBizService coludNumber:{},appNumber:{},serviceClass:{},method:{},params:{}",
                    cloudNumber, appNumber, apiInfo.getServiceClass(), apiInfo.getMethod(), invokeParams);
            // The result may be a List of maps (several rows), a single Map (one row) or something
            // else, in which case this group gets no rows.
            Object mserviceResult = DynaPermCommonService.invokeMservice(cloudNumber, appNumber, apiInfo, invokeParams.toArray());
            LOGGER.info("DynaPermMsgConsumer buildSingleMatchBizData invokeBizService result coludNumber:{},appNumber:{},serviceClass:{},method:{},mserviceResult:{}",
                    cloudNumber, appNumber, apiInfo.getServiceClass(), apiInfo.getMethod(), mserviceResult);

            // ruleParamVals is added to ruleParamValueResult even when empty. An empty list makes
            // the Cartesian product below yield no rows at all for this id.
            List<Map<String, Object>> ruleParamVals = Lists.newArrayListWithExpectedSize(16);

            // 处理结果
            if (mserviceResult instanceof List) {
                List<Map<String, Object>> mserviceResultList = (List<Map<String, Object>>) mserviceResult;
                // 去掉内部字段businessStatus
                mserviceResultList = DynaPermCommonService.trimBusinessStatus(mserviceResultList);
                LOGGER.info("DynaPermMsgConsumer buildSingleMatchBizData after trimBusinessStatus,mserviceResult:{}", mserviceResultList);

                // When the API returned no rows and its only parameter is the RULEPARAMID_ISCADRE
                // constant, one row with value false is used instead. The empty result therefore
                // does not remove every row from the product.
                if (CollectionUtils.isEmpty(mserviceResultList) && apiRuleParamIds.size() == 1
                        && Objects.equals(apiRuleParamIds.get(0), DynaPermConsts.RULEPARAMID_ISCADRE)) {
                    Map<String, Object> paramValMap = Maps.newHashMapWithExpectedSize(1);
                    paramValMap.put(DynaPermConsts.RULEPARAMID_ISCADRE.toString(), false);
                    ruleParamVals.add(paramValMap);
                } else {
                    // Each result row becomes one value map in which every grouped parameter reads
                    // the row field named by its data source propKey. For example, two rows for
                    // params 5 and 6 give two maps, each holding keys '5' and '6'.
                    for (Map<String, Object> mserviceMap : mserviceResultList) {
                        Map<String, Object> paramValMap = Maps.newHashMapWithExpectedSize(16);
                        for (Long ruleParamId : apiRuleParamIds) {
                            DynaDsParam dsParamTemp = dsParamMap.get(ruleParamId);
                            paramValMap.put(ruleParamId.toString(), mserviceMap.get(dsParamTemp.getPropKey()));
                        }
                        ruleParamVals.add(paramValMap);
                    }
                }
            } else if (mserviceResult instanceof Map) {
                Map<String, Object> mserviceResultMap = (Map<String, Object>) mserviceResult;
                Map<String, Object> paramValMap = Maps.newHashMapWithExpectedSize(16);
                for (Long ruleParamId : apiRuleParamIds) {
                    DynaDsParam dsParamTemp = dsParamMap.get(ruleParamId);
                    paramValMap.put(ruleParamId.toString(), mserviceResultMap.get(dsParamTemp.getPropKey()));
                }
                ruleParamVals.add(paramValMap);
            }

            // Recorded with calc mode 2 (API), keeping the call arguments, the raw result and the
            // extracted values as strings.
            RuleParamCalResult ruleParamCalResult = new RuleParamCalResult();
            ruleParamCalResult.setRuleParamIds(apiRuleParamIds);
            ruleParamCalResult.setCalMode("2"); // 接口
            ruleParamCalResult.setAppNumber(apiInfo.getAppNumber());
            ruleParamCalResult.setMserviceClass(apiInfo.getServiceClass());
            ruleParamCalResult.setMserviceMethod(apiInfo.getMethod());
            ruleParamCalResult.setApiInParam(invokeParams.toString());
            ruleParamCalResult.setApiResult(mserviceResult.toString());
            ruleParamCalResult.setRuleParamVal(ruleParamVals.toString());
            ruleParamCalResult.setDepempId(depId);
            ruleParamCalResults.add(ruleParamCalResult);
            ruleParamValueResult.add(ruleParamVals);
        }

        // Bill field parameters need the bill on the context. Without it, entryNumMap and
        // originData stay null and fetch-source-1 parameters are skipped.
        DynamicObject billDyna = context.getBillDyna();
        Map<String, List<String>> entryNumMap = null;
        Map<String, Object> originData = null;
        if (billDyna != null) {
            // The bill is flattened to nested maps, with entries as lists, and its entry-owned
            // fields are indexed so that propKeys can be rewritten to that nested path.
            entryNumMap = loadMetaField(billDyna.getDynamicObjectType().getName());
            originData = DynamicObjectUtil.serializeToMap(billDyna);
        }

        Map<Long, DynaRuleParam> allRuleParamMap = context.getAllRuleParamMap();
        // 计算数据源的数据和公式
        for (Long ruleParamId : schemeRuleParamIds) {
            // Only parameters with a data source definition are computed here. API parameters
            // (fetch source 2) fall through both branches because the loop above already handled
            // them.
            DynaDsParam dsParam = dsParamMap.get(ruleParamId);
            if (dsParam == null) {
                continue;
            }
            RuleParamCalResult ruleParamCalResult = new RuleParamCalResult();
            ruleParamCalResult.setRuleParamIds(Lists.newArrayList(ruleParamId));
            ruleParamCalResult.setDepempId(depId);

            if (HRStringUtils.equals(dsParam.getFetchMode(), "1")) {
                if (HRStringUtils.equals(dsParam.getFetchSource(), "1") && originData != null) {
                    // 将propkey转换为带分录标识的propkey
                    String newPropKey = getNewPropKey(dsParam.getPropKey(), entryNumMap);

                    // A parameter missing from the context's map is skipped, with neither a record
                    // nor a value list.
                    DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);
                    if (dynaRuleParam == null) {
                        continue;
                    }
                    // The value is read along the rewritten path and, for bd and org types,
                    // reduced to ids. It may be a single value, a list, or nested lists when the
                    // path crosses entries, and it forms a one-row list for the product.
                    Object value = getValue(newPropKey, originData, dynaRuleParam.getDataType());
                    Map<String, Object> ruleParamValMap = Maps.newHashMapWithExpectedSize(1);
                    ruleParamValMap.put(ruleParamId.toString(), value);
                    List<Map<String, Object>> ruleParamValList = Lists.newArrayListWithExpectedSize(1);
                    ruleParamValList.add(ruleParamValMap);
                    ruleParamValueResult.add(ruleParamValList);

                    ruleParamCalResult.setCalMode("1"); // 数据源
                    ruleParamCalResult.setRuleParamVal(ruleParamValList.toString());
                    ruleParamCalResults.add(ruleParamCalResult);
                }
            } else if (HRStringUtils.equals(dsParam.getFetchMode(), "2")) {
                // 计算公式
                Long formulaId = dsParam.getFormulaId();
                // 调用公式计算服务
                List<Map<String, Object>> formulaValList = DynaFormulaService.calRuleParamVal(context, ruleParamId, formulaId, personInfo, depId);

                // A formula can yield several rows; they join the product like an API group and
                // are recorded with calc mode 3.
                ruleParamValueResult.add(formulaValList);
                ruleParamCalResult.setCalMode("3"); // 公式
                ruleParamCalResult.setRuleParamVal(formulaValList.toString());
                ruleParamCalResults.add(ruleParamCalResult);

            }
        }

        // 关联参数处理
        for (List<Map<String, Object>> ruleParamValueMap : ruleParamValueResult) {
            // Every value map is scanned for main parameters. Each related parameter in the scheme
            // gets its value, looked up from the main value, put into the same map, so it lands in
            // the same product rows.
            for (Map<String, Object> ruleParmValueMap : ruleParamValueMap) { //map里面包含多个参数
                // Iteration runs over a copy because the loop puts new keys into the original map.
                // The copy also keeps newly added related values from being treated as main values
                // in this pass.
                Map<String, Object> clonedRuleParmValueMap = Maps.newHashMap(ruleParmValueMap);
                for (Map.Entry<String, Object> ruleParmValueEntry : clonedRuleParmValueMap.entrySet()) {
                    Long mainRuleParamId = Long.parseLong(ruleParmValueEntry.getKey());
                    Object mainId = ruleParmValueEntry.getValue();

                    List<DynaRuleParam> relatedRuleParams = getRelatedRuleParams(mainRuleParamId, schemeRuleParamIds, allRuleParamMap);

                    for (DynaRuleParam relatedRuleParam : relatedRuleParams) {
                        // 找到主参数
                        DynaRuleParam mainRuleParam = allRuleParamMap.get(mainRuleParamId);
                        // mainId, the main parameter's computed value, is used as the primary key
                        // into the main parameter's entity type. The result is a list, or null
                        // when nothing is found.
                        List<Object> relatRuleParamValue = getRelatRuleParamValByMainRuleParam(mainRuleParam.getEntityType(), mainId, relatedRuleParam.getRelatPropKey(), relatedRuleParam.getDataType());
                        ruleParmValueMap.put(relatedRuleParam.getId().toString(), relatRuleParamValue);

                        // 构造辅助参数计算结果
                        RuleParamCalResult ruleParamCalResult = new RuleParamCalResult();
                        // Recorded with calc mode 4 (related parameter), with the value rendered
                        // by DynaPermCommonService.objectToString.
                        ruleParamCalResult.setRuleParamIds(Lists.newArrayList(relatedRuleParam.getId()));
                        ruleParamCalResult.setCalMode("4"); // 关联参数
                        ruleParamCalResult.setDepempId(depId);
                        ruleParamCalResult.setRuleParamVal(DynaPermCommonService.objectToString(relatRuleParamValue));
                        ruleParamCalResults.add(ruleParamCalResult);
                    }

                }
            }
        }

        List<Map<String, Object>> matchRuleDataParam = Lists.newArrayListWithExpectedSize(16);
        // Every combination of one map from each list becomes one row. For example, an API group
        // with 2 rows, one bill field and a formula with 3 rows give 2 × 1 × 3 = 6 rows. An empty
        // list anywhere gives no rows; no lists at all gives one empty combination, which the
        // check below skips.
        List<List<Map<String, Object>>> cartesianList = Lists.cartesianProduct(ruleParamValueResult);
        for (List<Map<String, Object>> cartesian : cartesianList) {
            if (CollectionUtils.isNotEmpty(cartesian)) {
                // Maps are merged with putAll, so a later map overwrites an earlier one on a
                // shared key.
                Map<String, Object> rowDataMap = Maps.newHashMapWithExpectedSize(cartesian.size());// 单行数据
                for (Map<String, Object> map : cartesian) {
                    rowDataMap.putAll(map);
                }
                matchRuleDataParam.add(rowDataMap);
            }
        }
        return matchRuleDataParam;
    }

    /**
     * Loads the main record by id from entityNumber and reads propKey from it. Types other than bd
     * and org give a one-element list of the raw value. For bd and org, a single basedata field
     * gives [its id] and a multi basedata field gives each item's fbasedataid_id. A missing
     * record, an unknown field or another property kind gives null.
     */
    private static List<Object> getRelatRuleParamValByMainRuleParam(String entityNumber, Object mainId, String propKey, String relatDataType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject mainDyna = helper.queryOne(mainId);
        if (Objects.isNull(mainDyna)) {
            return null;
        }
        // 判断类型
        if (!HRStringUtils.equals(relatDataType, "bd") && !HRStringUtils.equals(relatDataType, "org")) {
            // 说明不是基础数据
            return Lists.newArrayList(mainDyna.get(propKey));
        }
        // propKey is looked up in the entity's field metadata to choose between single and multi
        // basedata reading.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if (property == null) {
            return null;
        }

        if (property instanceof BasedataProp) {
            // 单选基础资料
            Object value = mainDyna.get(propKey + ".id");
            return Lists.newArrayList(value);
        }
        if (property instanceof MulBasedataProp) {
            // 多选基础资料
            DynamicObjectCollection valDynaColl = mainDyna.getDynamicObjectCollection(propKey);
            return valDynaColl.stream().map(dyna -> dyna.get("fbasedataid_id")).collect(Collectors.toList());
        }

        return null;
    }

    // 根据主参数ruleParamId，找出关联子参数集合(多个)
    private static List<DynaRuleParam> getRelatedRuleParams(Long mainRuleParamId, Set<Long> schemeRuleParamIds, Map<Long, DynaRuleParam> allRuleParamMap) {
        // Scans only the scheme's parameters, so related parameters outside this scheme are never
        // computed.
        List<DynaRuleParam> ruleParams = Lists.newArrayListWithCapacity(16);
        for (Long ruleParamId : schemeRuleParamIds) {
            DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);
            if (dynaRuleParam != null) {
                if (dynaRuleParam.getIsRelatParam()
                        && Objects.equals(dynaRuleParam.getRelatRuleParamId(), mainRuleParamId)) {
                    ruleParams.add(dynaRuleParam);
                }
            }
        }
        return ruleParams;
    }

    /**
     * Splits a dotted path and walks the nested bill map from its first segment. For example,
     * 'entryentity.emp' with type bd on {entryentity: [{emp: {id: 5}}]} walks the list, reads emp
     * from each row and returns [5].
     */
    private static Object getValue(String proKey, Map<String, Object> originData, String type) {
        String[] split = proKey.split("\\.");
        return getValue(originData.get(split[0]), split, 0, type);
    }

    /**
     * Recursive step in which bizValue is the value at segment index. At the last segment the
     * value is returned, reduced to ids for bd and org. Otherwise a list is walked element by
     * element, so each entry level adds one list layer, and a map is followed by the next segment.
     * Any other value, including null, gives null.
     */
    private static Object getValue(Object bizValue, String[] filedSplit, int index, String type) {
        Object result = null;
        if (index == filedSplit.length - 1) {
            // 基础资料/组织类型取id
            if ("bd".equals(type) || "org".equals(type)) {
                // 多选
                if (bizValue instanceof List) {
                    List<Map<String, Object>> mulCol = (List<Map<String, Object>>) bizValue;
                    List<Object> idList = Lists.newArrayListWithExpectedSize(mulCol.size());
                    // A multi-select value is a list of maps, and each item contributes its
                    // fbasedataid_id.
                    for (Map<String, Object> map : mulCol) {
                        idList.add(map.get("fbasedataid_id"));
                    }
                    bizValue = idList;
                } else if (bizValue instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) bizValue;
                    // A single basedata map yields its boid when present, else its id.
                    Object id = map.get("boid");
                    bizValue = id == null ? map.get("id") : id;
                }
            }
            return bizValue;
        }
        String propKey = filedSplit[index + 1];
        if (bizValue instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) bizValue;
            result = Lists.newArrayListWithExpectedSize(list.size());
            index += 1;
            for (Map<String, Object> map : list) {
                Object value = getValue(map.get(propKey), filedSplit, index, type);
                ((List<Object>) result).add(value);
            }
        } else if (bizValue instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) bizValue;
            index += 1;
            result = getValue(map.get(propKey), filedSplit, index, type);
        }
        return result;
    }

    /**
     * 收集单据中位于分录内的属性
     * map的key是属性名，value是该属性所属的分录标识集合
     */
    private static Map<String, List<String>> loadMetaField(String entityNum) {
        // The result maps a field name to the names of the entries that own a field of that name.
        // It is collected over the bill and, recursively, its basedata and entry sub-types, so a
        // name used in two entries maps to both.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        Map<String, List<String>> entryNumMap = Maps.newHashMapWithExpectedSize(allFields.size());

        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty value = entry.getValue();
            addEntryKey(value, entryNumMap);

        }
        return entryNumMap;
    }

    /**
     * Records the property under its owning entry when its parent is an entry type, then recurses
     * into basedata complex types and entry item types. Properties of any other kind are not
     * descended into.
     */
    private static void addEntryKey(IDataEntityProperty property, Map<String, List<String>> entryNumMap) {
        if (property.getParent() instanceof EntryType) {
            List<String> entryNumList = entryNumMap.getOrDefault(property.getName(), Lists.newArrayListWithExpectedSize(3));
            entryNumList.add(property.getParent().getName());
            entryNumMap.put(property.getName(), entryNumList);
        }
        if (property instanceof BasedataProp) {
            IDataEntityType complexType = ((BasedataProp) property).getComplexType();
            DataEntityPropertyCollection properties = complexType.getProperties();
            for (IDataEntityProperty sonProperty : properties) {
                addEntryKey(sonProperty, entryNumMap);
            }


        } else if (property instanceof EntryProp) {
            DynamicObjectType dynamicObjectType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            for (IDataEntityProperty sonProperty : properties) {
                addEntryKey(sonProperty, entryNumMap);
            }
        }
    }


    /**
     * Inserts the owning entry name before each path segment that lives in an entry, so the path
     * matches the nested map from serializeToMap. For example, with {emp: [entryentity]},
     * 'emp.name' becomes 'entryentity.emp.name'. A segment not in the map is kept as is.
     */
    private static String getNewPropKey(String oldKey, Map<String, List<String>> entryNumMap) {
        String[] split = oldKey.split("\\.");
        List<String> keyList = Lists.newArrayListWithExpectedSize(split.length);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(entryNumMap.size());
        for (String propKey : split) {
            List<String> entryNumList = entryNumMap.get(propKey);
            Integer count = countMap.get(propKey) == null ? 0 : countMap.get(propKey);
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(entryNumList)) {
                // When the same segment repeats within one path, the first entry name is removed
                // so the next one is used: x owned by [e1, e2] in 'x.y.x' gives 'e1.x.y.e2.x'. The
                // removal changes the list inside entryNumMap itself, so it persists for later
                // paths in the same call.
                if (count > 0) {
                    entryNumList.remove(0); // 之前用过的entry要删掉
                }
                if (!entryNumList.isEmpty()) {
                    keyList.add(entryNumList.get(0));
                    countMap.put(propKey, ++count); // 记录这个entry用过几次
                }
            }
            keyList.add(propKey);
        }
        return String.join(".", keyList);
    }

    /**
     * 非普通模型的基础资料参数值需要把id转为boid
     */
    private static void fillBoId(Map<Long, String> conditionMap, Map<String, DynamicObject> paramMap,
                                 Map<Long, List<Map<String, Object>>> bizDataMap) {
        // 先找出字段和底层实体的对应
        Map<String, String> fieldBaseEntityMap = Maps.newHashMapWithExpectedSize(paramMap.size());
        // First pass: for each bd or org parameter used in a condition, find the base entity
        // (haos_adminorghr for org, the parameter's entity type otherwise). The entity is kept
        // only when HisModelController reports a template other than COMMON_TPL, and only the kept
        // parameters have their ids converted.
        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
            if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(),
                    PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn != null) {
                    String suitType = paramDyn.getString("datatype");
                    // 多选/单选基础参数
                    if ("bd".equals(suitType) || "org".equals(suitType)) {
                        // 如果是行政组织，要特殊处理
                        String baseEntityNum;
                        if ("org".equals(suitType)) {
                            baseEntityNum = "haos_adminorghr";
                        } else {
                            baseEntityNum = paramDyn.getString("entitytype.number");
                        }
                        String type = HisModelController.getInstance().entityInhRelation(baseEntityNum);
                        if (!EnumEntityTpl.COMMON_TPL.getNumber().equals(type)) {
                            fieldBaseEntityMap.put(param, baseEntityNum);
                        }
                    }
                }
            }
        }

        // Second pass: gathers every Long value of those parameters across all rows, per base
        // entity, so each entity is queried once however many parameters use it.
        if (!fieldBaseEntityMap.isEmpty()) {
            // 分别把需要填充fid和boid放到一个集合中
            Map<String, Set<Long>> fIdMap = Maps.newHashMapWithExpectedSize(10);
            for (Map.Entry<String, String> entry : fieldBaseEntityMap.entrySet()) {
                String baseEntityNum = entry.getValue();
                Set<Long> fidSet = Sets.newHashSetWithExpectedSize(bizDataMap.size());
                for (Map.Entry<Long, List<Map<String, Object>>> sonEntry : bizDataMap.entrySet()) {
                    addFId(fidSet, entry.getKey(), sonEntry.getValue());
                }
                Set<Long> allFidSet = fIdMap.get(baseEntityNum);
                if (allFidSet != null) {
                    allFidSet.addAll(fidSet);
                } else {
                    allFidSet = fidSet;
                }
                fIdMap.put(baseEntityNum, allFidSet);
            }

            // 每种实体的fid对应的boid放到一个map中
            Map<String, Map<Long, Long>> baseEntityBoIdMap = Maps.newHashMapWithExpectedSize(fIdMap.size());
            for (Map.Entry<String, Set<Long>> entry : fIdMap.entrySet()) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entry.getKey());
                // Reads id and boid for the collected ids. An id with no record gets no mapping
                // and stays unchanged in the rows.
                DynamicObject[] results = serviceHelper.queryOriginalArray("id,boid",
                        new QFilter[]{
                                new QFilter("id", "in", entry.getValue())
                        });
                Map<Long, Long> boIdMap = Arrays.stream(results)
                        .collect(Collectors.toMap(rs -> rs.getLong("id"), rs -> rs.getLong("boid")));
                baseEntityBoIdMap.put(entry.getKey(), boIdMap);
            }
            // 遍历把对应的fid用boid填充
            for (Map.Entry<String, String> entry : fieldBaseEntityMap.entrySet()) {
                // Third pass: writes boids in place. Only single Long values are replaced; list
                // values of multi-select parameters are left as they are.
                String baseEntityNum = entry.getValue();
                Map<Long, Long> boIdMap = baseEntityBoIdMap.get(baseEntityNum);
                for (Map.Entry<Long, List<Map<String, Object>>> sonEntry : bizDataMap.entrySet()) {
                    fillBoId(boIdMap, entry.getKey(), sonEntry.getValue());
                }
            }
        }

    }

    /**
     * Adds every Long value of param in the rows to fidSet. Key presence is tested on the first
     * row only; a null or empty row list adds nothing.
     */
    private static void addFId(Set<Long> fidSet, String param, List<Map<String, Object>> bizDataMap) {
        // 先判断map是否包含key，不包含说明它不是以当前entity来做直接取数的
        if (kd.bos.orm.util.CollectionUtils.isEmpty(bizDataMap)) {
            return;
        } else {
            if (!bizDataMap.get(0).containsKey(param)) {
                return;
            }
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            // Only Long values are collected, so lists and other types are ignored here.
            if (bizValue instanceof Long) {
                fidSet.add((Long) bizValue);
            }
        }
    }

    /**
     * Replaces each Long value of param in the rows with its boid from boIdMap; a value with no
     * boid keeps its id. Uses the same first-row key check as addFId.
     */
    private static void fillBoId(Map<Long, Long> boIdMap, String param, List<Map<String, Object>> bizDataMap) {
        // 先判断map是否包含key，不包含说明它不是以当前entity来做直接取数的
        if (kd.bos.orm.util.CollectionUtils.isEmpty(bizDataMap)) {
            return;
        } else {
            if (!bizDataMap.get(0).containsKey(param)) {
                return;
            }
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            if (bizValue instanceof Long) {
                Long boId = boIdMap.get(bizValue);
                if (boId != null) {
                    bizData.put(param, boId);
                }
            }
        }
    }

    /**
     * 处理包含下级条件，将条件和参数值中的行政组织id转成longnumber
     */
    private static void replaceOrgLongNum(Map<Long, String> conditionMap, Map<String, DynamicObject> paramMap,
                                          Map<Long, List<Map<String, Object>>> bizDataMap) {
        // Collects org ids from both sides: the comma-separated values of every 'containsub'
        // (contains subordinates) condition, and the row values of the parameters those conditions
        // use.
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<String> fieldKeySet = Sets.newHashSetWithExpectedSize(paramMap.size());
        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
            if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(),
                    PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn != null) {
                    // Only conditions whose parameter is in paramMap and whose operator is
                    // 'containsub' are converted; other conditions keep their values.
                    String operators = permConditionInfo.getOperators();
                    if ("containsub".equals(operators)) {
                        // 如果是包含下级，收集条件中的组织id
                        String[] split = permConditionInfo.getValue().split(",");
                        // Each comma-separated piece is parsed as a long; for example, '100,200'
                        // adds 100 and 200.
                        for (String s : split) {
                            orgIdSet.add(Long.parseLong(s));
                        }
                        fieldKeySet.add(param);
                    }
                }
            }

        }
        if (!fieldKeySet.isEmpty()) {
            // 收集参数值中的组织id
            for (String fieldKey : fieldKeySet) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : bizDataMap.entrySet()) {
                    addOrgId(orgIdSet, entry.getValue(), fieldKey);
                }
            }
        }

        // One batch call to the haos service for all collected ids, with the current date and
        // true. The result is keyed by org id as a string, and each value map supplies
        // 'longnumber'.
        Map<String, Map<String, Object>> results = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery",
                new Object[]{Lists.newArrayList(orgIdSet), new Date(), true});
        // 将数据对应规则集填充
        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
            // Every non-empty condition is parsed and written back as JSON, including those
            // without 'containsub', so the engine gets the reserialized string.
            if (HRStringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(),
                    PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn != null) {
                    String operators = permConditionInfo.getOperators();
                    if ("containsub".equals(operators)) {
                        // 如果是包含下级，填充组织成员范围为longnumber
                        String[] split = permConditionInfo.getValue().split(",");
                        List<String> appendList = Lists.newArrayListWithExpectedSize(split.length);
                        for (String s : split) {
                            Map<String, Object> map = results.get(s);
                            if (map != null) {
                                appendList.add((String) map.get("longnumber"));
                            }
                        }
                        // For example, '100,200' becomes the long numbers returned for 100 and
                        // 200, joined by commas. An id missing from the result is dropped, so the
                        // condition can end up with fewer values or an empty string.
                        permConditionInfo.setValue(String.join(",", appendList));
                    }
                }
            }
            // 转json
            conditionMap.put(entry.getKey(), SerializationUtils.toJsonString(ruleConditionInfo));
        }
        // Row values are converted with the same service result, so the engine compares long
        // numbers with long numbers.
        if (!fieldKeySet.isEmpty()) {
            // 遍历把对应的fieldKey用orgLongNum填充
            for (String fieldKey : fieldKeySet) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : bizDataMap.entrySet()) {
                    replaceOrgId(results, entry.getValue(), fieldKey);
                }
            }
        }

    }

    /**
     * Adds each Long value of param, or each element of a list value, to orgIdSet, with the same
     * first-row key check as addFId.
     */
    private static void addOrgId(Set<Long> orgIdSet, List<Map<String, Object>> bizDataMap, String param) {
        // 先判断map是否包含key，不包含说明它不是以当前entity来做直接取数的
        if (kd.bos.orm.util.CollectionUtils.isEmpty(bizDataMap)) {
            return;
        } else {
            if (!bizDataMap.get(0).containsKey(param)) {
                return;
            }
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            if (bizValue instanceof List) {
                // 多选
                List<Object> list = (List<Object>) bizValue;
                for (Object id : list) {
                    orgIdSet.add((Long) id);
                }
            } else if (bizValue instanceof Long) {
                orgIdSet.add((Long) bizValue);
            }
        }
    }

    /**
     * Turns a single Long into its long number and a list into a list of long numbers. An id
     * without a result is kept as it is for a single value but dropped from a list.
     */
    private static void replaceOrgId(Map<String, Map<String, Object>> results, List<Map<String, Object>> bizDataMap,
                                     String param) {
        // 先判断map是否包含key，不包含说明它不是以当前entity来做直接取数的
        if (kd.bos.orm.util.CollectionUtils.isEmpty(bizDataMap)) {
            return;
        } else {
            if (!bizDataMap.get(0).containsKey(param)) {
                return;
            }
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            if (bizValue instanceof List) {
                // 多选
                List<Object> list = (List<Object>) bizValue;
                List<String> longNumberList = Lists.newArrayListWithExpectedSize(list.size());
                for (Object id : list) {
                    Map<String, Object> orgMap = results.get(id.toString());
                    if (orgMap != null) {
                        longNumberList.add((String) orgMap.get("longnumber"));
                    }
                }
                bizData.put(param, longNumberList);
            } else if (bizValue instanceof Long) {
                // 单选
                Map<String, Object> orgMap = results.get(bizValue.toString());
                if (orgMap != null) {
                    bizData.put(param, orgMap.get("longnumber"));
                }
            }
        }
    }

}
