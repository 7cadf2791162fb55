// Stand-in for the host platform (kd.bos): a big integer field.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    private static final long serialVersionUID = 1L;

    public BigIntProp() {
        setPropertyType(Long.class);
    }
}
