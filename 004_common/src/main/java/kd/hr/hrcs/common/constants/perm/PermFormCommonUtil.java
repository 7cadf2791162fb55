package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the permission screens.
 */
public class PermFormCommonUtil {

    private PermFormCommonUtil() {
    }

    /**
     * Sets the model's data-changed flag; with keepWhenChanged a model already marked changed is
     * left as it is.
     */
    public static void setDataChanged(IDataModel model, boolean dataChanged, boolean keepWhenChanged) {
        // With keepWhenChanged, a model already marked changed is never reset to unchanged. A null
        // model is ignored.
        if (model == null || keepWhenChanged && model.getDataChanged()) {
            return;
        }
        model.setDataChanged(dataChanged);
    }

    /** The extension applications of an application (those whose master it is). */
    public static List<String> getAllExtAppId(String appId) {
        List<String> extAppIds = getAllExtAppIds(java.util.Collections.singletonList(appId)).get(appId);
        // An app with no extensions gives an empty list, never null.
        return extAppIds == null ? new ArrayList<>(0) : extAppIds;
    }

    /** The extension applications of each application: app id -> its extension apps' ids. */
    public static Map<String, List<String>> getAllExtAppIds(List<String> appIds) {
        Map<String, List<String>> extAppIds = new HashMap<>(16);
        // Null or empty input skips the database query and returns an empty map.
        if (appIds == null || appIds.isEmpty()) {
            return extAppIds;
        }
        getExtAppAndOrgnlAppRel().forEach((extAppId, masterId) -> {
            // Original apps map to themselves, so the self check keeps an app out of its own
            // extension list.
            if (appIds.contains(masterId) && !masterId.equals(extAppId)) {
                extAppIds.computeIfAbsent(masterId, k -> new ArrayList<>(4)).add(extAppId);
            }
        });
        return extAppIds;
    }

    /** Every application and the one it extends (an original application: itself): app id -> original app id. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        // An empty or null fmasterid counts as no master, so the app maps to its own id.
        return DB.query(DBRoute.meta, "select fid, coalesce(nullif(fmasterid, ''), fid) from t_meta_bizapp",
                new Object[0], rs -> {
                    Map<String, String> rel = new HashMap<>(16);
                    while (rs.next()) {
                        rel.put(rs.getString(1), rs.getString(2));
                    }
                    return rel;
                });
    }

    /** The industries (bd_industry): id -> name. */
    public static Map<Long, String> getAllIndustryInfo() {
        Map<Long, String> industries = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_industry", "id,name", new QFilter[0])) {
            industries.put(row.getLong("id"), row.getString("name"));
        }
        return industries;
    }

    /** The name a business object's form is designed with; the number itself when none is found. */
    public static String getRuntimeFormName(String entityNum) {
        String name = DB.query(DBRoute.meta, "select fname from t_meta_entitydesign where fnumber = ?",
                new Object[]{entityNum}, rs -> rs.next() ? rs.getString(1) : null);
        // Falls back to the number when no design row exists or its name is empty.
        return name == null || name.isEmpty() ? entityNum : name;
    }

    /** Closes the screen (the user confirmed leaving it). */
    public static void closeClientForm(kd.bos.form.IFormView view) {
        view.close();
    }
}
