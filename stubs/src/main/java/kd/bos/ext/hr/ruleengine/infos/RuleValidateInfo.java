// Stand-in for the host platform (kd.bos): result of checking a rule-engine condition.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

public class RuleValidateInfo {

    private boolean success = true;

    private final List<String> msgList = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    /** Records one failure message and marks the check failed. */
    public void addMsg(String msg) {
        this.success = false;
        this.msgList.add(msg);
    }
}
