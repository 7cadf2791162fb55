/*
 * One cell of the data-preview report body, serializable with a fixed version id.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;

/**
 * 预览报表数据正文的一个单元格
 */
public class WarnDataPreviewBodyCellInfo implements Serializable {

    private static final long serialVersionUID = 1L;

}
