// Stand-in for the host platform (kd.bos): the type of a query entity (a main entity joined with
// others), from metadata "query": {"main": "entity", "joins": [{"entity": "x", "alias": "x"}],
// "fields": [{"alias": "x.name", "caption": "..."}]}.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.host.Meta;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private String entityName;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    /** The main entity's number. */
    public String getEntityName() { return entityName == null ? getName() : entityName; }

    public void setEntityName(String entityName) { this.entityName = entityName; }

    public MainEntityType getMainEntityType() { return Meta.entityType(getEntityName()); }

    public List<JoinEntity> getJoinEntitys() { return joinEntitys; }

    public List<QuerySelectField> getSelectFields() { return selectFields; }

    /** The types of the joined entities. */
    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> out = new ArrayList<>();
        for (JoinEntity j : joinEntitys) out.add(Meta.entityType(j.getEntityName()));
        return out;
    }
}
