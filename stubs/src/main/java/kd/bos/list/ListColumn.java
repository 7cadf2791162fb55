// Stand-in for the host platform (kd.bos): a column of a list (field, caption, order).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private int seq;
    private boolean columnOrder;
    private boolean columnFilter;
    private boolean blankFieldCanOrderAndFilter;
    private String parentViewKey;
    private int visible = 63;

    public ListColumn() {
    }

    public ListColumn(String fieldName) {
        this.key = fieldName;
        this.listFieldKey = fieldName;
        this.fieldName = fieldName;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    public boolean isColumnFilter() {
        return columnFilter;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public boolean isBlankFieldCanOrderAndFilter() {
        return blankFieldCanOrderAndFilter;
    }

    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }

    public String getParentViewKey() {
        return parentViewKey;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }
}
