// Stand-in for the host platform (kd.bos): for a "like" filter, whether its pattern has % on the left / right.
package kd.bos.orm.query;

import java.io.Serializable;

public class LikeHint implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;

    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        this.appendLeftPercent = appendLeftPercent;
        this.appendRightPercent = appendRightPercent;
    }

    public boolean isAppendLeftPercent() { return appendLeftPercent; }

    public boolean isAppendRightPercent() { return appendRightPercent; }
}
