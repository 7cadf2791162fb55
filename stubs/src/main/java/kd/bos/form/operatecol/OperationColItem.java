// Stand-in for the host platform (kd.bos): one button of a list row's operation column.
package kd.bos.form.operatecol;

import java.io.Serializable;

public class OperationColItem implements Serializable {
    private String operationKey;
    private boolean visible = true;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return operationKey + (visible ? "" : "(hidden)");
    }
}
