// Stand-in for the host platform (kd.bos): form designer metadata (a TextField).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {

    private static final long serialVersionUID = 1L;
}
