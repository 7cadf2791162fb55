/*
 * Loads one level of the lazy org tree. It finds the structure row of adminOrgId in the given
 * projects plus relyOnStruct, reads all of its descendants by long-number prefix, and keeps those
 * exactly one level deeper as OrgTeamTreeBean children. The deeper rows are still needed to tell
 * which children are leaves. Grant rights come from the current user's minimum user-group level or
 * admin-group org teams.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * The lazily loaded org tree of the permission screens: the direct children of an org in the
 * given structure projects (and the project they rely on), each marked whether it is a leaf and
 * whether the current user's admin groups may grant it.
 */
public class PermLazyOTTreeHelper {

    private PermLazyOTTreeHelper() {
    }

    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long adminOrgId, List<Long> struct, Long relyOnStruct,
                                                               boolean isCustomProjectStruct, boolean showCompanyName) {
        List<Long> structs = new ArrayList<>(struct);
        // Zero and null both mean no relied-on project; a project already in the list is not added
        // twice.
        if (relyOnStruct != null && relyOnStruct != 0L && !structs.contains(relyOnStruct)) {
            structs.add(relyOnStruct);
        }
        HRBaseServiceHelper helper = isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER
                : PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER;
        List<QFilter> parentFilters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        parentFilters.add(new QFilter("orgteam.id", "=", adminOrgId));
        parentFilters.add(new QFilter("structproject", "in", structs));
        DynamicObject parent = helper.queryOriginalOne("structlongnumber", HRPermCommonUtil.listToQFilters(parentFilters));
        // An org absent from these projects has no children to show.
        if (parent == null) {
            return Collections.emptyList();
        }
        String parentLongNumber = parent.getString("structlongnumber");
        List<QFilter> filters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // Matches every descendant at any depth but not the parent itself, e.g. parent "1!5" gives
        // "1!5!9" and "1!5!9!3".
        filters.add(new QFilter("structlongnumber", "like", parentLongNumber + "!%"));
        filters.add(new QFilter("structproject", "in", structs));
        DynamicObjectCollection rows = helper.queryOriginalCollection(
                "orgteam.id id,orgteam.number number,orgteam.name name,orgteam.enable enable,enable structenable,"
                        + "orgteam.otclassify otclassify,structproject.id structproject,structlongnumber",
                HRPermCommonUtil.listToQFilters(filters));
        // Children have one more '!' segment than the parent: "1!5" has 2, so its direct children
        // have 3.
        int depth = parentLongNumber.split("!").length + 1;
        // Collects each descendant's parent long number. A child whose long number is never
        // anyone's parent has no descendants and is marked a leaf.
        Set<String> parentsOfOthers = new HashSet<>(16);
        for (DynamicObject row : rows) {
            String longNumber = row.getString("structlongnumber");
            parentsOfOthers.add(longNumber.substring(0, Math.max(0, longNumber.lastIndexOf('!'))));
        }
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // Levels 0 to 2 may grant every org; otherwise only orgs in the user's admin-group org
        // teams get hasPerm.
        boolean allOrgs = level >= 0 && level <= 2;
        List<Long> adminOrgs = allOrgs ? Collections.emptyList() : HRPermServiceHelper.getAdminGroupOrgTeams(structs);
        List<OrgTeamTreeBean> children = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            String longNumber = row.getString("structlongnumber");
            // Deeper descendants were read only for the leaf test.
            if (longNumber.split("!").length != depth) {
                continue;
            }
            OrgTeamTreeBean bean = new OrgTeamTreeBean(row.getLong("id"));
            bean.setNumber(row.getString("number"));
            bean.setName(PermOTLazyTreeCommonHelper.getDisabledName(row.getString("name"), null,
                    row.getString("enable"), row.getString("structenable"), showCompanyName));
            bean.setCurrentClassify(row.getLong("otclassify"));
            bean.setStructProject(row.getLong("structproject"));
            bean.setStructLongNumber(longNumber);
            bean.setLeaf(!parentsOfOthers.contains(longNumber));
            bean.setHasPerm(allOrgs || adminOrgs.contains(bean.getId()));
            children.add(bean);
        }
        return children;
    }
}
