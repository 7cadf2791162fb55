/*
 * Builds the org tree shown for a search text. It reads every org row of the given structure
 * projects, plus the projects named by numeric keys of structRelyOnMap. It keeps each row whose
 * name or number contains the text, together with each ancestor found by trimming its long number
 * at '!', and links them into PermTreeNode objects. Rows are sorted by depth so parents are built
 * before children, and the current user's minimum user-group level or admin-group org teams decide
 * which nodes are enabled.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.PermTreeNode;

/**
 * The org tree of the permission screens searched by a text: the orgs whose name or number holds
 * it, with every org above them, built as one tree under the highest of them.
 */
public class PermLazyOTSearchTreeHelper {

    private PermLazyOTSearchTreeHelper() {
    }

    /** The root of the searched tree; null when no org matches. */
    public static PermTreeNode buildSearchedOrgTreeNode(String searchText, List<Long> structProjects,
                                                        Map<String, String> structRelyOnMap, boolean isCustomProjectStruct,
                                                        boolean showCompanyName) {
        HRBaseServiceHelper helper = isCustomProjectStruct ? PermOTLazyTreeCommonHelper.CUSTOM_OT_STRUCT_HELPER
                : PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER;
        // Copied so the caller's list is not changed. Keys of structRelyOnMap that are all digits
        // and not yet present are added; other keys are skipped, since Long.valueOf would reject
        // them.
        List<Long> structs = new ArrayList<>(structProjects);
        if (structRelyOnMap != null) {
            structRelyOnMap.keySet().forEach(it -> {
                if (it != null && it.matches("\\d+") && !structs.contains(Long.valueOf(it))) {
                    structs.add(Long.valueOf(it));
                }
            });
        }
        List<QFilter> filters = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        filters.add(new QFilter("structproject", "in", structs));
        DynamicObjectCollection rows = helper.queryOriginalCollection(
                "orgteam.id id,orgteam.number number,orgteam.name name,orgteam.enable enable,enable structenable,"
                        + "structproject.id structproject,structlongnumber",
                HRPermCommonUtil.listToQFilters(filters));
        // Indexes rows by long number for the ancestor walk; a later row with the same long number
        // replaces an earlier one.
        Map<String, DynamicObject> byLongNumber = new HashMap<>(rows.size());
        rows.forEach(row -> byLongNumber.put(row.getString("structlongnumber"), row));
        Map<String, DynamicObject> shown = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            String name = row.getString("name");
            String number = row.getString("number");
            // Plain substring match, so it is case-sensitive and a null name or number never
            // matches.
            if ((name != null && name.contains(searchText)) || (number != null && number.contains(searchText))) {
                String longNumber = row.getString("structlongnumber");
                // Walks up one level per pass, e.g. "1!5!9" becomes "1!5", then "1", then "".
                // Ancestors missing from the query result are skipped, and putIfAbsent keeps an
                // org reached from several matches only once.
                while (!longNumber.isEmpty()) {
                    DynamicObject org = byLongNumber.get(longNumber);
                    if (org != null) {
                        shown.putIfAbsent(longNumber, org);
                    }
                    int bang = longNumber.lastIndexOf('!');
                    longNumber = bang < 0 ? "" : longNumber.substring(0, bang);
                }
            }
        }
        if (shown.isEmpty()) {
            return null;
        }
        List<String> ordered = new ArrayList<>(shown.keySet());
        // Shallower long numbers come first, then alphabetical order, e.g. "1", "1!5", "1!7",
        // "1!5!9", so a node's parent, when shown, is built before it.
        Collections.sort(ordered, Comparator.comparingInt((String it) -> it.split("!").length).thenComparing(it -> it));
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // A minimum level of 0 to 2 enables every org and skips the admin-group query; any other
        // level enables only the admin groups' org teams.
        boolean allOrgs = level >= 0 && level <= 2;
        List<Long> adminOrgs = allOrgs ? Collections.emptyList() : HRPermServiceHelper.getAdminGroupOrgTeams(structs);
        Map<String, PermTreeNode> nodes = new HashMap<>(ordered.size());
        PermTreeNode root = null;
        for (String longNumber : ordered) {
            DynamicObject org = shown.get(longNumber);
            String parentLongNumber = longNumber.contains("!") ? longNumber.substring(0, longNumber.lastIndexOf('!')) : "";
            // Null when the parent long number was not shown. The node then gets an empty parent
            // id, and only the first such node becomes the returned root.
            PermTreeNode parent = nodes.get(parentLongNumber);
            PermTreeNode node = new PermTreeNode(parent == null ? "" : parent.getId(), org.getString("id"),
                    PermOTLazyTreeCommonHelper.getDisabledName(org.getString("name"), null, org.getString("enable"),
                            org.getString("structenable"), showCompanyName), true);
            node.setLongNumber(longNumber);
            node.setDisabled(!(allOrgs || adminOrgs.contains(org.getLong("id"))));
            // Orgs whose structure project is a key of structRelyOnMap get the rely-on icon; all
            // others get the main-project icon.
            node.setIcon(structRelyOnMap != null && structRelyOnMap.get(org.getString("structproject")) != null
                    ? PermOTLazyTreeCommonHelper.RELY_ON_STRUCT_PROJECT : PermOTLazyTreeCommonHelper.MAIN_STRUCT_PROJECT);
            nodes.put(longNumber, node);
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
