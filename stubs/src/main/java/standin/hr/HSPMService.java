// Stand-in for the HR suite's personnel file service (hspm, IHSPMService): the personnel files kept in
// the store (hspm_ermanfile: depemp, person, filetype, org, businessstatus).
package standin.hr;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HSPMService {

    /** The personnel files of the posts (depemp ids). */
    public DynamicObject[] getErmanFileByDepempId(List<Long> depEmpIds) {
        return BusinessDataServiceHelper.load("hspm_ermanfile", "id,depemp,person,filetype,org,businessstatus",
            new QFilter[] {new QFilter("depemp.id", "in", depEmpIds)});
    }
}
