// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es;

/**
 * One document to save, by its key.
 */
public class EsBatchValue {

    private final Object id;
    private final EsPropertyValue[] values;

    public EsBatchValue(Object id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
