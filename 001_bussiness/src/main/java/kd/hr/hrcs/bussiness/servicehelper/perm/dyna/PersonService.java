/*
 * Resolves a person reference given as a type code ("1" user, "2" person, "3" employee, "4"
 * position relation) into a PersonInfo carrying the person, employee and system user ids plus a
 * set of business unit and position pairs. getPersonInfo branches on the code and normalises the
 * input to a person or employee id. setPersonInfo then reads current hrpi_depemp rows, looks up
 * the system user and asks getDepBu for DepInfo entries. getDepBu builds those from current
 * hspm_ermanfile rows. getMemberInfo is the bill-level entry: it finds the configured person field
 * matching a property and feeds either the bill value or a caller-supplied id into getPersonInfo.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIDepempServiceHelper;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.DepInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;

/**
 * @description: 人员类型权限分析工具类
 */
@ExcludeFromJacocoGeneratedReport
public class PersonService {
    private static final Log LOGGER = LogFactory.getLog(PersonService.class);
    /**
     * Maps a configured entity name to a type code; hrpi_person and hspm_ermanfile both resolve to
     * "2".
     */
    private static final Map<String, String> PERSON_PROP_TYPE;
    ;
    private static final Map<String, String> PERSON_CUSTOM_TYPE;

    static {
        PERSON_PROP_TYPE = ImmutableMap.of(
                "hrpi_employee", "3",
                "hrpi_depemp", "4",
                "hrpi_person", "2",
                "bos_user", "1",
                "hspm_ermanfile", "2"
        );
        // Same codes keyed by custom type constants, so TYPE_PERSON and TYPE_ERMANFILE both give
        // "2".
        PERSON_CUSTOM_TYPE = ImmutableMap.of(
                "TYPE_EMPLOYEE", "3",
                "TYPE_DEPEMP", "4",
                "TYPE_PERSON", "2",
                "TYPE_BOS_USER", "1",
                "TYPE_ERMANFILE", "2"
        );
    }

    /**
     * 配置类型转平台类型
     *
     * @param bdType
     * @return
     */
    public static String getPersonPropType(String bdType) {
        LOGGER.info("EventPermService getPersonPropType bdType:{}", bdType);
        // Yields null for any bdType other than the five keys, because ImmutableMap.get returns
        // null for absent keys.
        return PERSON_PROP_TYPE.get(bdType);
    }

    /**
     * 配置类型转自定义类型
     *
     * @param bdType
     * @return
     */
    public static String getPersonCusType(String bdType) {
        LOGGER.info("EventPermService getPersonCusType bdType:{}", bdType);
        return PERSON_CUSTOM_TYPE.get(bdType);
    }

    /**
     * 通过人员标识获取用户id、职位关系、bu
     *
     * @param pId 人员标识
     * @return PersonInfo
     * @type 标识人员类型 2：人员 4：人员职位关系 3：员工 1：用户
     */
    public static PersonInfo getPersonInfo(Long pId, String type) {
        LOGGER.info("EventPermService getPersonInfo param pid={} type={}, ", pId, type);
        PersonInfo personInfo = new PersonInfo();
        //人员标识
        personInfo.setOriginal(pId);
        //人员标识类型
        personInfo.setType(type);
        // If the code matches no branch, including null, the result carries only original and
        // type.
        if (HRStringUtils.equals(type, "4")) {
            //传入为职位关系
            Map<String, Long> depIdMap = HRPIDepempServiceHelper.getDepempIds(pId);
            // If the returned map has no person_id entry, personId is null and setPersonInfo below
            // queries with a null person filter.
            personInfo.setPersonId(depIdMap.get("person_id"));
            personInfo.setDepempId(pId);
            setPersonInfo(personInfo.getPersonId(), "2", personInfo);
            //通过人员和职务关系，获取Bu,职位组织
            Set<DepInfo> depInfoList = getDepBu(Sets.newHashSet(pId), personInfo.getUserId());
            personInfo.setDepSet(depInfoList);
        } else if (HRStringUtils.equals(type, "1")) {
            // 传入为用户id,格式为SysUserId
            Map<String, Object> resultMap = HRPIPersonServiceHelper.getPersonModelIdByUserId(pId);
            // A null data map means no person is linked to the user; the result then has only
            // userId, with no person ids or depSet.
            Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
            if (Objects.isNull(data)) {
                //未找到对应人员，仅记录用户id
                personInfo.setUserId(pId);
                return personInfo;
            } else {
                // The later userId comes from getSysUserId on this person, not from pId.
                Long personId = (Long) data.get("person");
                setPersonInfo(personId, "2", personInfo);
            }
        } else if (HRStringUtils.equals(type, "2")) {
            //传入为人员标识 person_id
            personInfo.setPersonId(pId);
            setPersonInfo(pId, "2", personInfo);
        } else if (HRStringUtils.equals(type, "3")) {
            //传入为员工
            personInfo.setEmployeeId(pId);
            // Filtering hrpi_depemp by employee lets the person id be read back from the matched
            // rows.
            setPersonInfo(pId, "3", personInfo);
        }
        LOGGER.info("EventPermService getPersonInfo result={} ", personInfo);
        return personInfo;
    }

    /**
     * 通过人员标识 person_id 获取用户id bu
     *
     * @param pId
     * @param type
     * @param personInfo:person_id
     */
    private static void setPersonInfo(Long pId, String type, PersonInfo personInfo) {
        // Only current-version rows are read; with a type other than "2" or "3" the version filter
        // is the only condition.
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(4);
        QFilter filter = new QFilter("iscurrentversion",
                "=",
                "1");
        qFilterList.add(filter);
        if (HRStringUtils.equals(type, "2")) {
            //通过person_id 查询任职经历、员工
            QFilter qFilter = new QFilter("person",
                    "=",
                    pId);
            qFilterList.add(qFilter);
        } else if (HRStringUtils.equals(type, "3")) {
            qFilterList.add(new QFilter("employee", "=", pId));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_depemp");
        DynamicObject[] dys = helper.query("id,person,employee", HRPermCommonUtil.listToQFilters(qFilterList));
        Set<Long> depSet = Sets.newHashSetWithExpectedSize(16);
        Long personId = null;
        Long employeeId = null;
        // Each row contributes its id to depSet, but person and employee are taken from the last
        // row, so differing rows resolve to whichever comes last. With no rows both stay null.
        for (DynamicObject dynamicObject : dys) {
            depSet.add(dynamicObject.getLong("id"));
            personId = dynamicObject.getLong("person.id");
            employeeId = dynamicObject.getLong("employee.id");
        }
        // Overwrites ids set by the caller; for example a type-2 call with no current rows resets
        // personId to null.
        personInfo.setPersonId(personId);
        personInfo.setEmployeeId(employeeId);
        Long sysUserId = (Long) PermFileSyncServiceHelper.getSysUserId(personId);
        personInfo.setUserId(sysUserId);
        LOGGER.info("EventPermService setPersonInfo sysUserId={} ", sysUserId);
        Set<DepInfo> depInfoList = getDepBu(depSet, sysUserId);
        personInfo.setDepSet(depInfoList);
    }

    /**
     * 通过人员职位关系和用户获取bu的集合
     *
     * @param depSet
     * @param sysUserId
     * @return
     */
    private static Set<DepInfo> getDepBu(Set<Long> depSet, Long sysUserId) {

        // The position relation ids select the current, data-status-1 hspm_ermanfile rows that
        // supply the org and position pairs.
        DynamicObject[] erManFiles = getErManFile(depSet);
        Set<Long> orgSet = Sets.newHashSetWithExpectedSize(erManFiles.length);
        Set<DepInfo> depInfoList = Sets.newHashSetWithExpectedSize(depSet.size());

        for (DynamicObject dy : erManFiles) {
            Long org = dy.getLong("org.id");
            // Keeps only the first row per org: rows (org 10, dep 1), (org 10, dep 2), (org 20,
            // dep 3) yield {10,1} and {20,3}, so query order decides which position is kept.
            if (orgSet.add(org)) {
                DepInfo depInfo = new DepInfo();
                depInfo.setBuId(org);
                depInfo.setDepId(dy.getLong("depemp.id"));
                depInfoList.add(depInfo);
                LOGGER.info("EventPermService getDepBu depInfo={} ", depInfo);
            }
        }
        LOGGER.info("EventPermService getDepBu {} ", depInfoList);
        return depInfoList;
    }

    /**
     * 通过任职经历查询人员信息任职经历
     *
     * @return
     */
    public static DynamicObject[] getErManFile(Set<Long> depempIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_ermanfile");
        // All three filters must hold: the relation id is in depempIds, the row is the current
        // version, and datastatus is "1".
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("org.id,depemp.id", new QFilter[]{
                new QFilter("depemp.id", "in", depempIds),
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("datastatus", "=", "1")});
        return dynamicObjects;
    }

    /**
     * @param assignDataSource 配置
     * @param prop             Object的属性
     * @param billDyn          动态实体
     * @param personData       属性对应的人员
     * @return PersonInfo
     * @Title: getMemberInfo
     * @Description: 获取动态实体中的对应的人员
     */
    public static PersonInfo getMemberInfo(DynamicObject assignDataSource, String prop, DynamicObject billDyn, Map<String, Long> personData) {
        String dataSourceName = assignDataSource.getString("entitytype.name");
        LOGGER.info("EventPermService getMemberInfo prop={},dataSourceName:{} ", prop, dataSourceName);
        DynamicObjectCollection personEntry = assignDataSource.getDynamicObjectCollection("personentry");
        PersonInfo personInfo = new PersonInfo();
        // Every entry is checked, so if several entries match prop the last match's result wins;
        // if none match, the empty PersonInfo is returned.
        for (DynamicObject dy : personEntry) {
            //获取内置中的值PERSONFIELDS
            String personProp = dy.getString("person_propkey");
            //获取内置中的值PERSONTYPE
            String personType = dy.getString("persontype");
            //人员字段的类型
            String personClass = dy.getString("personclass");
            LOGGER.info("EventPermService getMemberInfo prop:{} to equals personProp:{} result:{}", prop, personProp, HRStringUtils.equals(prop, personProp));
            if (HRStringUtils.equals(prop, personProp)) {
                // Class "1" reads the id straight from the bill's own field, for example prop
                // "applier" reads "applier.id".
                if (HRStringUtils.equals(personClass, "1")) {
                    //system
                    LOGGER.info("EventPermService getMemberInfo match prop={} ", prop);
                    try {
                        Long pId = (Long) billDyn.get(prop + ".id");
                        personInfo = getPersonInfo(pId, personType);
                    } catch (Exception ex) {
                        LOGGER.error("EventPermService getMemberInfo error", ex);
                    }
                } else if (HRStringUtils.equals(personClass, "2")) {
                    //自定义字段中的员工、人员类型暂不处理
                    if (HRStringUtils.equals("3", personType) ||
                            HRStringUtils.equals("2", personType)) {
                        LOGGER.info("EventPermService getMemberInfo not support type ={} continue ", personType);
                    } else {
                        // For custom fields the id must be supplied by the caller in personData
                        // under the same key; a missing key passes null to getPersonInfo.
                        Long personId = personData.get(prop);
                        personInfo = getPersonInfo(personId, personType);
                    }
                } else {
                    LOGGER.info("EventPermService getMemberInfo no set personClass ");
                }
            }
        }
        LOGGER.info("EventPermService getMemberInfo PersonInfo={} ", personInfo);
        return personInfo;
    }

}
