/*
 * Serializable bean for one warning-message receiver: its type, its id and a display name. The id
 * is a string even when it holds a number.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;

/**
 * 预警消息接收人：类型(prerelation/role/org/user)、id 与名称
 */
public class WarnMessageReceiver implements Serializable {

    private static final long serialVersionUID = 1L;

    private String receiverType;

    private String id;

    private String name;

    /**
     * Leaves all three fields null.
     */
    public WarnMessageReceiver() {
    }

    /**
     * Arguments go in the order type, id, name. For example, a prerelation receiver is built with
     * id "5311" and a display name.
     */
    public WarnMessageReceiver(String receiverType, String id, String name) {
        this.receiverType = receiverType;
        this.id = id;
        this.name = name;
    }

    public String getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(String receiverType) {
        this.receiverType = receiverType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
