// Stand-in for the HR base platform (kd.hr.hbp): data access to one entity.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {

    DynamicObject[] query(String selectFields, QFilter[] filters);

    default DynamicObject[] query(String selectFields, QFilter filter) {
        return query(selectFields, new QFilter[]{filter});
    }

    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);

    default DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows == null || rows.length == 0 ? null : rows[0];
    }
}
