package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * The dimensions of a role's data permission while the role screens edit it: the HR business
 * function the main page is on, and the values chosen for a dimension, kept in the main page's
 * RoleDataPermModel (per business function, dimension group and dimension number).
 */
public class DimensionHelper {

    /** The main page's cache key of the HR business function being edited. */
    public static final String KEY_CURRENT_HRBU_FUNC = "currentHRbuCaFunc";

    /**
     * Loads the role's dimensions into the page cache: per HR business function, the dimensions
     * saved for the role (roleDimData) and those the screen shows now (realTimeBuCaFuncDim): the
     * saved ones, and the dimensions that the entity controls (hrcs_entityctrl) of the role's
     * business objects put under that function, "ismust" "1" where the control requires it.
     */
    public static void loadRoleDimData(IFormView view, String roleId, PermPageCacheUtil permPageCacheUtil) {
        permPageCacheUtil.setRealTimeBuCaFuncDim(getRealTimeDim(roleId, permPageCacheUtil));
    }

    /** Keeps roleDimData in the cache and returns the dimensions per function that the screen shows now. */
    private static Map<String, Map<String, Map<String, Object>>> getRealTimeDim(String roleId,
            PermPageCacheUtil permPageCacheUtil) {
        // The saved dimensions are read only once per screen and only with a role id. addDimGrp
        // passes null, so it uses only what the cache has.
        if (permPageCacheUtil.get("assignedHrBuCaDim") == null && roleId != null) {
            // the role's saved dimensions, unless the screen has read them already
            permPageCacheUtil.setAssignedDimIntoCache(roleId);
        }
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        Map<String, Set<String>> roleDimData = new HashMap<>(16);
        Map<String, Map<String, Map<String, Object>>> realTimeDim = new LinkedHashMap<>(16);
        // roleDimData keeps the saved dimension ids per function. Each saved info is copied before
        // "dimId" and the default "ismust" of "0" are added.
        assignedHrBuCaDim.forEach((funcId, dims) -> {
            roleDimData.put(funcId, new LinkedHashSet<>(dims.keySet()));
            Map<String, Map<String, Object>> funcDims = realTimeDim.computeIfAbsent(funcId, k -> new LinkedHashMap<>(16));
            dims.forEach((dimId, info) -> {
                Map<String, Object> dimInfo = new HashMap<>(info);
                dimInfo.put("dimId", dimId);
                dimInfo.putIfAbsent("ismust", "0");
                funcDims.put(dimId, dimInfo);
            });
        });
        Map<String, Map<String, String>> entityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();
        // The screens cache the objects' business functions only after this call: the role's objects
        // (its function permissions and their related ones) fall under their own function, else
        // their application's, else 11.
        Map<String, Long> entitySpecFunc = kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        Map<String, Map<String, String>> appHrBuCaMap = permPageCacheUtil.getAllAppHrBuCaMap();
        List<String[]> appEntities = new ArrayList<>(16);
        List<Map<String, String>> funcPerms = permPageCacheUtil.getFuncPermDataList();
        funcPerms.forEach(perm -> appEntities.add(new String[]{perm.get("appId"), perm.get("entityNumber")}));
        kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper.getAllRelatedPerms(funcPerms).forEach(related ->
                appEntities.add(new String[]{related.getString("app.id"), related.getString("entitytypeid.id")}));
        for (String[] appEntity : appEntities) {
            // An object that is already mapped keeps its mapping. Function permissions come before
            // related ones, so the first app seen decides.
            if (appEntity[1] == null || appEntity[1].isEmpty() || entityBuCaFuncMap.containsKey(appEntity[1])) {
                continue;
            }
            Long specFunc = entitySpecFunc.get(appEntity[1]);
            Map<String, String> appFunc = appHrBuCaMap.get(appEntity[0]);
            // The order is: the object's own function, else its app's "buCaFuncId", else "11". An
            // object with no own function and an app without buCaFuncId gets "11".
            String funcId = specFunc != null ? specFunc.toString()
                    : appFunc != null && appFunc.get("buCaFuncId") != null ? appFunc.get("buCaFuncId") : "11";
            // Each object gets one app and one function.
            entityBuCaFuncMap.put(appEntity[1], java.util.Collections.singletonMap(appEntity[0], funcId));
        }
        // With no objects, there is no query.
        if (!entityBuCaFuncMap.isEmpty()) {
            DynamicObject[] entityCtrls = new HRBaseServiceHelper("hrcs_entityctrl").query(
                    "entitytype,entryentity.dimension,entryentity.ismust",
                    new QFilter[]{new QFilter("entitytype", "in", entityBuCaFuncMap.keySet())});
            for (DynamicObject entityCtrl : entityCtrls) {
                Map<String, String> appFuncMap = entityBuCaFuncMap.get(entityCtrl.getString("entitytype.id"));
                // A control whose object is not mapped adds nothing.
                if (appFuncMap == null) {
                    continue;
                }
                for (DynamicObject row : entityCtrl.getDynamicObjectCollection("entryentity")) {
                    DynamicObject dimension = row.getDynamicObject("dimension");
                    if (dimension == null) {
                        continue;
                    }
                    String dimId = dimension.getString("id");
                    // The dimension goes under every function mapped for the object, and the
                    // function's entry is created when needed.
                    for (String funcId : appFuncMap.values()) {
                        Map<String, Object> dimInfo = realTimeDim.computeIfAbsent(funcId, k -> new LinkedHashMap<>(16))
                                .computeIfAbsent(dimId, k -> new HashMap<>(8));
                        dimInfo.put("dimId", dimId);
                        dimInfo.put("dimensionNumber", dimension.getString("number"));
                        dimInfo.put("dimensionName", dimension.getString("name"));
                        // "ismust" only rises. A required row sets "1"; an optional row sets "0"
                        // only while it is not "1" yet. A dimension required by one object and
                        // optional for another stays "1", whichever order they come in.
                        if (row.getBoolean("ismust") || !"1".equals(dimInfo.get("ismust"))) {
                            dimInfo.put("ismust", row.getBoolean("ismust") ? "1" : "0");
                        }
                    }
                }
            }
        }
        // This is written on every call, including the calls from addDimGrp.
        permPageCacheUtil.setRoleDimData(roleDimData);
        return realTimeDim;
    }

    private DimensionHelper() {
    }

    public static String getHrbuFunc(IPageCache pageCache) {
        return pageCache.get(KEY_CURRENT_HRBU_FUNC);
    }

    /**
     * Keeps the values chosen for the dimension dimId, or (with notLimit set, values null) whether
     * the dimension is "not limited", in the main page's data permission of the business function.
     */
    public static void cacheDim(IFormView mainFormView, String currentHRbuFunc, String dimensionGroup, String dimId,
                                Map<String, Map<String, Object>> dimValues, Boolean notLimit) {
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel permModel = dataPermMap.computeIfAbsent(currentHRbuFunc, it -> {
            RoleDataPermModel model = new RoleDataPermModel();
            // Only a numeric function id sets HrBuCaFunc on a new model.
            if (it != null && it.matches("\\d+")) {
                model.setHrBuCaFunc(Long.valueOf(it));
            }
            return model;
        });
        DimGrpModel dimGrpModel = permModel.getDimGroupMap().computeIfAbsent(dimensionGroup, it -> {
            DimGrpModel model = new DimGrpModel();
            model.setDimGroup(it);
            return model;
        });
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        // dimMap is keyed by dimension number, so the id is found by scanning its values.
        DimModel dimModel = dimMap.values().stream()
                .filter(it -> dimId != null && dimId.equals(it.getDimId()))
                .findFirst().orElse(null);
        if (dimModel == null) {
            dimModel = new DimModel();
            dimModel.setDimId(dimId);
            // Only a numeric id is looked up. Otherwise, or when no row is found, the id itself
            // serves as the number and the key.
            DynamicObject dimension = dimId == null || !dimId.matches("\\d+") ? null
                    : new HRBaseServiceHelper("hrcs_dimension").queryOne("number", Long.valueOf(dimId));
            String dimNumber = dimension == null ? dimId : dimension.getString("number");
            dimModel.setDimNumber(dimNumber);
            dimMap.put(dimNumber, dimModel);
        }
        // true stores "1" and empties the values. false stores "0" and keeps them. null leaves the
        // limit as it was.
        if (notLimit != null) {
            dimModel.setLimit(notLimit ? "1" : "0");
            if (notLimit) {
                dimModel.setDimValues(new HashMap<>(16));
            }
        }
        // Given values are set after notLimit is applied, so when both are given they replace the
        // emptied values.
        if (dimValues != null) {
            dimModel.setDimValues(dimValues);
        }
        // Every call writes back, so even a call with null values and null notLimit stores the
        // function, group and dimension entries it created.
        pageCacheUtil.setDataPerm(dataPermMap);
    }

    /**
     * As the six-argument cacheDim; the consumer first gets the dimension's DimModel as the main
     * page keeps it and the new values, and may adjust the new values against it.
     */
    public static void cacheDim(IFormView mainFormView, String currentHRbuFunc, String dimensionGroup, String dimId,
                                Map<String, Map<String, Object>> dimValues, Boolean notLimit,
                                java.util.function.BiConsumer<DimModel, Map<String, Map<String, Object>>> consumer) {
        if (consumer != null && dimValues != null) {
            // This first call makes sure the function, group and dimension exist in the cache, so
            // the chain below finds them. The consumer then sees the model before the new values
            // are stored. Without a consumer or values, only the last call runs.
            cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, null, null);
            DimModel dimModel = new PermPageCacheUtil(mainFormView, false).getDataPermMap().get(currentHRbuFunc)
                    .getDimGroupMap().get(dimensionGroup).getDimMap().values().stream()
                    .filter(it -> dimId != null && dimId.equals(it.getDimId())).findFirst().orElse(null);
            consumer.accept(dimModel, dimValues);
        }
        cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, dimValues, notLimit);
    }

    /** Adds a new dimension group (a new group id) to the container of the data-permission page. */
    public static void addDimGrp(IFormView view, String containerKey) {
        // Each call gets a new group id.
        addDimGrp(view, containerKey, DynamicControlHelper.genControlId("group"));
    }

    /**
     * Shows the dimension group's page (hrcs_dimgrpcontainer) in a panel of that group id in the
     * container, for the business function of the data-permission page and its main page, with
     * the group's controls (createCustomControlPanel) for the dimensions the function has now.
     */
    public static void addDimGrp(IFormView view, String containerKey, String groupId) {
        kd.bos.form.FormShowParameter pageParameter = view.getFormShowParameter();
        kd.bos.form.container.Container container = view.getControl(containerKey);
        Map<String, Object> groupPanel = new HashMap<>(4);
        groupPanel.put("id", groupId);
        kd.bos.form.FormShowParameter showParameter = new kd.bos.form.FormShowParameter();
        showParameter.setFormId("hrcs_dimgrpcontainer");
        showParameter.getOpenStyle().setShowType(kd.bos.form.ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(groupId);
        // Parameters missing on this page are passed on as null.
        for (String param : new String[]{"mainPageId", KEY_CURRENT_HRBU_FUNC, "viewStatus", "funcDesc"}) {
            showParameter.setCustomParam(param, pageParameter.getCustomParam(param));
        }
        showParameter.setCustomParam("dimensionGroup", groupId);
        String hrBuCaFunc = (String) pageParameter.getCustomParam(KEY_CURRENT_HRBU_FUNC);
        Map<String, Map<String, Object>> dimInfoMap = new HashMap<>(16);
        Map<String, Map<String, String>> entityBuCaFuncMap = new HashMap<>(16);
        Map<String, Set<String>> roleDimRelateDisableMap = new HashMap<>(16);
        // Without the main page, the maps stay empty and the group shows no dimension controls.
        IFormView mainView = view.getView((String) pageParameter.getCustomParam("mainPageId"));
        if (mainView != null) {
            PermPageCacheUtil mainCache = new PermPageCacheUtil(mainView, false);
            // getRealTimeDim also rewrites roleDimData in the main page's cache.
            dimInfoMap = getRealTimeDim(null, mainCache).getOrDefault(hrBuCaFunc, dimInfoMap);
            entityBuCaFuncMap = mainCache.getAssignedEntityBuCaFuncMap();
            RoleDataPermModel permModel = mainCache.getDataPermMap().get(hrBuCaFunc);
            if (permModel != null) {
                roleDimRelateDisableMap = permModel.getRoleDimRelatDisableMap();
            }
        }
        List<String> dimNumbers = new ArrayList<>(16);
        dimInfoMap.values().forEach(info -> {
            // Only dimensions with a number are listed.
            if (info.get("dimensionNumber") != null) {
                dimNumbers.add((String) info.get("dimensionNumber"));
            }
        });
        Set<String> entityTypes = new LinkedHashSet<>(16);
        entityBuCaFuncMap.forEach((entity, appFunc) -> {
            // An object is kept when any of its apps maps to this function.
            if (appFunc.containsValue(hrBuCaFunc)) {
                entityTypes.add(entity);
            }
        });
        // the group's controls, built for its page: their map becomes the page's "controlMap"
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(showParameter);
        kd.bos.metadata.form.container.FlexPanelAp panel = DynamicControlHelper.createCustomControlPanel(dimInfoMap,
                dimNumbers, metas, entityTypes, entityBuCaFuncMap, roleDimRelateDisableMap);
        // The panel's id is the shown page's target key. The panel is added before showForm so
        // that the target exists when the page is shown.
        groupPanel.put("items", java.util.Collections.singletonList(panel.createControl()));
        container.addControls(java.util.Collections.singletonList(groupPanel));
        view.showForm(showParameter);
    }
}
