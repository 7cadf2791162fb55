// Stand-in for the host platform (kd.bos): the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Cancel(1), Yes(2), No(3), OK(4);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageBoxResult valueOf(int value) {
        for (MessageBoxResult r : values()) {
            if (r.value == value) {
                return r;
            }
        }
        return None;
    }
}
