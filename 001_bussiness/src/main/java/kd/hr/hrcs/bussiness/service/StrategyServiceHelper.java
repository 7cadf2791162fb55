/*
 * Loads org and employee strategies by org team, pushes HR BU changes into strategy entry rows,
 * and walks the admin org tree upward to find the nearest company or group company. Both company
 * lookups share findUp, which queries one org per level by id and follows parent.id until it finds
 * a match or reaches the top.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.HashSet;
import java.util.Set;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * Reads management strategies (hrcs_orgstrategy, hrcs_empstrategy) and the administrative
 * organizations (haos_adminorghr) they belong to.
 */
public class StrategyServiceHelper {

    private static final Log LOG = LogFactory.getLog(StrategyServiceHelper.class);

    private static final String ADMIN_ORG = "haos_adminorghr";

    private StrategyServiceHelper() {
    }

    /**
     * The nearest group company at or above the organization (the organization itself only when
     * includeSelf), or null.
     */
    public static DynamicObject getCompanyByAdminOrgId(Long adminOrgId, boolean includeSelf) {
        return findUp(adminOrgId, includeSelf, ManageStrategyConstants.ID_ORGTYPE_GROUP);
    }

    /**
     * The nearest company at or above the organization (the organization itself only when
     * includeSelf), or null.
     */
    public static DynamicObject getOnlyCompanyByAdminOrgId(Long adminOrgId, boolean includeSelf) {
        return findUp(adminOrgId, includeSelf, ManageStrategyConstants.ID_ORGTYPE_COMPANY);
    }

    public static DynamicObject getOrgStrategyByOrg(Long orgTeamId) {
        return new HRBaseServiceHelper("hrcs_orgstrategy")
            .loadDynamicObject(new QFilter[] {new QFilter("orgteam", "=", orgTeamId)});
    }

    public static DynamicObject getEmpStrategyByOrg(Long orgTeamId) {
        return new HRBaseServiceHelper("hrcs_empstrategy")
            .loadDynamicObject(new QFilter[] {new QFilter("orgteam", "=", orgTeamId)});
    }

    public static DynamicObject[] loadOrgStrategyByOrgTeamIdList(Set<Long> orgTeamIds) {
        return new HRBaseServiceHelper("hrcs_orgstrategy")
            .loadDynamicObjectArray(new QFilter[] {new QFilter("orgteam", "in", orgTeamIds)});
    }

    public static DynamicObject[] loadEmpStrategyByOrgTeamIdList(Set<Long> orgTeamIds) {
        return new HRBaseServiceHelper("hrcs_empstrategy")
            .loadDynamicObjectArray(new QFilter[] {new QFilter("orgteam", "in", orgTeamIds)});
    }

    /**
     * Carries HR BU changes (org team, business type -> new HR BU) over to the strategy entry rows
     * of the given kind (hrcs_empstrentry or hrcs_orgstrentry) that the projects read.
     */
    public static void handleProjChildStrategyEntities(String strategyType, Table<Long, Long, Long> changedHROrg) {
        // A null or empty table changes nothing and creates no helper.
        if (changedHROrg == null || changedHROrg.isEmpty()) {
            return;
        }
        // Any strategyType other than "org", including null, selects the employee entry rows.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(
            "org".equals(strategyType) ? "hrcs_orgstrentry" : "hrcs_empstrentry");
        for (Table.Cell<Long, Long, Long> cell : changedHROrg.cellSet()) {
            // One query and one update per table cell: rows whose org team is the row key and
            // whose business field has the column key as its business type.
            DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("orgteam", "=", cell.getRowKey()),
                new QFilter("bussinessfield.bussinesstype", "=", cell.getColumnKey())});
            if (rows == null || rows.length == 0) {
                continue;
            }
            for (DynamicObject row : rows) {
                // An HR BU of null or 0 clears the field. For example, the cell (team 10, type 3,
                // 0) sets hrbu to null on every matching row; a value of 42 sets it to 42.
                row.set("hrbu", cell.getValue() == null || cell.getValue() == 0L ? null : cell.getValue());
            }
            helper.update(rows);
            // The log is written only for cells that matched at least one row.
            LOG.info("handleProjChildStrategyEntities() orgteam:{} businesstype:{} hrbu:{}", cell.getRowKey(),
                cell.getColumnKey(), cell.getValue());
        }
    }

    private static DynamicObject findUp(Long adminOrgId, boolean includeSelf, Long orgTypeId) {
        if (adminOrgId == null) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG);
        // seen stops the walk when the parent chain loops back on itself, returning null instead
        // of running forever.
        Set<Long> seen = new HashSet<>();
        Long current = adminOrgId;
        boolean self = true;
        // The walk ends at a null or 0 id, at a parent already visited, or at a match.
        while (current != null && current != 0L && seen.add(current)) {
            DynamicObject org = helper.queryOne("id,parent,adminorgtype",
                new QFilter[] {new QFilter("id", "=", current)});
            // An id with no org row ends the search with null rather than skipping a level.
            if (org == null) {
                return null;
            }
            // The start org is tested only when includeSelf is true. With includeSelf false and a
            // company as the start org, only its ancestors are searched.
            if ((!self || includeSelf) && orgTypeId.equals(org.getLong("adminorgtype.id"))) {
                return org;
            }
            // After the first pass every level is an ancestor, so includeSelf no longer matters.
            self = false;
            current = org.getLong("parent.id");
        }
        return null;
    }

}
