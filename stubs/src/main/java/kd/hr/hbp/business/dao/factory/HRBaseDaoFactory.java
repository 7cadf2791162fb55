// Stand-in for the HR base platform (kd.hr.hbp): data access objects by entity, on the store.
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.HRBaseDao;

public class HRBaseDaoFactory {

    private HRBaseDaoFactory() {
    }

    public static HRBaseDao getInstance(String entityName) {
        return new HRBaseDao(entityName);
    }
}
