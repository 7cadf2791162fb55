package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Typed access to what the role and role-member screens keep in their page cache while a role's
 * permissions are edited: the function permissions, the data permission per HR business function
 * (RoleDataPermModel), the field permissions, and the business functions and dimensions assigned
 * to the role. Each value is kept as JSON under its own key.
 */
public class PermPageCacheUtil {

    private static final String KEY_DATA_PERM = "dataPermMap";
    private static final String KEY_ORIGINAL_DATA_PERM = "originalDataPermMap";
    private static final String KEY_FIELD_PERM = "fieldPermData";
    private static final String KEY_FUNC_PERM = "funcPermDataList";
    private static final String KEY_ORIGINAL_FUNC_PERM = "originalFuncPermDataList";
    private static final String KEY_ROLE_FUNC_PERM = "rolePerms";
    private static final String KEY_ALL_HR_BUCA = "allHrBuCaMap";
    private static final String KEY_ASSIGNED_HR_BUCA = "assignedHrBuCaMap";
    private static final String KEY_ASSIGNED_HR_BUCA_SET = "assignedHrBuCaSet";
    private static final String KEY_ASSIGNED_APP_HR_BUCA = "assignedAppHrBuCaMap";
    private static final String KEY_ASSIGNED_HR_BUCA_DIM = "assignedHrBuCaDim";
    private static final String KEY_ORIGINAL_HR_BUCA_DIM = "originalHrBuCaDim";
    private static final String KEY_ASSIGNED_DIM_INFO = "assignedDimInfo";
    private static final String KEY_DIM_RESULT = "dimResultSet";
    private static final String KEY_ENTITY_BUCA_FUNC = "assignedEntityBuCaFuncMap";
    private static final String KEY_CONTROL = "controlMap";
    private static final String KEY_DO_NOT_SAVE_DIM_GRP = "doNotSaveDimGrp";

    /**
     * The cache holds only strings, and every getter parses its JSON anew. A returned object is a
     * fresh copy; changes to it stay unseen until written back through a setter.
     */
    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * The cache of the view. With loadFromDb the business functions of the view's role (its
     * "roleId" parameter) are read into it first.
     */
    public PermPageCacheUtil(IFormView view, boolean loadFromDb) {
        this.pageCache = view.getPageCache();
        if (loadFromDb) {
            // Runs after pageCache is set; its return value is not used here. A non-String
            // "roleId" parameter fails the cast.
            HrbuCaControlHelper.getBusinessFunction((String) view.getFormShowParameter().getCustomParam("roleId"), view, true);
        }
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    /** The HR business functions each cloud's assigned permissions fall under: cloud id -> function ids. */
    public void updateAssignedBuCaFunc(Map<String, Set<String>> assignedCloudBuCaFunc) {
        // This literal key is shared with getAssignedCloudBuCaFunc; keep both in step.
        write("assignedCloudBuCaFunc", assignedCloudBuCaFunc);
    }

    public Map<String, Set<String>> getAssignedCloudBuCaFunc() {
        return read("assignedCloudBuCaFunc", new TypeReference<Map<String, Set<String>>>() { }, new HashMap<>(16));
    }

    /** The applications the role's function permissions belong to. */
    public void setAssignedAppSet(Set<String> appIds) {
        write("assignedAppSet", appIds);
    }

    /** The applications' business objects the role's function permissions name: app id -> entity numbers. */
    public void setAssignedAppEntity(Map<String, Set<String>> appEntity) {
        // Written from sets, but getAssignedAppEntity reads the same key as lists. Both are JSON
        // arrays, so the text fits either form.
        write("assignedAppEntity", appEntity);
    }

    /** Asks that the dimension groups are not saved with the role. */
    public void setDoNotSaveDimGrp() {
        // Only the exact text "true" counts as set; any other value, or no value, reads as false.
        pageCache.put(KEY_DO_NOT_SAVE_DIM_GRP, "true");
    }

    /**
     * Missing or empty text returns the caller's default instance, and so does the text "null".
     * The read-once getters pass null as the default so that "never cached" stays distinct from
     * "cached but empty".
     */
    private <T> T read(String key, TypeReference<T> type, T empty) {
        String json = pageCache.get(key);
        if (json == null || json.isEmpty()) {
            return empty;
        }
        T value = JSON.parseObject(json, type);
        return value == null ? empty : value;
    }

    private void write(String key, Object value) {
        // Writing null removes the key, so a later read yields the default.
        if (value == null) {
            pageCache.remove(key);
        } else {
            // An empty map is stored as "{}", which the read-once getters then treat as already
            // cached.
            pageCache.put(key, JSON.toJSONString(value));
        }
    }

    /** Data permission per HR business function id. */
    public Map<String, RoleDataPermModel> getDataPermMap() {
        return read(KEY_DATA_PERM, new TypeReference<Map<String, RoleDataPermModel>>() { }, new HashMap<>(16));
    }

    public void setDataPerm(Map<String, RoleDataPermModel> dataPermMap) {
        write(KEY_DATA_PERM, dataPermMap);
    }

    /**
     * Same effect as setDataPerm(null).
     */
    public void clearDataPerm() {
        pageCache.remove(KEY_DATA_PERM);
    }

    /** The data permission as loaded, before this screen's changes. */
    public void setOriginalDataPerm(Map<String, RoleDataPermModel> dataPermMap) {
        write(KEY_ORIGINAL_DATA_PERM, dataPermMap);
    }

    /** Field permissions per "appId@entityNumber". */
    public Map<String, UserRoleFieldPermInfo> getFieldPermData() {
        return read(KEY_FIELD_PERM, new TypeReference<Map<String, UserRoleFieldPermInfo>>() { }, new HashMap<>(16));
    }

    /** The function permissions chosen on the screen (app, entity, permission item ...). */
    public List<Map<String, String>> getFuncPermDataList() {
        return read(KEY_FUNC_PERM, new TypeReference<List<Map<String, String>>>() { }, new ArrayList<>());
    }

    public void updateFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        write(KEY_FUNC_PERM, funcPermDataList);
    }

    public void setRoleFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        write(KEY_ROLE_FUNC_PERM, funcPermDataList);
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The HR business function of each application: app id -> {buCaFuncId, name}; read once, then cached. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, String>> getAllAppHrBuCaMap() {
        Map<String, Map<String, String>> all = read("allAppHrBuCaMap", new TypeReference<Map<String, Map<String, String>>>() { }, null);
        if (all == null) {
            all = new HashMap<>(16);
            for (Map<String, Object> func : HrbuCaControlHelper.getHRBuCaFuncByAppId(null).values()) {
                Object apps = func.get("appId");
                // Functions whose appId is not a Set are skipped.
                if (!(apps instanceof Set)) {
                    continue;
                }
                for (String appId : (Set<String>) apps) {
                    Map<String, String> appFunc = new HashMap<>(4);
                    appFunc.put("buCaFuncId", (String) func.get("buCaFuncId"));
                    appFunc.put("name", (String) func.get("name"));
                    // An app under several functions keeps the first one met, in the order the
                    // helper's map iterates.
                    all.putIfAbsent(appId, appFunc);
                }
            }
            // Written even when empty, so the helper is asked only once per page.
            write("allAppHrBuCaMap", all);
        }
        return all;
    }

    public List<Map<String, String>> getOriginalFuncPermDataList() {
        return read(KEY_ORIGINAL_FUNC_PERM, new TypeReference<List<Map<String, String>>>() { }, new ArrayList<>());
    }

    public void setOriginalFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        write(KEY_ORIGINAL_FUNC_PERM, funcPermDataList);
    }

    /** The role's own function permissions, as shown for a member. */
    public List<Map<String, String>> getRoleFuncPermDataList() {
        return read(KEY_ROLE_FUNC_PERM, new TypeReference<List<Map<String, String>>>() { }, new ArrayList<>());
    }

    /** All HR business functions: id -> {name, description, ...}; read once, then cached. */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        Map<String, Map<String, Object>> all = read(KEY_ALL_HR_BUCA, new TypeReference<Map<String, Map<String, Object>>>() { }, null);
        if (all == null) {
            // If the helper returns null, write removes the key. This call then returns null, and
            // the next call asks the helper again.
            all = HrbuCaControlHelper.getAllHRBuCaFuncMap();
            write(KEY_ALL_HR_BUCA, all);
        }
        return all;
    }

    /** The business functions assigned to the role: id -> {name, ...}. */
    public Map<String, Map<String, Object>> getAssignedHrBuCaMap() {
        return read(KEY_ASSIGNED_HR_BUCA, new TypeReference<Map<String, Map<String, Object>>>() { }, new HashMap<>(16));
    }

    public Set<String> getAssignedHrBuCaSet() {
        return read(KEY_ASSIGNED_HR_BUCA_SET, new TypeReference<Set<String>>() { }, new HashSet<>(16));
    }

    public void setAssignedHrBuCaSet(Set<String> hrBuCaSet) {
        write(KEY_ASSIGNED_HR_BUCA_SET, hrBuCaSet);
    }

    /** Business functions by application: app id -> (function id -> name). */
    public Map<String, Map<String, String>> getAssignedAppHrBuCaMap() {
        return read(KEY_ASSIGNED_APP_HR_BUCA, new TypeReference<Map<String, Map<String, String>>>() { }, new HashMap<>(16));
    }

    /** The dimensions of each assigned business function: function id -> (dimension id -> info). */
    public Map<String, Map<String, Map<String, Object>>> getAssignedHrBuCaDim() {
        return read(KEY_ASSIGNED_HR_BUCA_DIM, new TypeReference<Map<String, Map<String, Map<String, Object>>>>() { }, new HashMap<>(16));
    }

    public Map<String, Map<String, Map<String, Object>>> getOriginalHrBuCaDim() {
        return read(KEY_ORIGINAL_HR_BUCA_DIM, new TypeReference<Map<String, Map<String, Map<String, Object>>>>() { }, new HashMap<>(16));
    }

    public void setOriginalHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaDim) {
        write(KEY_ORIGINAL_HR_BUCA_DIM, hrBuCaDim);
    }

    public void setAssignedHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaDim) {
        write(KEY_ASSIGNED_HR_BUCA_DIM, hrBuCaDim);
    }

    /** The dimensions of each business function as the screen holds them now: function id -> (dimension id -> info). */
    public Map<String, Map<String, Map<String, Object>>> getRealTimeBuCaFuncDim() {
        return read("realTimeBuCaFuncDim", new TypeReference<Map<String, Map<String, Map<String, Object>>>>() { }, new HashMap<>(16));
    }

    /** The role's dimension values: dimension id -> value ids. */
    public Map<String, Set<String>> getRoleDimData() {
        return read("roleDimData", new TypeReference<Map<String, Set<String>>>() { }, new HashMap<>(16));
    }

    public void setRealTimeBuCaFuncDim(Map<String, Map<String, Map<String, Object>>> realTimeBuCaFuncDim) {
        write("realTimeBuCaFuncDim", realTimeBuCaFuncDim);
    }

    public void setRoleDimData(Map<String, Set<String>> roleDimData) {
        write("roleDimData", roleDimData);
    }

    public void setEntityBuCaFuncMap(Map<String, Map<String, String>> entityBuCaFuncMap) {
        write(KEY_ENTITY_BUCA_FUNC, entityBuCaFuncMap);
    }

    /**
     * The assigned dimensions: "dimension id#business function id" -> {id, number, buCaFuncId}, read
     * from the dimensions of each assigned business function (getAssignedHrBuCaDim), which the
     * dimension card keeps up to date.
     */
    public Map<String, Map<String, String>> getAssignedDim() {
        Map<String, Map<String, String>> assignedDim = new LinkedHashMap<>(16);
        // The key joins dimension and function, so one dimension under two functions gives two
        // entries, e.g. "7#3" and "7#5".
        getAssignedHrBuCaDim().forEach((funcId, dims) -> dims.forEach((dimId, info) -> {
            Map<String, String> dim = new HashMap<>(4);
            dim.put("id", dimId);
            // A dimension without info gets a null number.
            dim.put("number", info == null ? null : (String) info.get("dimensionNumber"));
            dim.put("buCaFuncId", funcId);
            assignedDim.put(dimId + "#" + funcId, dim);
        }));
        return assignedDim;
    }

    /**
     * The assigned dimensions (those of getAssignedHrBuCaDim): dimension id -> {id, dimensionName,
     * dimensionNumber, showType}, as read with the role's saved dimensions, else from hrcs_dimension.
     */
    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        // Info cached from the role's saved dimensions is used first; only the rest is queried.
        Map<String, Map<String, Object>> saved = read(KEY_ASSIGNED_DIM_INFO, new TypeReference<Map<String, Map<String, Object>>>() { }, new HashMap<>(16));
        Map<String, Map<String, Object>> assignedDimInfo = new LinkedHashMap<>(16);
        List<Long> toRead = new ArrayList<>(16);
        getAssignedHrBuCaDim().values().forEach(dims -> dims.keySet().forEach(dimId -> {
            if (saved.containsKey(dimId)) {
                assignedDimInfo.put(dimId, saved.get(dimId));
            } else if (dimId.matches("\\d+")) {
                toRead.add(Long.valueOf(dimId));
            }
        }));
        // No query runs when everything was cached. Queried dimensions come after the cached ones
        // in iteration order, and a dimension assigned under several functions appears once.
        if (!toRead.isEmpty()) {
            DynamicObject[] dims = new HRBaseServiceHelper("hrcs_dimension").query("number,name,showtype",
                    new QFilter[]{new QFilter("id", "in", toRead)});
            for (DynamicObject dim : dims) {
                Map<String, Object> info = new HashMap<>(8);
                info.put("id", dim.getString("id"));
                info.put("dimensionNumber", dim.getString("number"));
                info.put("dimensionName", dim.getString("name"));
                info.put("showType", dim.getString("showtype"));
                // Ids with no hrcs_dimension row are left out.
                assignedDimInfo.put(dim.getString("id"), info);
            }
        }
        return assignedDimInfo;
    }

    /** The ids of the assigned dimensions. */
    public Set<String> getDimResultSet() {
        return read(KEY_DIM_RESULT, new TypeReference<Set<String>>() { }, new HashSet<>(16));
    }

    /** The business function of each business object: "appId#entity" -> {...}. */
    public Map<String, Map<String, String>> getAssignedEntityBuCaFuncMap() {
        return read(KEY_ENTITY_BUCA_FUNC, new TypeReference<Map<String, Map<String, String>>>() { }, new HashMap<>(16));
    }

    /** The dimension controls built on the screen: control key -> {fieldControl, ...}. */
    public Map<String, Map<String, Object>> getControlMap() {
        return read(KEY_CONTROL, new TypeReference<Map<String, Map<String, Object>>>() { }, new HashMap<>(16));
    }

    /** Whether the screen asked to keep the dimension groups unsaved. */
    public boolean getDoNotSaveDimGrp() {
        return "true".equals(pageCache.get(KEY_DO_NOT_SAVE_DIM_GRP));
    }

    /**
     * Reads the dimensions assigned to the role (hrcs_roledimension) into the cache: per business
     * function, the dimension ids, and for each dimension its number, name and show type.
     */
    public void setAssignedDimIntoCache(String roleId) {
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject[] roleDims = roleDimHelper.queryOriginalArray(
                "bucafunc,dimension,dimension.number,dimension.name,dimension.showtype",
                new QFilter[]{new QFilter("role", "=", roleId)});
        Map<String, Map<String, Map<String, Object>>> hrBuCaDim = new LinkedHashMap<>(16);
        Map<String, Map<String, Object>> assignedDimInfo = new LinkedHashMap<>(16);
        Set<String> hrBuCaSet = new HashSet<>(16);
        // One row per role, function and dimension; the maps below keep the query's row order.
        for (DynamicObject roleDim : roleDims) {
            String funcId = roleDim.getString("bucafunc");
            String dimId = roleDim.getString("dimension");
            Map<String, Object> info = new HashMap<>(8);
            info.put("id", dimId);
            info.put("dimensionNumber", roleDim.getString("dimension.number"));
            info.put("dimensionName", roleDim.getString("dimension.name"));
            info.put("showType", roleDim.getString("dimension.showtype"));
            // The set holds only functions that have at least one dimension row.
            hrBuCaSet.add(funcId);
            hrBuCaDim.computeIfAbsent(funcId, key -> new LinkedHashMap<>(16)).put(dimId, info);
            // A dimension under several functions keeps the info of its last row.
            assignedDimInfo.put(dimId, info);
        }
        // All four keys are replaced together, so the dimensions, their info, the id set and the
        // function set agree. Anything the screen had cached under these keys is overwritten.
        write(KEY_ASSIGNED_HR_BUCA_DIM, hrBuCaDim);
        write(KEY_ASSIGNED_DIM_INFO, assignedDimInfo);
        // The key set is stored as a JSON array and read back as a set by getDimResultSet.
        write(KEY_DIM_RESULT, assignedDimInfo.keySet());
        write(KEY_ASSIGNED_HR_BUCA_SET, hrBuCaSet);
    }

    /** The dimension controls of each dimension group: group id -> control keys. */
    public Map<String, List<String>> getGrpControlMap() {
        return read("grpControlMap", new TypeReference<Map<String, List<String>>>() { }, new HashMap<>(16));
    }

    public void setGrpControlMap(Map<String, List<String>> grpControlMap) {
        write("grpControlMap", grpControlMap);
    }

    public void setControlMap(Map<String, Map<String, Object>> controlMap) {
        write(KEY_CONTROL, controlMap);
    }

    /** The business objects of the role's function permissions: app id -> entity numbers. */
    public Map<String, List<String>> getAssignedAppEntity() {
        // Read as lists, though setAssignedAppEntity writes sets; see there.
        return read("assignedAppEntity", new TypeReference<Map<String, List<String>>>() { }, new HashMap<>(16));
    }
}
