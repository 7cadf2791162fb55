// Stand-in for the HR base platform (kd.hr.hbp): a scene's service giving the links of its messages.
package kd.hr.hbp.business.service.warn;

public interface IEarlyWarnMsgURLService {

    EarlyWarnMsgInfo getEarlyWarnMsgInfo(EarlyWarnContextApi context);
}
