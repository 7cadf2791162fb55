/*
 * Carries a data-preview request to draw a report. The default constructor sets the event key to
 * "drawReport" and stamps the creation time in epoch milliseconds as a string. The report content
 * itself is carried in a WarnDataPreviewInfo.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;

public class WarnDataPreviewBo implements Serializable {

    private static final long serialVersionUID = -8265152148250121453L;
    private String eventKey;
    /**
     * Starts false, so a new object asks for no refresh until setRefresh(true) is called.
     */
    private boolean refresh = false;
    private String timeMillis;
    private WarnDataPreviewInfo reportInfo;

    public WarnDataPreviewBo() {
        this.eventKey = "drawReport";
        // The timestamp is fixed once, at construction. It changes only through setTimeMillis.
        this.timeMillis = String.valueOf(System.currentTimeMillis());
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(String timeMillis) {
        this.timeMillis = timeMillis;
    }

    public WarnDataPreviewInfo getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(WarnDataPreviewInfo reportInfo) {
        this.reportInfo = reportInfo;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
