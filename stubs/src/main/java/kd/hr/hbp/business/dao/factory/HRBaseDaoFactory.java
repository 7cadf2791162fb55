// Stand-in for the HR base platform (kd.hr.hbp): data access objects by entity, over the store.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    public static IHRBaseDao getInstance(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return new IHRBaseDao() {
            @Override
            public DynamicObject[] query(String selectFields, QFilter[] filters) {
                return helper.query(selectFields, filters);
            }

            @Override
            public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
                return helper.queryOriginalCollection(selectFields, filters, orderBy);
            }
        };
    }
}
