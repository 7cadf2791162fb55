/*
 * Builds the data-permission filter for an org/team dimension from the dimension values a role
 * rule grants. buildDimValueQFilter tries its cases in a fixed order and stops at the first that
 * applies: it returns no filter, a not-null filter, a long-number filter from
 * OrgOptimLongNumberHelper, or an "in" filter over the authorized org ids. hasAllOrgPerm and
 * isStructHasAll decide whether the values cover every structure's root org with its subordinates.
 * Computed org id sets are cached per thread under a key built from the request, the user, the
 * dimension, the structures and the text that getDimValueCacheKey derives from the values.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMD5Util;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBaseOrgStructureServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.OrgOptimLongNumberHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.util.LoggerStrUtil;

public class OrgTeamDimHandler extends AbstractDimQFilterHandler {
    private static final Log LOGGER = LogFactory.getLog(OrgTeamDimHandler.class);
    /**
     * Per-thread map from cache key to authorized org ids, shared by every call of
     * buildDimValueQFilter on the same thread.
     */
    private static ThreadLocal<Map<String, Set<Long>>> resultOrgIdsLocal = new ThreadLocal<>();

    /**
     * The checks that lift the restriction run before the long-number optimisation and the
     * org-structure lookup, so a role holding 'all' or a whole tree never triggers that lookup.
     * customParam is read with get further down, so it must be non-null once those checks pass.
     */
    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
        // 如果配置有all，返回空，不控制
        if (isContainAll(dimValues)) {
            LOGGER.info("HRDataPermService isContainAll is true,return null.entityNum={},propKey={}", entityNum, propKey);
            return null;
        }

        // 根据引用属性获转目标实体，判断目标实体是否支持机构QFilter查询，不支持则直接返回空，不控制
        String qfilterPropKey = buildQfilterPropKey(entityNum, propKey, customParam);
        if (isNotSupportFilterProperty(qfilterPropKey)) {
            LOGGER.info("HRDataPermService qfilterPropKey isNotSupportFilterProperty,return null.entityNum={},propKey={}",
                entityNum, propKey);
            return null;
        }

        // 数据规则配置的是动态条件（不为空），返回属性不等于空的过滤条件
        if (PermCheckService.containDynaCondNotNull(dimValues)) {
            // A dynamic "not empty" condition only requires the property to be set, so no org set
            // is computed for it.
            return buildNotNullQfilter(qfilterPropKey, propType);
        }

        // 拥有所有组织维度权限则返回空，不控制
        if (hasAllOrgPerm(roleRuleInfo.getStructProjectMap(), roleRuleInfo.getStructRootMap(), dimValues)) {
            LOGGER.info("HRDataPermService hasAllOrgPerm ,return null qfilter.entityNum={},propKey={},dimValues=()",
                entityNum, propKey, dimValues);
            return null;
        }

        // 优化成长编码查询场景
        QFilter longNumberQfilter = OrgOptimLongNumberHelper.optim2LongNumber(entityNum, propKey,
            (String)customParam.get("propEntityNumberKey"),
            (String)customParam.get("permMserviceCallerKey"),
            (String)customParam.get("permMserviceSourceKey"), roleRuleInfo.getStructProjectMap(),
            dimValues);
        // A non-null result expresses the grant through org long numbers; it replaces the id list
        // and bypasses the thread cache.
        if (longNumberQfilter != null) {
            LOGGER.info("HRDataPermService optim2LongNumber ,longNumberQfilter={}",
                LoggerStrUtil.qFilterToString(longNumberQfilter));
            return longNumberQfilter;
        }

        // 返回过滤条件，计算出的组织集合按请求缓存在当前线程中
        Map<String, Set<Long>> orgIdReulstMap = resultOrgIdsLocal.get();
        // The map lives for the whole life of the thread; entries of earlier trace ids are dropped
        // here, and the trace id in the key keeps one request from reusing another's result on a
        // pooled thread.
        if (orgIdReulstMap == null) {
            orgIdReulstMap = Maps.newHashMapWithExpectedSize(16);
            resultOrgIdsLocal.set(orgIdReulstMap);
        }
        String traceKeyPrefix = RequestContext.get().getTraceId() + "_";
        orgIdReulstMap.keySet().removeIf(key -> !key.startsWith(traceKeyPrefix));
        // Any difference in user, dimension, the string form of the structure map or the dimension
        // values gives a separate entry, so one thread can hold several results for the same
        // request.
        String cacheKey = RequestContext.get().getTraceId() + "_" + RequestContext.get().getCurrUserId() + "_"
            + roleRuleInfo.getDimensionId() + "_" + roleRuleInfo.getStructProjectMap() + getDimValueCacheKey(dimValues);
        Set<Long> orgIdReulst = orgIdReulstMap.get(cacheKey);
        // An empty set is never served from the cache, so a lookup that found no orgs is repeated
        // on the next call in the same request.
        if (!CollectionUtils.isEmpty(orgIdReulst)) {
            LOGGER.info("OrgTeamDimHandler getAuthorizedOrgTeams get from cache,result org sets size:{}",
                orgIdReulst.size());
            return new QFilter(qfilterPropKey, "in", orgIdReulst);
        }

        long start = System.currentTimeMillis();
        // Full lookup of the org ids that the dimension values authorize under the given
        // structures; the result is logged with its time cost and stored under cacheKey before the
        // filter is returned.
        Set<Long> orgQFilterSet =
            HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(roleRuleInfo.getStructProjectMap(), dimValues, null,
                null);
        LOGGER.info(
            "OrgTeamDimHandler getAuthorizedOrgTeams result cost_mills:{},orgQFilterSet size:{} "
                + "structProjectMap:{},dimValues:{},qfilterPropKey:{}",
            System.currentTimeMillis() - start, orgQFilterSet.size(), roleRuleInfo.getStructProjectMap(), dimValues,
            qfilterPropKey);
        orgIdReulstMap.put(cacheKey, orgQFilterSet);
        // Same shape as a cache hit: the property value must be one of the authorized org ids.
        return new QFilter(qfilterPropKey, "in", orgQFilterSet);
    }

    /**
     * 包含动态参数（admincontainssub）的维度值列表需特殊进行cachekey处理
     */
    private String getDimValueCacheKey(List<DimValue> dimValues) {
        // Each value contributes its id, its structure and both sub flags, so two lists that
        // differ only in adminContainsSub get distinct keys.
        StringBuilder sb = new StringBuilder();
        for (DimValue val : dimValues) {
            sb.append("DimValue{dimVal=").append(val.getDimVal()).append(",structProjectId=")
                .append(val.getStructProjectId()).append(",containsSub=").append(val.isContainsSub())
                .append(",adminContainsSub=").append(val.isAdminContainsSub()).append("};");
        }
        String dimValueKey = sb.toString();
        // Keys longer than 3000 characters are replaced by their MD5 digest, which keeps the cache
        // key short for long value lists; shorter keys stay readable in full.
        if (HRStringUtils.isNotEmpty(dimValueKey) && dimValueKey.length() > 3000) {
            return HRMD5Util.getMD5String(dimValueKey);
        }
        return dimValueKey;
    }

    /**
     * 是否拥有组织维度全组织权限
     *
     * @param structProjectMap
     *            结构项目map
     * @param structRootMap
     *            {结构id=根组织id}
     * @param dimValues
     *            当前维度值
     * @return boolean
     */
    private boolean hasAllOrgPerm(Map<Long, Long> structProjectMap, Map<Long, Long> structRootMap,
        List<DimValue> dimValues) {
        // 获取的结构项目为空，结果为假
        if (CollectionUtils.isEmpty(structProjectMap)) {
            return false;
        }

        // Each key is passed as a structure id and its value as the dependId that isStructHasAll
        // uses to decide whether the admin flag is also required; the root org for each structure
        // comes from structRootMap.
        for (Map.Entry<Long, Long> entry : structProjectMap.entrySet()) {
            Long structId = entry.getKey();
            Long dependId = entry.getValue();
            Long rootOrgId = structRootMap.get(structId);
            // 只要有一个结构没有全组织权限，结果为假
            if (!isStructHasAll(structId, dependId, rootOrgId, dimValues)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断主结构或者附属结构拥有全部组织权限
     *
     * @param structId
     *            结构id
     * @param dependId
     *            依赖结构id
     * @param rootOrgId
     *            根组织id
     * @param dimValues
     *            当前维度值
     * @return boolean
     */
    private boolean isStructHasAll(Long structId, Long dependId, Long rootOrgId, List<DimValue> dimValues) {
        // 根组织为null，则一定不是全组织
        if (rootOrgId == null || Objects.equals(rootOrgId, 0L)) {
            return false;
        }

        // 循环判断是否拥有结构对应的全部组织权限
        for (DimValue dimValue : dimValues) {
            // 维度值为空，跳过判断
            if (HRStringUtils.isEmpty(dimValue.getDimVal())) {
                continue;
            }
            // 非当前结构，继续循环下一个维度值
            if (!Objects.equals(structId, dimValue.getStructProjectId())) {
                continue;
            }

            // 不存在依赖版本，判断维度值为结构根组织，并且包含下级
            if (dependId == null || Objects.equals(dependId, 0L)) {
                // dimVal must parse as a long here, otherwise a NumberFormatException leaves the
                // method. Example: structId 10, rootOrgId 100, dependId 0 and a value {dimVal
                // "100", structProjectId 10, containsSub true} returns true; with dependId 20 the
                // same value also needs adminContainsSub.
                if (Objects.equals(Long.parseLong(dimValue.getDimVal()), rootOrgId) && dimValue.isContainsSub()) {
                    return true;
                }
            }
            // 否则依赖版本存在，需判断管理维度包含下级为true也为全组织
            else {
                if (Objects.equals(Long.parseLong(dimValue.getDimVal()), rootOrgId) && dimValue.isContainsSub()
                    && dimValue.isAdminContainsSub()) {
                    return true;
                }
            }
        }

        // Reached when no value of this structure names its root with the required flags,
        // including when dimValues is empty.
        return false;
    }

}
