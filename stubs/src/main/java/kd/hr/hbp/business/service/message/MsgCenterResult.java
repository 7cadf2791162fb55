// Stand-in for the HR base platform (kd.hr.hbp): the result a message consumer hands back to the
// message centre for one consumed message.
package kd.hr.hbp.business.service.message;

import java.io.Serializable;

public class MsgCenterResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** "1" handled, anything else not handled. */
    private String handleStatus;

    private String consumeMsg;

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getConsumeMsg() {
        return consumeMsg;
    }

    public void setConsumeMsg(String consumeMsg) {
        this.consumeMsg = consumeMsg;
    }

    @Override
    public String toString() {
        return "MsgCenterResult{handleStatus=" + handleStatus + ", consumeMsg=" + consumeMsg + "}";
    }
}
