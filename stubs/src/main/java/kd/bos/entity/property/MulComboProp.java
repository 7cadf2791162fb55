// Stand-in for the host platform (kd.bos): a multi-select combo field (value: ',a,b,').
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    private static final long serialVersionUID = 1L;

    public MulComboProp() {
        setPropertyType(String.class);
    }
}
