/*
 * Full preview report data: a single header object plus a list of body rows. Head and body are set
 * separately and may be null until the setters are called.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;
import java.util.List;

/**
 * 预览报表数据信息
 *
 *
 */
public class WarnDataPreviewInfo implements Serializable {

    private static final long serialVersionUID = 1293493104448017772L;

    private WarnDataPreviewHeadInfo head;
    private List<WarnDataPreviewBodyInfo> body;

    public WarnDataPreviewHeadInfo getHead() {
        return head;
    }

    public void setHead(WarnDataPreviewHeadInfo head) {
        this.head = head;
    }

    public List<WarnDataPreviewBodyInfo> getBody() {
        return body;
    }

    public void setBody(List<WarnDataPreviewBodyInfo> body) {
        this.body = body;
    }
}
