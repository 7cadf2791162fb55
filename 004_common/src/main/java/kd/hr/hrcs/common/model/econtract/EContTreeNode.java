package kd.hr.hrcs.common.model.econtract;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the e-contract business object tree (hrcs_tplvariableconfig rows) as the field mapping
 * tree control shows it: key (config id), title, the node's entity and its parent's, whether the
 * node is an entry ("1") and the entry's "<entity>.<entry>" number, whether a filter rule is set
 * ("1"/"0"), and its children.
 */
public class EContTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * key is the config id as text, and children link to nodes through it.
     */
    private String key;
    private String title;
    private String entityNumber;
    private String parentId;
    private String parentEntityNumber;
    /**
     * isEntry is a string flag, so compare with "1".equals(...) because it can be null when the
     * no-argument constructor was used.
     */
    private String isEntry;
    private String entryNumber;
    private String hasConfigFilter;
    /**
     * children is null, not empty, until setChildren runs, so tree walkers must check for null.
     */
    private List<EContTreeNode> children;

    public EContTreeNode() {
    }

    /**
     * This constructor does not set hasConfigFilter or children; both stay null until their
     * setters run.
     */
    public EContTreeNode(String key, String title, String entityNumber, String parentId, String parentEntityNumber,
                         String isEntry, String entryNumber) {
        this.key = key;
        this.title = title;
        this.entityNumber = entityNumber;
        this.parentId = parentId;
        this.parentEntityNumber = parentEntityNumber;
        this.isEntry = isEntry;
        this.entryNumber = entryNumber;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * entityNumber, parentEntityNumber, isEntry and entryNumber have only getters, so only the
     * seven-argument constructor can set them.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentEntityNumber() {
        return parentEntityNumber;
    }

    public String getIsEntry() {
        return isEntry;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public String getHasConfigFilter() {
        return hasConfigFilter;
    }

    public void setHasConfigFilter(String hasConfigFilter) {
        this.hasConfigFilter = hasConfigFilter;
    }

    public List<EContTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<EContTreeNode> children) {
        this.children = children;
    }
}
