// Stand-in for the host platform's rule engine extension (kd.bos.ext.hr.ruleengine): the input
// parameters of a rule scene, read from the stored brm_scene row (entry sceneinputparams).
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ParamsUtil {

    private ParamsUtil() {
    }

    /** One map per input parameter of the scene: "number" and "name"; empty when the scene is not stored. */
    public static List<Map<String, String>> getInputParamData(Long sceneId) {
        List<Map<String, String>> list = new ArrayList<>();
        if (sceneId == null) {
            return list;
        }
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "brm_scene");
        if (scene == null || scene.getDynamicObjectType().getProperty("sceneinputparams") == null) {
            return list;
        }
        for (DynamicObject row : scene.getDynamicObjectCollection("sceneinputparams")) {
            Map<String, String> param = new HashMap<>(4);
            param.put("number", row.getString("inputnumber"));
            Object name = row.getDynamicObjectType().getProperty("inputname") == null ? null : row.get("inputname");
            param.put("name", name == null ? row.getString("inputnumber") : String.valueOf(name));
            list.add(param);
        }
        return list;
    }
}
