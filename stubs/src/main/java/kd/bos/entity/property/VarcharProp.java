// Stand-in for the host platform (kd.bos): a text field (varchar).
package kd.bos.entity.property;

public class VarcharProp extends TextProp implements PKFieldProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
        setPropertyType(String.class);
    }
}
