/*
 * Groups what a data rule log entry shows: the entity name and rule id, a nested instance holding
 * the rule as it was before the change, the field conditions, and three lists of roles and role
 * assignments the rule affects. Only fieldModelList starts as an empty list; the three affected
 * lists and the before model stay null until set, so readers must check them. Unlike its sibling
 * models it does not implement Serializable.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.ArrayList;
import java.util.List;

public class DataRuleLogModel {

    private String entityName;

    private Long dataRuleId;

    /**
     * Points to another instance of this same class that holds the prior state; the chain ends
     * wherever this field is null.
     */
    private DataRuleLogModel beforeDataRuleModel;


    public Long getDataRuleId() {
        return dataRuleId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public DataRuleLogModel getBeforeDataRuleModel() {
        return beforeDataRuleModel;
    }

    public void setBeforeDataRuleModel(DataRuleLogModel beforeDataRuleModel) {
        this.beforeDataRuleModel = beforeDataRuleModel;
    }

    private List<FieldModel> fieldModelList = new ArrayList<>();

    private List<DataRuleLogRoleModel> affectDataRuleRoleList;

    private List<BDDataRuleLogRoleModel> affectBDDataRuleRoleList;

    private List<DataRuleLogRoleAssignModel> affectRoleAssignList;

    public List<FieldModel> getFieldModelList() {
        return fieldModelList;
    }

    public void setFieldModelList(List<FieldModel> fieldModelList) {
        this.fieldModelList = fieldModelList;
    }

    public List<DataRuleLogRoleModel> getAffectDataRuleRoleList() {
        return affectDataRuleRoleList;
    }

    public void setAffectDataRuleRoleList(List<DataRuleLogRoleModel> affectDataRuleRoleList) {
        this.affectDataRuleRoleList = affectDataRuleRoleList;
    }

    public List<BDDataRuleLogRoleModel> getAffectBDDataRuleRoleList() {
        return affectBDDataRuleRoleList;
    }

    public void setAffectBDDataRuleRoleList(List<BDDataRuleLogRoleModel> affectBDDataRuleRoleList) {
        this.affectBDDataRuleRoleList = affectBDDataRuleRoleList;
    }

    public List<DataRuleLogRoleAssignModel> getAffectRoleAssignList() {
        return affectRoleAssignList;
    }

    public void setAffectRoleAssignList(List<DataRuleLogRoleAssignModel> affectRoleAssignList) {
        this.affectRoleAssignList = affectRoleAssignList;
    }

}
