package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.LabelInfo;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;

/**
 * Label scenes (hrcs_labelscene): the app using them (bizappid), their label objects (lblobjectids)
 * and their labels in scene order (entryentity: label, bizindex, bizlabel).
 */
public class LabelSceneServiceHelper {

    private LabelSceneServiceHelper() {
    }

    /**
     * The scene of the number, with its label objects and labels; null when there is none.
     */
    public static DynamicObject getLabelSceneDyn(String sceneNumber) {
        // A null number returns null without a query, so callers may pass a scene number that is
        // not set.
        if (sceneNumber == null) {
            return null;
        }
        return LblHelperConstants.lblSceneServiceHelper.loadDynamicObject(new QFilter[]{new QFilter("number", "=", sceneNumber)});
    }

    /**
     * The scene of the number as the label API hands it out, its labels ordered by their place in
     * the scene; null when there is none.
     */
    public static LabelSceneInfo getLabelSceneInfo(String sceneNumber) {
        DynamicObject scene = getLabelSceneDyn(sceneNumber);
        if (scene == null) {
            return null;
        }
        LabelSceneInfo info = new LabelSceneInfo();
        info.setSceneId(scene.getLong("id"));
        info.setSceneNumber(scene.getString("number"));
        info.setSceneName(scene.getString("name"));
        DynamicObject app = scene.getDynamicObject("bizappid");
        // A scene without an app gives a null app number instead of failing.
        info.setBizAppNumber(app == null ? null : app.getString("number"));
        List<Long> labelObjectIds = new ArrayList<>();
        DynamicObjectCollection labelObjects = scene.getDynamicObjectCollection("lblobjectids");
        for (DynamicObject labelObject : labelObjects) {
            // lblobjectids is a multi-valued reference; each row holds the referenced label object
            // under fbasedataid.
            labelObjectIds.add(labelObject.getLong("fbasedataid.id"));
        }
        info.setLabelObjectIds(labelObjectIds);
        List<LabelInfo> labels = new ArrayList<>();
        for (DynamicObject entry : scene.getDynamicObjectCollection("entryentity")) {
            DynamicObject label = entry.getDynamicObject("label");
            // An entry with no label is left out of the list and takes no place in the order.
            if (label == null) {
                continue;
            }
            LabelInfo labelInfo = new LabelInfo();
            labelInfo.setLabelId(label.getLong("id"));
            labelInfo.setLabelNumber(label.getString("number"));
            labelInfo.setLabelName(label.getString("name"));
            labelInfo.setBizIndex(entry.getLong("bizindex"));
            labelInfo.setBizLabel(entry.getBoolean("bizlabel"));
            labels.add(labelInfo);
        }
        // Sorted after collecting, so the list follows bizindex rather than the entry order.
        // List.sort is stable, so entries with the same bizindex keep their entry order.
        labels.sort(Comparator.comparing(LabelInfo::getBizIndex));
        info.setLabelList(labels);
        return info;
    }
}
