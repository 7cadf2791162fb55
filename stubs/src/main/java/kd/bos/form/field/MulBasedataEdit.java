// Stand-in for the host platform (kd.bos): a multi-select base-data field's editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    @Override
    protected boolean isMultiSelect() {
        return true;
    }
}
