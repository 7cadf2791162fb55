/*
 * Resolves the preset "leader" relation by delegating to the leader lookups of ReceiverApiHelper
 * for user, person and depemp ids. Employee ids have no direct leader lookup, so they are first
 * converted to person ids. One shared instance comes from getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;

/**
 * 负责人处理
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreLeaderProcessor extends AbstractReceiverPreProcessor{
    private ReceiverPreLeaderProcessor(){}
    private volatile static ReceiverPreLeaderProcessor service = null;
    public static ReceiverPreLeaderProcessor getInstance(){
        if(service == null){
            synchronized (ReceiverPreLeaderProcessor.class){
                if(service == null){
                    service = new ReceiverPreLeaderProcessor();
                }
            }
        }
        return service;
    }

    @Override
    public List<Long> processSysUser(List<Long> userIdList) {
        return ReceiverApiHelper.getLeaderByUserId(userIdList);
    }

    @Override
    public List<Long> processPerson(List<Long> personIdLList) {
        return ReceiverApiHelper.getLeaderByPersonId(personIdLList);
    }

    @Override
    public List<Long> processEmployee(List<Long> employeeIdLList) {
        // Converting employees to persons lets them reuse the person leader lookup.
        List<Long> personIdLList = ReceiverApiHelper.getPersonIdByEmployeeId(employeeIdLList);
        return ReceiverApiHelper.getLeaderByPersonId(personIdLList);
    }

    @Override
    public List<Long> processDepemp(List<Long> depempIdList) {
        return ReceiverApiHelper.getLeaderByDepemp(depempIdList);
    }

}
