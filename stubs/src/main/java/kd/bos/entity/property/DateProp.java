// Stand-in for the host platform (kd.bos): a date field.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        setPropertyType(java.util.Date.class);
    }
}
