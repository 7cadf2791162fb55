// Stand-in for the host platform (kd.bos): a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }
}
