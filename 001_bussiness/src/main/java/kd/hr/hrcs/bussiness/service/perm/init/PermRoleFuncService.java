package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

/**
 * What the role initialisation workbook lists: the HR applications, their business objects and
 * the function (permission) items of each object, the items to leave out (forbidden objects,
 * disabled function items, related items not to assign), and the data-control dimensions.
 */
public class PermRoleFuncService {

    /**
     * The enabled dimensions (hrcs_dimension: id, number, name, teamtype) with the given numbers,
     * all of them when numbers is null; by number.
     */
    public List<DynamicObject> getDimList(Set<String> dimNumbers) {
        // A null set reads every enabled dimension.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        if (dimNumbers != null) {
            filters.add(new QFilter("number", "in", dimNumbers));
        }
        // Copied into an ArrayList because Arrays.asList has a fixed size, so callers can add or
        // remove entries.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("hrcs_dimension")
                .query("id,number,name,teamtype", filters.toArray(new QFilter[0]), "number")));
    }

    /** The HR clouds' applications (not forbidden) by id: number, name, masterid, bizcloud. */
    public Map<String, DynamicObject> getHRAppMap() {
        Set<String> appIds = EntityCtrlServiceHelper.getHRApps(true);
        DynamicObject[] apps = new HRBaseServiceHelper("bos_devportal_bizapp").query(
                "id,number,name,masterid,bizcloud.number,bizcloud.name", new QFilter[]{new QFilter("id", "in", appIds)}, "number");
        // Insertion order keeps the applications sorted by number.
        Map<String, DynamicObject> appMap = new LinkedHashMap<>(16);
        for (DynamicObject app : apps) {
            appMap.put(app.getString("id"), app);
        }
        return appMap;
    }

    /**
     * Application id -> numbers of its business objects (not templates), less the objects forbidden
     * everywhere or in that application (hrcs_entityforbid).
     */
    public Map<String, List<String>> getEntityGroup(Set<String> appIds) {
        Set<String> forbidEntities = new HashSet<>(16);
        Map<String, List<String>> forbidAppEntities = new HashMap<>(16);
        // forbidEntities and forbidAppEntities are passed empty and filled by this call; they must
        // be read only after it.
        EntityCtrlServiceHelper.queryEntityForBidInfo(forbidEntities, null, forbidAppEntities);
        DynamicObject[] entities = new HRBaseServiceHelper("bos_entityobject").query("id,bizappid",
                new QFilter[]{new QFilter("bizappid.id", "in", appIds), new QFilter("istemplate", "=", "0")}, "id");
        Map<String, List<String>> entityGroup = new LinkedHashMap<>(16);
        for (DynamicObject entity : entities) {
            String appId = entity.getString("bizappid.id");
            String entityNum = entity.getString("id");
            if (forbidEntities.contains(entityNum)
                    || forbidAppEntities.getOrDefault(appId, new ArrayList<>()).contains(entityNum)) {
                continue;
            }
            entityGroup.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
        }
        return entityGroup;
    }

    /**
     * Business object number -> its function items (perm_functionperm: entitytype, entitytypeid,
     * permitem id/number/name/enable).
     */
    public Map<String, List<DynamicObject>> getHRFuncItemGroup(Set<String> entityNums) {
        DynamicObject[] items = new HRBaseServiceHelper("perm_functionperm").query(
                "entitytype.id,entitytypeid,permitem.id,permitem.number,permitem.name,permitem.enable",
                new QFilter[]{new QFilter("entitytype.id", "in", entityNums)}, "permitem.number");
        // Each object's list keeps the order of the query, sorted by permission item number.
        Map<String, List<DynamicObject>> group = new LinkedHashMap<>(16);
        for (DynamicObject item : items) {
            group.computeIfAbsent(item.getString("entitytype.id"), k -> new ArrayList<>()).add(item);
        }
        return group;
    }

    /** Drops the function items whose permission item is disabled. */
    public void removeFuncItemByForbid(Map<String, List<DynamicObject>> funcItemGroup) {
        // Only items with enable "0" are removed; null and any other value are kept. The lists
        // must be mutable, and lists that end up empty stay in the map.
        funcItemGroup.values().forEach(items -> items.removeIf(item -> HRStringUtils.equals("0", item.getString("permitem.enable"))));
    }

    /**
     * The function items disabled on a function menu (perm_disfunctionperm: bizapp, entitytype,
     * permitem): application id -> object number -> permission item ids.
     */
    public Map<String, Map<String, List<String>>> getRemoveFuncItemByForbid() {
        // An empty filter array reads every disabled row across all applications.
        DynamicObject[] rows = new HRBaseServiceHelper("perm_disfunctionperm").query("bizapp.id,entitytype.id,permitem.id", new QFilter[0]);
        Map<String, Map<String, List<String>>> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getString("bizapp.id"), k -> new HashMap<>(16))
                    .computeIfAbsent(row.getString("entitytype.id"), k -> new ArrayList<>())
                    .add(row.getString("permitem.id"));
        }
        return result;
    }

    /**
     * The related permission items configured not to be assigned (hrcs_permrelatcfg with isassign
     * "0") in the given applications: "appId#objectNumber" -> permission item numbers.
     */
    public Map<String, List<String>> getRemoveRelItemMap(Map<String, List<String>> entityGroup) {
        DynamicObject[] rows = new HRBaseServiceHelper("hrcs_permrelatcfg").query("app.id,entitytype.number,permitem.number",
                new QFilter[]{new QFilter("app.id", "in", entityGroup.keySet()), new QFilter("isassign", "=", "0")});
        Map<String, List<String>> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // Example key: application "A1" with object "hrpi_person" gives "A1#hrpi_person". The
            // object part is its number.
            result.computeIfAbsent(row.getString("app.id") + "#" + row.getString("entitytype.number"), k -> new ArrayList<>())
                    .add(row.getString("permitem.number"));
        }
        return result;
    }

    /**
     * Business object number -> its data control (hrcs_entityctrl) with the dimensions of its
     * entries (entryentity: dimension, ismust).
     */
    public Map<String, DynamicObject> getDimMap(Set<String> entityNums) {
        DynamicObject[] ctrls = new HRBaseServiceHelper("hrcs_entityctrl").query(
                "entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust",
                new QFilter[]{new QFilter("entitytype", "in", entityNums)});
        Map<String, DynamicObject> dimMap = new HashMap<>(16);
        for (DynamicObject ctrl : ctrls) {
            // When an object has several data-control rows, only the first is kept.
            dimMap.putIfAbsent(ctrl.getString("entitytype.id"), ctrl);
        }
        return dimMap;
    }
}
