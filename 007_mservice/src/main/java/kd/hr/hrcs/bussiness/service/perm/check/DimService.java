package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Permission dimensions (hrcs_dimension) by their number, as other apps name them.
 */
public class DimService {

    private DimService() {
    }

    /** The id of the dimension of the number; a number no dimension has is refused. */
    public static Long getDimIdByNumber(String dimNumber) {
        DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOriginalOne("id",
            new QFilter[] {new QFilter("number", "=", dimNumber)});
        // An unknown number throws, so callers get an id or an error, never null.
        if (dimension == null) {
            throw new KDBizException(String.format("dimension number:%s not exist.", dimNumber));
        }
        return dimension.getLong("id");
    }
}
