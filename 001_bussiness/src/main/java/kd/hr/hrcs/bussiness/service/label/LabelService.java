/*
 * Turns a label object's stored entities, joins and fields into the structures the complex-object
 * query layer uses. getEntityAndFieldData reads the entity rows, finds the main entity, builds the
 * main-to-join relations through relations(), keeps the main entity and only those joined entities
 * that have a relation, and hangs each field under its entity's tree node by the prefix of its
 * alias. Entity nodes of that shape, with query fields and filters, feed getContext, whose context
 * getReportQueryService wraps for running. The remaining methods are standalone lookups: checking
 * base-data ids, resolving a property path through references, and building a rule-scene input
 * parameter.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.labelandreport.ComplexObjTransferUtil;

/**
 * The data model of label objects: their entities (hrcs_labelobjectrel: the main entity and the
 * joined ones, with the joins in hrcs_labelobjentityrel) and their fields (hrcs_lblobjectfield), as
 * a field tree and as complex-object queries.
 */
public class LabelService {

    /**
     * Value of entityrole that marks the main entity; it also becomes the main node's type, while
     * joined entities get "join".
     */
    private static final String MAIN = "main";

    /**
     * {"entityNodes": the object's entities (the main one first), "fieldTreeNode": one node per
     * entity with its fields; a main-entity field is known by its bare alias, another entity's by
     * "alias.field"}.
     */
    public Map<String, Object> getEntityAndFieldData(long labelObjectId) {
        DynamicObject[] entities = new HRBaseServiceHelper("hrcs_labelobjectrel").query(
            "id,entitynumber,entityalias,entityrole,name",
            new QFilter[] {new QFilter("labelobject", "=", labelObjectId)}, "entityrole desc");
        List<JoinEntityCommonBo> entityNodes = new ArrayList<>(entities.length);
        // If several rows carry the main role the last one read wins; if none does, both stay
        // null, relations() returns an empty map and every entity is skipped below, so the result
        // holds no nodes and no fields.
        String mainNumber = null;
        String mainAlias = null;
        for (DynamicObject entity : entities) {
            if (MAIN.equals(entity.getString("entityrole"))) {
                mainNumber = entity.getString("entitynumber");
                mainAlias = entity.getString("entityalias");
            }
        }
        // Built before the nodes so each joined entity can be tested for a relation from the main
        // entity; the map is keyed by join alias.
        Map<String, EntityRelationCommonBo> relations = relations(labelObjectId, mainNumber, mainAlias);
        for (DynamicObject entity : entities) {
            String role = entity.getString("entityrole");
            // A joined entity with no relation from the main entity is left out, and so are its
            // fields further down.
            if (!MAIN.equals(role) && !relations.containsKey(entity.getString("entityalias"))) {
                continue;
            }
            JoinEntityCommonBo node = new JoinEntityCommonBo();
            node.setId(entity.getString("id"));
            node.setEntityNumber(entity.getString("entitynumber"));
            node.setEntityAlias(entity.getString("entityalias"));
            node.setDisplayName(entity.getString("name"));
            node.setType(MAIN.equals(role) ? MAIN : "join");
            // The node's path in the entity tree: "0" for the main entity, "0!" plus the alias for
            // a joined one, e.g. alias "dept" gives "0!dept".
            node.setLongNumber(MAIN.equals(role) ? "0" : "0!" + entity.getString("entityalias"));
            // For a joined entity this is its relation; for the main entity it is null unless some
            // join shares its alias, and getContext drops null relations.
            node.setEntityRelation(relations.get(entity.getString("entityalias")));
            entityNodes.add(node);
        }

        Map<String, FieldTreeNode> entityTreeNodes = new HashMap<>(8);
        List<FieldTreeNode> tree = new ArrayList<>(entityNodes.size());
        for (JoinEntityCommonBo node : entityNodes) {
            FieldTreeNode entityNode = new FieldTreeNode();
            entityNode.setName(new LocaleString(node.getDisplayName()));
            entityNode.setEntityNumber(node.getEntityNumber());
            entityNode.setFieldAlias(node.getEntityAlias());
            entityNode.setField(Boolean.FALSE);
            entityNode.setEntryField(Boolean.FALSE);
            entityNode.setChildren(new ArrayList<>());
            // Keyed by entity alias so fields can find their node; two entities with the same
            // alias would both be in the tree but fields would go only to the later one.
            entityTreeNodes.put(node.getEntityAlias(), entityNode);
            tree.add(entityNode);
        }
        DynamicObject[] fields = LabelObjectServiceHelper.getFields(labelObjectId);
        for (DynamicObject field : fields) {
            String alias = field.getString("fieldalias");
            // The alias prefix before the first dot names the entity: "dept.name" goes under alias
            // "dept", while "name" or a null alias goes under the main entity.
            int dot = alias == null ? -1 : alias.indexOf('.');
            String entityAlias = dot < 0 ? mainAlias : alias.substring(0, dot);
            FieldTreeNode entityNode = entityTreeNodes.get(entityAlias);
            // Fields of entities dropped above, or whose prefix matches no entity alias, are
            // skipped.
            if (entityNode == null) {
                continue;
            }
            FieldTreeNode child = new FieldTreeNode();
            child.setName(new LocaleString(field.getString("fieldname")));
            child.setEntityNumber(field.getString("entitynumber"));
            child.setFieldAlias(alias);
            child.setFieldPath(field.getString("fieldpath"));
            child.setValueType(field.getString("valuetype"));
            child.setComplexType(field.getString("complextype"));
            child.setControlType(field.getString("controltype"));
            child.setField(Boolean.TRUE);
            child.setEntryField(Boolean.FALSE);
            entityNode.getChildren().add(child);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("entityNodes", entityNodes);
        data.put("fieldTreeNode", tree);
        return data;
    }

    /**
     * The query of the fields over the entities, with the filters.
     */
    public HRComplexObjContext getContext(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> queryFields,
        List<QFilter> qFilters) {
        // Null relations are left out, so only entities that carry a join relation contribute one.
        List<EntityRelationCommonBo> relations = new ArrayList<>(joinEntities.size());
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            if (joinEntity.getEntityRelation() != null) {
                relations.add(joinEntity.getEntityRelation());
            }
        }
        // A null filter list is passed on as an empty one.
        return ComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields, relations,
            qFilters == null ? new ArrayList<>() : qFilters);
    }

    /**
     * Each call builds a new query service over the given context; nothing is kept here between
     * calls.
     */
    public ReportQueryService getReportQueryService(HRComplexObjContext context) {
        return new ReportQueryService(context);
    }

    /**
     * The property at the path of the entity (a dotted path goes through references), or null.
     */
    /**
     * The rows of the base-data entity among the given ids (e.g. "101","102"), as the entity
     * keeps their ids; ids that are not numbers or have no row are left out.
     */
    public List<Object> getBaseDataIds(String[] ids, String entityNumber) {
        // ids must not be null; each entry is trimmed and kept only if all its characters are
        // digits, so " 101 " counts but "-5" or "10a" do not, and a digit string beyond the range
        // of a long makes Long.valueOf throw NumberFormatException.
        List<Long> idList = new ArrayList<>(ids.length);
        for (String id : ids) {
            if (id != null && org.apache.commons.lang3.StringUtils.isNumeric(id.trim())) {
                idList.add(Long.valueOf(id.trim()));
            }
        }
        List<Object> result = new ArrayList<>(idList.size());
        // With no usable id the query is not run at all.
        if (idList.isEmpty()) {
            return result;
        }
        // Ids without a row drop out here, and an id given twice yields one row, since the
        // in-filter matches each row once.
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).query("id", new QFilter[] {new QFilter("id", "in", idList)});
        for (DynamicObject row : rows) {
            // The entity's own primary key value is returned, not the parsed Long.
            result.add(row.getPkValue());
        }
        return result;
    }

    /**
     * Walks a dotted path from the entity: every part but the last must be a base-data reference
     * whose base entity type can be found, and the last part may be any dynamic property. For
     * example "org.name" looks up "org" on the entity, moves to that reference's base entity and
     * returns its "name" property; a missing part or one that is not a dynamic property gives
     * null.
     */
    public static DynamicProperty getFieldDynamicProperty(String entityNumber, String fieldPath) {
        if (entityNumber == null || fieldPath == null) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] parts = fieldPath.split("\\.");
        DynamicProperty property = null;
        // If the entity type itself is not found the loop never runs and null is returned; on the
        // last part type is always set to null, which ends the loop.
        for (int i = 0; i < parts.length && type != null; i++) {
            IDataEntityProperty found = type.getProperties().get(parts[i]);
            if (!(found instanceof DynamicProperty)) {
                return null;
            }
            property = (DynamicProperty) found;
            type = property instanceof BasedataProp && i < parts.length - 1
                ? EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()) : null;
            // A middle part that is not a reference, or whose base entity type is not found, ends
            // the walk with null rather than returning a half-resolved property.
            if (type == null && i < parts.length - 1) {
                return null;
            }
        }
        return property;
    }

    private Map<String, EntityRelationCommonBo> relations(long labelObjectId, String mainNumber, String mainAlias) {
        Map<String, EntityRelationCommonBo> result = new HashMap<>(4);
        // Without a main entity there is nothing to join from, so no entity is kept as a join.
        if (mainNumber == null) {
            return result;
        }
        // Each row describes one join from the main entity to a joined entity row (joinentityid),
        // with its join and relation types and its condition rows.
        for (DynamicObject rel : kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper.getMainEntityRelation(labelObjectId, mainNumber)) {
            EntityRelationCommonBo relation = new EntityRelationCommonBo();
            relation.setEntityNumber(mainNumber);
            relation.setEntityAlias(mainAlias);
            relation.setJoinEntityNumber(rel.getString("joinentityid.entitynumber"));
            relation.setJoinEntityAlias(rel.getString("joinentityid.entityalias"));
            relation.setJoinType(rel.getString("jointype"));
            relation.setRelationType(rel.getString("relationtype"));
            relation.setDisplayName(new LocaleString(rel.getString("joinentityid.name")));
            List<JoinConditionBo> conditions = new ArrayList<>(2);
            // Condition rows are copied in the order the collection holds them.
            for (DynamicObject row : rel.getDynamicObjectCollection("joinconditions")) {
                JoinConditionBo condition = new JoinConditionBo();
                condition.setLeftProp(row.getString("leftprop"));
                condition.setCompareType(row.getString("comparetype"));
                condition.setRightPropType(row.getString("rightproptype"));
                condition.setRightProp(row.getString("rightprop"));
                condition.setLogicType(row.getString("logictype"));
                conditions.add(condition);
            }
            relation.setConditions(conditions);
            // Keyed by the joined entity's alias; two relations to the same alias keep only the
            // last.
            result.put(relation.getJoinEntityAlias(), relation);
        }
        return result;
    }

    /**
     * A rule scene's input parameter for a label object field (hrcs_lblobjectfield): number
     * "pl" + field id, the field's name and value type; isAdd marks it to be added to the scene.
     */
    public Map<String, Object> buildBrmSceneParamMap(DynamicObject field, boolean isAdd) {
        Map<String, Object> param = new HashMap<>(8);
        // The input number ties the parameter to the field id, e.g. field id 123 gives "pl123".
        param.put("inputnumber", "pl" + field.getLong("id"));
        param.put("inputname", field.getString("fieldname"));
        param.put("valuetype", field.getString("valuetype"));
        // Without isAdd the map has no modifystatus key at all.
        if (isAdd) {
            param.put("modifystatus", "add");
        }
        return param;
    }
}
