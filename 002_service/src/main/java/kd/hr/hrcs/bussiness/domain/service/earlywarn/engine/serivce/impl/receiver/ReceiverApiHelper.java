/*
 * Resolves warning-message receivers between kinds of id: person, employee (employment), depemp
 * (personnel change) and system user ids, and finds the user ids of direct superiors. Several
 * methods call HR person services through HRMServiceHelper.invokeHRMPService and unpack a reply
 * that holds a "success" flag and a "data" map, whose values are per-record maps with entries such
 * as "user", "person" or "employee". Composite lookups chain these calls: depemp id to employee id
 * to user id, or user id to employee id to superior person ids to their user ids. All methods are
 * static and share no state.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.openservicehelper.hrpi.HRPIDepempServiceHelper;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIWorkRoleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 预警消息接收人 相关查询
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverApiHelper {

    /**
     * 根据idList和type，查询人员对应的SysUserId列表
     * @param idLList      idLList
     * @param key       类型，person:人员；employee:任职
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getUserIdByPersonOrEmployee(List<Long> idLList, String key) {
        // The request map carries one entry: the id kind as key and the ids as value, for example
        // {"person": ids}.
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(16);
        idMaps.put(key, idLList);
        List<Long> userIdList = Lists.newArrayListWithExpectedSize(10);

        // 根据id集合，批量获取用户信息
        Map<String, Object> sysUserInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[] {idMaps});
        // A null reply gives an empty mutable list, but a reply with success false gives the
        // immutable Collections.emptyList(), so callers must not add to the result.
        if (sysUserInfos == null) {
            return userIdList;
        }
        if (!(Boolean) sysUserInfos.get("success")) {
            return Collections.emptyList();
        }

        Map<String, Object> mapData = (Map<String, Object>) sysUserInfos.get("data");
        if (MapUtils.isEmpty(mapData)) {
            return userIdList;
        }
        // Each data value is a per-record map whose "user" entry is collected, so the output order
        // follows the iteration order of the data map.
        for (Map.Entry<String, Object> entry : mapData.entrySet()) {
            Map<String, Object> nestMapData = (Map<String, Object>) entry.getValue();
            userIdList.add((Long) nestMapData.get("user"));
        }
        return userIdList;
    }

    /**
     * 根据任职ID集合获取人员ID集合
     *
     * @param employeeList 任职ID集合
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getPersonIdByEmployeeId(List<Long> employeeList) {
        // This is the same service call with the key fixed to "employee", but it reads the
        // "person" entry of each record instead of "user".
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(16);
        idMaps.put("employee", employeeList);
        List<Long> personIdList = Lists.newArrayListWithExpectedSize(10);

        // 根据任职id集合，批量获取人员信息
        Map<String, Object> sysUserInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[] {idMaps});
        if (sysUserInfos == null) {
            return personIdList;
        }
        if (!(Boolean) sysUserInfos.get("success")) {
            return Collections.emptyList();
        }

        Map<String, Object> mapData = (Map<String, Object>) sysUserInfos.get("data");
        if (MapUtils.isEmpty(mapData)) {
            return personIdList;
        }
        for (Map.Entry<String, Object> entry : mapData.entrySet()) {
            Map<String, Object> nestMapData = (Map<String, Object>) entry.getValue();
            personIdList.add((Long) nestMapData.get("person"));
        }
        return personIdList;
    }

    /**
     * 根据人员异动分录id列表，获取SysUserId列表
     * @param depempIdList   depempIdList
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getUserIdByDepemp(List<Long> depempIdList) {
        // 获取任职id列表
        List<Long> employeeIdList = getEmployeeIdsByDepemp(depempIdList);
        // 根据任职id列表，查询到用户id列表
        return getUserIdByPersonOrEmployee(employeeIdList, "employee");
    }

    /**
     * 根据人员异动分录id列表，获取人员id列表
     * @param depempIdList depempIdList
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getPersonIdsByDepemp(List<Long> depempIdList) {
        return getDepempModelIds(depempIdList, "person_id");
    }

    /**
     * 根据人员异动分录id列表，获取任职id列表
     * @param depempIdList depempIdList
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getEmployeeIdsByDepemp(List<Long> depempIdList) {

        return getDepempModelIds(depempIdList, "employee_id");
    }

    /**
     * Calls the depemp service once per id, so the cost grows with the list size. Ids whose result
     * map is empty are skipped. For the others, the value under key ("person_id" or "employee_id")
     * is added in input order.
     */
    private static List<Long> getDepempModelIds(List<Long> depempIdList, String key) {
        List<Long> idList = Lists.newArrayListWithExpectedSize(10);
        for (Long id : depempIdList) {
            Map<String, Long> sysUserInfos = HRPIDepempServiceHelper.getDepempIds(id);
            if (MapUtils.isNotEmpty(sysUserInfos)) {
                idList.add(sysUserInfos.get(key));
            }
        }
        return idList;
    }

    /**
     * 根据SysUserId，获取到对应任职/人员ID
     *
     * @param userIdList 用户id列表
     * @param key        类型，person:人员；employee:任职
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getEmployeeOrPersonIdByUserId(List<Long> userIdList, String key) {
        // 查询当前任职
        Map<String, Object> employeeInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIPersonService", "queryPersonInfoByUserIds", new Object[] {userIdList});
        // Unlike the lookups above, every empty case here (null reply, failure, no data) returns
        // the immutable Collections.emptyList().
        if (employeeInfos == null) {
            return Collections.emptyList();
        }
        if (!(Boolean) employeeInfos.get("success")) {
            return Collections.emptyList();
        }

        Map<String, Object> mapData = (Map<String, Object>) employeeInfos.get("data");
        if (MapUtils.isEmpty(mapData)) {
            return Collections.emptyList();
        }
        List<Long> ids = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<String, Object> entry : mapData.entrySet()) {
            Map<String, Object> nestMapData = (Map<String, Object>) entry.getValue();
            // key selects the field read from each record, "person" or "employee".
            ids.add((Long) nestMapData.get(key));
        }
        return ids;
    }

    /**
     * 根据UserId列表，获取到直接上级的用户id列表
     *
     * @param userIdList id列表
     * @return List<Long>
     */
    public static List<Long> getLeaderByUserId(List<Long> userIdList) {
        // 根据userId，查询任职
        List<Long> employeeList = getEmployeeOrPersonIdByUserId(userIdList, "employee");
        // This takes two hops: user ids to current employee ids, then employee ids to the
        // superiors' user ids. If no employee is found, the superior lookup receives an empty
        // list.
        return getLeaderByEmployee(employeeList);
    }


    /**
     * 根据人员id列表，获取上级userId
     *
     * @param personIdList personIdList
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getLeaderByPersonId(List<Long> personIdList) {
        // The work-role helper returns lists of superior records; getLeaderUserId turns them into
        // user ids.
        return getLeaderUserId(HRPIWorkRoleServiceHelper.getDirectSuperior(personIdList));
    }

    /**
     * 按照任职查询上级
     *
     * @param employeeIdList employeeIdList
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getLeaderByEmployee(List<Long> employeeIdList) {
        // The reply maps each employee id to a list of superior records, and each record's
        // "person.id" is a superior's person id. A superior shared by several employees is added
        // once per occurrence, because nothing deduplicates the list here.
        Map<Long, List<Map<String, Object>>> apiResult = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIWorkRoleService", "getDirectSuperior", new Object[] {employeeIdList});
        List<Long> superiorPersonList = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : apiResult.entrySet()) {
            List<Map<String, Object>> dataList = entry.getValue();
            for (Map<String, Object> mapData : dataList) {
                superiorPersonList.add((Long) mapData.get("person.id"));
            }
        }
        // 根据上级人员id列表，查到对应用户id列表
        return getUserIdByPersonOrEmployee(superiorPersonList, "person");
    }

    /**
     * 按人员异动id获取上级userId
     *
     * @param depempIdList depempIdList
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getLeaderByDepemp(List<Long> depempIdList) {
        // Works like getLeaderByPersonId, except that the superiors are looked up from depemp ids.
        return getLeaderUserId(HRPIWorkRoleServiceHelper.getDirectSuperiorByDepempId(depempIdList));

    }

    /**
     * Shared by the person and depemp leader lookups. It flattens the "person.id" of every
     * superior record into one list, then resolves those person ids to user ids with the "person"
     * key.
     */
    private static List<Long> getLeaderUserId(Map<Long, List<Map<String, Object>>> map) {
        List<Long> superiorPersonList = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : map.entrySet()) {
            List<Map<String, Object>> dataList = entry.getValue();
            for (Map<String, Object> mapData : dataList) {
                superiorPersonList.add((Long) mapData.get("person.id"));
            }
        }
        // 根据上级人员id列表，查到对应用户id列表
        return getUserIdByPersonOrEmployee(superiorPersonList, "person");
    }
}
