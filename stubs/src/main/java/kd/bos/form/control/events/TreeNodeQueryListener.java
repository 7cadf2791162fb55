// Stand-in for the host platform (kd.bos): asked for a tree node's children when it opens.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
