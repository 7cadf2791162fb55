// Stand-in for the HR base platform (kd.hr.hbp): an entity joined into a complex-object query; long number "0" is the main entity.

package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

public class JoinEntityCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String entityNumber;
    private String entityName;
    private String entityAlias;
    private String displayName;
    private String longNumber;
    private String type;
    private EntityRelationCommonBo entityRelation;
    private boolean virtualEntity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The relation that joins this entity to its parent (null for the main entity). */
    public EntityRelationCommonBo getEntityRelation() {
        return entityRelation;
    }

    public void setEntityRelation(EntityRelationCommonBo entityRelation) {
        this.entityRelation = entityRelation;
    }

    /** Whether the data source is a virtual entity (query results) rather than a stored entity. */
    public boolean getVirtualEntity() {
        return virtualEntity;
    }

    public void setVirtualEntity(boolean virtualEntity) {
        this.virtualEntity = virtualEntity;
    }
}
