// Stand-in for the host platform (kd.bos): the row type of an entry (a child table of an entity).
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
