/*
 * Builds the data rows for one person from the "custom" parameter rows of a data source. Rows that
 * name the same app, class and method are grouped, so each service is called only once. Each
 * call's list of maps is gathered, and the lists are merged by a Cartesian product into flat maps.
 * A failed call is logged and skipped, and an empty result is dropped, so neither one blocks the
 * rows from the other services.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 权限自定义数据服务
 *
 */
@ExcludeFromJacocoGeneratedReport
public class PermDiyDataService {

    private static final Log LOGGER = LogFactory.getLog(PermDiyDataService.class);

    /**
     * 获取自定义取数服务的数据，按服务分组调用后做笛卡尔积合并
     *
     * @param dataSource dataSource
     * @param personId   人员id
     * @param employeeId 任职经历id
     * @return List<Map < String, Object>>
     */
    public List<Map<String, Object>> getDiyData(DynamicObject dataSource, Long personId, Long employeeId) {

        LOGGER.info("PermDiyDataService_personId:{},employeeId:{}", personId, employeeId);
        DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection("paramentry");
        // Only rows whose type is "custom" are used; the key "appNumber.class.method" groups
        // duplicates so one call serves all rows of a group.
        Map<String, List<DynamicObject>> mServiceGroup = paramEntry.stream()
                .filter(row -> HRStringUtils.equals("custom", row.getString("type")))
                .collect(Collectors.groupingBy(entry -> entry.getString("mserviceapp.number") + "." + entry.getString("mserviceclass") + "." + entry.getString("mservicemethod")));
        List<List<Map<String, Object>>> allData = Lists.newArrayListWithExpectedSize(mServiceGroup.size());
        for (Map.Entry<String, List<DynamicObject>> entry : mServiceGroup.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // The group key ensures every row in the group shares app number, class and method, so
            // the first row supplies the call target.
            DynamicObject first = value.get(0);
            String cloudNum = first.getString("mserviceapp.bizcloud.number").toLowerCase(Locale.ROOT);
            String appNum = first.getString("mserviceapp.number");
            String service = first.getString("mserviceclass");
            String method = first.getString("mservicemethod");
            //1、isv不是kingdee时，调用invokeService
            //2、否则走标品服务
            String isvNum = first.getString("mserviceapp.isv");
            List<Map<String, Object>> results;
            try {
                if (!"kingdee".equals(isvNum)) {
                    results = (List<Map<String, Object>>) HRMServiceHelper.invokeService(cloudNum, appNum, service, method, new Object[]{personId});
                } else {
                    // getEmpentrel is the only call that takes the employee id and returns a
                    // single map; it is wrapped into a list of zero or one element so it fits the
                    // product below.
                    if ("IHRPIEmployeeService".equals(service) && "getEmpentrel".equals(method)) {
                        Map<String, Object> data = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(appNum, service, method, new Object[]{employeeId});
                        results = Lists.newArrayListWithExpectedSize(1);
                        if (!CollectionUtils.isEmpty(data)) {
                            results.add(data);
                        }
                    } else {
                        results = (List<Map<String, Object>>) HRMServiceHelper.invokeBizService(cloudNum, appNum, service, method, new Object[]{personId});
                    }
                }
            } catch (Exception exception) {
                // Only the message is logged, and the continue leaves this service out of the
                // product entirely.
                LOGGER.error("PermDiyDataService_invoke_error,service:{},method:{},msg:{}", service, method, exception.getMessage());
                continue;
            }
            // Empty lists are left out because any empty list in a Cartesian product makes the
            // whole product empty.
            if (!CollectionUtils.isEmpty(results)) {
                allData.add(results);
            }
            LOGGER.info("PermDiyDataService_service:{},method:{},results:{}", service, method, results);
        }
        // Example: results [a1, a2] and [b1] give [[a1, b1], [a2, b1]]; with no results at all
        // Guava yields one empty list, which the loop skips, so the method returns an empty list.
        List<List<Map<String, Object>>> cartesianList = Lists.cartesianProduct(allData);
        List<Map<String, Object>> personDataList = Lists.newArrayListWithExpectedSize(cartesianList.size());
        for (List<Map<String, Object>> cartesian : cartesianList) {
            if (CollectionUtils.isEmpty(cartesian)) {
                continue;
            }
            Map<String, Object> rowDataMap = Maps.newHashMapWithExpectedSize(cartesian.size());
            for (Map<String, Object> map : cartesian) {
                // Keys shared by several services are overwritten by the later map, in the
                // grouping map's iteration order, which is not specified.
                rowDataMap.putAll(map);
            }
            personDataList.add(rowDataMap);
        }
        return personDataList;
    }
}
