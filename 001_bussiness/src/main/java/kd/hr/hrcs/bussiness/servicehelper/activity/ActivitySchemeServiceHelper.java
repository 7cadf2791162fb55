package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads activity schemes (hrcs_activityscheme): one entry row (actschemeentry) per activity, with
 * the activity's task theme and its settings (sub-entry actinfo: checkhandler, flowparam).
 */
public class ActivitySchemeServiceHelper {

    private static final String ENTITYNAME_SCHEME = "hrcs_activityscheme";

    private ActivitySchemeServiceHelper() {
    }

    /**
     * The scheme of the given number and version holding the activity, with only that activity's
     * entry row left, or null when there is none.
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
        String version, Long activityId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITYNAME_SCHEME);
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("version", "=", version));
        filter.and(new QFilter("actschemeentry.activity", "=", activityId));
        DynamicObject scheme = helper.loadDynamicObject(new QFilter[] {filter});
        if (scheme == null) {
            return null;
        }
        // Entries of other activities are removed from the loaded object only. Nothing is saved
        // here.
        keepActivity(scheme, activityId);
        return scheme;
    }

    /**
     * The settings row (actinfo) of the activity in the scheme, or null.
     */
    public static DynamicObject getTaskConfigByIdAndActivityId(Long schemeId, Long activityId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITYNAME_SCHEME);
        DynamicObject scheme = helper.loadDynamicObject(new QFilter[] {new QFilter("id", "=", schemeId)});
        if (scheme == null) {
            return null;
        }
        keepActivity(scheme, activityId);
        // After keepActivity, only entries of this activity remain, so the first one is taken.
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("actschemeentry");
        if (entries.isEmpty()) {
            return null;
        }
        DynamicObjectCollection actInfo = entries.get(0).getDynamicObjectCollection("actinfo");
        // Only the first settings row is returned.
        return actInfo.isEmpty() ? null : actInfo.get(0);
    }

    /**
     * The task theme of the activity in the scheme, empty when the scheme is missing.
     */
    public static String transformActivityTheme(DynamicObject actScheme, Long activityId) {
        if (actScheme == null) {
            return "";
        }
        for (DynamicObject entry : actScheme.getDynamicObjectCollection("actschemeentry")) {
            // A null activity id matches no entry and gives an empty theme.
            if (activityId != null && activityId.equals(activityIdOf(entry))) {
                String theme = entry.getString("tasktheme");
                return theme == null ? "" : theme;
            }
        }
        return "";
    }

    /**
     * activityId must not be null, because equals is called on it for every entry.
     */
    private static void keepActivity(DynamicObject scheme, Long activityId) {
        Iterator<DynamicObject> it = scheme.getDynamicObjectCollection("actschemeentry").iterator();
        while (it.hasNext()) {
            if (!activityId.equals(activityIdOf(it.next()))) {
                it.remove();
            }
        }
    }

    private static Long activityIdOf(DynamicObject entry) {
        Object activity = entry.get("activity");
        // The activity field may hold the loaded base-data object or only its id. Both give the
        // id, and an unset field gives null.
        if (activity instanceof DynamicObject) {
            return ((DynamicObject) activity).getLong("id");
        }
        return activity == null ? null : Long.valueOf(String.valueOf(activity));
    }
}
