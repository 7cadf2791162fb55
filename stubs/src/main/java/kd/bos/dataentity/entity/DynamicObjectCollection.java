// Stand-in for the host platform (kd.bos): rows of one type (an entry, a query result, a multi-select value).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A list of DynamicObject rows that, once it has a parent, sets that parent on each row added
 * through add, add at an index, addAll or addNew, while setParent also re-stamps the rows it
 * already holds. The row type comes from the constructor, else from the first row, else a new type
 * named "row", and is kept from then on.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = isEmpty() ? new DynamicObjectType("row") : get(0).getDynamicObjectType();
        }
        return type;
    }

    public Object getParent() { return parent; }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject d : this) {
            d.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        DynamicObject d = new DynamicObject(getDynamicObjectType());
        add(d);
        return d;
    }

    @Override
    public boolean add(DynamicObject d) {
        if (d != null && parent != null) {
            d.setParent(parent);
        }
        return super.add(d);
    }

    @Override
    public void add(int index, DynamicObject d) {
        if (d != null && parent != null) {
            d.setParent(parent);
        }
        super.add(index, d);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        for (DynamicObject d : c) {
            add(d);
        }
        return !c.isEmpty();
    }

    public List<DynamicObject> getDeleteRows() { return deleteRows; }

    /** The type of the row that owns this collection (or the rows' own type). */
    public DynamicObjectType getRootEntityType() {
        Object p = parent;
        while (p instanceof DynamicObject && ((DynamicObject) p).getParent() != null) p = ((DynamicObject) p).getParent();
        return p instanceof DynamicObject ? ((DynamicObject) p).getDynamicObjectType() : getDynamicObjectType();
    }

    public int getRowCount() { return size(); }

    private int startRowIndex;

    public int getStartRowIndex() { return startRowIndex; }

    public void setStartRowIndex(int startRowIndex) { this.startRowIndex = startRowIndex; }

    /** For a multi-language query result: the text of the first row's field. */
    public OrmLocaleValue getLocaleString(String name) {
        return isEmpty() ? new OrmLocaleValue() : get(0).getLocaleString(name);
    }
}
