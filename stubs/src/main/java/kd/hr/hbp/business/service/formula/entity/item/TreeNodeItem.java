// Stand-in for the HR base platform (kd.hr.hbp): a node of the formula editor's tree.
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

public class TreeNodeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String category;
    private String id;
    private String parentId;
    private String name;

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

    @Override
    public String toString() {
        return category + ":" + id + "(" + name + ") <- " + parentId;
    }
}
