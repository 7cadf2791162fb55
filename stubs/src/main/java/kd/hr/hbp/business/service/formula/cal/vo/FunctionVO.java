// Stand-in for the HR base platform (kd.hr.hbp): a user function a formula may call (hrcs_function: name, funcexp).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FunctionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String funcExp;

    public static FunctionVO getFunctionVO(DynamicObject function) {
        FunctionVO vo = new FunctionVO();
        vo.id = function.getLong("id");
        vo.name = function.getString("name");
        vo.funcExp = function.getString("funcexp");
        return vo;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFuncExp() {
        return funcExp;
    }
}
