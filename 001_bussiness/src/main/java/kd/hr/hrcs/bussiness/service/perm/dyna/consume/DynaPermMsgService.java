/*
 * Turns a consumed message record and its change payload into the beans that the
 * dynamic-permission consumer works with. buildConsumeContextByMsg looks up the subscriber's
 * publisher id and the message-center id by number. chgInfoMap2Result unpacks the change map into
 * business-object ids and the linked system user. getSceneByPublisherId and
 * queryAssignDynaObjectByPublisherId take that publisher id. dynaObject2DataSourceBean flattens a
 * data-source record into a DynaDs, and calDsPersonList resolves that bean's person items against
 * the bill. Both data-source lookups share one static helper bound to hrcs_dynadatasource.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.PersonService;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.ChgInfoResult;
import kd.hr.hrcs.common.model.perm.dyna.DynaDs;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPerson;
import kd.hr.hrcs.common.model.perm.dyna.DynaDsPersonItem;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScene;

@ExcludeFromJacocoGeneratedReport
public class DynaPermMsgService {

    private static final Log LOGGER = LogFactory.getLog(DynaPermMsgService.class);

    /**
     * Shared by the assign lookup and the cancel lookup, so both read the same data-source entity.
     */
    private static final HRBaseServiceHelper DYNA_DS_HELPER = new HRBaseServiceHelper("hrcs_dynadatasource");


    /**
     * Each call runs two database lookups: the subscriber number gives the publisher id, and the
     * message number gives the message-center id. The validate-time switch is read once here, so
     * the context keeps whatever setting was in force when it was built.
     */
    public static DynaPermConsumeContext buildConsumeContextByMsg(DynamicObject msgDyna) {
        DynaPermConsumeContext context = new DynaPermConsumeContext();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        context.setEnableValidateTime(enableValidateTime);

        String subscriberNumber = msgDyna.getString("msgsubno");
        Long publisherId = getPublishId(subscriberNumber);
        Long msgId = getMsgCenterId(msgDyna.getString("number"));
        context.setMsgNumber(msgDyna.getString("number"));
        context.setMsgName(msgDyna.getString("name"));
        context.setSubscriberNumber(subscriberNumber);
        context.setPublisherId(publisherId);
        context.setMsgId(msgId);
        // Copies the trace id of the current request into the context.
        context.setTraceId(RequestContext.get().getTraceId());
        return context;
    }


    /**
     * The casts require billId to be a Long and billSource and billNo to be Strings; a value of
     * another type throws ClassCastException. Each of the four sub-maps is optional, and a missing
     * one leaves its ids null in the result.
     */
    public static ChgInfoResult chgInfoMap2Result(Map<String, Object> chgInfoMap) {
        ChgInfoResult chgInfoResult = new ChgInfoResult();

        Long billId = (Long) chgInfoMap.get("billId");
        String billEntityNumber = (String) chgInfoMap.get("billSource");
        String billNo = (String) chgInfoMap.get("billNo");

        chgInfoResult.setBillId(billId);
        chgInfoResult.setBillSource(billEntityNumber);
        chgInfoResult.setBillNo(billNo);

        // Example: a depemp map of boid 10L, vid 11L and chgmode "2" gives depempId 11. Any other
        // chgmode, or a missing one, keeps 10.
        Map<String, Object> depemp = (Map<String, Object>) chgInfoMap.get("hrpi_depemp");
        if (Objects.nonNull(depemp)) {
            Long depEmpId = (Long) depemp.get("boid");
            String chgMode = (String) depemp.get("chgmode");
            if (HRStringUtils.equals(chgMode, "2")) {
                // 变更模式为2时改用vid作为任职经历id
                depEmpId = (Long) depemp.get("vid");
            }
            chgInfoResult.setDepempId(depEmpId);
        }
        Map<String, Object> employee = (Map<String, Object>) chgInfoMap.get("hrpi_employee");
        if (Objects.nonNull(employee)) {
            Long employeeId = (Long) employee.get("boid");
            chgInfoResult.setEmployeeId(employeeId);
        }
        Map<String, Object> person = (Map<String, Object>) chgInfoMap.get("hrpi_person");
        if (Objects.nonNull(person)) {
            Long personId = (Long) person.get("boid");
            chgInfoResult.setPersonId(personId);
            // 补充个人id与userId的关联性
            Long sysUserId = (Long) PermFileSyncServiceHelper.getSysUserId(personId);
            // The user id is looked up per call from the person id, so it stays null whenever
            // hrpi_person is absent.
            chgInfoResult.setUserId(sysUserId);
        }
        Map<String, Object> cmpemp = (Map<String, Object>) chgInfoMap.get("hrpi_cmpemp");
        if (Objects.nonNull(cmpemp)) {
            Long cmpempId = (Long) cmpemp.get("boid");
            chgInfoResult.setCmpempId(cmpempId);
        }
        LOGGER.info("DynaPermMsgConsumer chgInfoMap2ApiParam result:{}", chgInfoResult);
        return chgInfoResult;
    }

    /**
     * A new helper is created on every call. Only an enabled scene whose msgpublisher equals the
     * given id can match. A null return means no scene is configured, and callers have to check
     * for it.
     */
    public static DynaScene getSceneByPublisherId(Long publisherId) {
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
        DynamicObject sceneDyn = sceneHelper.queryOne(
                new QFilter[]{new QFilter("msgpublisher", QCP.equals, publisherId)
                        , new QFilter("enable", QCP.equals, "1")});
        if (Objects.isNull(sceneDyn)) {
            LOGGER.info("DynaPermMsgConsumer getSceneByPublisherId sceneDyn is empty , code return");
            return null;
        }
        return new DynaScene(sceneDyn.getLong("id"),sceneDyn.getString("number"));
    }

    /**
     * Returns the whole data-source object rather than selected fields, because
     * dynaObject2DataSourceBean later reads its paramentry and personentry collections from it.
     */
    public static DynamicObject queryAssignDynaObjectByPublisherId(Long publisherId) {
        return DYNA_DS_HELPER.loadDynamicObject(
                new QFilter[]{new QFilter("msgpublisher", QCP.equals, publisherId)
                        , new QFilter("enable", QCP.equals, "1")});
    }

    /**
     * Not filtered by publisher: any enabled record flagged iscancelds can be returned, whatever
     * message arrived.
     */
    public static DynamicObject queryCancelDynaObject() {
        return DYNA_DS_HELPER.loadDynamicObject(
                new QFilter[]{new QFilter("iscancelds", QCP.equals, "1")
                        , new QFilter("enable", QCP.equals, "1")});
    }

    /**
     * Person items of class "2" take the depemp id from the change result with type "4". All other
     * classes read the referenced id from the bill field named by propKey and use the type
     * resolved in dynaObject2DataSourceBean. Items whose PersonInfo has no usable user id are
     * dropped, so the list can be shorter than the items, or empty. dynaObject2DataSourceBean sets
     * the person item list only for a non-cancel data source.
     */
    public static List<DynaDsPerson> calDsPersonList(DynaDs assignDs, ChgInfoResult chgInfoResult, DynamicObject billDyna) {
        List<DynaDsPerson> dsPersonList = Lists.newArrayListWithExpectedSize(16);
        for (DynaDsPersonItem dsPersonItem : assignDs.getPersonItemList()) {
            DynaDsPerson dsPerson = new DynaDsPerson();
            dsPerson.setPersonItemId(dsPersonItem.getPersonItemId());
            if (HRStringUtils.equals(dsPersonItem.getPersonClass(), "2")) {
                // 赋予匹配人员
                dsPerson.setPersonType("4");
                dsPerson.setUserOrDepId(chgInfoResult.getDepempId());
            } else {
                // 查询业务单据中的人员信息
                Long personId = billDyna.getLong(dsPersonItem.getPropKey() + ".id");
                dsPerson.setPersonType(dsPersonItem.getPersonType());
                dsPerson.setUserOrDepId(personId);
            }
            PersonInfo personInfo = PersonService.getPersonInfo(dsPerson.getUserOrDepId(), dsPerson.getPersonType());
            // A user id of 0 counts as missing, just like null.
            if (Objects.isNull(personInfo.getUserId()) || Objects.equals(personInfo.getUserId(), 0L)) {
                LOGGER.info("DynaPermMsgConsumer calDsPersonList userId is null,do not deal. personInfo={}", personInfo);
                continue;
            }
            dsPerson.setPersonInfo(personInfo);
            dsPersonList.add(dsPerson);
        }
        return dsPersonList;
    }


    /**
     * Returns null for a null record. Every param entry copies its ids and modes. Only fetch mode
     * "1" also sets a propKey, and the fetch source picks where that propKey comes from.
     * billEntityNumber matters only for fetch source "1".
     */
    public static DynaDs dynaObject2DataSourceBean(DynamicObject dsDyn, String billEntityNumber) {
        if (Objects.isNull(dsDyn)) {
            return null;
        }
        DynaDs dsBean = new DynaDs();
        boolean isCancelDs = dsDyn.getBoolean("iscancelds");
        dsBean.setCancelDs(isCancelDs);
        dsBean.setId(dsDyn.getLong("id"));
        dsBean.setNumber(dsDyn.getString("number"));
        DynamicObjectCollection paramEntry = dsDyn.getDynamicObjectCollection("paramentry");
        List<DynaDsParam> paramList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject paramEntryDyna : paramEntry) {
            DynaDsParam dynaDsParam = new DynaDsParam();
            dynaDsParam.setRuleParamId(paramEntryDyna.getLong("ruleparam.id"));
            String fetchMode = paramEntryDyna.getString("fetchmode");
            String fetchSource = paramEntryDyna.getString("fetchsource");
            dynaDsParam.setFetchMode(fetchMode);
            dynaDsParam.setFetchSource(fetchSource);
            dynaDsParam.setPublisherDsId(paramEntryDyna.getLong("publisherds.id"));
            dynaDsParam.setApiSourceId(paramEntryDyna.getLong("publisherds.apisource.id"));
            dynaDsParam.setFormulaId(paramEntryDyna.getLong("dynaformula.id"));
            // Example: fetchMode "1" and fetchSource "1", with sub-entries for entity types A and
            // B, and billEntityNumber B, gives B's paramentity_propkey. If no sub-entry matches,
            // propKey stays unset.
            if (HRStringUtils.equals(fetchMode, "1")) {
                if (HRStringUtils.equals(fetchSource, "2")) {
                    dynaDsParam.setPropKey(paramEntryDyna.getString("param_propkey"));
                } else if (HRStringUtils.equals(fetchSource, "1")) {
                    // 取与单据实体编码匹配的第一条子分录的属性
                    DynamicObjectCollection entitySubEntry = paramEntryDyna.getDynamicObjectCollection("paramentitysubentry");
                    for (DynamicObject entitySubEntryDyna : entitySubEntry) {
                        String entityNumber = entitySubEntryDyna.getString("paramentity_publisherds.entitytype.number");
                        if (HRStringUtils.equals(entityNumber,billEntityNumber)) {
                            dynaDsParam.setPropKey(entitySubEntryDyna.getString("paramentity_propkey"));
                            break;
                        }
                    }
                }
            }
            paramList.add(dynaDsParam);
        }
        dsBean.setParamList(paramList);
        // A cancel data source skips its person entries, so personItemList is never set on that
        // bean.
        if (!isCancelDs) {
            DynamicObjectCollection assignsceneEntry = dsDyn.getDynamicObjectCollection("personentry");
            List<DynaDsPersonItem> personItemList = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject assignsceneEntryDyna : assignsceneEntry) {
                DynaDsPersonItem dynaDsPersonItem = new DynaDsPersonItem();
                String personClass = assignsceneEntryDyna.getString("personclass");
                dynaDsPersonItem.setPersonClass(personClass);
                String entityNumber = assignsceneEntryDyna.getString("person_entitytype.number");
                dynaDsPersonItem.setEntityNumber(entityNumber);
                String propKey = assignsceneEntryDyna.getString("person_propkey");
                dynaDsPersonItem.setPropKey(propKey);
                dynaDsPersonItem.setPersonItemId(assignsceneEntryDyna.getLong("personnameitem.id"));
                // For class "1" the type comes from the base entity behind the bill field, and it
                // may be null. Classes other than "1" and "2" leave personType unset.
                if (HRStringUtils.equals(personClass, "1")) {
                    String personType = DynaPersonService.getFiledPersonType(entityNumber, propKey);
                    dynaDsPersonItem.setPersonType(personType);
                } else if (HRStringUtils.equals(personClass, "2")) {
                    // 当人员选择的是匹配人员时
                    // 匹配人员默认是任职经历
                    dynaDsPersonItem.setPersonType("4");
                }
                personItemList.add(dynaDsPersonItem);
            }
            dsBean.setPersonItemList(personItemList);
        }
        return dsBean;
    }

    /**
     * Selects only msgpublisher.id from the subscriber whose number equals msgSubNo.
     */
    private static Long getPublishId(String msgSubNo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        DynamicObject dy = helper.queryOriginalOne("msgpublisher.id", new QFilter("number", "=", msgSubNo));
        return dy.getLong("msgpublisher.id");

    }

    /**
     * Matches the message-center record by its number and reads back only its id.
     */
    private static Long getMsgCenterId(String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject dy = helper.queryOriginalOne("id", new QFilter[]{new QFilter("number", "=", number)});
        return dy.getLong("id");

    }

}
