// Stand-in for the host platform (kd.bos): form designer metadata (a IntegerField).
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
