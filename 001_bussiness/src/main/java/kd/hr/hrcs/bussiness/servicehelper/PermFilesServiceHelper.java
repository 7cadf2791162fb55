/*
 * Reads HR permission data through HRBaseServiceHelper queries on hrcs_permfiles,
 * hrcs_permorgentry and hrcs_userpermfile, and widens admin org lists through haos_adminorgstruct.
 * The main path starts in getOrgListFromPermFiles. It loads the user's permission file and returns
 * an empty list unless its enable field is "1". It then splits the user's enabled org entries by
 * containssub and passes the containing ones to getSubAdminOrgList, which adds their descendants
 * by long-number prefix. All methods are static, and no state is shared beyond the USER filter
 * key.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PermFilesServiceHelper {

    private static final String USER = "user";

    /**
     * 根据用户查询管理组织tab
     * @param userId 人员ID
     */
    public static DynamicObject[] getPermAdminorgEntrysByUserId(Long userId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permorgentry");
        QFilter userFilter = new QFilter(USER, QCP.equals, userId);
        // Only entries whose status is "1" come back, and adminorg is selected so callers can read
        // adminorg.id.
        QFilter statusEnabel = new QFilter("status", QCP.equals, "1");
        return serviceHelper.query("adminorg, user, status, containssub, id, permfile", new QFilter[]{userFilter,statusEnabel});
    }

    /**
     * 根据 permfile 查询管理组织tab
     */
    public static DynamicObject[] getPermAdminorgEntrysByPermfileId(Long permfileId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permorgentry");
        QFilter userFilter = new QFilter("permfile", QCP.equals, permfileId);
        QFilter statusEnabel = new QFilter("status", QCP.equals, "1");
        return serviceHelper.query("adminorg, user, status, containssub, id, permfile", new QFilter[]{userFilter,statusEnabel});
    }

    /**
     * 根据用户查询权限数据
     * @param userId 人员ID
     * @return permfiles
     */
    public static DynamicObject getPermFileByUserId(Long userId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permfiles");
        QFilter userFilter = new QFilter(USER, QCP.equals, userId);
        return serviceHelper.queryOne("user, enable, org", new QFilter[]{userFilter});
    }

    public static DynamicObject getPermFileByUserAndOrgId(Long userId, Long orgId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permfiles");
        QFilter userFilter = new QFilter(USER, QCP.equals, userId);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        // Adds an org filter to the user filter, so the file for one org of the user can be
        // chosen.
        return serviceHelper.queryOne("user, enable, org", new QFilter[]{userFilter, orgFilter});
    }

    /**
     * 获取用户组织
     * @param isEnabled 是否返回启用组织
     */
    public static List<Long> getOrgListFromPermFiles(Long userId, Boolean isEnabled){
        List<Long> orgs = new ArrayList<>();
        List<Long> containsSubOrgs = new ArrayList<>();
        DynamicObject permFiles = PermFilesServiceHelper.getPermFileByUserId(userId);
        // A missing file or an enable value other than "1" ends the method here, so no org entries
        // are queried.
        if(permFiles == null || !HRStringUtils.equals("1",permFiles.getString("enable"))){
            return orgs;
        }
        DynamicObject[] orgEntrys = getPermAdminorgEntrysByUserId(userId);
        for (DynamicObject orgEntry : orgEntrys) {
            // Entries with containssub go on to be expanded, and the others are kept as they are.
            // For example, entries A (false) and B (true) give A, then B and every org below B;
            // the list is not deduplicated.
            boolean containsSub = orgEntry.getBoolean("containssub");
            Long orgId = orgEntry.getLong("adminorg.id");
            if (containsSub) {
                containsSubOrgs.add(orgId);
            } else {
                orgs.add(orgId);
            }
        }
        List<Long> containsOrgIds = getSubAdminOrgList(containsSubOrgs, isEnabled);
        orgs.addAll(containsOrgIds);
        return orgs;
    }

    private static List<Long> getSubAdminOrgList(List<Long> orgIds, Boolean isEnabled) {
        // This id filter is reused in the second query, so the given orgs themselves are matched
        // as well as their descendants.
        QFilter orgIdFilter = new QFilter("adminorg.id",QCP.in,orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion",QCP.equals,"1");
        // The first query fetches the long numbers of the current versions of the given orgs.
        DynamicObject[] focusNodeDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct").query("longnumber", orgIdFilter.and(currentFilter));
        if (focusNodeDys == null) {
            return new ArrayList<>();
        }
        // 按长编码追加下级组织
        for (DynamicObject focusNodeDy : focusNodeDys) {
            String longNumber = (String)focusNodeDy.get("longnumber");
            // The pattern longNumber + "!%" matches any deeper level under the node. For example,
            // "01!02" matches "01!02!05" and "01!02!05!07" but not "01!023".
            QFilter filter = new QFilter("longnumber",QCP.like,longNumber+"!%");
            // The return value of or is not kept, so the code relies on orgIdFilter itself
            // carrying the added alternatives into the second query.
            orgIdFilter.or(filter);
        }
        QFilter[] filters;
        // isEnabled is unboxed here, so null throws a NullPointerException. Only the true branch
        // restricts to enabled current versions; the false branch filters on ids and prefixes
        // alone.
        if(isEnabled){
            QFilter enableFilter = new QFilter("adminorg.enable", QCP.equals, "1");
            filters = new QFilter[] {orgIdFilter, enableFilter, currentFilter};
        }else {
            filters = new QFilter[] {orgIdFilter};
        }
        // adminorg.id is aliased as "adminorg", which is the name read back in the loop below.
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl("adminorg.id adminorg", filters, null);
        List<Long> ids = new ArrayList(dyColl.size());
        for(int index = 0, size=dyColl.size(); index<size; ++index) {
            ids.add((Long)dyColl.get(index).getLong("adminorg"));
        }
        return ids;
    }

    public static Long getUserIdByPermFile(Long permFileId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", QCP.equals, permFileId);
        // The lookup is by permission file id, and null is returned when no row matches.
        DynamicObject dyno = helper.queryOriginalOne("user.id", qFilter);
        if (dyno != null){
            return dyno.getLong("user.id");
        }
        return null;
    }

    public static List<Long> getUserIdListByPermFile(List<Long> permFileIds){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", QCP.in, permFileIds);
        DynamicObject[] dynoArr = helper.queryOriginalArray("user.id", new QFilter[]{qFilter});
        // Ids with no matching row simply drop out, so the list can be shorter than the input and
        // is not aligned with it by index.
        return Arrays.stream(dynoArr).map(dyno -> dyno.getLong("user.id")).collect(Collectors.toList());
    }

    /**
     * 返回权限档案与权限用户映射
     * @return <permFileId, userId>
     */
    public static Map<Long, Long> getPermFileUserMapByPermFile(List<Long> permFileIds){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", QCP.in, permFileIds);
        DynamicObject[] dynaArr = helper.queryOriginalArray("id,user.id", new QFilter[]{qFilter});
        // Capacity is taken from the input size, and ids with no row are absent from the map.
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(permFileIds.size());

        for (DynamicObject dyna : dynaArr
        ) {
            result.put(dyna.getLong("id"), dyna.getLong("user.id"));
        }
        return result;
    }


}
