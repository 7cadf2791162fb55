/*
 * Finds receivers as the charge persons of the main organization of each source person. Every
 * process method first turns its ids into person ids, looks up each person's main org, and asks
 * the hrpi charge service for those orgs' charge persons as of now. The charge persons are then
 * mapped back to user ids. One shared instance comes from getInstance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;

/**
 * 部门正职处理
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreDeptLeaderProcessor extends AbstractReceiverPreProcessor{
    /**
     * Lazily created shared instance; volatile together with the second null check inside the lock
     * means only one instance is created and every thread sees it fully built.
     */
    private volatile static ReceiverPreDeptLeaderProcessor service = null;
    public static ReceiverPreDeptLeaderProcessor getInstance(){
        if(service == null){
            synchronized (ReceiverPreDeptLeaderProcessor.class){
                if(service == null){
                    service = new ReceiverPreDeptLeaderProcessor();
                }
            }
        }
        return service;
    }

    @Override
    public List<Long> processSysUser(List<Long> userIdList) {
        // User ids have no direct org link here, so they are first converted to person ids and
        // then follow the person path.
        List<Long> personIds = ReceiverApiHelper.getEmployeeOrPersonIdByUserId(userIdList, "person");
        return this.getChargeUserIdByPersonId(personIds);
    }

    @Override
    public List<Long> processPerson(List<Long> personIdLList) {
        return getChargeUserIdByPersonId(personIdLList);
    }

    @Override
    public List<Long> processEmployee(List<Long> employeeIdLList) {
        List<Long> personIdLList = ReceiverApiHelper.getPersonIdByEmployeeId(employeeIdLList);
        return getChargeUserIdByPersonId(personIdLList);
    }

    @Override
    public List<Long> processDepemp(List<Long> depempIdList) {
        List<Long> personIdLList = ReceiverApiHelper.getPersonIdsByDepemp(depempIdList);
        return getChargeUserIdByPersonId(personIdLList);
    }

    /**
     * 人员获取负责人
     * @param personIdLList
     * @return
     */
    private List<Long> getChargeUserIdByPersonId(List<Long> personIdLList) {
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(10);
        // One lookup per person, so the cost grows with the list. Org ids are not deduplicated, so
        // two persons in the same org add that org twice.
        for(Long personId : personIdLList){
            Long orgId = HRPIPersonServiceHelper.getPersonMainOrgId(personId);
            orgIds.add(orgId);
        }
        return getChargeUserIdByOrgId(orgIds);
    }

    /**
     * 部门获取负责人
     * @param orgIds
     * @return
     */
    private List<Long> getChargeUserIdByOrgId(List<Long> orgIds) {
        Map<String, Object> paramData = Maps.newLinkedHashMapWithExpectedSize(16);
        paramData.put("orgIds", orgIds);
        paramData.put("queryDate", new Date());
        // Calls queryChargePersonByOrgId of the hrpi IHRPIChargeService with the org ids and the
        // current date. The result is read as org id to a list of maps, whose "person" value is
        // cast to a Long person id.
        Map<Long, List<Map<String, Object>>> apiResult = (Map<Long, List<Map<String, Object>>>)
                HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIChargeService",
                "queryChargePersonByOrgId", new Object[]{orgIds, new Date()});
        List<Long> personList = Lists.newArrayListWithExpectedSize(10);
        // Charge persons of all orgs are flattened into one list, so a person in charge of two
        // listed orgs is added twice before conversion.
        for(Map.Entry<Long, List<Map<String, Object>>> entry : apiResult.entrySet()){
            List<Map<String, Object>> valueList = entry.getValue();
            for(Map<String, Object> mapValue: valueList){
                personList.add((Long)mapValue.get("person"));
            }
        }
        // Turns the charge person ids into the user ids that the caller collects.
        return ReceiverApiHelper.getUserIdByPersonOrEmployee(personList, "person");
    }

}
