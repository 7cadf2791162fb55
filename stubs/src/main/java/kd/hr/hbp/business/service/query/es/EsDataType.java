// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es;

public enum EsDataType {
    TEXT, KEYWORD, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, NESTED
}
