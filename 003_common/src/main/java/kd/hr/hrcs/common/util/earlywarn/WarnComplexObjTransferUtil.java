/*
 * Converts early-warning scene models into the shared complex-object query context. Join entities,
 * query fields and entity relations are turned into the common model types by a JSON round trip.
 * Relations are then reordered to follow the join-entity order before the common utility builds
 * the context. Calculated fields and plugin fields are appended to the context's field info list
 * afterwards.
 */
package kd.hr.hrcs.common.util.earlywarn;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public class WarnComplexObjTransferUtil implements WarningSceneConstants {

	/**
	 * Convenience overload for callers with no plugin fields; it passes an empty list.
	 */
	public static HRComplexObjContext transferToComplexObjContext(List<WarnJoinEntityBo> joinEntities,
			List<WarnQueryFieldBo> queryFields, List<WarnEntityRelationBo> entityRelations, List<WarnCalFieldBo> calculateFields, List<QFilter> qFilters) {
		return transferToComplexObjContext(joinEntities, queryFields, entityRelations, calculateFields, qFilters, Collections.emptyList());
	}

	public static HRComplexObjContext transferToComplexObjContext(List<WarnJoinEntityBo> joinEntities,
																   List<WarnQueryFieldBo> queryFields, List<WarnEntityRelationBo> entityRelations,
																   List<WarnCalFieldBo> calculateFields, List<QFilter> qFilters, List<PluginFieldCommonBo> pluginFields) {
		List<JoinEntityCommonBo> joinEntityCommonBos = transferJoinEntityBos(joinEntities);
		List<QueryFieldCommonBo> queryFieldCommonBos = transferQueryFieldBos(queryFields);
		// The relations are keyed by join entity alias. Collectors.toMap throws
		// IllegalStateException if two relations share an alias, so aliases must be unique.
		Map<String, WarnEntityRelationBo> relationBoMap = entityRelations.stream().collect(Collectors.toMap(EntityRelationCommonBo::getJoinEntityAlias, Function.identity()));
		List<WarnEntityRelationBo> sortedEntityRelations = Lists.newArrayListWithExpectedSize(10);
		//这里必须按照实体关联给一个正确的顺序
		for (WarnJoinEntityBo joinEntity : joinEntities) {
			// The relation list follows the order of joinEntities, not the order of
			// entityRelations. Entities whose long number is "0" contribute no relation.
			String longNumber = joinEntity.getLongNumber();
			if(HRStringUtils.equals(longNumber, "0")){
				continue;
			}
			// If no relation carries this entity's alias, the map lookup yields null and null is
			// added to the list.
			WarnEntityRelationBo entityRelationBo = relationBoMap.get(joinEntity.getEntityAlias());
			sortedEntityRelations.add(entityRelationBo);
		}
		List<EntityRelationCommonBo> entityRelationCommonBos = transferEntityRelationBos(sortedEntityRelations);
		HRComplexObjContext context = ComplexObjTransferUtil.transferToComplexObjContext(joinEntityCommonBos, queryFieldCommonBos, entityRelationCommonBos, qFilters);
		// When the common utility yields no context, null is returned and the calculated and
		// plugin fields are not processed.
		if (context == null) {
		    return null;
        }
		//单独处理下计算字段
		List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getComplexObjFieldInfoList();
		for (WarnCalFieldBo calField : calculateFields) {
			// A type of "simple" maps to "2". Any other value, including null, maps to "3".
			String type = HRStringUtils.equals("simple", calField.getType()) ? "2" : "3";
			HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(calField.getExpr(), type, calField.getFieldNumber());
			fieldInfo.setDataType(DataTypeEnum.of(calField.getValueType()));
			List<String> refEntityFields = calField.getRefEntityFields();
			List<WarnCalFieldBo> refCalculateFields = calField.getRefCalculateFields();
			// The set merges referenced entity field aliases with the field numbers of referenced
			// calculated fields, and duplicates collapse. For example, entity fields [a, b] and
			// one calculated field numbered b give {a, b}. Both lists must be non-null, because
			// size() is called on them.
			Set<String> refFieldAliasSet = Sets.newHashSetWithExpectedSize(refEntityFields.size() + refCalculateFields.size());
			refFieldAliasSet.addAll(refEntityFields);
			refCalculateFields.forEach(field -> refFieldAliasSet.add(field.getFieldNumber()));
			fieldInfo.setRefFieldAliasSet(refFieldAliasSet);
			complexObjFieldInfoList.add(fieldInfo);
		}
		// Unlike the other list arguments, a null plugin list is tolerated and simply skipped.
		if(pluginFields != null) {
			for (PluginFieldCommonBo pluginField : pluginFields) {
				complexObjFieldInfoList.add(new HRComplexObjFieldInfo(pluginField.getFieldAlias(), pluginField.getDataType(), pluginField));
			}
		}
		return context;
	}

	public static List<JoinEntityCommonBo> transferJoinEntityBos(List<WarnJoinEntityBo> joinEntityBos) {
		// The list is serialized to JSON and parsed back as the target type, so properties carry
		// over by matching JSON names and each element becomes a new object.
		return JSON.parseArray(SerializationUtils.toJsonString(joinEntityBos), JoinEntityCommonBo.class);
	}

	public static List<QueryFieldCommonBo> transferQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos) {
		return JSON.parseArray(SerializationUtils.toJsonString(queryFieldBos), QueryFieldCommonBo.class);
	}

	public static List<EntityRelationCommonBo> transferEntityRelationBos(List<WarnEntityRelationBo> entityRelationBos) {
		return JSON.parseArray(SerializationUtils.toJsonString(entityRelationBos), EntityRelationCommonBo.class);
	}

	public static List<WarnEntityRelationBo> reverseEntityRelationBos(List<EntityRelationCommonBo> entityRelationBos) {
		// Works in the opposite direction, rebuilding warning-specific relation objects from
		// common ones through the same JSON round trip.
		return JSON.parseArray(SerializationUtils.toJsonString(entityRelationBos), WarnEntityRelationBo.class);
	}
}
