// Stand-in for the HR base platform (kd.hr.hbp): data access to one entity, on the store.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDao extends HRBaseServiceHelper {

    public HRBaseDao(String entityName) {
        super(entityName);
    }

    /** Plain rows (no references loaded) matching the filters, in the given order. */
    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy);
    }
}
