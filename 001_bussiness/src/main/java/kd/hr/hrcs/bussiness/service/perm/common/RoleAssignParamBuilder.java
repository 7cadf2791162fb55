/*
 * Converts a role member's permission models into UserRoleAssignParam objects: organisation
 * ranges, dimension values, data rules, base-data rules and field permissions.
 * buildUserRoleAssignParams builds the new assignment. For any operation type other than add, copy
 * or init, it also calls buildBeforeUserRoleAssignParams, which loads the stored relation by id
 * and rebuilds the earlier state the same way. Each method hands its four empty collections to a
 * PermDataRangeParam first and then fills them while walking the models. Field permission "ban"
 * flags pass through convertFieldValue. Errors are logged and swallowed, giving an empty list or
 * null.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.PermDataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.RoleMemberService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

public class RoleAssignParamBuilder {
	
	/**
	 * Shared by both methods' catch blocks, which log the same message text, so the stack trace is
	 * what tells the two failures apart.
	 */
	private static final Log LOGGER = LogFactory.getLog(RoleAssignParamBuilder.class);
	
	/**
	 * 将角色成员的业务模型转换为权限分配参数
	 */
	public static List<UserRoleAssignParam> buildUserRoleAssignParams(String roleId, long permFileId, Date validStart, Date validEnd, List<RoleDataPermModel> models, Map<String, UserRoleFieldPermInfo> fieldPermInfo, String operationType, Long beforeRelateId, String pageSource) {

		// The whole conversion is in one try. A bad number, a wrong cast or a missing map anywhere
		// returns an empty list instead of a half-built param.
		try {
			// 拼出权限参数
			UserRoleAssignParam param = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, RequestContext.get().getCurrUserId());
			param.setBeforeRelateId(beforeRelateId);
			// The new assignment is always marked as custom data, while the before-state reads
			// this flag from the stored relation.
			param.setCustomData(true);
			param.setPageSource(pageSource);
			// Only these three operation types keep their own name; every other value is recorded
			// as "userRoleModify" and gets a before-snapshot.
			if (HRStringUtils.equals("userRoleAdd", operationType) ||
                HRStringUtils.equals("userRoleCopy", operationType) ||
                HRStringUtils.equals("userRoleInit", operationType)) {
				param.setObType(operationType);
			} else {
				param.setObType("userRoleModify");
				// Relies on beforeRelateId being set just above. If the lookup fails or finds no
				// models, the before param is null.
				param.setUserRoleAssignParamBefore(buildBeforeUserRoleAssignParams(roleId, param.getBeforeRelateId()));
			}
			// These collections are passed to PermDataRangeParam right away and filled by the
			// loops below.
			Map<Long, UserBucaPermDataParam> bucaPermData = Maps.newHashMapWithExpectedSize(16);
			List<EntityDataRuleParam> dataRuleParams = Lists.newArrayListWithExpectedSize(16);
			List<EntityBdDataRuleParam> bdDataRuleParams = Lists.newArrayListWithExpectedSize(16);
			List<EntityFieldPermParam> fieldPermParams = Lists.newArrayListWithExpectedSize(16);
			PermDataRangeParam dataRangeParam = new PermDataRangeParam(bucaPermData,dataRuleParams,bdDataRuleParams,fieldPermParams);
			param.setDataRangeParam(dataRangeParam);
			// Each model becomes one UserBucaPermDataParam keyed by getHrBuCaFunc. A later model
			// with the same id replaces the earlier map entry.
			for (RoleDataPermModel model : models) {
				UserBucaPermDataParam bucaDataParam = new UserBucaPermDataParam();
				bucaDataParam.setBucaId(model.getHrBuCaFunc());
				bucaPermData.put(model.getHrBuCaFunc(), bucaDataParam);
				// 用户在当前行政组织下的组织范围
				Map<String, Map<String, Object>> orgMaps = model.getOrgMap();
				Map<Long, Boolean> orgInfosParam = Maps.newHashMapWithExpectedSize(orgMaps.size());
				for (Map<String, Object> orgMap : orgMaps.values()) {
					// The org "id" must be a String holding a number and "includeSub" a Boolean.
					// For example {"id":"1001","includeSub":true} becomes 1001 -> true.
					orgInfosParam.put(Long.parseLong((String)orgMap.get("id")), (Boolean)orgMap.get("includeSub"));
				}
				bucaDataParam.setOrgInfos(orgInfosParam);
				// 用户在当前行政组织范围下成员范围
				Map<String, DimGrpModel> dimGroupMap = model.getDimGroupMap();
				List<DimGroupParam> userDimGroupData = Lists.newArrayListWithExpectedSize(dimGroupMap.size());
				bucaDataParam.setUserDimGroupData(userDimGroupData);
				// Each dimension group becomes one DimGroupParam appended to the list already set
				// on bucaDataParam; the group map's keys are not used.
				for (DimGrpModel groupModel : dimGroupMap.values()) {
					Map<String, DimModel> dimMap = groupModel.getDimMap();
					DimGroupParam groupParam = new DimGroupParam();
					Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimMap.size());
					groupParam.setDimValuesMap(dimValuesMap);
					for (DimModel dimModel : dimMap.values()) {
						String dimId = dimModel.getDimId();
						Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
						// Limit "1" means the whole dimension: one DimValueParam with all=true is
						// stored, and the listed values are not read.
						if (HRStringUtils.equals(dimModel.getLimit(), "1")) {
							DimValueParam dimValueParam = new DimValueParam();
							dimValueParam.setAll(true);
							dimValuesMap.put(Long.parseLong(dimId), Lists.newArrayList(dimValueParam));
						} else {
							// Otherwise each selected value becomes its own DimValueParam with
							// all=false.
							List<DimValueParam> dimValueParams = Lists.newArrayListWithExpectedSize(dimValues.size());
							for (Map<String, Object> dimValue : dimValues.values()) {
								DimValueParam dimValueParam = new DimValueParam();
								dimValueParam.setAll(false);
								dimValueParam.setDimVal((String)(dimValue.get("id")));
								dimValueParam.setContainsSub((Boolean)(dimValue.get("includeSub")));
								// A missing "includeSubAdminOrg" key counts as false.
								dimValueParam.setAdminContainsSub((Boolean)( dimValue.getOrDefault("includeSubAdminOrg",Boolean.FALSE)));
								// structProject may be a map with an "id", a DynamicObject whose
								// primary key is a Long, or a plain value whose text is a number.
								// {"id":"55"} and "55" both give 55; an absent value leaves it
								// unset.
								Object structProject = dimValue.get("structProject");
								if (Objects.nonNull(structProject)) {
									if (structProject instanceof Map) {
										dimValueParam.setStructProject(Long.parseLong(((Map<?, ?> )structProject).get("id").toString()));
									} else if (structProject instanceof DynamicObject) {
										dimValueParam.setStructProject((Long)((DynamicObject) structProject).getPkValue());
									} else {
										dimValueParam.setStructProject(Long.parseLong(structProject.toString()));
									}
								}
								// otClassify accepts the same three forms as structProject.
								Object classify = dimValue.get("otClassify");
								if (Objects.nonNull(classify)) {
									if (classify instanceof Map) {
										dimValueParam.setOtClassify(Long.parseLong(((Map<?, ?> )classify).get("id").toString()));
									} else if (classify instanceof DynamicObject) {
										dimValueParam.setOtClassify((Long)((DynamicObject) classify).getPkValue());
									} else {
										dimValueParam.setOtClassify(Long.parseLong(classify.toString()));
									}
								}
								dimValueParam.setValType((String)(dimValue.getOrDefault("valueType","1")));
								String dynaCondStr = (String)(dimValue.get("dynamicCondition"));
								// A null or empty dynamic condition becomes "0" so parseLong gives
								// id 0 instead of throwing.
								if(HRStringUtils.isEmpty(dynaCondStr)){
									dynaCondStr = "0";
								}
								dimValueParam.setDynaCondId(Long.parseLong(dynaCondStr));
								dimValueParams.add(dimValueParam);
							}
							// Values are keyed by dimension id, so two DimModels with the same id
							// in one group leave only the last.
							dimValuesMap.put(Long.parseLong(dimId), dimValueParams);
						}
					}
					userDimGroupData.add(groupParam);
				}
				// 数据权限规则
				Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
				if (!CollectionUtils.isEmpty(appEntity2DataRules)) {
					for (Map.Entry<String, RoleDataRuleMainModel> entityEntry : appEntity2DataRules.entrySet()) {
						String appEntityKey =  entityEntry.getKey();
						// Keys have the form "appId#entityNumber". A key without "#" throws on
						// split[1], and the catch turns the whole result into an empty list.
						String[] split = appEntityKey.split("#");
						String appId = split[0];
						String entityNumber = split[1];
						RoleDataRuleMainModel drModel = entityEntry.getValue();
						Map<String, RoleDataRuleEntryModel> dataRuleMap = drModel.getDataRuleMap();
						Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = drModel.getBdDataRuleMap();
						for (Map.Entry<String, RoleDataRuleEntryModel> entry : dataRuleMap.entrySet()) {
							// Entries keyed "emptyFlag" are skipped and produce no rule.
							if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
								continue;
							}
							RoleDataRuleEntryModel drEntryModel = entry.getValue();
							// Each permission item gets its own EntityDataRuleParam sharing the
							// entry's rule id. Two items with rule "9" give two params, both with
							// id 9.
							for (String permItemId : drEntryModel.getPermItem()) {
								EntityDataRuleParam drParam = new EntityDataRuleParam(appId,entityNumber,permItemId,Long.parseLong(drEntryModel.getDataRuleId()));
								dataRuleParams.add(drParam);
							}
						}
						for (Map.Entry<String, RoleBdDataRuleEntryModel> entry : bdDataRuleMap.entrySet()) {
							if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
								continue;
							}
							RoleBdDataRuleEntryModel bdEntryModel = entry.getValue();
							// Base-data rules are not expanded per permission item: each entry
							// gives exactly one param tied to its property.
							EntityBdDataRuleParam bdParam = new EntityBdDataRuleParam(
									appId,entityNumber,bdEntryModel.getProperty(),bdEntryModel.getPropertyNum(),
									Long.parseLong(bdEntryModel.getDataRuleId())
									);
							bdDataRuleParams.add(bdParam);
						}
					}
				}
			}
			// Field permissions come from a separate map and are added once after all models, not
			// per model.
			if(!CollectionUtils.isEmpty(fieldPermInfo)) {
				for(Map.Entry<String, UserRoleFieldPermInfo> fieldPermMap: fieldPermInfo.entrySet()){
					// Field permission keys use "@" rather than the "#" used for data rules, as
					// "appId@entityNumber".
					String[] entityTypeInfo = fieldPermMap.getKey().split("@");
					UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermMap.getValue();
					List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
					// Entity entries with no field models are skipped.
					if(CollectionUtils.isEmpty(fieldList)) {
						continue;
					}
					for(FieldPermModel field : fieldList){
						EntityFieldPermParam fieldPermParam = new EntityFieldPermParam();
						fieldPermParam.setAppId(entityTypeInfo[0]);
						fieldPermParam.setEntityNumber(entityTypeInfo[1]);
						fieldPermParam.setPropKey(field.getFiledNum());
						// The stored flags are "ban" flags, so convertFieldValue inverts them into
						// "can" flags.
						fieldPermParam.setCanRead(convertFieldValue(field.getIsBanRead()));
						fieldPermParam.setCanWrite(convertFieldValue(field.getIsBanWrite()));
						fieldPermParam.setFieldName(field.getFiledName());
						fieldPermParams.add(fieldPermParam);
					}
				}
			}
			// The result holds a single param carrying both the data range and, for modifications,
			// the before-state.
			return Lists.newArrayList(param);
		} catch (Exception ex) {
			LOGGER.error("CommonRoleAssignUser buildUserRoleAssignParams error.", ex);
			// An empty list tells the caller the build failed; the cause is only in the log.
			return Lists.newArrayListWithExpectedSize(0);
		}
	}


	/**
	 * 组装修改前的角色分配信息
	 */
	public static UserRoleAssignParam buildBeforeUserRoleAssignParams(String roleId, Long relationId) {
		try {
            // Relation rows live in entity "hrcs_userrolerelat" and are looked up by primary key.
            HRBaseServiceHelper userRoleReHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            //查询id对应的关系
            DynamicObject relateDy = userRoleReHelper.queryOne(relationId);

            // If no row matches relationId, relateDy is null and this call throws, so the method
            // returns null.
            long permFileId = relateDy.getLong("permfile.id");
            Date validStart = relateDy.getDate("validstart");
            Date validEnd = relateDy.getDate("validend");
            // Only "1" means the relation uses custom data.
            String customEnable = relateDy.getString("customenable");//修改前的是否自定义

            // Field permissions are read from storage by relation id alone.
            Map<String, UserRoleFieldPermInfo> fieldPermInfo = RoleMemberService.getUserFieldPermInfoFromDatabase(null, null, relationId);
            List<RoleDataPermModel> models= RoleMemberAssignSaveService.getRoleMemberInfoCustom(relationId);

            // With no custom models the method returns null, even if field permissions exist.
            if (CollectionUtils.isEmpty(models)){
                return null;
            }

            UserRoleAssignParam param = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, RequestContext.get().getCurrUserId());
            param.setRelateId(relationId);
			// A null customenable throws here and the catch returns null.
			param.setCustomData(customEnable.equals("1")? true:false);
            // Unlike the new assignment, the before-state carries the scheme id and the relation
            // id.
            param.setSchemeId(relateDy.getLong("scheme.id"));
			// A relation without custom data returns here with no data range set.
			if (!customEnable.equals("1"))return param;

			//组织及人力云数据范围
			Map<Long, UserBucaPermDataParam> bucaPermData = Maps.newHashMapWithExpectedSize(16);
			List<EntityDataRuleParam> dataRuleParams = Lists.newArrayListWithExpectedSize(16);
			List<EntityBdDataRuleParam> bdDataRuleParams = Lists.newArrayListWithExpectedSize(16);
			List<EntityFieldPermParam> fieldPermParams = Lists.newArrayListWithExpectedSize(16);
			PermDataRangeParam dataRangeParam = new PermDataRangeParam(bucaPermData,dataRuleParams,bdDataRuleParams,fieldPermParams);
			param.setDataRangeParam(dataRangeParam);

			// The conversion below mirrors the new-assignment path step for step, so a change to
			// one should be made to both to keep before and after comparable.
			for (RoleDataPermModel model : models) {
				UserBucaPermDataParam bucaDataParam = new UserBucaPermDataParam();
				bucaDataParam.setBucaId(model.getHrBuCaFunc());
				bucaPermData.put(model.getHrBuCaFunc(), bucaDataParam);
				// 用户在当前行政组织下的组织范围
				Map<String, Map<String, Object>> orgMaps = model.getOrgMap();
				Map<Long, Boolean> orgInfosParam = Maps.newHashMapWithExpectedSize(orgMaps.size());
				for (Map<String, Object> orgMap : orgMaps.values()) {
					// Org ids are parsed the same way as for the new assignment; a non-String id
					// fails the cast and the method returns null.
					orgInfosParam.put(Long.parseLong((String)orgMap.get("id")), (Boolean)orgMap.get("includeSub"));
				}
				bucaDataParam.setOrgInfos(orgInfosParam);
				// 用户在当前行政组织范围下成员范围
				Map<String, DimGrpModel> dimGroupMap = model.getDimGroupMap();
				List<DimGroupParam> userDimGroupData = Lists.newArrayListWithExpectedSize(dimGroupMap.size());
				bucaDataParam.setUserDimGroupData(userDimGroupData);
				for (DimGrpModel groupModel : dimGroupMap.values()) {
					Map<String, DimModel> dimMap = groupModel.getDimMap();
					DimGroupParam groupParam = new DimGroupParam();
					Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimMap.size());
					groupParam.setDimValuesMap(dimValuesMap);
					for (DimModel dimModel : dimMap.values()) {
						String dimId = dimModel.getDimId();
						Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
						// Limit "1" again means the whole dimension, stored as a single all=true
						// value.
						if (HRStringUtils.equals(dimModel.getLimit(), "1")) {
							DimValueParam dimValueParam = new DimValueParam();
							dimValueParam.setAll(true);
							dimValuesMap.put(Long.parseLong(dimId), Lists.newArrayList(dimValueParam));
						} else {
							List<DimValueParam> dimValueParams = Lists.newArrayListWithExpectedSize(dimValues.size());
							for (Map<String, Object> dimValue : dimValues.values()) {
								DimValueParam dimValueParam = new DimValueParam();
								dimValueParam.setAll(false);
								dimValueParam.setDimVal((String)(dimValue.get("id")));
								dimValueParam.setContainsSub((Boolean)(dimValue.get("includeSub")));
								dimValueParam.setAdminContainsSub((Boolean)( dimValue.getOrDefault("includeSubAdminOrg",Boolean.FALSE)));
								Object structProject = dimValue.get("structProject");
								if (Objects.nonNull(structProject)) {
									if (structProject instanceof Map) {
										dimValueParam.setStructProject(Long.parseLong(((Map<?, ?> )structProject).get("id").toString()));
									} else if (structProject instanceof DynamicObject) {
										dimValueParam.setStructProject((Long)((DynamicObject) structProject).getPkValue());
									} else {
										dimValueParam.setStructProject(Long.parseLong(structProject.toString()));
									}
								}
								Object classify = dimValue.get("otClassify");
								if (Objects.nonNull(classify)) {
									if (classify instanceof Map) {
										dimValueParam.setOtClassify(Long.parseLong(((Map<?, ?> )classify).get("id").toString()));
									} else if (classify instanceof DynamicObject) {
										dimValueParam.setOtClassify((Long)((DynamicObject) classify).getPkValue());
									} else {
										dimValueParam.setOtClassify(Long.parseLong(classify.toString()));
									}
								}
								dimValueParam.setValType((String)(dimValue.getOrDefault("valueType","1")));
								String dynaCondStr = (String)(dimValue.get("dynamicCondition"));
								// An empty stored dynamic condition maps to id 0, as in the new
								// path.
								if(HRStringUtils.isEmpty(dynaCondStr)){
									dynaCondStr = "0";
								}
								dimValueParam.setDynaCondId(Long.parseLong(dynaCondStr));
								dimValueParams.add(dimValueParam);
							}
							dimValuesMap.put(Long.parseLong(dimId), dimValueParams);
						}
					}
					userDimGroupData.add(groupParam);
				}
				// 数据权限规则
				Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
				if (!CollectionUtils.isEmpty(appEntity2DataRules)) {
					for (Map.Entry<String, RoleDataRuleMainModel> entityEntry : appEntity2DataRules.entrySet()) {
						String appEntityKey =  entityEntry.getKey();
						// Stored keys must also be "appId#entityNumber"; a missing "#" makes the
						// whole before-state null.
						String[] split = appEntityKey.split("#");
						String appId = split[0];
						String entityNumber = split[1];
						RoleDataRuleMainModel drModel = entityEntry.getValue();
						Map<String, RoleDataRuleEntryModel> dataRuleMap = drModel.getDataRuleMap();
						Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = drModel.getBdDataRuleMap();
						for (Map.Entry<String, RoleDataRuleEntryModel> entry : dataRuleMap.entrySet()) {
							if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
								continue;
							}
							RoleDataRuleEntryModel drEntryModel = entry.getValue();
							// One data-rule param per permission item, as in the new path.
							for (String permItemId : drEntryModel.getPermItem()) {
								EntityDataRuleParam drParam = new EntityDataRuleParam(appId,entityNumber,permItemId,Long.parseLong(drEntryModel.getDataRuleId()));
								dataRuleParams.add(drParam);
							}
						}
						for (Map.Entry<String, RoleBdDataRuleEntryModel> entry : bdDataRuleMap.entrySet()) {
							if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
								continue;
							}
							RoleBdDataRuleEntryModel bdEntryModel = entry.getValue();
							EntityBdDataRuleParam bdParam = new EntityBdDataRuleParam(
									appId,entityNumber,bdEntryModel.getProperty(),bdEntryModel.getPropertyNum(),
									Long.parseLong(bdEntryModel.getDataRuleId())
									);
							bdDataRuleParams.add(bdParam);
						}
					}
				}
			}
			if(!CollectionUtils.isEmpty(fieldPermInfo)) {
				for(Map.Entry<String, UserRoleFieldPermInfo> fieldPermMap: fieldPermInfo.entrySet()){
					// Stored field permission keys are also split on "@".
					String[] entityTypeInfo = fieldPermMap.getKey().split("@");
					UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermMap.getValue();
					List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
					if(CollectionUtils.isEmpty(fieldList)) {
						continue;
					}
					for(FieldPermModel field : fieldList){
						EntityFieldPermParam fieldPermParam = new EntityFieldPermParam();
						fieldPermParam.setAppId(entityTypeInfo[0]);
						fieldPermParam.setEntityNumber(entityTypeInfo[1]);
						fieldPermParam.setPropKey(field.getFiledNum());
						fieldPermParam.setCanRead(convertFieldValue(field.getIsBanRead()));
						fieldPermParam.setCanWrite(convertFieldValue(field.getIsBanWrite()));
						fieldPermParam.setFieldName(field.getFiledName());
						fieldPermParams.add(fieldPermParam);
					}
				}
			}
			// The returned param has its relation id set, so callers can match it to the stored
			// row.
			return param;
		} catch (Exception ex) {
			LOGGER.error("CommonRoleAssignUser buildUserRoleAssignParams error.", ex);
			// Null here means "no before-state"; it cannot be told apart from the empty-models
			// case at 215.
			return null;
		}
	}

    /**
     * Turns a "ban" flag into a "can" flag: "true" or "1" gives false, "false" or "0" gives true,
     * and any other text gives null. A null argument throws in the switch, and the caller's catch
     * handles it.
     */
    private static Boolean convertFieldValue(String isBan){
        switch (isBan){
            case "true":
            case "1" : return false;
            case "false":
            case "0" : return true;
            default: return null;
        }
    }
}
