// Stand-in for the host platform (kd.bos): org views (structures) on the store:
// bos_org_structure rows (view = the view's number or id, org, parent).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The root of the view (its org without a parent) as a tree node; null when the view is empty. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Object view = param.getOrgViewNumber() != null ? param.getOrgViewNumber() : String.valueOf(param.getOrgViewId());
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,org.name,parent",
                new QFilter[]{new QFilter("view", "=", view)})) {
            if (row.getLong("parent") == 0L) {
                return new TreeNode("", row.getString("org"), row.getString("org.name"));
            }
        }
        return null;
    }
}
