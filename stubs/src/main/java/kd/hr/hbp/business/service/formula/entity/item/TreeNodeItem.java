// Stand-in for the HR base platform (kd.hr.hbp): a node of the formula editor's tree.
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

public class TreeNodeItem implements Item, Serializable {

    private static final long serialVersionUID = 1L;

    private String category;
    private String id;
    private String parentId;
    private String name;
    private String uniqueCode;
    private boolean show = true;
    private boolean expand;
    private boolean hasChild;
    private boolean checkUniqueCode = true;

    public TreeNodeItem() {
    }

    public TreeNodeItem(String category, String id, String parentId, String name) {
        this.category = category;
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public void setItemCategory(String category) {
        this.category = category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    /** Whether the node is shown in the tree (default true). */
    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public void setCheckUniqueCode(boolean checkUniqueCode) {
        this.checkUniqueCode = checkUniqueCode;
    }

    @Override
    public String toString() {
        return category + ":" + id + "(" + name + ") <- " + parentId;
    }
}
