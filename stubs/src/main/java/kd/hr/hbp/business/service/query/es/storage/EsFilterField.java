// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es.storage;

/**
 * A condition on a field (dotted for a nested field): =, !=, <>, >, >=, <, <=, in, not in, like.
 */
public class EsFilterField {

    private final String nestPath;
    private final String field;
    private final String compare;
    private final Object[] values;

    public EsFilterField(String nestPath, String field, String compare, Object[] values) {
        this.nestPath = nestPath;
        this.field = field;
        this.compare = compare;
        this.values = values;
    }

    public String getNestPath() {
        return nestPath;
    }

    public String getField() {
        return field;
    }

    public String getCompare() {
        return compare;
    }

    public Object[] getValues() {
        return values;
    }
}
