// Stand-in for the host platform (kd.bos): a time-of-day field (seconds of the day).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TimeProp() {
        setPropertyType(Integer.class);
    }
}
