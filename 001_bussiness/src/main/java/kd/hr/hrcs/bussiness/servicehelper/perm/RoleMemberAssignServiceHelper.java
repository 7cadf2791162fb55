/*
 * Reads and groups the HR permission records behind role-member assignment: user-role relations,
 * permission files, role business-unit ranges, dimension groups, data rules and the apps tied to
 * control function ids. Each query builds its own HRBaseServiceHelper, and the methods share no
 * state. The two relation-listing methods build the same filter list in the same order (role id,
 * caller filters, extension-plugin filters, then an optional permission-file org filter), so a
 * count and a page of rows agree. Lock helpers read bos_datalock rows to decide whether to take
 * the role "assign" lock or to show who is editing. The class also serves as its own default
 * extension plugin, which contributes no filters.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleMemCusListPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * description:角色成员分配服务类
 */
public class RoleMemberAssignServiceHelper implements IRoleMemCusListPlugin {

    private static final Log LOG = LogFactory.getLog(RoleMemberAssignServiceHelper.class);

    /**
     * Counts hrcs_userrolerelat rows under the same filters getUserInfoByRole applies, so it can
     * give the total for paging through that method. The plugin proxy is registered under the
     * getUserInfoByRole key, so extension plugins add the same filters to both calls.
     */
    public static int getUserCountByRole(String roleId, List<QFilter> qFilters) {
        List<QFilter> list = new ArrayList<>(2);
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        list.add(new QFilter("role.id", "=", roleId));
        if (null != qFilters && !qFilters.isEmpty()) {
            list.addAll(qFilters);
        }
        // 插件扩展过滤条件.
        HRPluginProxy<IRoleMemCusListPlugin> proxy = new HRPluginProxy<IRoleMemCusListPlugin>(new RoleMemberAssignServiceHelper(), IRoleMemCusListPlugin.class, "kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper#getUserInfoByRole", null);
        List<List<QFilter>> filterList = proxy.callAfter(plugin -> plugin.filterRoleMemList());
        // callAfter gathers one filter list per plugin. Null or empty lists are dropped by
        // isNotEmpty, so the default filterRoleMemList below adds nothing.
        filterList.stream().filter(CollectionUtils::isNotEmpty).forEach(list::addAll);

        // 用户分级未开启或级别大于2时，按权限档案组织过滤
        long lv = HRPermServiceHelper.getUserGroupMinLevel();
        // Worked case: a minimum level of 2 adds no org filter, and the count spans every
        // permission file of the role. A level of 3, or -1, limits rows to files whose org is
        // among getUserPermFile().
        if (-1 == lv || lv > 2) {
            List<Long> userPermOrgIds = HRPermServiceHelper.getUserPermFile();
            list.add(new QFilter("permfile.org.id", "in", userPermOrgIds));
        }
        return relateHelper.count("hrcs_userrolerelat", list.toArray(new QFilter[0]));
    }

    /**
     * Loads one page of a role's relation rows with user, permission file, org, validity window,
     * creator and scheme fields. Its filter list is built step for step as in getUserCountByRole.
     * A change to one filter step must be mirrored in the other, or the page total and the rows
     * drift apart.
     */
    public static DynamicObject[] getUserInfoByRole(String roleId, List<QFilter> qFilters, String orderBy, int pageIndex, int pageSize) {
        List<QFilter> list = new ArrayList<>(2);
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        list.add(new QFilter("role.id", "=", roleId));
        if (null != qFilters && !qFilters.isEmpty()) {
            list.addAll(qFilters);
        }
        // 插件扩展过滤条件.
        HRPluginProxy<IRoleMemCusListPlugin> proxy = new HRPluginProxy<IRoleMemCusListPlugin>(new RoleMemberAssignServiceHelper(), IRoleMemCusListPlugin.class, "kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper#getUserInfoByRole", null);
        List<List<QFilter>> filterList = proxy.callAfter(plugin -> plugin.filterRoleMemList());
        filterList.stream().filter(CollectionUtils::isNotEmpty).forEach(list::addAll);

        // 用户分级未开启或级别大于2时，按权限档案组织过滤
        long lv = HRPermServiceHelper.getUserGroupMinLevel();
        if (-1 == lv || lv > 2) {
            List<Long> userPermOrgIds = HRPermServiceHelper.getUserPermFile();
            list.add(new QFilter("permfile.org.id", "in", userPermOrgIds));
        }
        LOG.info("start query relate dataset.");
        // orderBy, pageIndex and pageSize are passed unchanged to BusinessDataServiceHelper.load,
        // so paging base and ordering follow that loader.
        return BusinessDataServiceHelper.load("hrcs_userrolerelat", "id,permfile.id,permfile.org.id,permfile.org.name,user.id,user.number,user.name,user.picturefield,user.headsculpture,user.isforbidden,role.id,customenable,validstart,validend,createtime,creator.id,creator.name,scheme", list.toArray(new QFilter[0]), orderBy, pageIndex, pageSize);
    }

    /**
     * Reads one relation by primary key. It fetches only the permission file, user, role and
     * custom validity fields.
     */
    public static DynamicObject getRelationInfoById(Long relationId) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return relateHelper.queryOne("id,permfile,user,role.id,customenable,validstart,validend", relationId);
    }


    /**
     * Returns the platform flag read by PermCommonUtil.isEnableValidateTime. Nothing is cached
     * here.
     */
    public static boolean enablePermValidateTime() {
        return PermCommonUtil.isEnableValidateTime();
    }

    /**
     * Loads hrcs_permfiles rows for the given ids into a map keyed by id. Ids with no row are
     * simply absent from the map.
     */
    public static Map<Long, DynamicObject> getPermFilesById(Long[] permFileIds) {
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_permfiles");
        DynamicObject[] dynamicObjects =
            permFileHelper.queryOriginalArray("id,user.id,org.id,enable", new QFilter[] {
                new QFilter("id", "in", permFileIds),
            });
        // Collectors.toMap throws IllegalStateException on a repeated key rather than merging two
        // rows.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    }



    /**
     * Groups role business-unit rows by the role's string id. A role with no rows gets no map
     * entry, not an empty list.
     */
    public static Map<String, List<DynamicObject>> getRoleBuById(List<String> roleIds) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBu =
            roleBuHelper.queryOriginalArray("id,role,org.id,containssub,hrbucafunc", new QFilter[] {
                new QFilter("role", "in", roleIds),
            });
        return Arrays.stream(roleBu).collect(Collectors.groupingBy(dy -> dy.getString("role")));
    }

    /**
     * These id generators create a fresh ORM instance for each call and pass the entity name
     * straight through to it.
     */
    public static long[] genLongIds(String entityName, int size) {
        return ORM.create().genLongIds(entityName, size);
    }

    public static long genLongId(String entityName) {
        return ORM.create().genLongId(entityName);
    }

    public static String[] genStringIds(String entityName, int size) {
        return ORM.create().genStringIds(entityName, size);
    }

    public static String genStringId(String entityName) {
        return ORM.create().genStringId(entityName);
    }



    /**
     * True when at least one hrcs_rolebu row references the role. Only the id column is read
     * because only existence matters.
     */
    public static boolean roleExistDataRange(String roleId) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBu = roleBuHelper.queryOriginalArray("id", new QFilter[] {
            new QFilter("role", "=", roleId),
        });

        return !ObjectUtils.isEmpty(roleBu);
    }

    public static List<String> existDataRangeRoles(List<String> roleIds) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBu = roleBuHelper.queryOriginalArray("role", new QFilter[] {
                new QFilter("role", "in", roleIds),
        });
        // One role id is returned per hrcs_rolebu row, so a role with three rows appears three
        // times. Callers wanting distinct roles must dedupe.
        return Arrays.stream(roleBu).map(it -> it.getString("role")).collect(Collectors.toList());
    }

    /**
     * Collects a role's hrbucafunc values from hrcs_rolebucafunc. toSet drops repeats.
     */
    public static Set<String> getStrBuCaFuncByRoleId(String roleId) {
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        DynamicObject[] roleBu = roleBuHelper.queryOriginalArray("hrbucafunc", new QFilter[]{
                new QFilter("role", "=", roleId),
        });
        return Arrays.stream(roleBu).map(dy -> dy.getString("hrbucafunc")).collect(Collectors.toSet());
    }

    /**
     * Reads hrcs_userpermfile, not the hrcs_permfiles entity used by getPermFilesById. It returns
     * user, org, department and the permfileenable flag.
     */
    public static DynamicObject getPermFileById(Long permFileId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        return helper.queryOne("user,org.id,department.id,permfileenable", permFileId);
    }

    /**
     * Returns only the permfilegrp reference of the membership row that matches the file.
     */
    public static DynamicObject getGrpByPermFile(Long permFileId) {
        HRBaseServiceHelper permfileGrpHelper = new HRBaseServiceHelper("hrcs_permfilegrpmember");
        return permfileGrpHelper.queryOne("permfilegrp",
                new QFilter[] {new QFilter("permfile", "=", permFileId)});
    }

    /**
     * Lists every role relation of a permission file, newest first by createtime, as plain maps so
     * callers need no entity types. Each map carries the relation id under the key
     * userrolerelateid, plus role, customenable, validstart, validend, createtime, creator and
     * scheme.
     */
    public static List<Map<String, Object>> getRelationGroupByPermFile(Long permFileId) {
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        QFilter[] hrRoleFilters = new QFilter[1];
        hrRoleFilters[0] = new QFilter("permfile", "=", permFileId);
        // try-with-resources closes the DataSet on every path, including the early empty return.
        try (final DataSet hrRoleDataSet = hrUserRoleHelper.queryDataSet(
                "hr_hrcs_RoleMemberAssignServiceHelper_loadRoleList",
                "id,role,customenable, validstart, validend,createtime,creator,scheme", hrRoleFilters,
                "createtime desc")) {
            final List<Map<String, Object>> userRoles = Lists.newArrayListWithExpectedSize(16);
            // With no rows, the empty mutable list is returned, never null.
            if (!hrRoleDataSet.hasNext()) {
                return userRoles;
            }
            String roleId;
            Object id;
            Map<String, Object> tempMap;
            for (final Row row : hrRoleDataSet) {
                tempMap = Maps.newHashMapWithExpectedSize(2);
                roleId = row.getString("role");
                id = row.get("id");
                tempMap.put("userrolerelateid", id);
                tempMap.put("role", roleId);
                // customenable and the two validity dates are read as strings. createtime, creator
                // and scheme keep the row's raw objects.
                tempMap.put("customenable", row.getString("customenable"));
                tempMap.put("validstart", row.getString("validstart"));
                tempMap.put("validend", row.getString("validend"));
                tempMap.put("createtime", row.get("createtime"));
                tempMap.put("creator", row.get("creator"));
                tempMap.put("scheme", row.get("scheme"));
                // 添加到结果集中.
                userRoles.add(tempMap);
            }
            return userRoles;
        }
    }

    /**
     * Finds the user's main department: the dpt of the first entryentity row whose ispartjob is
     * false. For example, rows [part-time in D1, main in D2] give D2. Returns 0 when there are no
     * position rows (logged as an error) or when every row is part-time, so 0 means not found.
     */
    public static long getMainDepIdByUser(Long userId) {
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject user = hrUserRoleHelper.queryOne("entryentity,entryentity.ispartjob,entryentity.dpt", userId);
        DynamicObjectCollection userPosition = user.getDynamicObjectCollection("entryentity");
        if (kd.bos.orm.util.CollectionUtils.isEmpty(userPosition)) {
            LOG.error("getMainDepIdByUser() getUserPosition is empty.");
            return 0L;
        }
        for (DynamicObject position : userPosition) {
            if (!position.getBoolean("ispartjob")) {
                return position.getLong("dpt.id");
            }
        }
        return 0L;
    }

    /**
     * Reads the platform perm_role record. getHRRoleById below reads the hrcs_role record with the
     * same id for its group and property.
     */
    public static DynamicObject getPermRoleById(String roleId) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("perm_role");
        return relateHelper.queryOriginalOne("id,number,name", roleId);
    }

    public static DynamicObject getHRRoleById(String roleId) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_role");
        return relateHelper.queryOriginalOne("id,rolegrp,rolegrp.name,property", roleId);
    }

    /**
     * Finds hrcs_userrole rows for a set of relations through the userrolerealt field and returns
     * each row's userrolepf id.
     */
    public static DynamicObject[] getPermRoleByUserRole(Set<Long> relationIds) {
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        QFilter relationFilter = new QFilter("userrolerealt", "in", relationIds);
        return userRoleHelper.queryOriginalArray("id,userrolepf.id", new QFilter[] {relationFilter});
    }
    /**
     * Loads a role's dimension groups limited to the given bucafunc ids. Each entry brings its
     * dimension, value, scope flags, structure project and dynamic condition.
     */
    public static DynamicObject[] geRoledimgrp(String roleId, Set<Long> bucafuncid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimgrp");
        DynamicObject[] roleBu = helper.query(
            "id,index,bucafunc,entry,entry.dimension,entry.isall,entry.dimval,entry.containssub,entry.admincontainssub,"
                + "entry.otclassify,entry.structproject,entry.valtype,entry.dynacond",
            new QFilter[] {
                new QFilter("role", "=", roleId), new QFilter("bucafunc", "in", bucafuncid)});
        return roleBu;
    }

    public static Map<Long,List<DynamicObject>> getRoleBuGroupByBu(String roleId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject[] roleBu = helper.queryOriginalArray("id,org.id,org.name,containssub,hrbucafunc",
                new QFilter[]{
                        new QFilter("role", "=", roleId)});
        // Groups a role's business-unit rows by hrbucafunc id, so each function maps to the orgs
        // and containssub flags of its data range.
        return Arrays.stream(roleBu).collect(Collectors.groupingBy(dy -> dy.getLong("hrbucafunc")));
    }
    /**
     * Loads a role's data rules for the given apps. Both the roledataruleentry rules and the
     * hrcs_rolebdruleentry base-data rules are included.
     */
    public static DynamicObject[] geDataRuleByApp(List<String> appIds,String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledatarule");
        DynamicObject[] roleBu = helper.query("id,app,entitytype,roledataruleentry,hrcs_rolebdruleentry," +
                        "roledataruleentry.datarule,hrcs_rolebdruleentry.bddatarule," +
                        "roledataruleentry.permitem,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.propentnum",
                new QFilter[] {
                        new QFilter("app", "in", appIds), new QFilter("role", "=", roleId)});
        return roleBu;
    }

    /**
     * Maps each controlfuntype id to the app ids linked to it through hbss_appbusinesstype. Unlike
     * getAppsByHrbucafunc, this keeps a list, so an app linked through two business types appears
     * twice, and id 11 gets no extra apps.
     */
    public static Map<Long,List<String>> getAppByHrbucafunc(Set<Long> controlfuntype){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        DynamicObject[] roleBu = helper.queryOriginalArray("id,app,businesstype.controlfuntype", new QFilter[] {
                new QFilter("businesstype.controlfuntype", "in", controlfuntype)});
        return Arrays.stream(roleBu).collect(Collectors.groupingBy(
                roleBuGroup -> roleBuGroup.getLong("businesstype.controlfuntype"),
                Collectors.mapping(
                        roleBuGroup -> roleBuGroup.getString("app"),
                        Collectors.toList()
                )
        ));
    }

    /**
     * Returns every relation of one user in one role. An array is returned, so callers must handle
     * zero or several rows.
     */
    public static DynamicObject[] getUserInfoByRoleAndUserId(String roleId, Long userId) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        QFilter roleFilter = new QFilter("role.id", "=", roleId);
        QFilter userFilter = new QFilter("user.id", "=", userId);
        return relateHelper.query("id,permfile,user,role.id,customenable,validstart,validend",
            new QFilter[] {roleFilter, userFilter});
    }

    /**
     * Lists the org assignments of one relation, each with its includesuborg flag, index and
     * bucafunc.
     */
    public static DynamicObject[] getUserRoleByRelation(Long relationId) {
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        QFilter relationFilter = new QFilter("userrolerealt.id", "=", relationId);
        return userRoleHelper.queryOriginalArray("id,org.id,org.name,includesuborg,index,userrolerealt.id,bucafunc",
            new QFilter[] {relationFilter});
    }

    /**
     * Loads the user-level dimension groups of one relation, restricted to the given bucafunc ids.
     * Each dimension includes its datasource and entitytype.
     */
    public static DynamicObject[] getUserDimGrps(Long relationId, Set<Long> bucafuncIds) {
        HRBaseServiceHelper dimGrpFilter = new HRBaseServiceHelper("hrcs_userroledimgrp");
        QFilter relationFilter = new QFilter("userrolerelat.id", "=", relationId);
        QFilter bucafuncFilter = new QFilter("bucafunc.id", "in", bucafuncIds);
        return dimGrpFilter.query(
            "id,userrolerelat.id,bucafunc.id,index,entry,entry.dimension,entry.dimension.datasource,entry.dimension.entitytype,"
                + "entry.isall,entry.containssub,entry.admincontainssub,entry.otclassify,entry.dimval,entry.structproject,"
                + "entry.valtype,entry.dynacond",
            new QFilter[] {relationFilter, bucafuncFilter});
    }

    /**
     * Loads the user-level data rules of one relation. The relation field here is userrolerelate,
     * while the dimension-group entity uses userrolerelat.
     */
    public static DynamicObject[] getUserDataRule(Long relationId) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        QFilter relationFilter = new QFilter("userrolerelate.id", "=", relationId);
        return dataRuleHelper.query(
            "id,app.id,entitytype.id,userrolerelate,dataruleentry,dataruleentry.permitem,dataruleentry.datarule,"
                + "bddataruleentry,bddataruleentry.propkey,bddataruleentry.propentnum,bddataruleentry.bddatarule",
            new QFilter[] {relationFilter});
    }

    /**
     * Maps each requested controlfuntype id to the set of app ids linked to it, then widens the
     * entry for id 11.
     */
    public static Map<Long, Set<String>> getAppsByHrbucafunc(Set<Long> funcIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        DynamicObject[] appIds = helper.queryOriginalArray("id,app.id,businesstype.controlfuntype.id",
            new QFilter[] {new QFilter("businesstype.controlfuntype", "in", funcIds)});
        Map<Long, Set<String>> appsByHrbucafunc = Arrays.stream(appIds)
            .collect(Collectors.groupingBy(dy -> dy.getLong("businesstype.controlfuntype.id"),
                Collectors.mapping(dy -> dy.getString("app.id"), Collectors.toSet())));
        // Worked case: funcIds {11, 12} with rows giving only 12 -> {A}. hasHrBucaAppIds becomes
        // {A}, and the app query returns apps with deploystatus 2 other than A, say B and C. The
        // result is {12: {A}, 11: {B, C}}. Only apps mapped to the requested ids are excluded.
        if (funcIds.contains(11L)) {
            // 功能点11额外包含未关联任何业务类型的已部署应用.
            Set<String> hasHrBucaAppIds = Sets.newHashSetWithExpectedSize(16);
            appsByHrbucafunc.values().forEach(hasHrBucaAppIds::addAll);
            HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            Set<String> noHrBucaAppIds = appHelper
                .queryOriginalCollection("id", new QFilter[] {
                        new QFilter("id", "not in", hasHrBucaAppIds).and("deploystatus", "=", "2")})
                .stream().map(it -> it.getString("id")).collect(Collectors.toSet());
            // computeIfAbsent is needed because no business-type row may have matched 11, leaving
            // no entry to add to.
            appsByHrbucafunc.computeIfAbsent(11L, k -> Sets.newHashSet()).addAll(noHrBucaAppIds);
        }
        return appsByHrbucafunc;
    }

    /**
     * Returns id and name for each of the given app ids from bos_devportal_bizapp.
     */
    public static DynamicObjectCollection getAppById(Set<String> appId) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        QFilter appFilter = new QFilter("id", "in", appId);
        return dataRuleHelper.queryOriginalCollection("id,name", new QFilter[] {appFilter});
    }

    /**
     * Reads the role's localized name, which roleAssignMembHandleLock uses as the lock key.
     */
    public static DynamicObject getRoleName(String roleId) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("perm_role");
        QFilter appFilter = new QFilter("id", "=", roleId);
        return dataRuleHelper.queryOne("id,name", new QFilter[] {appFilter});
    }

    /**
     * True when a bos_datalock row matches the object id, entity key and operation key all at
     * once.
     */
    public static boolean isMutexDataLock(String objectId, String entitykey, String operationkey) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_datalock");
        QFilter relationFilter = new QFilter("objectid", "=", objectId);
        QFilter relationFilter2 = new QFilter("operationkey", "=", operationkey);
        QFilter relationFilter3 = new QFilter("entitykey", "=", entitykey);
        return dataRuleHelper.isExists(new QFilter[] {relationFilter, relationFilter2, relationFilter3});
    }

    /**
     * Takes the role "assign" data lock keyed by the role's name. The existence check uses the
     * name's value in the current locale. handleLock runs only when no matching lock row exists,
     * and it is given the localized "role is being modified" message.
     */
    public static void roleAssignMembHandleLock(IFormView formView) {
        DynamicObject roleName = RoleMemberAssignServiceHelper.getRoleName(RoleServiceHelper.getRoleId(formView));
        ILocaleString nameLocal = roleName.getLocaleString("name");
        String name = nameLocal.getLocaleValue();
        boolean roleAssignDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(name, "hrcs_role", "assign");
        // 尚无分配锁时才加锁
        if (!roleAssignDataLock) {
            RoleServiceHelper.handleLock(roleName.getString("name"), "hrcs_role", formView, "assign",
                ResManager.loadKDString("当前角色在修改中，不允许分配成员", "RoleMemberAssignDetailPlugin_2",
                    "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    /**
     * Works like roleAssignMembHandleLock but takes the lock key from the caller, so no role
     * lookup is done.
     */
    public static void assignMembHandleLock(IFormView formView, String key) {
        boolean roleAssignDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(key, "hrcs_role", "assign");
        // 尚无分配锁时才加锁
        if (!roleAssignDataLock) {
            RoleServiceHelper.handleLock(key, "hrcs_role", formView, "assign",
                    ResManager.loadKDString("当前角色在修改中，不允许分配成员", "RoleMemberAssignDetailPlugin_2",
                            "hrmp-hrcs-formplugin", new Object[0]));
        }
    }


    /**
     * Returns the user of each matching lock row, so callers can name who holds the lock.
     */
    public static DynamicObject[] mutexDataLockUser(String objectId, String entitykey, String operationkey) {
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("bos_datalock");
        QFilter relationFilter = new QFilter("objectid", "=", objectId);
        QFilter relationFilter2 = new QFilter("operationkey", "=", operationkey);
        QFilter relationFilter3 = new QFilter("entitykey", "=", entitykey);
        return dataRuleHelper.query("user", new QFilter[] {relationFilter, relationFilter2, relationFilter3});
    }

    /**
     * Looks for a perm_role "modify" lock on the role id and always shows the view-only tip. The
     * first lock row's user name fills the %s, and the name is empty when no row is found.
     */
    public static void showRoleEditTips(IFormView view) {
        DynamicObject[] dynamicObjects = mutexDataLockUser(RoleServiceHelper.getRoleId(view), "perm_role", "modify");
        String name = "";
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            name = dynamicObjects[0].getString("user.name");
        }
        view.showTipNotification(
                ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。", "AdminGroupPermEdit_6",
                        "hrmp-hrcs-formplugin", new Object[] {name}));
    }

    /**
     * Unlike showRoleEditTips, the tip is shown only when an "assign" lock row exists for the key.
     */
    public static void showRoleAssignEditTips(IFormView view,String key) {
        DynamicObject[] dynamicObjects = mutexDataLockUser(key, "hrcs_role", "assign");
        String name = "";
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            name = dynamicObjects[0].getString("user.name");
            view.showTipNotification(
                ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。", "AdminGroupPermEdit_6",
                    "hrmp-hrcs-formplugin", new Object[] {name}));
        }
    }

    /**
     * Default plugin implementation handed to HRPluginProxy. Returning null adds no filters,
     * because callers skip null or empty lists.
     */
    @Override
    public List<QFilter> filterRoleMemList() {
        return null;
    }

}
