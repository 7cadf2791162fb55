/*
 * Scheduled task that, when the "type" parameter is "adminorg", re-applies strategy changes for a
 * set of admin orgs. It takes org ids either from the "adminId" parameter or from enabled
 * hrcs_empstrentry rows whose hrbu is 0. It then reads each org's parent from haos_adminorghr and
 * sends one map per org to StrategyApiServiceHelper.batchModifyStrategyByOrg. Any other type value
 * does nothing.
 */
package kd.hr.hrcs.bussiness.strategy.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;

public class StrategyDataFixTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        String type = (String) paramMap.get("type");
        if ("adminorg".equals(type)) {
            Object adminId = paramMap.get("adminId");
            Set<Long> ids = Sets.newHashSet();
            // The parameter is parsed as JSON from its toString form, and its "id" is used only
            // when that key exists; otherwise the fallback query over hrcs_empstrentry supplies
            // the ids.
            if (adminId != null && JSONObject.parseObject(paramMap.get("adminId").toString()).containsKey("id")) {
                ids.add(JSONObject.parseObject(paramMap.get("adminId").toString()).getLong("id"));
            } else {
                DynamicObjectCollection nonHRBUCollection = new HRBaseServiceHelper("hrcs_empstrentry")
                        .queryOriginalCollection("orgteam", new QFilter[]{
                                new QFilter("hrbu", "=", 0).and("enable", "=", "1")
                        });
                if (nonHRBUCollection != null && nonHRBUCollection.size() > 0) {
                    ids.addAll(nonHRBUCollection.stream().map(dy -> dy.getLong(0)).collect(Collectors.toSet()));
                }
            }
            // Only ids that exist in haos_adminorghr return a row, so ids collected above but
            // missing from this table send no map to the batch call.
            DynamicObjectCollection collection = new HRBaseServiceHelper("haos_adminorghr")
                    .queryOriginalCollection("id,parent", new QFilter[]{
                            new QFilter("id", "in", ids)
                    });
            List<Map<String, Object>> params = Lists.newArrayListWithExpectedSize(collection.size());
            collection.forEach(dy -> {
                HashMap<String, Object> mapTemp = Maps.newHashMap();
                // Column order follows "id,parent", so index 0 is the org id and index 1 its
                // parent.
                mapTemp.put("orgTeamId", dy.getLong(0));
                mapTemp.put("parentOrgTeamId", dy.getLong(1));
                // Each org is reported as a parent change with no org type change and zero type
                // ids, so the batch call treats every org as moved but not retyped.
                mapTemp.put("parentChange", true);
                mapTemp.put("orgTypeChange", false);
                mapTemp.put("orgTypeId", 0L);
                mapTemp.put("oldOrgTypeId", 0L);
                params.add(mapTemp);
            });
            StrategyApiServiceHelper.batchModifyStrategyByOrg(params);
        }
    }
}
