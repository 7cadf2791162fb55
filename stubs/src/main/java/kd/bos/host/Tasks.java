// Stand-in for the host platform (kd.bos): runs scheduled tasks and message consumers registered in
// metadata/task/<Name>.json and metadata/message/<Name>.json ({"class": "fq.Class"}; a consumer may
// name its "method" and the "entity" of the message row).
package kd.bos.host;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;

public final class Tasks {
    private Tasks() {
    }

    /** Runs a task; returns the task (with the progress and data it reported). */
    public static AbstractTask run(String name, Map<String, Object> params) {
        String cls = Services.className("task", name);
        if (cls == null) throw new KDBizException("task not registered: " + name + " (metadata/task/" + name + ".json)");
        AbstractTask t = (AbstractTask) Operations.newInstance(cls);
        t.setTaskId(String.valueOf(Ids.next()));
        t.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
        return t;
    }

    /** Hands a message (JSON text) to a consumer; returns what its method returned. */
    public static Object message(String name, String json) {
        JSONObject reg = Meta.json("message", name);
        String cls = Services.className("message", name);
        if (cls == null) throw new KDBizException("message consumer not registered: " + name + " (metadata/message/" + name + ".json)");
        Class<?> c = Services.load(cls);
        String methodName = reg == null ? null : reg.getString("method");
        Method m = null;
        for (Method x : c.getMethods()) {
            if (x.getDeclaringClass() == Object.class || x.getParameterCount() != 1) continue;
            if (methodName == null || x.getName().equals(methodName)) {
                m = x;
                break;
            }
        }
        if (m == null) throw new KDBizException("no one-argument method " + (methodName == null ? "" : methodName) + " in " + cls);
        Object arg;
        Class<?> pt = m.getParameterTypes()[0];
        if (pt == String.class) {
            arg = json;
        } else if (pt == kd.bos.dataentity.entity.DynamicObject.class) {
            JSONObject o = JSON.parseObject(json);
            String entity = reg == null ? null : reg.getString("entity");
            arg = Loader.row(o.getString("$entity") != null ? o.getString("$entity") : entity, o);
        } else {
            arg = Services.convert(JSON.parse(json), m.getGenericParameterTypes()[0]);
        }
        Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : Operations.newInstance(cls);
        return Services.call(m, target, new Object[]{arg});
    }
}
