/*
 * Turns one pending permission-initialization record into user role assignments. It loads the
 * record and maps each user+org pair to its permission file id. It then walks the dimension
 * entries to build one UserRoleAssignParam per user/org/role key, filling BUCA data ranges only
 * for custom entries. Data-rule, base-data-rule and field-permission entries are attached to those
 * params by the same key. The params go to RoleAssignService in one batch, the record's dealstatus
 * becomes "1" and the permission cache is cleared, so the dimension entries must be handled before
 * the other entry types.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据权限初始化表单数据生成人员权限分配数据的服务类
 *
 */
public class UserPermInitConvertService {
    private static final Log LOGGER = LogFactory.getLog(UserPermInitConvertService.class);
    /**
     * Serves both to load the record and to write back its dealstatus after the batch assignment.
     */
    private static final HRBaseServiceHelper PERM_INIT_RECORD_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");
    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");

    /**
     * 转换权限初始化工具记录
     */
    public static boolean convertRecord(Long recordId) {

        // Returns false when the record is missing, is not pending, or any step inside the try
        // block throws; returns true only after assignment, status update and cache clearing have
        // all run.
        LOGGER.info("ConvertPermInitRecord start,recordId:{}", recordId);

        // 查询处理记录
        DynamicObject recordDyna = PERM_INIT_RECORD_HELPER.loadDynamicObject(new QFilter("id", "=", recordId));
        // A missing record is rejected before anything is queried or written.
        if (recordDyna == null) {
            LOGGER.error("PermInitRecord not exist. recordId={}", recordId);
            return false;
        }

        // 非待处理记录不予处理
        if (!HRStringUtils.equals(recordDyna.getString("dealstatus"), "0")) {
            // Only status "0" is converted; a successful run writes "1" at the end, so calling
            // again with the same id returns false here.
            LOGGER.error("PermInitRecord dealstatus is not 0. recordId={}", recordId);
            return false;
        }

        // 收集维度分录中的全部人员
        DynamicObjectCollection userDimEntryColl = recordDyna.getDynamicObjectCollection("userdimentry");
        // The set removes repeats, since one user can have several entries for different orgs or
        // roles; this and the file query run outside the try, so their exceptions reach the caller
        // instead of returning false.
        Set<Long> userIds = userDimEntryColl.stream().map(userDimEntry -> userDimEntry.getLong("dim_user.id")).collect(Collectors.toSet());

        // 按人员+组织建立权限档案映射
        DynamicObject[] permFileDynaArr = PERM_FILE_HELPER.queryOriginalArray("id,user.id,org.id,permfileenable", new QFilter[] { new QFilter("user.id", "in", userIds) });
        Map<String, Long> permFileIdMap = Maps.newHashMapWithExpectedSize(permFileDynaArr.length);
        for (DynamicObject permFileDyna : permFileDynaArr) {
            // The key joins user id and org id; if two files share that pair, the later one in the
            // array overwrites the earlier.
            String key = PermInitServiceHelper.joinToKey(permFileDyna.getLong("user.id"), permFileDyna.getLong("org.id"));
            permFileIdMap.put(key, permFileDyna.getLong("id"));
        }

        try {
            // 构造用户权限分配参数列表
            Boolean includeSub = recordDyna.getBoolean("includesub");
            Map<String, UserRoleAssignParam> assignParamMap = Maps.newHashMapWithExpectedSize(16);

            // The first pass gathers every dimension id so their metadata is fetched in one query
            // instead of once per value.
            Set<Long> dimIds = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject userDimEntry : userDimEntryColl) {
                DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
                for (DynamicObject dimValDyna : dimValSubEntryColl) {
                    dimIds.add(dimValDyna.getLong("dim_dimension.id"));
                }
            }

            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
            // Maps dimension id to (datasource, showtype); on a repeated id the merge function
            // keeps the first pair.
            Map<Long, Pair<String, String>> dimInfoMap = Arrays.stream(dimHelper.query("id,datasource,showtype", new QFilter[] {
                            new QFilter("id", "in", dimIds)}))
                    .collect(Collectors.toMap(it -> it.getLong("id"), it -> Pair.of(it.getString("datasource"), it.getString("showtype")),
                            (oldValue, newValue) -> oldValue));

            for (DynamicObject userDimEntry : userDimEntryColl) {
                String permFileKey = PermInitServiceHelper.joinToKey(userDimEntry.getLong("dim_user.id"), userDimEntry.getLong("dim_fileorg.id"));
                // Null when the user has no permission file for that org; the null is then set on
                // the param as is.
                Long permFileId = permFileIdMap.get(permFileKey);

                String assignParamKey = PermInitServiceHelper.joinToKey(userDimEntry.getLong("dim_user.id"), userDimEntry.getLong("dim_fileorg.id"), userDimEntry.getString("dim_role.id"));
                Boolean isCustom = userDimEntry.getBoolean("dim_customenable");
                UserRoleAssignParam assignParam = assignParamMap.get(assignParamKey);
                // A non-custom entry whose key already has a param is skipped; a custom one
                // updates it. Example: custom entry A then non-custom B with the same key gives
                // one param filled from A, B ignored; with B first, B creates the param with
                // customData false and A then sets it true and adds its data.
                if (!Objects.isNull(assignParam) && !isCustom) {
                    continue;
                }
                if (Objects.isNull(assignParam)) {
                    assignParam = new UserRoleAssignParam();
                    assignParam.setObType("userRoleInit");
                    assignParam.setPageSource("hrcs_perminitrecord");
                    assignParamMap.put(assignParamKey, assignParam);
                }

                // These header fields are overwritten by each custom entry sharing the key, so the
                // last one's validity dates and flags win.
                assignParam.setPermFileId(permFileId);
                assignParam.setRoleId(userDimEntry.getString("dim_role.id"));
                assignParam.setValidStart(userDimEntry.getDate("dim_validstart"));
                assignParam.setValidEnd(userDimEntry.getDate("dim_validend"));
                assignParam.setCustomData(isCustom);
                assignParam.setCreatorId(RequestContext.get().getCurrUserId());
                // Non-custom entries only carry the header fields and add no data range.
                if (!isCustom) {
                    continue;
                }

                // 构造BUCA数据范围参数，按Buca项存一份数据
                Map<Long, UserBucaPermDataParam> bucaPermDataMap = assignParam.getDataRangeParam().getBucaPermData();
                // Within one param there is one UserBucaPermDataParam per BUCA id, so two custom
                // entries with the same key and BUCA id write into the same object.
                Long bucaId = userDimEntry.getLong("dim_bucafunc.id");
                UserBucaPermDataParam bucaPermDataParam = bucaPermDataMap.get(bucaId);
                if (Objects.isNull(bucaPermDataParam)) {
                    bucaPermDataParam = new UserBucaPermDataParam();
                    bucaPermDataParam.setBucaId(bucaId);
                    bucaPermDataMap.put(bucaId, bucaPermDataParam);
                }

                // 组织
                Map<Long, Boolean> orgInfoMap = Maps.newHashMapWithExpectedSize(16);
                DynamicObjectCollection orgRangeColl = userDimEntry.getDynamicObjectCollection("dim_orgrange");
                for (DynamicObject orgRangeDyna : orgRangeColl) {
                    // Every org in the range gets the record-wide includeSub value.
                    orgInfoMap.put(orgRangeDyna.getLong("fbasedataid_id"), includeSub);
                }
                // The org map is built fresh for each entry and passed in through setOrgInfos,
                // whereas the dimension groups below are appended to the existing list.
                bucaPermDataParam.setOrgInfos(orgInfoMap);

                // 维度值分组
                List<DimGroupParam> userDimGroupData = bucaPermDataParam.getUserDimGroupData();
                // Groups this entry's values by dimension id; the whole map becomes a single
                // DimGroupParam for this entry.
                Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);

                DynamicObjectCollection dimValSubEntryColl = userDimEntry.getDynamicObjectCollection("userdimvalueentry");
                for (DynamicObject dimValDyna : dimValSubEntryColl) {
                    Long dimensionId = dimValDyna.getLong("dim_dimension.id");
                    List<DimValueParam> dimValueParams = dimValuesMap.get(dimensionId);
                    if (Objects.isNull(dimValueParams)) {
                        dimValueParams = Lists.newArrayListWithExpectedSize(16);
                        dimValuesMap.put(dimensionId, dimValueParams);
                    }

                    // includeSub is passed for both contains-sub flags here and switched off below
                    // for dimensions that are not tree-like.
                    DimValueParam tmpDimValueParam = new DimValueParam(dimValDyna.getBoolean("dim_isall"), dimValDyna.getString("dim_dimval"), includeSub, includeSub, dimValDyna.getLong("dim_structproject.id"));
                    Pair<String, String> dimInfo = dimInfoMap.get(dimensionId);
                    // A dimension id that the metadata query did not return has no datasource to
                    // test, so subordinates are excluded.
                    if (null == dimInfo) {
                        // 维度信息缺失时不包含下级
                        tmpDimValueParam.setContainsSub(false);
                        tmpDimValueParam.setAdminContainsSub(false);
                        LOGGER.info("Got empty dimInfo with dimId: {}.", dimensionId);
                    } else if (!HRStringUtils.equals("orgteam", dimInfo.getKey()) &&
                            !HRStringUtils.equals("hrbu", dimInfo.getKey()) &&
                            !(HRStringUtils.equals("basedata", dimInfo.getKey()) &&
                                    HRStringUtils.equals("tree", dimInfo.getValue()))) {
                        // 非树形维度不包含下级
                        tmpDimValueParam.setContainsSub(false);
                        tmpDimValueParam.setAdminContainsSub(false);
                    }
                    // Both flags keep includeSub only for datasource orgteam or hrbu, or basedata
                    // shown as tree; e.g. a basedata dimension with another showtype ends with
                    // both false even when includesub is true.
                    dimValueParams.add(tmpDimValueParam);
                }
                // Each custom entry adds its own group, so several entries for one BUCA item yield
                // several groups.
                userDimGroupData.add(new DimGroupParam(dimValuesMap));
            }

            // 构造EntityDataRule数据
            DynamicObjectCollection userDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userdataruleentry");
            for (DynamicObject userDataRuleEntry : userDataRuleEntryColl) {
                String assignParamKey = PermInitServiceHelper.joinToKey(userDataRuleEntry.getLong("dr_user.id"), userDataRuleEntry.getLong("dr_fileorg.id"), userDataRuleEntry.getString("dr_role.id"));
                // This relies on the key made by the dimension pass; a data-rule entry with no
                // matching dimension entry leaves assignParam null, the next call throws and the
                // outer catch returns false before any assignment.
                UserRoleAssignParam assignParam = assignParamMap.get(assignParamKey);
                List<EntityDataRuleParam> dataRuleParams = assignParam.getDataRangeParam().getDataRuleParams();

                DynamicObjectCollection permItemColl = userDataRuleEntry.getDynamicObjectCollection("dr_permitemmulti");
                for (DynamicObject dyna : permItemColl) {
                    // One rule param per selected permission item, all sharing the entry's app,
                    // entity type and data rule; three items give three params.
                    EntityDataRuleParam dataRuleParam = new EntityDataRuleParam(userDataRuleEntry.getString("dr_app.id"),
                            userDataRuleEntry.getString("dr_entitytype.number"), dyna.getString("fbasedataid_id"),
                            userDataRuleEntry.getLong("dr_datarule.id"));
                    dataRuleParams.add(dataRuleParam);
                }
            }

            // 构造EntityBdDataRule数据
            DynamicObjectCollection userBdDataRuleEntryColl = recordDyna.getDynamicObjectCollection("userbdentry");
            for (DynamicObject userBdDataRuleEntry : userBdDataRuleEntryColl) {
                String assignParamKey = PermInitServiceHelper.joinToKey(userBdDataRuleEntry.getLong("bd_user.id"), userBdDataRuleEntry.getLong("bd_fileorg.id"), userBdDataRuleEntry.getString("bd_role.id"));
                // The same key lookup as above applies, with the same failure when no dimension
                // entry created the param.
                UserRoleAssignParam assignParam = assignParamMap.get(assignParamKey);
                List<EntityBdDataRuleParam> bdDataRuleParams = assignParam.getDataRangeParam().getBdDataRuleParams();

                // Each base-data rule entry yields exactly one param.
                EntityBdDataRuleParam bdDataRuleParam = new EntityBdDataRuleParam(userBdDataRuleEntry.getString("bd_app.id"),
                        userBdDataRuleEntry.getString("bd_entitytype.number"), userBdDataRuleEntry.getString("bd_propkey"),
                        userBdDataRuleEntry.getString("bd_propentnum"), userBdDataRuleEntry.getLong("bd_datarule.id"));
                bdDataRuleParams.add(bdDataRuleParam);
            }

            // 构造EntityFieldPerm数据
            DynamicObjectCollection userFieldEntryColl = recordDyna.getDynamicObjectCollection("userfieldentry");
            for (DynamicObject userFieldEntry : userFieldEntryColl) {
                String assignParamKey = PermInitServiceHelper.joinToKey(userFieldEntry.getLong("field_user.id"),
                        userFieldEntry.getLong("field_fileorg.id"), userFieldEntry.getString("field_role.id"));
                // The same key lookup applies here as for data rules.
                UserRoleAssignParam assignParam = assignParamMap.get(assignParamKey);
                List<EntityFieldPermParam> fieldPermParams = assignParam.getDataRangeParam().getFieldPermParams();

                EntityFieldPermParam fieldPermParam = new EntityFieldPermParam(userFieldEntry.getString("field_app.id"),
                        userFieldEntry.getString("field_entitytype.number"), userFieldEntry.getString("field_propkey"),
                        userFieldEntry.getBoolean("field_canread"), userFieldEntry.getBoolean("field_canwrite"));
                //节点授权结果日志显示需要字段标识
                try {
                    // The map translates the field key into the field identifier shown in
                    // authorization logs; a failed lookup is only logged and the permission is
                    // still added without a name.
                    Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(userFieldEntry.getString("field_entitytype.number"));
                    String field_propkey = entityFieldMap.get(userFieldEntry.getString("field_propkey"));
                    //赋值字段标识
                    fieldPermParam.setFieldName(field_propkey);
                } catch (Exception e) {
                    LOGGER.error("convertRecord RolePermLogServiceHelper.getEntityFieldMap error", e);
                }
                fieldPermParams.add(fieldPermParam);
            }

            // 构造人员权限记录表数据
            RoleAssignService.roleAssignUserBatch(Lists.newArrayList(assignParamMap.values()));

            // Runs only after the batch assignment returns normally; if assignment throws, the
            // status stays "0".
            DynamicObject dynamicObject = PERM_INIT_RECORD_HELPER.generateEmptyDynamicObject();
            dynamicObject.set("id", recordId);
            dynamicObject.set("dealstatus", "1");
            SaveServiceHelper.update(dynamicObject);

            // Cleared only after the assignment and the status update have both completed.
            HRPermCacheMgr.clearAllCache();
        } catch (Exception ex) {
            // Any failure inside the try block is logged with the record id and reported as false.
            LOGGER.error("convertPermInitRecord error. recordId:" + recordId, ex);
            return false;
        }

        LOGGER.info("ConvertPermInitRecord end,recordId:{}", recordId);
        return true;
    }
}
