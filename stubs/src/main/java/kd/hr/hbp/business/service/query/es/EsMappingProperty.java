// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es;

public class EsMappingProperty {

    private final String name;
    private final EsDataType dataType;

    public EsMappingProperty(String name, EsDataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public EsDataType getDataType() {
        return dataType;
    }
}
