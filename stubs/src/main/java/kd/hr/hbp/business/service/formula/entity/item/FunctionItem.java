// Stand-in for the HR base platform (kd.hr.hbp): a function leaf of the formula editor's tree, under its group.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.bos.dataentity.entity.DynamicObject;

public class FunctionItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    public static final String CATEGORY = "FUNC";

    private String define;
    private String dataType;
    private String description;
    private String example;

    public FunctionItem(String id, String parentId, String name) {
        super(CATEGORY, id, parentId, name);
    }

    /**
     * The leaf of a function record (hrcs_function): its unique code under its group's number.
     */
    public static FunctionItem getFunctionItem(DynamicObject func) {
        FunctionItem item = new FunctionItem(func.getString("uniqueCode"), func.getString("group.number"),
            func.getString("name"));
        item.define = func.getString("define");
        item.dataType = func.getString("funcdatatype");
        item.description = func.getString("description");
        item.example = func.getString("example");
        return item;
    }

    public String getDefine() {
        return define;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDescription() {
        return description;
    }

    public String getExample() {
        return example;
    }
}
