package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Checks around data-permission assignment.
 */
public class PermCheckUtil {

    /** Id of the hrcs application, whose parameters hold the permission switches. */
    private static final String HRCS_APP_ID = "15NPDX/GJFOO";

    /** Parameter: an administrator may assign only the dimension values in his own range. */
    private static final String PARAM_LIMIT_ASSIGN_DIM_RANGE = "limitassigndimrange";

    private PermCheckUtil() {
    }

    /** Whether the hrcs parameter limiting the assignable dimension range is switched on. */
    public static boolean getSysParamLimitAssignDimRange() {
        // Parameters are read for the org of the current request, so the answer may differ between
        // orgs.
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(HRCS_APP_ID, RequestContext.get().getOrgId()));
        // Having no parameters counts as switched off.
        if (params == null) {
            return false;
        }
        Object value = params.get(PARAM_LIMIT_ASSIGN_DIM_RANGE);
        // Boolean true, the text "true", and 1 or "1" (String.valueOf gives "1" for both) count as
        // on. Anything else, null included, counts as off.
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /** Whether the hrcs parameter allowing dimensions on custom business objects is switched on. */
    public static boolean getSysParamCustomEntityDim() {
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(HRCS_APP_ID, RequestContext.get().getOrgId()));
        if (params == null) {
            return false;
        }
        Object value = params.get("customentitydim");
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /** The caller's custom parameters, or a new empty map to write to when the caller gave none. */
    public static Map<String, Object> nullGuard(Map<String, Object> customParam) {
        // A given map is returned itself, so writes into the result reach the caller; only null
        // gets a fresh map.
        return customParam == null ? new HashMap<>(16) : customParam;
    }

    /**
     * A copy of the caller's custom parameters without the entries that have no key or no value
     * (an empty map when the caller gave none); the caller's map is left as it was.
     */
    public static Map<String, Object> trimInvalidParam(Map<String, Object> customParam) {
        Map<String, Object> result = new HashMap<>(16);
        if (customParam == null) {
            return result;
        }
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            // Keys that are blank after trimming are dropped, but kept keys are not trimmed: " a "
            // stays " a ".
            if (entry.getKey() != null && !entry.getKey().trim().isEmpty() && entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
