/*
 * getAuthorizedOrgTeams unions the per-project sets from getAuthorizedOrgTeamsGroup. That method
 * runs one query for all projects and matches each granted value in memory through collect. Only
 * the keys of structProjectMap are read; the depended-project values play no part here. collect
 * scans the full row list twice for each value and project pair.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;

/**
 * Expands granted org-team values over the org structures (haos_adminorgstructure, current
 * version): a value grants its org and, when it contains subordinates, every org below it in the
 * same structure project (long-number prefix). With a time range only structure rows valid in it
 * count.
 */
public class HRBaseOrgStructureServiceHelper {

    private HRBaseOrgStructureServiceHelper() {
    }

    /** The granted org ids over all the structure projects in structProjectMap (project -> depended project). */
    public static Set<Long> getAuthorizedOrgTeams(Map<Long, Long> structProjectMap, List<DimValue> dimValues,
        Date bsedTime, Date bsledTime) {
        Set<Long> result = Sets.newHashSet();
        // The union collapses an org granted in several projects into one id.
        for (Set<Long> ids : getAuthorizedOrgTeamsGroup(structProjectMap, dimValues, bsedTime, bsledTime).values()) {
            result.addAll(ids);
        }
        return result;
    }

    /** The granted org ids per structure project of structProjectMap; every project gets a set. */
    public static Map<Long, Set<Long>> getAuthorizedOrgTeamsGroup(Map<Long, Long> structProjectMap,
        List<DimValue> dimValues, Date bsedTime, Date bsledTime) {
        Map<Long, Set<Long>> result = Maps.newHashMap();
        if (structProjectMap == null) {
            return result;
        }
        // Each project gets a set before any early return, so callers can read result.get(project)
        // without a null check.
        for (Long structId : structProjectMap.keySet()) {
            result.put(structId, Sets.newHashSet());
        }
        if (dimValues == null || dimValues.isEmpty() || structProjectMap.isEmpty()) {
            return result;
        }
        List<QFilter> filters = Lists.newArrayList(new QFilter("structproject.id", "in", structProjectMap.keySet()),
            new QFilter("iscurrentversion", "=", "1"));
        // Keeps rows whose validity overlaps the range: bsed no later than its end and bsled no
        // earlier than its start. A null bound leaves that side open. For example, a range of 1–31
        // March keeps a row valid 15 February–10 March.
        if (bsledTime != null) {
            filters.add(new QFilter("bsed", "<=", bsledTime));
        }
        if (bsedTime != null) {
            filters.add(new QFilter("bsled", ">=", bsedTime));
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper("haos_adminorgstructure").queryOriginalCollection(
            "structproject.id,orgteam.id,structlongnumber", filters.toArray(new QFilter[0]));
        for (DimValue dimValue : dimValues) {
            if (HRStringUtils.isEmpty(dimValue.getDimVal())) {
                continue;
            }
            // A non-numeric dimVal throws NumberFormatException out of this method.
            long orgId = Long.parseLong(dimValue.getDimVal());
            for (Long structId : structProjectMap.keySet()) {
                // A value with a null or zero structure project applies to every project;
                // otherwise it applies only to its own.
                if (dimValue.getStructProjectId() != null && dimValue.getStructProjectId() != 0L
                    && !Objects.equals(dimValue.getStructProjectId(), structId)) {
                    continue;
                }
                collect(rows, structId, orgId, dimValue.isContainsSub(), result.get(structId));
            }
        }
        return result;
    }

    private static void collect(DynamicObjectCollection rows, Long structId, long orgId, boolean containsSub,
        Set<Long> target) {
        String longNumber = null;
        for (DynamicObject row : rows) {
            // The org is granted only if it has a row in this project within the range. If several
            // rows match, the last one's long number is used for the subordinate search.
            if (row.getLong("structproject.id") == structId && row.getLong("orgteam.id") == orgId) {
                longNumber = row.getString("structlongnumber");
                target.add(orgId);
            }
        }
        // Without subordinates, or when the org has no row in this project, only the org itself
        // counts.
        if (!containsSub || HRStringUtils.isEmpty(longNumber)) {
            return;
        }
        for (DynamicObject row : rows) {
            String rowNumber = row.getString("structlongnumber");
            // Appending "!" keeps exact segments. For example, "01!02" matches "01!02!05" but
            // neither "01!020" nor itself.
            if (row.getLong("structproject.id") == structId && rowNumber != null && rowNumber.startsWith(longNumber + "!")) {
                target.add(row.getLong("orgteam.id"));
            }
        }
    }
}
