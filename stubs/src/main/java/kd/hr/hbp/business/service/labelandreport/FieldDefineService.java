// Stand-in for the HR base platform (kd.hr.hbp): the field tree of an analysis object - one node
// per joined entity, its query fields as children.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;

import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class FieldDefineService {

    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> queryFields) {
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            FieldTreeNode node = new FieldTreeNode();
            node.setName(new LocaleString(joinEntity.getDisplayName()));
            node.setNumber(joinEntity.getEntityAlias());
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
                child.setName(queryField.getFieldName() == null ? new LocaleString(queryField.getFieldAlias()) : queryField.getFieldName());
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

    /** Whether the nodes carry their complex type (normal / base data). */
    private boolean setComplexType;

    public void setSetComplexType(boolean setComplexType) {
        this.setComplexType = setComplexType;
    }

    /**
     * Every field of each joined entity, from the entity's metadata: one node per entity, its fields
     * (alias "entityAlias.field") as children; a base-data field is a node whose children are its
     * id, number and name. A field is selected when a query field has its alias, and disabled when
     * its alias is referenced elsewhere (refFieldAliasSet). Query fields the metadata lacks are kept.
     */
    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> queryFields,
            Set<String> refFieldAliasSet) {
        Set<String> ref = refFieldAliasSet == null ? Collections.emptySet() : refFieldAliasSet;
        Map<String, QueryFieldCommonBo> selected = new LinkedHashMap<>();
        for (QueryFieldCommonBo q : queryFields) {
            if (q.getFieldAlias() != null) selected.put(q.getFieldAlias(), q);
        }
        List<FieldTreeNode> nodes = getEntityAllFields(joinEntities, Collections.emptyList());
        for (int i = 0; i < joinEntities.size(); i++) {
            JoinEntityCommonBo joinEntity = joinEntities.get(i);
            FieldTreeNode node = nodes.get(i);
            List<FieldTreeNode> children = new ArrayList<>();
            MainEntityType type = EntityMetadataCache.getDataEntityType(joinEntity.getEntityNumber());
            String alias = joinEntity.getEntityAlias();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp || p instanceof MulBasedataProp) continue;
                LocaleString name = p.getDisplayName() != null ? p.getDisplayName() : new LocaleString(p.getName());
                if (p instanceof BasedataProp) {
                    String target = ((BasedataProp) p).getBaseEntityId();
                    FieldTreeNode bd = fieldNode(joinEntity, alias + "." + p.getName(), p.getName(), name, DataTypeEnum.LONG, FieldComplexType.BASE_DATA, selected, ref);
                    bd.setField(Boolean.FALSE);
                    bd.setBaseDataNum(target);
                    List<FieldTreeNode> sub = new ArrayList<>();
                    String[][] parts = {{"id", "ID", "long"}, {"number", "编码", "string"}, {"name", "名称", "localestring"}};
                    for (String[] part : parts) {
                        FieldTreeNode f = fieldNode(joinEntity, alias + "." + p.getName() + "." + part[0], p.getName() + "." + part[0],
                                new LocaleString(name.getLocaleValue() + "." + part[1]), DataTypeEnum.of(part[2]), FieldComplexType.BASE_DATA, selected, ref);
                        f.setBaseDataNum(target);
                        f.setBaseDataIdType(DataTypeEnum.LONG.getDataTypeKey());
                        f.setControlType(FieldControlType.BASE_DATA.getValue());
                        sub.add(f);
                    }
                    bd.setChildren(sub);
                    children.add(bd);
                } else {
                    FieldTreeNode f = fieldNode(joinEntity, alias + "." + p.getName(), p.getName(), name, valueTypeOf(p), FieldComplexType.NORMAL, selected, ref);
                    if (p instanceof ComboProp) f.setControlType(FieldControlType.COMBO.getValue());
                    children.add(f);
                }
            }
            Set<String> known = new java.util.HashSet<>();
            collectAliases(children, known);
            for (QueryFieldCommonBo q : selected.values()) {
                if (q.getFieldAlias().startsWith(alias + ".") && !known.contains(q.getFieldAlias())) {
                    children.addAll(getEntityAllFields(Collections.singletonList(joinEntity), Collections.singletonList(q)).get(0).getChildren());
                }
            }
            node.setChildren(children);
        }
        return nodes;
    }

    private FieldTreeNode fieldNode(JoinEntityCommonBo joinEntity, String alias, String path, LocaleString name, DataTypeEnum valueType,
            FieldComplexType complexType, Map<String, QueryFieldCommonBo> selected, Set<String> ref) {
        FieldTreeNode f = new FieldTreeNode();
        f.setName(name);
        f.setNumber(path);
        f.setEntityNumber(joinEntity.getEntityNumber());
        f.setEntityName(joinEntity.getEntityName());
        f.setFieldAlias(alias);
        f.setFieldPath(path);
        f.setValueType(valueType == null ? DataTypeEnum.STRING.getDataTypeKey() : valueType.getDataTypeKey());
        if (setComplexType) f.setComplexType(complexType.getValue());
        f.setField(Boolean.TRUE);
        f.setSelected(selected.containsKey(alias));
        f.setDisabled(ref.contains(alias));
        return f;
    }

    private static void collectAliases(List<FieldTreeNode> nodes, Set<String> into) {
        for (FieldTreeNode n : nodes) {
            into.add(n.getFieldAlias());
            if (n.getChildren() != null) collectAliases(n.getChildren(), into);
        }
    }

    private static DataTypeEnum valueTypeOf(IDataEntityProperty p) {
        if (p instanceof MuliLangTextProp) return DataTypeEnum.LOCALESTRING;
        if (p instanceof LongProp) return DataTypeEnum.LONG;
        if (p instanceof IntegerProp) return DataTypeEnum.INTEGER;
        if (p instanceof DecimalProp) return DataTypeEnum.BIGDECIMAL;
        if (p instanceof BooleanProp) return DataTypeEnum.BOOLEAN;
        if (p instanceof DateProp) return DataTypeEnum.DATETIME;
        Class<?> t = p.getPropertyType();
        if (t != null && java.util.Date.class.isAssignableFrom(t)) return DataTypeEnum.DATETIME;
        return DataTypeEnum.STRING;
    }

    /** The data-source tree: one cloud per application of the entities registered in bos_entityobject. */
    public List<DataSourceCloudBo> getDataSourceTree() {
        Map<String, DataSourceCloudBo> clouds = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", "number,name,bizappid", new QFilter[0], "number")) {
            String app = row.getString("bizappid");
            String key = app == null || app.isEmpty() ? "hr" : app;
            DataSourceCloudBo cloud = clouds.computeIfAbsent(key, k -> {
                DataSourceCloudBo c = new DataSourceCloudBo();
                c.setId(k);
                c.setNumber(k);
                c.setName(k);
                return c;
            });
            cloud.getEntityNumbers().add(row.getString("number"));
        }
        return new ArrayList<>(clouds.values());
    }

    /** The entities of the given clouds: number and name. */
    public List<Map<String, String>> getAllEntities(List<DataSourceCloudBo> clouds) {
        Set<String> numbers = clouds.stream().flatMap(c -> c.getEntityNumbers().stream()).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        List<Map<String, String>> entities = new ArrayList<>();
        if (numbers.isEmpty()) return entities;
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", "number,name", new QFilter[]{new QFilter("number", "in", numbers)}, "number")) {
            Map<String, String> e = new LinkedHashMap<>();
            e.put("number", row.getString("number"));
            e.put("name", row.getString("name"));
            entities.add(e);
        }
        return entities;
    }
}
