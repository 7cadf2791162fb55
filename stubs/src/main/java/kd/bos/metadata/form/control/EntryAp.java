// Stand-in for the host platform (kd.bos): form designer metadata (the view of an entry grid: its entry,
// paging, and its field views).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private static final long serialVersionUID = 1L;

    private EntryEntity entry;
    private boolean splitPage;
    private int pageRow;
    private String pageType;
    private boolean showSeq;
    private boolean showSelChexkbox;
    private LocaleString height;
    private int orderAndFilter;
    private final List<ControlAp> items = new ArrayList<>();

    public EntryEntity getEntry() {
        return entry;
    }

    public void setEntry(EntryEntity entry) {
        this.entry = entry;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isShowSelChexkbox() {
        return showSelChexkbox;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public int getOrderAndFilter() {
        return orderAndFilter;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> m = super.createControl();
        m.put("pagerow", pageRow);
        m.put("splitpage", splitPage);
        List<java.util.Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        m.put("items", children);
        return m;
    }

    /** The run-time entry grid: its key, paging and the run-time controls of its columns. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.EntryGrid grid = new kd.bos.form.control.EntryGrid();
        grid.setKey(getKey() == null ? null : getKey().toLowerCase());
        grid.setSplitPage(splitPage);
        if (pageRow > 0) {
            grid.setPageRow(pageRow);
        }
        for (ControlAp item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }
}
