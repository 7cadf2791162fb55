/*
 * Builds the lookups and helpers that dynamic permission consumption uses to call an external API.
 * Publisher data source records are read from hrcs_dynapublisherds, either as plain descriptors or
 * joined with their API deployment in hrcs_apideploy. The joined form yields each data source's
 * API coordinates and its input parameters, ordered by seq. A caller then fills each parameter
 * from change info, person info or a constant default, invokes the microservice with the resulting
 * array, and can filter the returned rows by business status. All methods are static and share no
 * state beyond the logger.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaApiInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaPublisherDs;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 动态权限公共逻辑
 *
 */
@ExcludeFromJacocoGeneratedReport
public class DynaPermCommonService {
    private static final Log LOGGER = LogFactory.getLog(DynaPermCommonService.class);

    /**
     * 根据发布动态查询组件id, 查询组件信息map
     */
    public static Map<Long, DynaPublisherDs> getPublisherDsByIds(Set<Long> publisherDsIds) {
        HRBaseServiceHelper publisherDsHelper = new HRBaseServiceHelper("hrcs_dynapublisherds");
        DynamicObject[] publisherDsDynaArr = publisherDsHelper.queryOriginalArray(
                "id," +
                        "number," +
                        "sourceclassify," +
                        "apisource.id," +
                        "apisource.type," +
                        "entitytype.number",
                new QFilter[]{
                        new QFilter("id", "in", publisherDsIds)
                });
        Map<Long, DynaPublisherDs> publisherDsMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject publisherDsDyna : publisherDsDynaArr) {
            DynaPublisherDs dynaPublisherDs = new DynaPublisherDs();
            dynaPublisherDs.setId(publisherDsDyna.getLong("id"));
            dynaPublisherDs.setNumber(publisherDsDyna.getString("number"));
            String sourceClassify = publisherDsDyna.getString("sourceclassify");
            dynaPublisherDs.setSourceClassify(sourceClassify);
            // The API fields are read only for "2" rows and the entity number only for "1" rows,
            // so the other side stays unset on the descriptor.
            if (HRStringUtils.equals(sourceClassify, "2")) {
                dynaPublisherDs.setApiSourceId(publisherDsDyna.getLong("apisource.id"));
                dynaPublisherDs.setApiType(publisherDsDyna.getString("apisource.type"));
            } else if (HRStringUtils.equals(sourceClassify, "1")) {
                dynaPublisherDs.setEntityNumber(publisherDsDyna.getString("entitytype.number"));
            }
            publisherDsMap.put(dynaPublisherDs.getId(), dynaPublisherDs);
        }
        return publisherDsMap;

    }

    /**
     * 根据发布动态查询api入参信息
     */
    public static Map<Long, DynaApiInfo> getApiInParamInfoByPublisherDs(Set<Long> publisherDsIds) {
        HRBaseServiceHelper publisherDsHelper = new HRBaseServiceHelper("hrcs_dynapublisherds");
        DynamicObject[] publisherDsDynaArr = publisherDsHelper.query(
                "id," +
                        "sourceclassify," +
                        "apisource.id," +
                        "paramentry.apifieldkey," +
                        "paramentry.seq," +
                        "paramentry.inputparamentryid",
                new QFilter[]{
                        new QFilter("id", "in", publisherDsIds)
                });

        Set<Long> apiIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject publisherDsDyna : publisherDsDynaArr) {
            // Only "2" (API-sourced) data sources contribute ids, so the second query never loads
            // deployments for entity-sourced rows.
            if (HRStringUtils.equals(publisherDsDyna.getString("sourceclassify"),
                    "2")) {
                apiIds.add(publisherDsDyna.getLong("apisource.id"));
            }
        }
        HRBaseServiceHelper apiHelper = new HRBaseServiceHelper("hrcs_apideploy");
        DynamicObject[] apiDynaArr = apiHelper.query("id," +
                        "type," +
                        "bizcloud.number," +
                        "bizapp.number," +
                        "bizapp.isv," +
                        "service," +
                        "method," +
                        "inputentryentity.id," +
                        "inputentryentity.inputfieldtype," +
                        "inputentryentity.inputfielddefault," +
                        "inputentryentity.seq",
                new QFilter[]{
                        new QFilter("id", "in", apiIds)
                });
        // Indexes the deployments by id so each data source can find its API in constant time
        // instead of rescanning the array.
        Map<Long, DynamicObject> apiDynaMap = Maps.newHashMapWithExpectedSize(16);
        Arrays.stream(apiDynaArr).forEach(dyna -> {
            DynamicObject object = apiDynaMap.put(dyna.getLong("id"), dyna);
        });

        Map<Long, DynaApiInfo> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyna : publisherDsDynaArr) {
            DynaApiInfo dynaApiInfo = new DynaApiInfo();
            dynaApiInfo.setPublisherDsId(dyna.getLong("id"));
            Long apiId = dyna.getLong("apisource.id");
            dynaApiInfo.setApiSourceId(apiId);

            DynamicObject apiDyna = apiDynaMap.get(apiId);
            // Maps the API's input entry ids to their rows. The map stays empty when no deployment
            // was found, which makes every parameter entry below fall into the skip branch.
            Map<Long, DynamicObject> inParamEntryDynaMap = Maps.newHashMapWithExpectedSize(16);
            if (apiDyna != null) {
                dynaApiInfo.setType(apiDyna.getString("type"));
                dynaApiInfo.setCloudNumber(apiDyna.getString("bizcloud.number"));
                dynaApiInfo.setAppNumber(apiDyna.getString("bizapp.number"));
                dynaApiInfo.setIsv(apiDyna.getString("bizapp.isv"));
                dynaApiInfo.setServiceClass(apiDyna.getString("service"));
                dynaApiInfo.setMethod(apiDyna.getString("method"));
                for (DynamicObject inParamEntryDyna : apiDyna.getDynamicObjectCollection("inputentryentity")) {
                    inParamEntryDynaMap.put(inParamEntryDyna.getLong("id"), inParamEntryDyna);
                }
            }
            LOGGER.info("DynaPermMsgConsumer getApiInParamInfoByDs apiId:{},inParamEntryDynaMap:{}",
                    apiId, inParamEntryDynaMap);
            List<DynaApiInParam> apiInParams = Lists.newArrayListWithExpectedSize(16);
            DynamicObjectCollection paramEntry = dyna.getDynamicObjectCollection("paramentry");
            LOGGER.info("DynaPermMsgConsumer getApiInParamInfoByDs apiId:{},dsParamEntry:{}",
                    apiId, paramEntry);
            for (DynamicObject entryDyna : paramEntry) {
                DynaApiInParam inParam = new DynaApiInParam();
                // The data source's parameter entry points at an API input entry by id; type,
                // default and seq all come from that API entry, not from the data source.
                inParam.setInParamEntryId(entryDyna.getLong("inputparamentryid"));
                inParam.setSrcFieldKey(entryDyna.getString("apifieldkey"));
                DynamicObject inParamEntryDyna = inParamEntryDynaMap.get(entryDyna.getLong("inputparamentryid"));
                // A parameter whose API input entry no longer exists is logged and left out, so
                // the list can be shorter than the data source's parameter entries.
                if (Objects.isNull(inParamEntryDyna)) {
                    LOGGER.warn("DynaPermMsgConsumer getApiInParamInfoByDs apiinput entryid not exist!!!! apiId:{},entryid:{}",
                            apiId, entryDyna.getLong("inputparamentryid"));
                    continue;
                }
                inParam.setInParamType(inParamEntryDyna.getString("inputfieldtype"));
                inParam.setInParamDefault(inParamEntryDyna.getString("inputfielddefault"));
                inParam.setSeq(inParamEntryDyna.getInt("seq"));
                apiInParams.add(inParam);
            }

            // Sorts ascending by the API input entry's seq. For example, seq values 3, 1, 2 become
            // 1, 2, 3, which gives the positional order that invokeMservice's argument array is
            // expected to follow.
            Collections.sort(apiInParams, new Comparator<DynaApiInParam>() {
                @Override
                public int compare(DynaApiInParam o1, DynaApiInParam o2) {
                    return o1.getSeq().compareTo(o2.getSeq());
                }
            });
            dynaApiInfo.setApiInParams(apiInParams);
            result.put(dynaApiInfo.getPublisherDsId(), dynaApiInfo);
        }
        LOGGER.info("DynaPermMsgConsumer getApiInParamInfoByDs,publisherDsIds:{},apiIds:{},apiInfoMap:{}",
                publisherDsIds, apiIds, result);
        return result;
    }

    /**
     * 调用mservice
     */
    public static Object invokeMservice(String cloudNumber, String appNumber, DynaApiInfo apiInfo, Object[] invokeParamArr) {
        // Chooses the call helper by the API's isv value: the one literal checked here goes to
        // invokeBizService, and every other value, including null, goes to invokeService. Both
        // calls receive the same cloud, app, service class, method and arguments.
        if ("kingdee".equals(apiInfo.getIsv())) {
            return HRMServiceHelper.invokeBizService(cloudNumber, appNumber,
                    apiInfo.getServiceClass(), apiInfo.getMethod(), invokeParamArr);
        } else {
            return HRMServiceHelper.invokeService(cloudNumber, appNumber,
                    apiInfo.getServiceClass(), apiInfo.getMethod(), invokeParamArr);
        }
    }

    /**
     * 根据fieldkey获取调用api的入参值
     */
    public static Object getApiInParamValueByFieldKey(DynaApiInParam apiInParam, ChgInfoResult chgInfoResult, PersonInfo personInfo, Long depId) {
        String srcFieldKey = apiInParam.getSrcFieldKey();
        if (HRStringUtils.isNotEmpty(srcFieldKey)) {
            switch (srcFieldKey) {
                case "billId":
                    return chgInfoResult.getBillId();
                case "billNo":
                    return chgInfoResult.getBillNo();
                case "billSource":
                    return chgInfoResult.getBillSource();
                case "effectTime":
                    return chgInfoResult.getEffectTime();
                case "hrpi_employee.boid":
                    return personInfo.getEmployeeId();
                case "hrpi_cmpemp.boid":
                    return chgInfoResult.getCmpempId();
                case "hrpi_depemp.boid":
                    return depId;
                case "hrpi_person.boid":
                    return personInfo.getPersonId();
                // An unrecognized key falls out of the switch and reaches the final return null.
                default:
            }
        } else {
            //常量
            String defaultValue = apiInParam.getInParamDefault();
            if (HRStringUtils.isNotEmpty(defaultValue)) {
                String inParamType = apiInParam.getInParamType();
                // Only Long and String constants are produced; any other declared type, or an
                // empty default, returns null.
                if (HRStringUtils.equals(inParamType, "java.lang.Long")) {
                    // One trailing L or l is dropped before parsing, so "100L" becomes 100. A
                    // default that is still not numeric makes Long.parseLong throw
                    // NumberFormatException.
                    if (defaultValue.endsWith("L") || defaultValue.endsWith("l")) {
                        defaultValue = defaultValue.substring(0, defaultValue.length() - 1);
                    }
                    return Long.parseLong(defaultValue);
                } else if (HRStringUtils.equals(inParamType, "java.lang.String")) {
                    return defaultValue;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * object转为string
     */
    public static String objectToString(Object obj) {
        if (Objects.isNull(obj)) {
            return "";
        }
        return obj.toString();
    }

    /**
     * 有效数据过滤： 只保留业务状态为1的数据
     */
    public static List<Map<String, Object>> trimBusinessStatus(List<Map<String, Object>> mserviceResultList) {
        if (CollectionUtils.isEmpty(mserviceResultList)) {
            return mserviceResultList;
        }
        //首条数据不含业务状态字段时不过滤
        Map<String, Object> firstData = mserviceResultList.get(0);
        if (!firstData.containsKey("businessstatus")
                && !firstData.containsKey("hspm_ermanfile.businessstatus")) {
            return mserviceResultList;
        }
        List<Map<String, Object>> trimedResultList = Lists.newArrayListWithExpectedSize(mserviceResultList.size());
        for (Map<String, Object> mserviceResult : mserviceResultList) {
            // The hspm_ermanfile.businessstatus key takes priority and businessstatus is only the
            // fallback. For example, a row with businessstatus "1" and no ermanfile value is kept,
            // while a row with ermanfile status "0" is dropped whatever its plain status is. Both
            // values are cast to String, so a non-string value under either key throws
            // ClassCastException.
            String businessStatus = (String) mserviceResult.get("hspm_ermanfile.businessstatus");
            if (HRStringUtils.isEmpty(businessStatus)) {
                businessStatus = (String) mserviceResult.get("businessstatus");
            }
            if (HRStringUtils.equals(businessStatus, "1")) {
                trimedResultList.add(mserviceResult);
            }
        }
        return trimedResultList;
    }
}
