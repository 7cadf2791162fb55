// Stand-in for the HR base platform (kd.hr.hbp): what a scene's message-link service answers.
package kd.hr.hbp.business.service.warn;

import java.io.Serializable;

public class EarlyWarnMsgInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contentUrl;
    private String mobContentUrl;

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }
}
