// Stand-in for the host platform (kd.bos): the type of a base-data entity (metadata "kind": "basedata").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    private String nameProperty = "name";

    /** The field that names a row (metadata "nameProperty", default "name"). */
    public String getNameProperty() { return nameProperty; }

    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
}
