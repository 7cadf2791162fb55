/*
 * Builds data-permission QFilters for each user-role relation from dimension rules, for list and
 * report queries and for F7 selection. Each public entry point loads the role rules (RoleRuleInfo
 * lists per role id) from cache and prunes those lists in place. For lists, it keeps rules by
 * method source and by the needed properties; for F7, it rewrites each rule's property key to fit
 * the F7 entity. The shared assembler then loads dimension value groups for the roles and for the
 * user-role relations, resolves dynamic conditions for the user, and builds one filter per
 * relation. Within a group the dimension filters are AND-ed, and the groups are OR-ed. The result
 * map is keyed by relation id and holds null where no filter could be built.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hrcs.bussiness.service.perm.check.handler.IDimQFilterHandler;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRPermDimServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.DimRange;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.util.LoggerStrUtil;

public class PermDimDataCheckService {
    private static final Log LOG = LogFactory.getLog(PermDimDataCheckService.class);

    /**
     * 列表/report分页查询，构建每个人员权限明细id QFilter（高级范围）
     */
    public static Map<Long, QFilter> assembleUserDimValueQFilter(Long userId,
                                                                 String appId, String entityNum,
                                                                 List<UserRoleInfo> userRoleInfoList,
                                                                 Map<String, Object> customParam) {
        // 数据权限公共服务，获取应用+实体的对应功能ID
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);

        // Duplicate role ids collapse here, so the rule lookup gets each role only once.
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // 数据权限公共服务，根据功能id和实体+roleId列表，获取元数据权限明细项绑定的维度属性字段关系
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, null);

        // When no role has any rule, the result is an empty map, not null. This differs from the
        // F7 entry point, which returns null when the role list is empty.
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            LOG.info("HRDataPermService assembleUserDimValueQFilter roleDimPropRelat is empty,return empty Map.");
            return Maps.newHashMapWithExpectedSize(0);
        }

        //仅保留列表方法使用绘范围
        filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_LIST.getCode());
        //仅保留影响查询度量维度字段的权限明细项
        List<String> needDimCheckProps = (List<String>) customParam.get("hr_dataperm_needDimCheckProps");
        if (null != needDimCheckProps) {
            filterNeedDimCheckProps(roleDimPropRelat, needDimCheckProps);
        }

        // 机构团队扩展，结构类项目参数配置
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(entityNum, roleDimPropRelat, customParam);

        // roleDimPropRelat was pruned in place above, so the shared assembler sees only the rules
        // that remain.
        return assembleUserDimValueQFilter(userId, appId, entityNum, userRoleInfoList, roleDimPropRelat, customParam);
    }

    private static void filterNeedDimCheckProps(Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                                List<String> needDimCheckProps) {
        //按照用户角色循环
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            // A role whose rules are all removed keeps an empty list. That empty list later makes
            // the filter for its relation null.
            entry.getValue().removeIf(ruleInfo -> !isNeedDimProp(ruleInfo, needDimCheckProps));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private static boolean isNeedDimProp(RoleRuleInfo ruleInfo, List<String> needDimCheckProps) {
        String permPropKey = ruleInfo.getPropkey();
        for (String needProp : needDimCheckProps) {
            //权限项绑定的字段等于度量字段，可用的权限项
            if (HRStringUtils.equals(needProp, permPropKey)) {
                return true;
            }
            //度量字段的上级字段，包含在权限项绑定的字段中，可用
            if (permPropKey.contains(".")) {
                String[] permPropKeyArr = permPropKey.split("\\.");
                if (HRStringUtils.equals(needProp, permPropKeyArr[0])) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 只保留相应方法source的权限项
     */
    public static void filterDimAuthRange(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String methodSource) {
        //按照用户角色循环
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            // propkey is copied into propFullKey before any rewrite. On the F7 path,
            // initDimProp4F7 later overwrites propkey, and the original path stays available in
            // propFullKey.
            initPropFullKey(entry.getValue());
            entry.getValue().removeIf(next -> !hasAuthRang(next, methodSource));
        }
    }

    private static void initPropFullKey(List<RoleRuleInfo> userRoleInfoList) {
        for (RoleRuleInfo roleRuleInfo : userRoleInfoList) {
            roleRuleInfo.setPropFullKey(roleRuleInfo.getPropkey());
        }
    }

    private static boolean hasAuthRang(RoleRuleInfo ruleInfo, String methodSource) {
        // A rule with RANGE_ALL survives any method source; otherwise its authRange must equal the
        // source code. A null authRange fails both tests, so that rule is dropped.
        return DimRange.RANGE_ALL.getCode().equals(ruleInfo.getAuthRange())
                || methodSource.equals(ruleInfo.getAuthRange());
    }

    /**
     * 列表/report分页查询，构建每个人员权限明细id QFilter（高级范围）
     */
    public static Map<Long, QFilter> assembleUserDimValueQFilter(Long userId,
                                                                 String appId, String entityNum,
                                                                 List<UserRoleInfo> userRoleInfoList,
                                                                 Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                                                 Map<String, Object> customParam) {
        // The function id is looked up again here, so callers that pass in their own
        // roleDimPropRelat still get the same cached id.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);

        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // Relation ids key the value groups set for each user-role relation, while role ids key
        // the value groups set at role level.
        Set<Long> relationIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());

        //取出所有的维度id
        Set<Long> dimIds = HRPermDimServiceHelper.collectEntityDimIds(roleDimPropRelat);
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);
        //解析动态条件
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();

        // Dynamic conditions are resolved for this userId, so the converted groups belong to the
        // current user only.
        roleDimGroupMap = DynaCondConverter.groupDynaCondConvert(userId, roleDimGroupMap, dimPropType, dynaCondMap);
        userRoleDimGroupMap = DynaCondConverter.groupDynaCondConvert(userId, userRoleDimGroupMap, dimPropType, dynaCondMap);

        // There is one entry per relation. If the same relation id appears twice, the last filter
        // built for it wins.
        Map<Long, QFilter> ruleQfilterMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            Long relatId = userRoleInfo.getRelatId();
            String roleId = userRoleInfo.getRoleId();
            // roleDimPropRelat may have no entry for a role, or a value-group map may lack a key.
            // In either case a null list is passed on, and the builder then returns null for this
            // relation.
            QFilter singleRelateFilter = assembleSingleRelatDimValueQFilter(
                    userRoleInfo,
                    roleDimPropRelat.get(roleId),
                    roleDimGroupMap.get(roleId),
                    userRoleDimGroupMap.get(relatId),
                    dimPropType,
                    customParam);
            ruleQfilterMap.put(userRoleInfo.getRelatId(), singleRelateFilter);
        }
        LOG.info("HRDataPermService assembleUserDimValueQFilter resultQFilterMap:{}",
                LoggerStrUtil.mapToString(ruleQfilterMap));
        return ruleQfilterMap;
    }

    /**
     * F7，构建用户有权限的范围内的id QFilter
     */
    public static Map<Long, QFilter> assembleUserF7DimValueQFilter(Long userId,
                                                                   String appId, String parentEntityNumber, String propKey,
                                                                   String propFullKey,
                                                                   List<UserRoleInfo> userRoleInfoList,
                                                                   String permItemId,
                                                                   Map<String, Object> customParam) {
        // An empty or null role list gives null here, not an empty map, so callers of both entry
        // points must handle both results.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            return null;
        }

        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, parentEntityNumber);

        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // Unlike the list path, the property key is passed on to the rule lookup, and no pruning
        // by needed property is done.
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, parentEntityNumber, funcId, propKey);

        //仅保留F7使用绘范围
        filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_F7.getCode());

        // 机构团队扩展，结构类项目参数配置
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(parentEntityNumber, roleDimPropRelat, customParam);
        // F7需要将权限明细绑定的实体+属性 转为 QFilter的实体+属性
        initDimProp4F7(roleDimPropRelat, propFullKey, permItemId);

        return assembleUserDimValueQFilter(userId, appId, parentEntityNumber, userRoleInfoList, roleDimPropRelat, customParam);
    }


    private static void initDimProp4F7(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String fullPropKey, String permItemId) {
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            for (RoleRuleInfo roleRuleInfo : entry.getValue()) {
                setPropRuleKey(roleRuleInfo, fullPropKey, permItemId);
            }
        }
    }

    /**
     * Rewrites propkey relative to the F7 property. If the rule's key equals fullPropKey, it
     * becomes id. Otherwise the key is split on fullPropKey, which is treated as a regular
     * expression. Example: baselocation.cpuName split on baselocation gives an empty string and
     * .cpuName, so the key becomes cpuName.
     */
    private static void setPropRuleKey(RoleRuleInfo roleRuleInfo, String fullPropKey, String permItemId) {
        String dimPropKey = roleRuleInfo.getPropkey();

        //dimPropKey=baselocation.cpuName fullPropKey=baselocation
        String[] split = dimPropKey.split(fullPropKey);

        //如果dimPropKey =baselocation
        if (HRStringUtils.equals(dimPropKey, fullPropKey)) {
            roleRuleInfo.setPropkey("id");
            return;
        }

        // A split with no pieces happens when the key is made only of repeats of fullPropKey, and
        // the key then becomes id. With one piece (no match) or with three or more pieces, propkey
        // is left as it is.
        if (split.length == 0) {
            roleRuleInfo.setPropkey("id");
        } else if (split.length == 2) {
            String oneKey = split[1];
            // ".cpuName"
            if (!oneKey.contains(".")) {
                // A remainder with no dot cannot name a sub-field, so the rule targets the
                // entity's own id.
                roleRuleInfo.setPropkey("id");
            } else {
                String[] suffix = oneKey.split("\\.");
                // Only the first segment after fullPropKey is kept. For example, a remainder of
                // .a.b gives the pieces empty, a and b, so the key becomes a.
                roleRuleInfo.setPropkey(suffix[1]);
            }
        }
    }

    /**
     * 构建单个关联角色的数据权限id QFilter
     */
    private static QFilter
    assembleSingleRelatDimValueQFilter(
            UserRoleInfo userRoleInfo,
            List<RoleRuleInfo> propRelatInfoList,
            List<DimValueGroup> roleDimGroupList,
            List<DimValueGroup> userRoleDimGroupList,
            Map<Long, String> dimPropType,
            Map<String, Object> customParam) {

        // There are three cases. If custom values are enabled and set to intersect, the role-level
        // and user-level filters are AND-ed. If custom values are enabled without intersection,
        // only the user-level groups count. Otherwise only the role-level groups count.
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            QFilter roleQFilter = assembleSingleRelatRoleQFilter(
                    propRelatInfoList, roleDimGroupList, dimPropType, customParam);
            QFilter userQFilter = assembleSingleRelatRoleQFilter(
                    propRelatInfoList, userRoleDimGroupList, dimPropType, customParam);
            return HRPermCommonUtil.qFilterAnd(roleQFilter, userQFilter);
        } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
            return assembleSingleRelatRoleQFilter(propRelatInfoList, userRoleDimGroupList,
                    dimPropType, customParam);
        } else {
            return assembleSingleRelatRoleQFilter(propRelatInfoList, roleDimGroupList,
                    dimPropType, customParam);
        }
    }


    /**
     * 构建单个关联角色的数据权限id QFilter
     */
    private static QFilter assembleSingleRelatRoleQFilter(
            List<RoleRuleInfo> propRelatInfoList,
            List<DimValueGroup> roleDimGroupList,
            Map<Long, String> dimPropType,
            Map<String, Object> customParam) {
        QFilter resultQFilter = null;
        // With no value groups, this relation gets no filter.
        if (CollectionUtils.isEmpty(roleDimGroupList)) {
            LOG.info("HRDataPermService assembleSingleRelatRoleQFilter() roleDimGroupList is empty.");
            return null;
        }
        if (CollectionUtils.isEmpty(propRelatInfoList)) {
            LOG.info("HRDataPermService assembleSingleRelatRoleQFilter() propRelatInfoList is empty. return null");
            return null;
        }
        //判断是动态表单实体/report
        boolean isDynaForm = DynamicFormHelper.isDynamicFormOrReport(
                propRelatInfoList.get(0).getEntityNum());
        //一个维度组里面的各维度范围取交集
        for (DimValueGroup dimValueGroup : roleDimGroupList) {
            QFilter groupFilter = null;
            for (RoleRuleInfo propRelatInfo : propRelatInfoList) {
                Long dimId = propRelatInfo.getDimensionId();
                // A group that sets no values for this dimension yields null here, and the handler
                // receives that null list.
                List<DimValue> dimValues = dimValueGroup.getDimValuesMap().get(dimId);
                String propType = dimPropType.get(dimId);
                // The handler is chosen from the dimension's number, type and show type. Each
                // dimension can therefore build its filter in its own way.
                IDimQFilterHandler dimQFilterHandler = DimQFilterHandlerFactory.getHandler(
                        propRelatInfo.getDimensionNumber(),
                        propRelatInfo.getDimensionType(),
                        propRelatInfo.getDimensionShowType());
                String filterProp = propRelatInfo.getPropkey();
                //F7场景，需要取实际需要的实体编码
                String targetEntityNumber = propRelatInfo.getEntityNum();
                // In the F7 case the target entity is taken from customParam, falling back to the
                // rule's entity when that value is empty. The handler below is given this target
                // entity.
                String permMserviceSource = (String) customParam.get("permMserviceSourceKey");
                if (HRStringUtils.equals(permMserviceSource, "f7")) {
                    targetEntityNumber = (String) customParam.get("propEntityNumberKey");
                }
                if (HRStringUtils.isEmpty(targetEntityNumber)) {
                    targetEntityNumber = propRelatInfo.getEntityNum();
                }
                LOG.info("HRDataPermService assembleSingleRelatRoleQFilter() isDynaForm:{},"
                                + "prop key convert from :{} to :{}",
                        isDynaForm, propRelatInfo.getPropkey(), filterProp);
                QFilter qFilter = dimQFilterHandler.buildDimValueQFilter(
                        targetEntityNumber,
                        filterProp,
                        propType,
                        dimValues, propRelatInfo, customParam);
                // When a handler returns null, that dimension adds no condition to the group.
                if (null != qFilter) {
                    groupFilter = HRPermCommonUtil.qFilterAnd(groupFilter, qFilter);
                }
            }
            //同一个组中取不到qfilter，直接返回null
            if (null == groupFilter) {
                LOG.info("assembleSingleRelatRoleQFilter() groupFilter is null,return null.");
                return null;
            }
            //不同的维度组取并集
            //("fa","in","1,2,3,4,5")or("fa","in","6,7,8,9,10") or ("fb","in","1,3,5,7,9")
            resultQFilter = HRPermCommonUtil.qFilterOr(resultQFilter, groupFilter);
        }
        // resultQFilter is non-null here only when every group produced a filter.
        LOG.info("assembleSingleRelatRoleQFilter() resultQFilter:{}", LoggerStrUtil.qFilterToString(resultQFilter));
        return resultQFilter;
    }


}
