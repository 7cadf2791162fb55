// Stand-in for the HR base platform (kd.hr.hbp): the search-index storage (an in-memory index here).
package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of documents and the sort values of its last one (to ask for the next page).
 */
public class EsResultVo {

    private List<Map<String, Object>> resultData = new ArrayList<>();
    private Object[] objSortValues;
    private long total;

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
