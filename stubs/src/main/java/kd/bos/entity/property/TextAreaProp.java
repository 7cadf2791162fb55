// Stand-in for the host platform (kd.bos): a long text field.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public TextAreaProp() {
        setPropertyType(String.class);
    }
}
