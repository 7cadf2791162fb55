package kd.hr.hrcs.common.model;

import kd.bos.entity.tree.TreeNode;

/**
 * A node of the permission org trees (org-team lazy trees), with the id, name and open state of
 * the host's tree node.
 */
public class PermTreeNode extends TreeNode {
    private static final long serialVersionUID = 1L;

    public PermTreeNode() {
        super();
    }

    public PermTreeNode(String parentId, String id, String text) {
        super(parentId, id, text);
    }

    /**
     * isOpened is handed to TreeNode; the shorter constructors leave the open state to TreeNode's
     * own default.
     */
    public PermTreeNode(String parentId, String id, String text, boolean isOpened) {
        super(parentId, id, text, isOpened);
    }
}
