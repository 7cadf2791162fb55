// Stand-in for the host platform (kd.bos): hears a tree node's check.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
