// Stand-in for the host platform (kd.bos): the four sides of a control's border, margin or padding in its style metadata.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Sides implements Serializable {

    private static final long serialVersionUID = 1L;

    private String top;
    private String bottom;
    private String left;
    private String right;

    public String getTop() { return top; }
    public void setTop(String top) { this.top = top; }
    public String getBottom() { return bottom; }
    public void setBottom(String bottom) { this.bottom = bottom; }
    public String getLeft() { return left; }
    public void setLeft(String left) { this.left = left; }
    public String getRight() { return right; }
    public void setRight(String right) { this.right = right; }

    /** The client form: only the sides that are set, keyed t, b, l, r. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (top != null) m.put("t", top);
        if (bottom != null) m.put("b", bottom);
        if (left != null) m.put("l", left);
        if (right != null) m.put("r", right);
        return m;
    }
}
