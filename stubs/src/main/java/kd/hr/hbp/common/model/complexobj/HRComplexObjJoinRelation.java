// Stand-in for the HR base platform (kd.hr.hbp): a join between two entities of a complex-object query.

package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.List;

public class HRComplexObjJoinRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String entityAlias;
    private String joinEntityNumber;
    private String joinEntityAlias;
    private String joinType;
    private List<HRComplexObjConditionRow> condition;

    public HRComplexObjJoinRelation(String entityNumber, String entityAlias, String joinEntityNumber,
                                    String joinEntityAlias, String joinType) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.joinEntityNumber = joinEntityNumber;
        this.joinEntityAlias = joinEntityAlias;
        this.joinType = joinType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition;
    }
}
