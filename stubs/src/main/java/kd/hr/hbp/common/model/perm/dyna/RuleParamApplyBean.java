// Stand-in for the HR base platform (kd.hr.hbp): where a rule parameter is applied: its scene, the
// scene's message publisher and authorisation action.
package kd.hr.hbp.common.model.perm.dyna;

import java.io.Serializable;

public class RuleParamApplyBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ruleParamId;

    private String ruleParamName;

    private String scene;

    private String msgPublisher;

    private String authAction;

    public RuleParamApplyBean() {
    }

    public RuleParamApplyBean(Long ruleParamId, String ruleParamName, String scene, String msgPublisher, String authAction) {
        this.ruleParamId = ruleParamId;
        this.ruleParamName = ruleParamName;
        this.scene = scene;
        this.msgPublisher = msgPublisher;
        this.authAction = authAction;
    }

    public Long getRuleParamId() {
        return ruleParamId;
    }

    public String getRuleParamName() {
        return ruleParamName;
    }

    public String getScene() {
        return scene;
    }

    public String getMsgPublisher() {
        return msgPublisher;
    }

    public String getAuthAction() {
        return authAction;
    }
}
