/*
 * Header of the preview report, held as a list of header rows, each a WarnDataPreviewHeadRowInfo.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;
import java.util.List;

/**
 * 预览报表数据表头信息
 *
 *
 */
public class WarnDataPreviewHeadInfo implements Serializable {

    private static final long serialVersionUID = -6983942853058621508L;

    private List<WarnDataPreviewHeadRowInfo> hf;

    public List<WarnDataPreviewHeadRowInfo> getHf() {
        return hf;
    }

    public void setHf(List<WarnDataPreviewHeadRowInfo> hf) {
        this.hf = hf;
    }
}
