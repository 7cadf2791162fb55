/*
 * Serializable bean naming one condition term of a logic expression, such as T01 in T01 AND T02.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;

/**
 * 条件逻辑表达式中的一个条件项，名称如 T01
 */
public class WarnFilterLogicExprBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
