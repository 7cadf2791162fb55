// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a document; a nested field holds its elements in nests, each a list of fields.
 */
public class EsPropertyValue {

    private final String name;
    private final EsDataType dataType;
    private final Object value;
    public final List<List<EsPropertyValue>> nests = new ArrayList<>();

    public EsPropertyValue(String name, Object value) {
        this(name, null, value);
    }

    public EsPropertyValue(String name, EsDataType dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
