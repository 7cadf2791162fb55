// Stand-in for the HR base platform (kd.hr.hbp): the field tree of an analysis object - one node
// per joined entity, its query fields as children.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class FieldDefineService {

    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> queryFields) {
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            FieldTreeNode node = new FieldTreeNode();
            node.setName(joinEntity.getDisplayName());
            node.setEntityNumber(joinEntity.getEntityNumber());
            node.setEntityName(joinEntity.getEntityName());
            node.setFieldAlias(joinEntity.getEntityAlias());
            node.setField(Boolean.FALSE);
            List<FieldTreeNode> children = new ArrayList<>();
            String prefix = joinEntity.getEntityAlias() + ".";
            for (QueryFieldCommonBo queryField : queryFields) {
                if (queryField.getFieldAlias() == null || !queryField.getFieldAlias().startsWith(prefix)) {
                    continue;
                }
                FieldTreeNode child = new FieldTreeNode();
                child.setName(queryField.getFieldName() == null ? queryField.getFieldAlias() : queryField.getFieldName().getLocaleValue());
                child.setEntityNumber(queryField.getEntityNumber());
                child.setEntityName(queryField.getEntityName());
                child.setFieldAlias(queryField.getFieldAlias());
                child.setFieldPath(queryField.getFieldPath());
                child.setValueType(queryField.getValueType());
                child.setComplexType(queryField.getComplexType());
                child.setBaseDataNum(queryField.getBaseDataNum());
                child.setBaseDataIdType(queryField.getBaseDataIdType());
                child.setField(Boolean.TRUE);
                child.setSelected(queryField.isSelectedField());
                children.add(child);
            }
            node.setChildren(children);
            nodes.add(node);
        }
        return nodes;
    }
}
