/*
 * Serializable holder for one message's title, body and closing text, tagged with a push channel
 * and a locale id.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import java.io.Serializable;

/**
 * 消息模板中一个推送渠道、一种语言下的消息标题、正文与结语，在页面缓存中以 JSON 保存。
 */
public class MsgContent implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable for as long as the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String channel;

    private String localeId;

    private String msgTitle;

    private String msgMain;

    private String msgConclusion;

    public MsgContent() {
    }

    /**
     * Sets only the three text parts; channel and localeId stay null until their setters are
     * called.
     */
    public MsgContent(String msgTitle, String msgMain, String msgConclusion) {
        this.msgTitle = msgTitle;
        this.msgMain = msgMain;
        this.msgConclusion = msgConclusion;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgMain() {
        return msgMain;
    }

    public void setMsgMain(String msgMain) {
        this.msgMain = msgMain;
    }

    public String getMsgConclusion() {
        return msgConclusion;
    }

    public void setMsgConclusion(String msgConclusion) {
        this.msgConclusion = msgConclusion;
    }
}
