// Stand-in for the host platform (kd.bos): the host's entry points for the launcher and for tests:
// load rows, run SQL, run an entity operation, call a micro-service, run a task, hand a message to a
// consumer, query the store, set who is calling, and print results. See stubs/METADATA.md.
package kd.bos.host;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class Host {
    private Host() {
    }

    /** Empties the store (the H2 tables stay). */
    public static void reset() {
        Store.clear();
    }

    /** Rows into the store, from JSON (see Loader). */
    public static int load(String json) {
        return Loader.load(json);
    }

    /** Statements into H2. */
    public static int sql(String script) {
        H2.connection();
        return H2.runScript(script);
    }

    /** Who is calling (user id, org id); the default is the admin user. */
    public static void setUser(long userId, long orgId) {
        RequestContext c = RequestContext.get().copy();
        c.setUserId(String.valueOf(userId));
        c.setOrgId(orgId);
        RequestContext.set(c);
    }

    /** An entity operation on stored rows by id, with its op plug-ins and validators. */
    public static OperationResult op(String entity, String opKey, Object[] ids, Map<String, String> options) {
        OperateOption o = OperateOption.create();
        if (options != null) options.forEach(o::setVariableValue);
        return Operations.execute(opKey, entity, ids, o);
    }

    /** An entity operation on rows in hand. */
    public static OperationResult op(String entity, String opKey, DynamicObject[] rows, Map<String, String> options) {
        OperateOption o = OperateOption.create();
        if (options != null) options.forEach(o::setVariableValue);
        return Operations.execute(opKey, entity, rows, o);
    }

    /** A micro-service (registered name, or a class name) called with JSON arguments. */
    public static Object call(String service, String method, String argsJson) {
        return Services.invokeJson(service, method, argsJson);
    }

    /** A micro-service called with Java arguments. */
    public static Object invoke(String service, String method, Object... args) {
        return Services.invoke(service, method, args);
    }

    public static AbstractTask task(String name, Map<String, Object> params) {
        return Tasks.run(name, params);
    }

    public static Object message(String name, String json) {
        return Tasks.message(name, json);
    }

    /** Flat rows of an entity; fields as in a select ("id,name,org.number as orgnum"), filter as QFilter.of. */
    public static DynamicObjectCollection query(String entity, String fields, String filter) {
        QFilter[] fs = filter == null || filter.trim().isEmpty() ? null : new QFilter[]{QFilter.of(filter)};
        return Query.flat(entity, fields == null || fields.isEmpty() ? null : fields, fs, null, -1);
    }

    /** A printable form of rows, results, data sets and plain values. */
    public static String format(Object v) {
        StringBuilder sb = new StringBuilder();
        format(v, sb, "");
        return sb.toString();
    }

    private static void format(Object v, StringBuilder sb, String indent) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            sb.append('{');
            boolean first = true;
            for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                String k = p.getName().toLowerCase();
                if (!d.values().containsKey(k)) continue;
                Object x = d.values().get(k);
                if (!first) sb.append(", ");
                first = false;
                sb.append(p.getName()).append('=');
                if (x instanceof DynamicObject) {
                    DynamicObject r = (DynamicObject) x;
                    sb.append(r.getPkValue());
                    Object num = r.values().get("number");
                    Object name = r.values().get("name");
                    if (num != null || name != null) sb.append('(').append(num != null ? Values.toStr(num) : Values.toStr(name)).append(')');
                } else {
                    format(x, sb, indent);
                }
            }
            sb.append('}');
        } else if (v instanceof DynamicObjectCollection || v instanceof DynamicObject[]) {
            Collection<?> c = v instanceof DynamicObject[] ? java.util.Arrays.asList((DynamicObject[]) v) : (Collection<?>) v;
            sb.append('[');
            boolean first = true;
            for (Object o : c) {
                if (!first) sb.append(", ");
                first = false;
                format(o, sb, indent);
            }
            sb.append(']');
        } else if (v instanceof DataSet) {
            DataSet ds = (DataSet) v;
            sb.append(String.join(" | ", ds.getRowMeta().getFieldNames()));
            for (Row r : ds.copy()) {
                sb.append('\n').append(indent);
                for (int i = 0; i < r.size(); i++) {
                    if (i > 0) sb.append(" | ");
                    sb.append(Values.toStr(r.get(i)));
                }
            }
        } else if (v instanceof ILocaleString) {
            sb.append(((ILocaleString) v).getLocaleValue());
        } else if (v instanceof Date) {
            sb.append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
        } else if (v instanceof OperationResult) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(e.getKey()).append('=');
                format(e.getValue(), sb, indent);
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) sb.append(", ");
                first = false;
                format(o, sb, indent);
            }
            sb.append(']');
        } else if (v instanceof Object[]) {
            format(java.util.Arrays.asList((Object[]) v), sb, indent);
        } else if (v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean
                || v instanceof Character || v instanceof Enum) {
            sb.append(v);
        } else {
            // a plain bean (a service's answer): its properties
            sb.append(com.alibaba.fastjson.JSON.toJSONString(v));
        }
    }
}
