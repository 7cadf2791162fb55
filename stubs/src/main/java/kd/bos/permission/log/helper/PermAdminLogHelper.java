// Stand-in for the host platform's permission log (kd.bos): the image of an administrator group's
// permissions logged before and after a save (the group row and its perm_admingroupfunc and
// perm_admingrouporg rows, as JSON).
package kd.bos.permission.log.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermAdminLogHelper {

    private PermAdminLogHelper() {
    }

    public static String adminGroupPermSaveImage(long adminGroupId, String lang, boolean after, String preData) {
        Map<String, Object> image = new LinkedHashMap<>();
        DynamicObject group = QueryServiceHelper.queryOne("perm_admingroup", "number,name",
                new QFilter[]{new QFilter("id", "=", adminGroupId)});
        image.put("number", group == null ? null : group.getString("number"));
        image.put("name", group == null ? null : group.getString("name"));
        image.put("funcs", QueryServiceHelper.query("hrcs_admingroupfunc", "bucafunc",
                new QFilter[]{new QFilter("admingroup", "=", adminGroupId)}).size());
        image.put("orgs", QueryServiceHelper.query("perm_admingrouporg", "org",
                new QFilter[]{new QFilter("usergroup", "=", adminGroupId)}).size());
        return JSON.toJSONString(image);
    }
}
