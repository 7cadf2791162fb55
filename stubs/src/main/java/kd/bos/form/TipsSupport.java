// Stand-in for the host platform (kd.bos): a control that can carry tips and a must-input mark.
package kd.bos.form;

import kd.bos.entity.Tips;

public interface TipsSupport {
    void addTips(Tips tips);

    void setMustInput(boolean mustInput);
}
