// Stand-in for the host platform (kd.bos): a grid control with paging state, selection and column settings.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    /** Paging state of a grid. */
    public static class GridState implements Serializable {
        private int currentPageIndex = 1;
        private int pageRows = 20;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        /** The state the page keeps: current page and rows per page. */
        public Map<String, Object> getState() {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("currentPageIndex", currentPageIndex);
            state.put("pageRows", pageRows);
            return state;
        }
    }

    protected final GridState entryState = new GridState();
    protected int[] selectRows = new int[0];
    protected final List<Control> items = new ArrayList<>();
    protected final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private static final List<RowClickEvent> RAISING = new ArrayList<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private String focusField;

    public GridState getEntryState() {
        return entryState;
    }

    public List<Control> getItems() {
        return items;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows == null || rows.length == 0 ? -1 : rows[0]);
    }

    /** Selected rows with a focus row: the client then raises the focus row's row click, as a user's click does. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        onSelect(focusRow);
        if (focusRow >= 0 && selectRows.length > 0 && hasRow(focusRow)) {
            raiseRowClick(new RowClickEvent(this, focusRow));
        }
    }

    /** Whether the grid shows that row (the client clicks only a row it has; none before the page shows the form's data). */
    protected boolean hasRow(int row) {
        return !(view instanceof kd.bos.mvc.form.FormView) || ((kd.bos.mvc.form.FormView) view).isBound();
    }

    /** A row click that a row-click handler causes comes as the next request, after that handler. */
    private static void raiseRowClick(RowClickEvent evt) {
        RAISING.add(evt);
        if (RAISING.size() > 1) {
            return;
        }
        try {
            while (!RAISING.isEmpty()) {
                for (RowClickEventListener l : new ArrayList<>(((AbstractGrid) RAISING.get(0).getSource()).rowClickListeners)) {
                    l.entryRowClick(RAISING.get(0));
                }
                RAISING.remove(0);
            }
        } finally {
            RAISING.clear();
        }
    }

    /** Called after the selection changed; the entry grid moves the model's current row. */
    protected void onSelect(int focusRow) {
    }

    public void focusCell(int row, String fieldKey) {
        this.focusField = fieldKey;
        selectRows(row);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** A user clicks a row: it becomes selected, then every row-click listener hears it. */
    public void rowClick(int row) {
        selectRows(row);
    }

    public void cellClick(int row, String fieldKey) {
        selectRows(row);
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(evt);
        }
    }

    public void hyperLinkClick(int row, String fieldName) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    @Override
    public String describeState() {
        String s = super.describeState();
        if (selectRows.length > 0) {
            s = (s + " selected=" + Arrays.toString(selectRows)).trim();
        }
        if (!columnProperties.isEmpty()) {
            s = (s + " columns=" + columnProperties).trim();
        }
        if (focusField != null) {
            s = (s + " focus=" + focusField).trim();
        }
        return s;
    }
}
