/*
 * One header row of the data-preview report, serializable with a fixed version id.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;

/**
 * 预览报表数据表头的一行
 */
public class WarnDataPreviewHeadRowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

}
