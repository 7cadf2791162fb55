/*
 * Creates platform roles and their function permissions from a role-initialization parameter, and
 * can delete those roles again. saveData first creates one role per "rolebaseentry" row and writes
 * each role id back into the shared roleNumberKeyMap. It then groups the "rolefuncentry" rows by
 * that id and saves them role by role. Before saving, addRelatePerm extends each role's list with
 * related permission items from the "hrcs_permrelat" configuration. It skips items the role
 * already holds or that appear in assigned "hrcs_permrelatcfg" rows. deleteSysRoleInit walks the
 * same map to disable and then delete each role.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/**
 *
 * {@link PermRoleInitSysService}
 * 角色初始化 系统平台业务
 *
 */
public class PermRoleInitSysService {

    /**
     * Lazily created single instance; volatile lets the double-checked lock in getInstance publish
     * it fully built to other threads.
     */
    private static volatile PermRoleInitSysService service = null;

    /**
     * Separator between the app id, entity number and item id of a permission key.
     */
    private static final String splitStr = "####";

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static PermRoleInitSysService getInstance(){
        if(service == null){
        	synchronized (PermRoleInitSysService.class) {
        		if(service == null){
        			service = new PermRoleInitSysService();
        		}
			}
        }
        return service;
    }

    /**
     *
     * 权限套用 - 各个业务应用根据参数调用下面的方法进行授权处理
     *
     * @param paramBO : RoleInitTccParamBO
     * @return : boolean
     */
    public boolean saveData(Object paramBO){
        // A null parameter and any failing step both return false. The steps must run in this
        // order because the function step finds roles by the ids the base step writes into the
        // map.
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if(roleInitTccParamBO == null){
            return false;
        }

        // 保存角色基础信息（id、number、name）
        if(!saveBaseRoleInfo(roleInitTccParamBO)){
            return false;
        }

        // 处理功能权限分配
        if(!saveRoleFuncInfo(roleInitTccParamBO)){
            return false;
        }

        return true;
    }

    /**
     *
     * 保存基础角色信息，
     * 并把ROLEID设置到paramBO里面
     *
     * @param roleInitTccParamBO : RoleInitTccParamBO
     * @return : boolean
     */
    private boolean saveBaseRoleInfo(RoleInitTccParamBO roleInitTccParamBO) {

        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");

        if(collection == null || collection.size() == 0){
            return false;
        }

        // 提前校验参数roleNumberKeyMap
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // The map must already be non-empty, since its value for each role number becomes the id
        // given to the new role.
        if(roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()){
            return false;
        }

        // One message buffer is shared by every newRole call in the loop and is not read
        // afterwards.
        StringBuilder processInfo = new StringBuilder();
        for (DynamicObject entry : collection) {

            /** 角色编码 */
            String roleNumber = entry.getString("rbase_number");

            RoleInfo roleInfo = new RoleInfo();

            /** 角色主键 */
            String key = roleNumberKeyMap.get(roleNumber);
            roleInfo.setId(key);

            /** 角色编码 */
            roleInfo.setNum(roleNumber);

            /** 角色名称 */
            roleInfo.setLocaleName((OrmLocaleValue) entry.get("rbase_name"));

            /** 状态 */
            roleInfo.setEnable(true);

            /** 角色分组 */
            DynamicObject roleGrp = entry.getDynamicObject("rbase_group");
            if(Objects.nonNull(roleGrp)){
                String groupId = roleGrp.getString("id");
                roleInfo.setGroupId(groupId);
            }

            /** 角色说明 */
            Object remarkObj = entry.get("rbase_remark");
            if(Objects.nonNull(remarkObj)){
                roleInfo.setRemarkLocale((OrmLocaleValue) remarkObj);
            }

            roleInfo.setLocaleName(entry.getLocaleString("rbase_name"));

            /** 角色类型均为自定义角色 */
            roleInfo.setType(",1,"); // 角色类型，枚举

            roleInfo.setUseScope("0");// 允许使用该角色的组织范围

            /** 创建组织字段为创建管理员 */
            DynamicObject createadmingrp = entry.getDynamicObject("rbase_createadmingrp");
            if(null != createadmingrp){
                roleInfo.setCreateAdminGrp(createadmingrp.getString("id")); // 创建管理员
            }

            // Stops at the first role the platform refuses; roles created earlier in the loop stay
            // created, and their ids are already in the map.
            if(!PermissionServiceHelper.newRole(roleInfo,processInfo)){
                return false;
            }

            // 创建成功 - 把id存入到MAP里面
            roleNumberKeyMap.put(roleNumber,roleInfo.getId());
        }

        // 把生成的值更新内存
        roleInitTccParamBO.setRoleNumberKeyMap(roleNumberKeyMap);

        return true;
    }

    /**
     *
     * 保存功能权限
     *
     * @param roleInitTccParamBO : RoleInitTccParamBO
     * @return : boolean
     */
    private boolean saveRoleFuncInfo(RoleInitTccParamBO roleInitTccParamBO) {

        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        // Each row names a role by number plus one application, entity and base permission item to
        // grant it.
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefuncentry");

        // No function permission to assign is not a failure.
        if(collection == null || collection.size() == 0){
            return true;
        }

        // 提前校验参数roleNumberKeyMap
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if(roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()){
            return false;
        }

        // 角色+业务应用+实体+基础项=权限项
        Map<String, List<Map<String, String>>> mapData =  Maps.newHashMapWithExpectedSize(16);
        // Distinct application ids across all rows, later used to narrow the
        // relation-configuration query.
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(collection.size());
        for (DynamicObject entry : collection) {

            /** 角色编码 */
            String roleNumber = entry.getString("rfunc_rolenumber");

            /** 角色主键 */
            String roleId = roleNumberKeyMap.get(roleNumber);

            // Groups rows per role id; for example, three rows for one role number become one list
            // of three maps. A role number missing from the map groups under a null key.
            List<Map<String, String>> dataLists = mapData.get(roleId);
            if (CollectionUtils.isEmpty(dataLists)) {
                dataLists = Lists.newArrayListWithCapacity(10);
                mapData.put(roleId, dataLists);
            }

            /** 业务应用id*/
            String appId = entry.getString("rfunc_app.id");
            appIdSet.add(appId);

            /** 实体*/
            String entityNumber = entry.getString("rfunc_entitytype.number");

            /** 基础权限项*/
            String permItemId = entry.getString("rfunc_permitem.id");

            Map<String, String> mapNest = Maps.newHashMapWithExpectedSize(3);
            mapNest.put("appId",appId);
            mapNest.put("entityNumber",entityNumber);
            mapNest.put("permItemId",permItemId);

            dataLists.add(mapNest);
        }

        // 获取关联的权限项，加入到权限分配表
        addRelatePerm(mapData, appIdSet);


        for (Map.Entry<String, List<Map<String, String>>> mapEntry : mapData.entrySet()) {
            String roleId = mapEntry.getKey();
            List<Map<String, String>> dataLists = mapEntry.getValue();
            if(CollectionUtils.isEmpty(dataLists)){
                continue;
            }

            StringBuilder processInfo = new StringBuilder();
            // One save call per role with its whole list; a false result ends the method at once,
            // and roles saved earlier in this loop stay saved.
            boolean result =  SaveRoleServiceHelper.doSaveFuncPerm4New(roleId,dataLists,processInfo);

            if(!result){
                return false;
            }
        }

        return true;
    }

    /**
     * 获取所有已分配的关联权限配置（业务应用Id####实体编码####基础权限项Id）
     */
    private Set<String> getAllRelateCfgData(){

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        QFilter[] filters = {
            new QFilter("isassign", "=", "1")
        };
        DynamicObject[] dynamicObjects = helper.query("app,entitytype,permitem", filters);
        if(dynamicObjects == null || dynamicObjects.length == 0){
            // Returns null, not an empty set, when no row is assigned; addRelatePerm checks for
            // null before using the result.
            return null;
        }

        Set<String> keys = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            /** 业务应用id*/
            String appId = dynamicObject.getString("app.id");

            /** 实体*/
            String entityNumber = dynamicObject.getString("entitytype.number");

            /** 基础权限项*/
            String permItemId = dynamicObject.getString("permitem.id");

            // Same layout as buildKey, so these keys can be compared with relation keys.
            keys.add(appId + splitStr + entityNumber + splitStr + permItemId);
        }

        return keys;
    }

    /**
     * 获取关联权限配置
     * key = 业务应用Id####主实体编码####基础权限项Id
     * value= 关联权限集合：业务应用Id####实体编码####基础权限项Id
     */
    private Map<String, List<String>> getPermRelate(Set<String> appIdSet){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permrelat");
        QFilter[] filters = {
            new QFilter("bizapp", "in", appIdSet)
        };
        // Queried once and walked twice: the first pass gathers item numbers to resolve to ids,
        // and the second pass builds the relation map.
        DynamicObject[] dynamicObjects = helper.query("bizapp,entitytype,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid", filters);
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return null;
        }

        Set<String> relatePermItemNumberSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {

            /** 基础权限项 */
            relatePermItemNumberSet.add(dynamicObject.getString("mainpermitem"));

            /** 关联权限项*/
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");

            for (DynamicObject relateDy : entry) {
                // Rows without "permitemid" are skipped, as in the second pass.
                String relatePermItemNumber = relateDy.getString("permitemid");
                if(StringUtils.isEmpty(relatePermItemNumber)){
                    continue;
                }

                // 一条配置可能配置多个关联权限项
                String[] relatePermItemNumbers = relatePermItemNumber.split(",");

                // For example, a value of "a,b" adds both "a" and "b" to the set.
                for (String number : relatePermItemNumbers) {
                    relatePermItemNumberSet.add(number);
                }

            }
        }

        if(CollectionUtils.isEmpty(relatePermItemNumberSet)){
            return null;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper( "perm_permitem");
        // Resolves all collected item numbers to ids in one query instead of one query per number.
        DynamicObject[] permItemDys = serviceHelper.query("number,id", new QFilter[]{new QFilter("number", "in", relatePermItemNumberSet)});

        Map<String, String> permIdNumberMap = Maps.newHashMapWithExpectedSize(permItemDys.length);
        for (DynamicObject dynamicObject : permItemDys) {
            String number = dynamicObject.getString("number");
            String permId = dynamicObject.getString("id");
            // Items lacking a number or an id are left out, so references to them resolve to null
            // below.
            if(StringUtils.isEmpty(number) || StringUtils.isEmpty(permId)){
                continue;
            }
            permIdNumberMap.put(number,permId);
        }

        if(permIdNumberMap == null || permIdNumberMap.isEmpty()){
            return null;
        }

        Map<String, List<String>> mapPermRelate = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {

            /** 业务应用id*/
            String appId = dynamicObject.getString("bizapp.id");

            /** 实体*/
            String entityNumber = dynamicObject.getString("entitytype.number");

            String permItemNumber = dynamicObject.getString("mainpermitem");

            // A main item number with no resolved id gives null here, and string concatenation in
            // buildKey turns that into the text "null".
            String permItemId = permIdNumberMap.get(permItemNumber);

            String key = buildKey(appId,entityNumber,permItemId);

            // 关联信息
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            if(!CollectionUtils.isEmpty(entry)){
                // Several configuration rows with the same main key share one list, so their
                // related keys are appended together.
                List<String> relateData = mapPermRelate.get(key);
                if(relateData == null){
                    // 关联集合
                    relateData = Lists.newArrayListWithCapacity(entry.size());
                    mapPermRelate.put(key,relateData);
                }

                for (DynamicObject relateDy : entry) {
                    String relateAppId = relateDy.getString("app_id"); // 关联权限业务应用
                    String relateEntityNumber = relateDy.getString("entitytypeid_id"); // 关联权限实体编码
                    String relatePermItemNumber = relateDy.getString("permitemid"); // 关联权限基础权限项编码
                    // A related row must name all three parts; otherwise it adds nothing to the
                    // list.
                    if(StringUtils.isEmpty(relateAppId) || StringUtils.isEmpty(relateEntityNumber) || StringUtils.isEmpty(relatePermItemNumber)){
                        continue;
                    }

                    // 一条配置可能配置多个关联权限项
                    String[] relatePermItemNumbers = relatePermItemNumber.split(",");

                    for (String relateItemNumber : relatePermItemNumbers) {
                        // Each comma-separated number becomes its own related key, using the same
                        // app and entity as its row.
                        String relateItemId = permIdNumberMap.get(relateItemNumber);
                        relateData.add(buildKey(relateAppId,relateEntityNumber,relateItemId));
                    }
                }
            }
        }

        return mapPermRelate;
    }

    /**添加关联权限信息 (互引维度)*/
    public  void addRelatePerm(Map<String, List<Map<String, String>>> mapData, Set<String> appIdSet) {

        // Null or empty means no relation configuration for these applications, so no list is
        // changed.
        Map<String, List<String>> mapPermRelate = getPermRelate(appIdSet);

        if(mapPermRelate == null || mapPermRelate.isEmpty()){
            return;
        }

        // May be null; the check in the inner loop treats null as having no assigned
        // configuration.
        Set<String> cfgKeys = getAllRelateCfgData();

        for (Map.Entry<String, List<Map<String, String>>> mapEntry : mapData.entrySet()) {

            List<Map<String, String>> dataLists = mapEntry.getValue();

            if(CollectionUtils.isEmpty(dataLists)){
                continue;
            }

            List<Map<String, String>> relateDataLists = Lists.newArrayListWithCapacity(10);

            // 1.主权限项集合
            Set<String> keys = Sets.newHashSetWithExpectedSize(dataLists.size());
            for (Map<String, String> mapPermItem : dataLists) {
                String appId = mapPermItem.get("appId");
                String entityNumber = mapPermItem.get("entityNumber");
                String permItemId = mapPermItem.get("permItemId");

                String key = buildKey(appId,entityNumber,permItemId);
                keys.add(key);
            }

            // 2.提取当前角色关联权限 (互引)
            for (Map<String, String> mapPermItem : dataLists) {
                String appId = mapPermItem.get("appId");
                String entityNumber = mapPermItem.get("entityNumber");
                String permItemId = mapPermItem.get("permItemId");

                String key = buildKey(appId,entityNumber,permItemId);

                // 关联的权限项数据
                List<String> relatePermList = mapPermRelate.get(key);
                if(CollectionUtils.isEmpty(relatePermList)){
                    continue;
                }

                for (String value : relatePermList) {

                    // 已在关联配置或当前角色权限中存在的【应用ID+实体编码+权限项】不再添加
                    if(StringUtils.isEmpty(value) || (cfgKeys != null && cfgKeys.contains(value)) || keys.contains(value)){
                        continue;
                    }

                    // A well-formed key splits into exactly three parts. String.split drops
                    // trailing empty strings, so a key with an empty last part has fewer parts and
                    // is skipped.
                    String[]  values = value.split("####");
                    if(values == null || values.length != 3){
                        continue;
                    }

                    String relateAppId = values[0];
                    String relateEntityNumber = values[1];
                    String relatePermItemId = values[2];

                    Map<String, String> relateMap = Maps.newHashMapWithExpectedSize(3);
                    relateMap.put("appId",relateAppId);
                    relateMap.put("entityNumber",relateEntityNumber);
                    relateMap.put("permItemId",relatePermItemId);
                    relateDataLists.add(relateMap);
                }
            }

            // 3.保存关联权限信息
            dataLists.addAll(relateDataLists);
        }
    }

    /**
     * Must keep the same layout as the keys in getAllRelateCfgData and the split in addRelatePerm,
     * which expects exactly three parts.
     */
    private String buildKey (String appId, String entityNumber, String permItemId){
        return appId + splitStr + entityNumber + splitStr + permItemId;
    }

    /**
     *
     * 删除系统平台角色
     *
     * @param paramBO : Object
     * @return : void
     */
    public void deleteSysRoleInit(Object paramBO){
        // Removes every role whose id is in roleNumberKeyMap; a null parameter or an empty map
        // does nothing.
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if(roleInitTccParamBO == null){
            return;
        }

        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if(roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()){
            return;
        }

        for (Map.Entry<String, String> entry : roleNumberKeyMap.entrySet()) {
            String key = entry.getValue();
            RoleInfo roleInfo = new RoleInfo();
            roleInfo.setId(key);

            HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
            // The role is first saved as disabled through the "save" operation, then deleted; a
            // role id not found is skipped.
            DynamicObject bosRole = bosRoleHelper.queryOne(roleInfo.getId());
            if(bosRole == null){
                continue;
            }
            bosRole.set("enable", "0");
            // Neither the save operation's result nor deleteRole's result is checked, and
            // deleteRole gets a new buffer that is never read, so the loop moves on to the next
            // role either way.
            OperationServiceHelper.executeOperate("save", "perm_role", new DynamicObject[]{bosRole}, OperateOption.create());

            PermissionServiceHelper.deleteRole(roleInfo,new StringBuilder());
        }
    }
}
