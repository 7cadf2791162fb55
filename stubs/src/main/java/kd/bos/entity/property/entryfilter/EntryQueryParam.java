// Stand-in for the host platform (kd.bos): the column filters and sorts a user set on an entry grid.
package kd.bos.entity.property.entryfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class EntryQueryParam implements Serializable {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();
    private List<EntrySortItemInfo> sortItems = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems == null ? new ArrayList<>() : filterItems;
    }

    public List<EntrySortItemInfo> getSortItems() {
        return sortItems;
    }

    public void setSortItems(List<EntrySortItemInfo> sortItems) {
        this.sortItems = sortItems == null ? new ArrayList<>() : sortItems;
    }

    /** The filters as filter-grid rows, joined by "and". */
    public FilterCondition buildFilterCondition() {
        FilterCondition c = new FilterCondition();
        for (EntryFilterItemInfo item : filterItems) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName(item.getPropName());
            row.setCompareType(item.getCompareType());
            List<Object> values = new ArrayList<>();
            if (item.getValue() instanceof Collection) {
                values.addAll((Collection<?>) item.getValue());
            } else if (item.getValue() != null) {
                values.add(item.getValue());
            }
            row.setValue(values);
            row.setLogic("and");
            c.addFilterRow(row);
        }
        return c;
    }

    @Override
    public String toString() {
        return "filter=" + filterItems + " sort=" + sortItems;
    }
}
