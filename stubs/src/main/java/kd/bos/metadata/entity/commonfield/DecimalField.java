// Stand-in for the host platform (kd.bos): form designer metadata (a DecimalField).
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
