// Stand-in for the host platform (kd.bos): a text field's editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
