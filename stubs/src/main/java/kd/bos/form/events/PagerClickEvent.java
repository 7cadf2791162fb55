// Stand-in for the host platform (kd.bos): a list's pager was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private final int currentPageIndex;
    private final int pageRows;

    public PagerClickEvent(Object source, int currentPageIndex, int pageRows) {
        super(source);
        this.currentPageIndex = currentPageIndex;
        this.pageRows = pageRows;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }
}
