// Stand-in for the host platform (kd.bos): form designer metadata (a TextAreaField).
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends Field<String> {

    private static final long serialVersionUID = 1L;
}
