// Stand-in for the HR base platform (kd.hr.hbp): its label task runner. A run of a label policy
// (params policyId, taskNumber): the label object's main entity rows are read (id and the object's
// fields, by their aliases), their ids stored by the run's storage service, the labels computed by the
// run's process service and stored, and the run finished. The process and storage classes are named
// in the task's registration (metadata/task/<Name>.json: "process", "storage"); each has a
// (Long policyId, String taskNumber) constructor.
package standin.label;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.host.Meta;
import kd.bos.host.Services;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.model.label.LabelResultInfo;

public class LabelPolicyTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long policyId = Long.valueOf(String.valueOf(params.get("policyId")));
        String taskNumber = String.valueOf(params.get("taskNumber"));
        JSONObject reg = Meta.json("task", String.valueOf(params.getOrDefault("task", "LabelPolicyTask")));
        if (reg == null) reg = Meta.json("task", "LabelPolicyTask");
        Object storage = create(reg.getString("storage"), policyId, taskNumber);
        Object process = create(reg.getString("process"), policyId, taskNumber);

        DynamicObject policy = QueryServiceHelper.queryOne("hrcs_lblstrategy", "id,labelobject",
            new QFilter[] {new QFilter("id", "=", policyId)});
        if (policy == null) throw new KDBizException("label policy not found: " + policyId);
        Object objectId = policy.get("labelobject");
        DynamicObject main = QueryServiceHelper.queryOne("hrcs_labelobjectrel", "entitynumber",
            new QFilter[] {new QFilter("labelobject", "=", objectId), new QFilter("entityrole", "=", "main")});
        if (main == null) throw new KDBizException("label object without a main entity: " + objectId);
        String entity = main.getString("entitynumber");
        StringBuilder fields = new StringBuilder("id");
        Map<String, String> aliasByPath = new LinkedHashMap<>();
        for (DynamicObject f : QueryServiceHelper.query("hrcs_lblobjectfield", "fieldalias,fieldpath,entitynumber",
            new QFilter[] {new QFilter("labelobjectid", "=", objectId), new QFilter("entitynumber", "=", entity)})) {
            aliasByPath.put(f.getString("fieldpath"), f.getString("fieldalias"));
            fields.append(',').append(f.getString("fieldpath"));
        }

        List<Map<String, Object>> ids = new ArrayList<>();
        Map<Long, List<Map<String, Object>>> paramMap = new LinkedHashMap<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, fields.toString(), null, "id")) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", o.getLong("id"));
            for (Map.Entry<String, String> e : aliasByPath.entrySet()) row.put(e.getValue(), o.get(e.getKey()));
            Map<String, Object> id = new HashMap<>();
            id.put("id", o.getLong("id"));
            ids.add(id);
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(row);
            paramMap.put(o.getLong("id"), rows);
        }
        call(storage, "createLabelIndex", new Class<?>[] {boolean.class}, true);
        call(storage, "saveIdList", new Class<?>[] {List.class, String.class}, ids, "0");
        List<?> results = (List<?>) call(process, "getRuleResultList", new Class<?>[] {Map.class, Map.class},
            paramMap, new HashMap<>());
        call(storage, "batchSaveLabelResult", new Class<?>[] {List.class}, results);
        call(process, "finish", new Class<?>[0]);
        Map<String, Object> data = new HashMap<>();
        data.put("objects", paramMap.size());
        data.put("labelled", results.size());
        Map<String, Object> labels = new LinkedHashMap<>();
        for (Object r : results) {
            LabelResultInfo info = (LabelResultInfo) r;
            List<String> names = new ArrayList<>();
            info.getLabelResult().forEach(l -> names.add(l.getLabelValueName()));
            labels.put(String.valueOf(info.getId()), names);
        }
        data.put("labels", labels);
        data.put("stored", call(storage, "getCount", new Class<?>[] {List.class}, (Object) null));
        feedbackProgress(100, "labelled " + results.size() + " of " + paramMap.size(), data);
        feedbackCustomdata(data);
    }

    private static Object create(String cls, Long policyId, String taskNumber) {
        try {
            return Services.load(cls).getConstructor(Long.class, String.class).newInstance(policyId, taskNumber);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("label task class not usable: " + cls + ": " + e);
        }
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getMethod(name, types);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("label task call failed: " + name + ": " + e);
        }
    }
}
