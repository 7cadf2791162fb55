// Stand-in for the host platform (kd.bos): the type of a query object (an entity joined with others).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private String entityName;

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    public String getEntityName() { return entityName == null ? getName() : entityName; }

    public void setEntityName(String entityName) { this.entityName = entityName; }
}
