/*
 * Groups the receivers of one receiver type: the type code and the list of receivers under it.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;
import java.util.List;

/**
 * 一类预警消息接收人：类型及该类型下的接收人
 */
public class WarnMessageReceiverType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private List<WarnMessageReceiver> receivers;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<WarnMessageReceiver> getReceivers() {
        return receivers;
    }

    /**
     * Keeps the given list itself, so an unmodifiable list such as Collections.singletonList stays
     * unmodifiable here.
     */
    public void setReceivers(List<WarnMessageReceiver> receivers) {
        this.receivers = receivers;
    }
}
