// Stand-in for the host platform (kd.bos): a multi-choice combo field's editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
