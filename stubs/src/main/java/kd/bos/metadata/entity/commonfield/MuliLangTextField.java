// Stand-in for the host platform (kd.bos): form designer metadata (a multi-language text field).
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<String> {

    private static final long serialVersionUID = 1L;
}
