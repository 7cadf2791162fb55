/*
 * Singleton receiver processor for department receivers: each configured receiver id is taken as a
 * department (org team) id, and the result is the system user ids of the people in those
 * departments. parseUsers returns an empty list if the parameter object, its receiver type or its
 * context is null. It then queries persons by org team as of the current time and maps the person
 * ids to user ids through ReceiverApiHelper.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.department;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverApiHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.receiver.IReceiverProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.WarnReceiverParamBo;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;

@ExcludeFromJacocoGeneratedReport
public class ReceiverDepartmentProcessor implements IReceiverProcessor {

    private ReceiverDepartmentProcessor() {
    }

    /**
     * volatile, together with the double-checked locking in getInstance, publishes one fully built
     * instance to all threads.
     */
    private static volatile ReceiverDepartmentProcessor service = null;

    public static ReceiverDepartmentProcessor getInstance() {
        if (service == null) {
            synchronized (ReceiverDepartmentProcessor.class) {
                if (service == null) {
                    service = new ReceiverDepartmentProcessor();
                }
            }
        }
        return service;
    }

    @Override
    public List<Long> parseUsers(WarnReceiverParamBo warnReceiverParamBo) {
        if (warnReceiverParamBo == null) {
            return Collections.emptyList();
        }
        WarnMessageReceiverType warnMessageReceiverType = warnReceiverParamBo.getWarnMessageReceiverType();
        if (warnMessageReceiverType == null) {
            return Collections.emptyList();
        }
        List<WarnMessageReceiver> warnMessageReceiverList = warnMessageReceiverType.getReceivers();

        EarlyWarnContext earlyWarnContext = warnReceiverParamBo.getContext();
        if (earlyWarnContext == null) {
            return Collections.emptyList();
        }

        // Each receiver's id is turned into a Long department id, keeping the receivers' order.
        List<Long> departmentIds = warnMessageReceiverList.stream().map(r -> Long.valueOf(r.getId()))
                .collect(Collectors.toList());

        // new Date() reads department membership as of the moment of the call, so the same scheme
        // can yield different users over time.
        List<Map<String, Object>> mapList = HRPIPersonServiceHelper.getPersonByOrgteams(departmentIds, new Date());

        List<Long> personIds = Lists.newArrayListWithCapacity(10);
        for (Map<String, Object> map : mapList) {
            // Each record's "person" value is a person id, and nothing deduplicates the list here.
            personIds.add((Long) map.get("person"));
        }

        // The "person" key tells the HR person service that these ids are person ids, not employee
        // ids.
        return ReceiverApiHelper.getUserIdByPersonOrEmployee(personIds, "person");
    }
}
