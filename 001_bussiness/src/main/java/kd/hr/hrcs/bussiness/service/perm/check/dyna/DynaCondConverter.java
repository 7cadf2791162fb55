/*
 * Callers load the conditions once with getDynaCondMap and pass that map to every conversion.
 * groupDynaCondConvert and dimDynaCondConvert replace each value list through its map entry and
 * return the same map. groupDynaCondConvertClone copies maps and lists first. hasDynaCondInGroup
 * lets a caller skip conversion when no value is dynamic. Every conversion goes through convert,
 * which keeps fixed values as they are. For dynamic values, convert calls parse, which runs the
 * configured parser for the user and the field's property type.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.perm.dyna.IDynaCondParser;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * Dimension values of value type "2" are dynamic conditions (hrcs_dynacond) rather than fixed
 * values. Before a check builds its filters, the conditions are resolved for the user: a value
 * whose condition no longer exists is dropped; a condition with a parser (parsertype "1": the class
 * parserclass, "2": the micro-service mserviceclass of mserviceapp) becomes the values its parser
 * gives the user; one without a parser (e.g. "not empty") is kept, carrying its condition.
 */
public class DynaCondConverter {

    /** Value type of a dimension value that stands for a dynamic condition. */
    public static final String VAL_TYPE_DYNA = "2";

    private static final Log LOGGER = LogFactory.getLog(DynaCondConverter.class);

    private DynaCondConverter() {
    }

    /** All dynamic conditions by id. */
    public static Map<Long, DynamicObject> getDynaCondMap() {
        // Runs with no filter, so every condition is loaded. The keys are the ids that
        // DimValue.getDynaCondId refers to.
        DynamicObjectCollection conds = new HRBaseServiceHelper("hrcs_dynacond")
            .queryOriginalCollection("id,number,name,parsertype,parserclass,mserviceapp,mserviceclass", new QFilter[0]);
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(conds.size());
        for (DynamicObject cond : conds) {
            result.put(cond.getLong("id"), cond);
        }
        return result;
    }

    public static <K> Map<K, List<DimValueGroup>> groupDynaCondConvert(Long userId,
        Map<K, List<DimValueGroup>> groupMap, Map<Long, String> dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        if (groupMap == null) {
            return null;
        }
        for (List<DimValueGroup> groups : groupMap.values()) {
            for (DimValueGroup group : groups) {
                for (Map.Entry<Long, List<DimValue>> entry : group.getDimValuesMap().entrySet()) {
                    // Writing through the entry changes the caller's groups in place. The property
                    // type is looked up per dimension id and is null for a dimension missing from
                    // dimPropType.
                    entry.setValue(convert(userId, entry.getValue(), dimPropType.get(entry.getKey()), dynaCondMap));
                }
            }
        }
        return groupMap;
    }

    /** Like groupDynaCondConvert, on a copy: the given groups stay as they are. */
    public static <K> Map<K, List<DimValueGroup>> groupDynaCondConvertClone(Long userId,
        Map<K, List<DimValueGroup>> groupMap, Map<Long, String> dimPropType, Map<Long, DynamicObject> dynaCondMap) {
        if (groupMap == null) {
            return null;
        }
        // Only maps and lists are copied; the DimValue objects are shared. convert builds new
        // objects for resolved values and never changes the given ones, so the originals stay as
        // they were.
        Map<K, List<DimValueGroup>> copy = Maps.newHashMapWithExpectedSize(groupMap.size());
        for (Map.Entry<K, List<DimValueGroup>> entry : groupMap.entrySet()) {
            List<DimValueGroup> groups = Lists.newArrayListWithExpectedSize(entry.getValue().size());
            for (DimValueGroup group : entry.getValue()) {
                DimValueGroup groupCopy = new DimValueGroup();
                group.getDimValuesMap().forEach((dimId, values) -> groupCopy.getDimValuesMap().put(dimId,
                    values == null ? null : Lists.newArrayList(values)));
                groups.add(groupCopy);
            }
            copy.put(entry.getKey(), groups);
        }
        return groupDynaCondConvert(userId, copy, dimPropType, dynaCondMap);
    }

    /** Whether a value of the groups is a dynamic condition. */
    public static boolean hasDynaCondInGroup(Map<?, List<DimValueGroup>> groupMap) {
        if (groupMap == null) {
            return false;
        }
        for (List<DimValueGroup> groups : groupMap.values()) {
            for (DimValueGroup group : groups) {
                for (List<DimValue> values : group.getDimValuesMap().values()) {
                    // Null lists are skipped rather than failing the scan.
                    if (values != null && values.stream().anyMatch(v -> HRStringUtils.equals(VAL_TYPE_DYNA, v.getValType()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static <K> Map<K, List<DimValue>> dimDynaCondConvert(Long userId, Map<K, List<DimValue>> dimValueMap,
        String propType, Map<Long, DynamicObject> dynaCondMap) {
        if (dimValueMap == null) {
            return null;
        }
        for (Map.Entry<K, List<DimValue>> entry : dimValueMap.entrySet()) {
            // Every key is converted with the same propType.
            entry.setValue(convert(userId, entry.getValue(), propType, dynaCondMap));
        }
        return dimValueMap;
    }

    private static List<DimValue> convert(Long userId, List<DimValue> values, String propType,
        Map<Long, DynamicObject> dynaCondMap) {
        if (values == null) {
            return null;
        }
        List<DimValue> result = Lists.newArrayListWithExpectedSize(values.size());
        for (DimValue value : values) {
            if (!HRStringUtils.equals(VAL_TYPE_DYNA, value.getValType())) {
                result.add(value);
            } else if (value.getDynaCondId() != null && dynaCondMap.containsKey(value.getDynaCondId())) {
                List<String> userValues = parse(userId, propType, dynaCondMap.get(value.getDynaCondId()));
                // null means the condition has no parser, so the value is kept with its condition.
                if (userValues == null) {
                    result.add(value);
                    continue;
                }
                // Each parsed value becomes a fixed value of type "1" that copies the original's
                // sub-org flags, ot classify, structure project and self classify. For example, a
                // condition resolving to ["101","102"] replaces one value with two. An empty list
                // drops the value, so it grants nothing.
                for (String userValue : userValues) {
                    DimValue resolved = new DimValue(false, userValue, value.isContainsSub(), value.isAdminContainsSub(),
                        value.getOtClassify(), false);
                    resolved.setStructProjectId(value.getStructProjectId());
                    resolved.setSelfOtClassify(value.getSelfOtClassify());
                    resolved.setValType("1");
                    result.add(resolved);
                }
            }
        }
        return result;
    }

    /** The values the condition's parser gives the user; null for a condition without a parser. */
    @SuppressWarnings("unchecked")
    private static List<String> parse(Long userId, String propType, DynamicObject cond) {
        String parserClass = cond.getString("parserclass");
        String serviceClass = cond.getString("mserviceclass");
        try {
            List<String> userValues;
            // The micro-service is used only when parsertype is "2" and mserviceclass is filled.
            // Otherwise parserclass is tried whatever parsertype says.
            if (HRStringUtils.equals("2", cond.getString("parsertype")) && HRStringUtils.isNotEmpty(serviceClass)) {
                userValues = (List<String>) HRMServiceHelper.invokeHRMPService(cond.getString("mserviceapp"), serviceClass,
                    "parse", userId, propType);
            } else if (HRStringUtils.isNotEmpty(parserClass)) {
                // The class needs a no-argument constructor and must implement IDynaCondParser.
                // Otherwise the reflection or the cast throws, and the catch below handles it.
                IDynaCondParser parser = (IDynaCondParser) Class.forName(parserClass).getDeclaredConstructor().newInstance();
                userValues = parser.parse(userId, propType);
            } else {
                return null;
            }
            // A null result from the parser becomes an empty list. The caller then drops the value
            // instead of keeping it as a condition.
            return userValues == null ? Lists.newArrayList() : userValues;
        } catch (Exception exception) {
            // Any failure is logged with the condition number and yields an empty list. The value
            // then grants nothing, and the check itself does not fail.
            LOGGER.error("DynaCondConverter parse dynamic condition {} error", cond.getString("number"), exception);
            return Lists.newArrayList();
        }
    }
}
