/*
 * One body row of the preview report, held as the list of its cells in order.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;
import java.util.List;

/**
 * 预览报表数据正文
 *
 *
 */
public class WarnDataPreviewBodyInfo implements Serializable {

    private static final long serialVersionUID = 5344439893964949483L;

    private List<WarnDataPreviewBodyCellInfo> r;

    public List<WarnDataPreviewBodyCellInfo> getR() {
        return r;
    }

    public void setR(List<WarnDataPreviewBodyCellInfo> r) {
        this.r = r;
    }
}
