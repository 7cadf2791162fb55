// Stand-in for the host platform (kd.bos): a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }
}
