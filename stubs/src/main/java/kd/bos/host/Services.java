// Stand-in for the host platform (kd.bos): micro-service dispatch by name. A service is registered in
// metadata/service/<ServiceName>.json ({"class": "fq.Class"}); a call finds the public method of that
// name whose parameters take the arguments. A name with a dot is taken as a class name (a public helper).
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.exception.KDBizException;

public final class Services {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private Services() {
    }

    /** The class registered under a service name (or the class of that name), or null. */
    public static String className(String kind, String name) {
        JSONObject js = Meta.json(kind, name);
        if (js == null && "service".equals(kind) && name.length() > 1 && name.charAt(0) == 'I'
                && Character.isUpperCase(name.charAt(1))) {
            // an interface name ("IHRCSMsgService") finds the service registered under its implementation's name
            js = Meta.json(kind, name.substring(1));
        }
        if (js != null) return js.getString("class");
        if (name.contains(".")) return name;
        return null;
    }

    /** The instance serving a service name (one per name). */
    public static Object instance(String serviceName) {
        String cls = className("service", serviceName);
        if (cls == null) throw new KDBizException("micro-service not registered: " + serviceName
                + " (metadata/service/" + serviceName + ".json)");
        return INSTANCES.computeIfAbsent(cls, Operations::newInstance);
    }

    /** Calls a service's method with Java arguments (as another app of the platform would). */
    public static Object invoke(String serviceName, String methodName, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        String cls = className("service", serviceName);
        if (cls == null) throw new KDBizException("micro-service not registered: " + serviceName
                + " (metadata/service/" + serviceName + ".json)");
        Class<?> c = load(cls);
        Method m = find(c, methodName, a, false);
        Object target = Modifier.isStatic(m.getModifiers()) ? null : instance(serviceName);
        return call(m, target, a);
    }

    /** Calls a service's method with arguments given as a JSON array (the launcher's "call"). */
    public static Object invokeJson(String serviceName, String methodName, String argsJson) {
        JSONArray js = argsJson == null || argsJson.trim().isEmpty() ? new JSONArray() : (JSONArray) Loader.longs(JSON.parseArray(argsJson));
        String cls = className("service", serviceName);
        if (cls == null) throw new KDBizException("micro-service not registered: " + serviceName);
        Class<?> c = load(cls);
        Method m = find(c, methodName, js.toArray(), true);
        Type[] types = m.getGenericParameterTypes();
        Object[] a = new Object[types.length];
        for (int i = 0; i < types.length; i++) a[i] = convert(js.get(i), types[i]);
        Object target = Modifier.isStatic(m.getModifiers()) ? null : instance(serviceName);
        return call(m, target, a);
    }

    /** A JSON value as the given parameter type (a JSON object for a DynamicObject: {"$entity": ..., fields}). */
    public static Object convert(Object v, Type t) {
        if (v == null) return null;
        if (t == kd.bos.dataentity.entity.DynamicObject.class && v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            return Loader.row(o.getString("$entity"), o);
        }
        if (t == Object.class) return v;
        // a filter is written as its expression text, e.g. "number = 'A' and enable = '1'"
        if (t == kd.bos.orm.query.QFilter.class && v instanceof String) return kd.bos.orm.query.QFilter.of((String) v);
        if (t == kd.bos.orm.query.QFilter[].class && v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            kd.bos.orm.query.QFilter[] fs = new kd.bos.orm.query.QFilter[a.size()];
            for (int i = 0; i < fs.length; i++) fs[i] = (kd.bos.orm.query.QFilter) convert(a.get(i), kd.bos.orm.query.QFilter.class);
            return fs;
        }
        DynamicObjectJson.register();
        return TypeUtils.cast(v, t, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
    }

    public static Class<?> load(String cls) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Services.class.getClassLoader();
            return Class.forName(cls, true, cl);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("class not found: " + cls);
        }
    }

    static Method find(Class<?> c, String name, Object[] args, boolean loose) {
        Method fallback = null;
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            if (loose) return m;
            Class<?>[] ps = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < ps.length && ok; i++) {
                ok = args[i] == null ? !ps[i].isPrimitive() : wrap(ps[i]).isInstance(args[i]);
            }
            if (ok) return m;
            fallback = m;
        }
        if (fallback != null) return fallback;
        throw new KDBizException("no method " + name + " with " + args.length + " arguments in " + c.getName());
    }

    private static Class<?> wrap(Class<?> p) {
        if (!p.isPrimitive()) return p;
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == double.class) return Double.class;
        if (p == float.class) return Float.class;
        if (p == short.class) return Short.class;
        if (p == byte.class) return Byte.class;
        return Character.class;
    }

    static Object call(Method m, Object target, Object[] args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new IllegalStateException(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
