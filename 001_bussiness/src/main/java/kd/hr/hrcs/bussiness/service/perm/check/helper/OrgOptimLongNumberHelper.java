/*
 * Builds a query filter that limits a field to permitted organisations, using org ids and
 * structure long numbers rather than expanding each org's subtree. It returns null whenever the
 * optimisation does not apply. That happens unless the caller is "sys", the configured and granted
 * structure projects meet the ADMIN_STRUCT_ID conditions, and an hrcs_orgoptimconfig row matches
 * the method source. Granted orgs without subordinates become an "in" filter over their ids and
 * history ids. Orgs with subordinates become equality or prefix matches on their long numbers, and
 * everything is ORed together.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;

/**
 * 组织级特定场景条件优化（长编码）
 */
@ExcludeFromJacocoGeneratedReport
public class OrgOptimLongNumberHelper {

    private static final Log LOGGER = LogFactory.getLog(OrgOptimLongNumberHelper.class);

    /**
     * Structure project id that the configured and granted projects are tested against. Only
     * granted values under this project feed the built filter.
     */
    private static Long ADMIN_STRUCT_ID = 1010L;

    /**
     * dimValues must be non-null because it is streamed directly. A null return means no optimised
     * filter was produced.
     */
    public static QFilter optim2LongNumber(String entityNumber, String propKey, String propEntityNumber, String caller,
                                           String methodSource, Map<Long, Long> structProjectMap,
                                           List<DimValue> dimValues) {
        //数据权限调用的才优化
        if (!HRStringUtils.equals(caller, "sys")) {
            return null;
        }
        LOGGER.info("OrgOptimLongNumberHelper entry entityNumber:{},propKey:{},propEntityNumber:{}", entityNumber, propKey, propEntityNumber);
        //当权限配置和页面过滤条件都是行政组织的行政组织分类时，优化可以享用长编码条件
        //步骤1、获取权限配置
        Set<Long> authorStructs = dimValues.stream().map(dimValue -> dimValue.getStructProjectId()).
                collect(Collectors.toSet());
        // True only when every granted value has ADMIN_STRUCT_ID as its structure project. For
        // example, values under {1010} pass, but values under {1010, 2000} fail.
        boolean isOnlyAuthorAdminStruct = authorStructs.size() == 1 && authorStructs.
                contains(ADMIN_STRUCT_ID);

        boolean isConfigAdminStruct = !CollectionUtils.isEmpty(structProjectMap) && structProjectMap.containsKey(ADMIN_STRUCT_ID);
        boolean isOnlyConfigAdminStruct = isConfigAdminStruct && structProjectMap.size() == 1;

        // A config holding only ADMIN_STRUCT_ID is enough on its own. A config with
        // ADMIN_STRUCT_ID and other projects needs every granted value to sit under
        // ADMIN_STRUCT_ID. For example, config {1010, 2000} with granted {1010} can optimise,
        // while granted {1010, 2000} cannot.
        boolean canOptim = isOnlyConfigAdminStruct || (isOnlyAuthorAdminStruct && isConfigAdminStruct);
        LOGGER.info("OrgOptimLongNumberHelper entityNumber:{},propKey:{}, canOptim:{}, structProjectMap:{},isConfigAdminStruct:{},isOnlyConfigAdminStruct:{}; authorStructs:{},isOnlyAuthorAdminStruct:{}. "
                , entityNumber, propKey, canOptim, structProjectMap, isConfigAdminStruct, isOnlyConfigAdminStruct, authorStructs, isOnlyAuthorAdminStruct);
        //步骤2、仅配置管理员，或仅授权管理员且配置管理员时，优化成立
        if (!canOptim) {
            LOGGER.info("OrgOptimLongNumberHelper isOnlyAuthorAdminStruct:{},isOnlyConfigAdminStruct:{},unable to optim,return null. ", isOnlyAuthorAdminStruct, isOnlyConfigAdminStruct);
            return null;
        }
        //步骤3、查询配置长编码字段；如果不存在配置，不做优化
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrcs_orgoptimconfig");
        QFilter typeQfilter = new QFilter("optimtype", "=", methodSource);
        QFilter[] qfilters = null;
        // For "list", the config row is matched by entity number and field key. For "f7", it is
        // matched by the referenced entity number and propKey is not used. Any other source leaves
        // qfilters null.
        if (HRStringUtils.equals(methodSource, "list")) {
            QFilter entityQfilter = new QFilter("entitytype", "=", entityNumber);
            QFilter propQfilter = new QFilter("propkey", "=", propKey);
            qfilters = new QFilter[]{typeQfilter, entityQfilter, propQfilter};
        } else if (HRStringUtils.equals(methodSource, "f7")) {
            QFilter entityQfilter = new QFilter("entitytype", "=", propEntityNumber);
            qfilters = new QFilter[]{typeQfilter, entityQfilter};
        }
        // Only longnumberprop is read; it names the field the long-number conditions are built on.
        DynamicObject configDyna = configHelper.queryOriginalOne("longnumberprop", qfilters);
        if (configDyna == null) {
            LOGGER.info("OrgOptimLongNumberHelper no optomconfig exist ,return null.");
            return null;
        }
        String longNumberProp = configDyna.getString("longnumberprop");
        //步骤4、构建长编码查询
        List<DimValue> adminOrgDimValues = dimValues.stream().filter(
                dimValue -> Objects.equals(dimValue.getStructProjectId(), ADMIN_STRUCT_ID) && HRStringUtils.isNotEmpty(dimValue.getDimVal())
        ).collect(Collectors.toList());
        // Granted values are split by whether they include subordinates. Values without a dim
        // value were already dropped by the filter above.
        List<DimValue> containSubList = adminOrgDimValues.stream().filter(dimValue -> dimValue.isContainsSub()).collect(Collectors.toList());
        List<DimValue> noContainSubList = adminOrgDimValues.stream().filter(dimValue -> !dimValue.isContainsSub()).collect(Collectors.toList());
        // Each remaining dim value must be a numeric id, otherwise Long.parseLong throws
        // NumberFormatException.
        Set<Long> noContainSubIdSet = noContainSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).
                collect(Collectors.toSet());
        Set<Long> containSubIdSet = containSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).
                collect(Collectors.toSet());
        QFilter resultQfilter = null;
        //不带子组织,直接取组织字段即可
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // Both id sets are looked up in one structure query limited to ADMIN_STRUCT_ID. The rows
        // are then split in memory into the two sets.
        Set<Long> allOrgIds = Sets.newHashSet(noContainSubIdSet);
        allOrgIds.addAll(containSubIdSet);
        DynamicObjectCollection orgTeamHisDynColl = adminOrgHelper.queryOriginalCollection("orgteam.id,structlongnumber,orgteamhisid",
                new QFilter[]{new QFilter("orgteam.id", "in", allOrgIds), new QFilter("structproject.id", "=", ADMIN_STRUCT_ID)});
        if (!CollectionUtils.isEmpty(noContainSubIdSet)) {
            Set<Long> orgTeamHisId = orgTeamHisDynColl.stream().filter(dyna -> noContainSubIdSet.contains(dyna.getLong("orgteam.id"))).
                    map(dyna -> dyna.getLong("orgteamhisid")).collect(Collectors.toSet());
            // The field is matched against both the org ids and their history ids, so rows storing
            // either form pass. For example, org 5 with history id 50 gives "in {5, 50}".
            orgTeamHisId.addAll(noContainSubIdSet);
            resultQfilter = new QFilter(propKey, "in", orgTeamHisId);
        }
        //下级组织走长编码查询
        if (!CollectionUtils.isEmpty(containSubIdSet)) {
            //先获取长编码
            Set<String> longNumbers = orgTeamHisDynColl.stream().filter(dyna -> containSubIdSet.contains(dyna.getLong("orgteam.id"))).
                    map(dyna -> dyna.getString("structlongnumber")).collect(Collectors.toSet());
            // Starts null so the first non-empty long number creates the filter and later ones
            // extend it.
            QFilter containSubQfilter = null;
            for (String longNumber : longNumbers) {
                //长编码为空时记录错误并跳过
                if (HRStringUtils.isEmpty(longNumber)) {
                    LOGGER.error("OrgOptimLongNumberHelper longNumberError.longnumber is null");
                    continue;
                }
                //构建含有下级的长编码条件
                if (containSubQfilter == null) {
                    // The long number itself, or it plus "!" as a prefix, covers the org and all
                    // its descendants: "01!02" matches "01!02!05" but not "01!020".
                    containSubQfilter = new QFilter(longNumberProp, "=", longNumber);
                } else {
                    // The return value of or is discarded, so this relies on or extending
                    // containSubQfilter itself.
                    containSubQfilter.or(new QFilter(longNumberProp, "=", longNumber));
                }
                containSubQfilter.or(new QFilter(longNumberProp, "like", longNumber + "!%"));
            }
            // If every long number was empty, containSubQfilter stays null and so may the result.
            // Otherwise the subtree conditions are ORed onto the id filter, so a row matching
            // either side passes.
            if (resultQfilter == null) {
                resultQfilter = containSubQfilter;
            } else {
                resultQfilter.or(containSubQfilter);
            }
        }

        // For example, org 5 without subordinates and org 7 with long number "01!02" give propKey
        // in {5, 50} OR longNumberProp = "01!02" OR longNumberProp like "01!02!%".
        return resultQfilter;
    }

}
