// Stand-in for the host platform (kd.bos): a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp implements PKFieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        setPropertyType(Long.class);
    }
}
