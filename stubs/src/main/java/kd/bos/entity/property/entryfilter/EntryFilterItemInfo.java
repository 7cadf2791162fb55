// Stand-in for the host platform (kd.bos): one column filter a user set on an entry grid.
package kd.bos.entity.property.entryfilter;

import java.io.Serializable;

public class EntryFilterItemInfo implements Serializable {
    private String propName;
    private String compareType;
    private Object value;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
