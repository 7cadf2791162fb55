// Stand-in for the host platform (kd.bos): application parameters, kept in the store as
// bos_appparam rows (app, org, number, value); a row with org 0 holds the value for every org.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>(16);
        long orgId = appParam.getOrgId() == null ? 0L : appParam.getOrgId();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org,number,value",
                new QFilter[]{new QFilter("app", "=", appParam.getAppId())}, "org")) {
            long rowOrg = row.getLong("org");
            if (rowOrg == 0L || rowOrg == orgId) {
                params.put(row.getString("number"), row.get("value"));
            }
        }
        return params;
    }
}
