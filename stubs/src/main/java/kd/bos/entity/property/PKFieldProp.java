// Stand-in for the host platform (kd.bos): the primary key field.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    private static final long serialVersionUID = 1L;

    public PKFieldProp() {
        setPropertyType(Long.class);
    }
}
