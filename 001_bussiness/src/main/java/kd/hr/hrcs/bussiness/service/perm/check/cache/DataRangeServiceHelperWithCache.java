/*
 * Reads the data ranges granted to roles or to single user-role relations and rebuilds them, from
 * one flat row per value, into DimValueGroup objects grouped by owner. Both public methods pass
 * their table, owner field and owner-key reader to readGroups, which runs one query per call;
 * nothing is kept between calls. Only the dimensions the caller names are kept.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * The data ranges (dimension value groups) granted to roles (hrcs_roledimgrp) and to single
 * user-role relations (hrcs_userroledimgrp) under a business-unit function. Within a group the
 * dimensions are ANDed, the groups are ORed by the check.
 */
public class DataRangeServiceHelperWithCache {

    private static final String GROUP_FIELDS = "id,bucafunc,index,entry.dimension,entry.isall,entry.otclassify,"
        + "entry.admincontainssub,entry.containssub,entry.dimval,entry.structproject,entry.valtype,entry.dynacond";

    private DataRangeServiceHelperWithCache() {
    }

    public static Map<String, List<DimValueGroup>> getRoleDimValGroupWithCache(Set<String> roleIds, Long funcId,
        Set<Long> dimIds) {
        return readGroups("hrcs_roledimgrp", "role", roleIds, funcId, dimIds, row -> row.getString("role"));
    }

    public static Map<Long, List<DimValueGroup>> getUserRoleDimValGroupWithCache(Set<Long> relatIds, Long funcId,
        Set<Long> dimIds) {
        return readGroups("hrcs_userroledimgrp", "userrolerelat", relatIds, funcId, dimIds,
            row -> row.getLong("userrolerelat"));
    }

    private static <K> Map<K, List<DimValueGroup>> readGroups(String entity, String ownerField, Set<?> owners,
        Long funcId, Set<Long> dimIds, java.util.function.Function<DynamicObject, K> ownerOf) {
        Map<K, List<DimValueGroup>> result = Maps.newHashMapWithExpectedSize(owners.size());
        // No owners means no query, since the in filter would have no values.
        if (owners.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(ownerField, "in", owners);
        // A null or 0 function reads the groups of every function.
        if (funcId != null && funcId != 0L) {
            filter = filter.and(new QFilter("bucafunc", "=", funcId));
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper(entity).queryOriginalCollection(
            ownerField + "," + GROUP_FIELDS, new QFilter[] {filter});
        // one row per value; rows of the same group share the group id
        Map<Long, DimValueGroup> groups = Maps.newLinkedHashMap();
        for (DynamicObject row : rows) {
            long dimId = row.getLong("entry.dimension");
            // Rows with no dimension or one not asked for are dropped; a group whose rows are all
            // dropped is never created, so its owner may be missing from the result.
            if (dimId == 0L || !dimIds.contains(dimId)) {
                continue;
            }
            // A new group id is added to its owner's list once; later rows with that id only add
            // values.
            DimValueGroup group = groups.get(row.getLong("id"));
            if (group == null) {
                group = new DimValueGroup();
                groups.put(row.getLong("id"), group);
                result.computeIfAbsent(ownerOf.apply(row), key -> Lists.newArrayList()).add(group);
            }
            // The constructor takes containssub before admincontainssub.
            DimValue value = new DimValue(row.getBoolean("entry.isall"), row.getString("entry.dimval"),
                row.getBoolean("entry.containssub"), row.getBoolean("entry.admincontainssub"),
                row.getLong("entry.otclassify"), false);
            value.setStructProjectId(row.getLong("entry.structproject"));
            value.setValType(row.getString("entry.valtype"));
            value.setDynaCondId(row.getLong("entry.dynacond"));
            // Values of one dimension in a group share a list, so two org rows of dimension 5 give
            // one list of two.
            group.getDimValuesMap().computeIfAbsent(dimId, key -> Lists.newArrayList()).add(value);
        }
        return result;
    }
}
