// Stand-in for the host platform (kd.bos): form designer metadata (the view of a field in an entry grid).
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    private static final long serialVersionUID = 1L;
}
