// Stand-in for the host platform (kd.bos): form designer metadata (a DateTimeField).
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
