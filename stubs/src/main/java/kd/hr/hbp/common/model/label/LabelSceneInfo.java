// Stand-in for the HR base platform (kd.hr.hbp): a label scene (its app, label objects and labels),
// as the label centre's API hands it to other apps.
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LabelSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sceneId;

    private String sceneNumber;

    private String sceneName;

    private String bizAppNumber;

    private List<Long> labelObjectIds = new ArrayList<>();

    private List<LabelInfo> labelList = new ArrayList<>();

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public List<Long> getLabelObjectIds() {
        return labelObjectIds;
    }

    public void setLabelObjectIds(List<Long> labelObjectIds) {
        this.labelObjectIds = labelObjectIds;
    }

    public List<LabelInfo> getLabelList() {
        return labelList;
    }

    public void setLabelList(List<LabelInfo> labelList) {
        this.labelList = labelList;
    }
}
