// Stand-in for the HR base platform (kd.hr.hbp): a scene's service naming the receivers (user ids).
package kd.hr.hbp.business.service.warn;

import java.util.List;

public interface IEarlyWarnReceiverService {

    List<Long> getReceiverIds(EarlyWarnContextApi context);
}
