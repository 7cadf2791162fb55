// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es.storage;

public class SortField {

    private final String field;
    private boolean asc = true;

    public SortField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
}
