// Stand-in for the HR base platform (kd.hr.hbp): the answer of a rule match for one business object.
package kd.hr.hbp.business.extpoint.permission.dyna;

import java.io.Serializable;

public class RuleMatchResponseBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean match;

    private String msg;

    public RuleMatchResponseBO() {
    }

    public RuleMatchResponseBO(boolean match, String msg) {
        this.match = match;
        this.msg = msg;
    }

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "RuleMatchResponseBO{match=" + match + ", msg=" + msg + "}";
    }
}
