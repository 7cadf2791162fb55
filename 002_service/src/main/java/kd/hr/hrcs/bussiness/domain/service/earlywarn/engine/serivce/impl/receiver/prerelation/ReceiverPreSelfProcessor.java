/*
 * Resolves the preset "self" relation, mapping each id to the user account of that same person.
 * User ids are returned as given; person and employee ids are converted by ReceiverApiHelper with
 * the kind named; depemp ids use their own lookup. One shared instance comes from getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;

/**
 * 本人处理
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreSelfProcessor extends AbstractReceiverPreProcessor{
    private ReceiverPreSelfProcessor(){}
    private volatile static ReceiverPreSelfProcessor service = null;
    public static ReceiverPreSelfProcessor getInstance(){
        if(service == null){
            synchronized (ReceiverPreSelfProcessor.class){
                if(service == null){
                    service = new ReceiverPreSelfProcessor();
                }
            }
        }
        return service;
    }

    @Override
    public List<Long> processSysUser(List<Long> userIdList) {
        // The same list instance is returned; parseUsersList only copies its elements with addAll
        // into its own result.
        return userIdList;
    }

    @Override
    public List<Long> processPerson(List<Long> personIdLList) {
        // The "person" argument tells the helper which kind of id the list holds; processEmployee
        // passes "employee" through the same call.
        return ReceiverApiHelper.getUserIdByPersonOrEmployee (personIdLList, "person");
    }

    @Override
    public List<Long> processEmployee(List<Long> employeeIdLList) {
        return ReceiverApiHelper.getUserIdByPersonOrEmployee(employeeIdLList, "employee");
    }

    @Override
    public List<Long> processDepemp(List<Long> depempIdList) {
        return ReceiverApiHelper.getUserIdByDepemp(depempIdList);
    }

}
