// Stand-in for the host platform's permission service (kd.bos): orgs on the store (bos_org: name,
// orgpattern; bos_org_pattern: patterntype).
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

    private OrgHelper() {
    }

    /** org id -> org name, every org. */
    public static Map<String, String> getAllOrgNameMap() {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[0])) {
            result.put(org.getString("id"), org.getString("name"));
        }
        return result;
    }

    /** org pattern id -> its pattern type. */
    public static Map<String, String> getOrgPatternTypeMap() {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject pattern : QueryServiceHelper.query("bos_org_pattern", "id,patterntype", new QFilter[0])) {
            result.put(pattern.getString("id"), pattern.getString("patterntype"));
        }
        return result;
    }
}
