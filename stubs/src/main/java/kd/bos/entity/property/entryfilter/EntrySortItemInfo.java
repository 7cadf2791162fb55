// Stand-in for the host platform (kd.bos): one column sort a user set on an entry grid (0 none, 1 ascending, 2 descending).
package kd.bos.entity.property.entryfilter;

import java.io.Serializable;

public class EntrySortItemInfo implements Serializable {
    private String sortColumnName;
    private int sortStyle;

    public String getSortColumnName() {
        return sortColumnName;
    }

    public void setSortColumnName(String sortColumnName) {
        this.sortColumnName = sortColumnName;
    }

    public int getSortStyle() {
        return sortStyle;
    }

    public void setSortStyle(int sortStyle) {
        this.sortStyle = sortStyle;
    }

    @Override
    public String toString() {
        return sortColumnName + " " + sortStyle;
    }
}
