package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Data rules of a role: the permission items a data rule of a business object may be set for.
 */
public class HRPermDataRuleServiceHelper {

    private HRPermDataRuleServiceHelper() {
    }

    /**
     * The permission items of the business object (its perm_functionperm rows) as {id, number,
     * name}. With onlyAssigned, only those the role's function permissions on the main page (the
     * view's "mainPageId") give for the app and the object.
     */
    public static List<Map<String, String>> getPermItemMapInfoList(IFormView view, String entityNum, String appId,
                                                                   Boolean onlyAssigned) {
        // Insertion order is kept, and an item appearing in several rows is listed once.
        Set<String> itemIds = new LinkedHashSet<>(16);
        for (DynamicObject funcPerm : new HRBaseServiceHelper("perm_functionperm").query("permitem",
                new QFilter[]{new QFilter("entitytype.number", "=", entityNum)})) {
            itemIds.add(funcPerm.getString("permitem.id"));
        }
        if (Boolean.TRUE.equals(onlyAssigned)) {
            // The role's edited function permissions live in the main page's cache, which is found
            // by the id passed as "mainPageId".
            IFormView mainView = view.getView((String) view.getFormShowParameter().getCustomParam("mainPageId"));
            Set<String> assigned = new LinkedHashSet<>(16);
            for (Map<String, String> funcPerm : new PermPageCacheUtil(mainView, false).getFuncPermDataList()) {
                // A null appId matches permissions of any app.
                if (entityNum.equals(funcPerm.get("entityNumber")) && (appId == null || appId.equals(funcPerm.get("appId")))) {
                    assigned.add(funcPerm.get("permItemId"));
                }
            }
            // Only items that are both defined for the object and assigned on the main page are
            // kept.
            itemIds.retainAll(assigned);
        }
        List<Map<String, String>> items = new ArrayList<>(itemIds.size());
        // An empty set returns at once, so no empty "in" query is run.
        if (itemIds.isEmpty()) {
            return items;
        }
        // Rows come back in query order; the order of itemIds is not carried into the result.
        for (DynamicObject item : new HRBaseServiceHelper("perm_permitem").query("id,number,name",
                new QFilter[]{new QFilter("id", "in", itemIds)})) {
            Map<String, String> info = new HashMap<>(4);
            info.put("id", item.getString("id"));
            info.put("number", item.getString("number"));
            info.put("name", item.getString("name"));
            items.add(info);
        }
        return items;
    }
}
