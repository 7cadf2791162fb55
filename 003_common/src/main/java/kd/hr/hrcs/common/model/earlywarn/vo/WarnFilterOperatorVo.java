/*
 * One operator the operator control lets the user pick, serializable with a fixed version id.
 */
package kd.hr.hrcs.common.model.earlywarn.vo;

import java.io.Serializable;

/**
 * 运算符控件的一个可选运算符
 */
public class WarnFilterOperatorVo implements Serializable {

    private static final long serialVersionUID = 1L;
}
