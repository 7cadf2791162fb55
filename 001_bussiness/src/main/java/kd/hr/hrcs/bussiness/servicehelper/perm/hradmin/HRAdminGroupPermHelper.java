package kd.hr.hrcs.bussiness.servicehelper.perm.hradmin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Admin-group permission helpers: the HR business-unit functions (hbss_hrbucafunc) of the apps an
 * admin group may manage, kept in the page cache, the per-cloud entry card of the form, and the
 * admin orgs an admin group was given (hrcs_admingrouporg).
 */
public class HRAdminGroupPermHelper {

    /** Page cache key: {appId: [function ids]}. */
    private static final String ALL_APP_FUNC = "allAppFunc";

    /** Entry of the form listing each cloud with its assigned functions. */
    private static final String CLOUD_ENTRY = "cloudentry";

    private final IPageCache pageCache;

    public HRAdminGroupPermHelper(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** Reads the business-unit functions of the apps into the page cache. */
    public void setAllAppFunc(Set<String> appIds) {
        Map<String, Set<String>> appFunc = new HashMap<>(16);
        // With no apps, "{}" is still written, replacing any earlier value, so every app then
        // reads as having no functions.
        if (appIds != null && !appIds.isEmpty()) {
            DynamicObjectCollection funcs = new HRBaseServiceHelper("hbss_hrbucafunc")
                .queryOriginalCollection("id,app", new QFilter[] {new QFilter("app", "in", appIds)});
            for (DynamicObject func : funcs) {
                // Keeps the ids in query order and drops repeated ones.
                appFunc.computeIfAbsent(func.getString("app"), key -> new LinkedHashSet<>()).add(func.getString("id"));
            }
        }
        pageCache.put(ALL_APP_FUNC, JSON.toJSONString(appFunc));
    }

    /** The business-unit functions of the app (of the cloud), as setAllAppFunc read them. */
    public Set<String> getBuCaFunctionsInApp(String cloudId, String appId) {
        Set<String> result = new LinkedHashSet<>();
        String cached = pageCache.get(ALL_APP_FUNC);
        // cloudId plays no part. Before setAllAppFunc has run, every app reads as empty.
        if (cached == null) {
            return result;
        }
        JSONArray funcs = JSONObject.parseObject(cached).getJSONArray(appId);
        if (funcs != null) {
            // The array elements come back as JSON values; String.valueOf turns each one into its
            // text.
            funcs.forEach(id -> result.add(String.valueOf(id)));
        }
        return result;
    }

    /** Lists each cloud with its assigned functions in the form's cloud entry. */
    public void fillCloudEntryCard(IFormView view, Map<String, Set<String>> cloudBuCaFunc) {
        IDataModel model = view.getModel();
        // Clearing first keeps repeated calls from adding each cloud twice.
        model.deleteEntryData(CLOUD_ENTRY);
        for (Map.Entry<String, Set<String>> entry : cloudBuCaFunc.entrySet()) {
            int row = model.createNewEntryRow(CLOUD_ENTRY);
            model.setValue("cloud", entry.getKey(), row);
            // All of a cloud's functions go into one comma-joined field, in the set's iteration
            // order.
            model.setValue("bucafuncs", String.join(",", entry.getValue()), row);
        }
        view.updateView(CLOUD_ENTRY);
    }

    /** The admin orgs (struct, adminorg) given to the admin group. */
    public static DynamicObject[] queryDataRange(Long adminGroupId) {
        return new HRBaseServiceHelper("hrcs_admingrouporg")
            .query(new QFilter[] {new QFilter("admingroup", "=", adminGroupId)});
    }

    /** All HR business functions of the deployment: id -> {name, description, ...}; read once per page. */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        // Cached for the life of the page, so changes made after the first call are not seen here.
        String cached = pageCache.get("allHrBuCaMap");
        if (cached != null) {
            return JSON.parseObject(cached, new com.alibaba.fastjson.TypeReference<Map<String, Map<String, Object>>>() { });
        }
        Map<String, Map<String, Object>> all = kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper.getAllHRBuCaFuncMap();
        pageCache.put("allHrBuCaMap", JSON.toJSONString(all));
        return all;
    }
}
