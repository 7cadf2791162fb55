// Stand-in for the HR base platform (kd.hr.hbp): calls the extensions registered on an extension
// point. callReplace calls only the extensions (none registered: no results); callAfter calls the
// standard implementation first and then each extension. Extensions are registered by point name.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private final T standard;

    private final Class<T> pluginClass;

    private final String extPointName;

    public HRPluginProxy(T standard, Class<T> pluginClass, String extPointName, Object filter) {
        this.standard = standard;
        this.pluginClass = pluginClass;
        this.extPointName = extPointName;
    }

    /** the host's extension registration: adds a plugin on the named extension point */
    public static void register(String extPointName, Object plugin) {
        EXTENSIONS.computeIfAbsent(extPointName, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /** the host's extension removal: drops every plugin of the named extension point */
    public static void unregister(String extPointName) {
        EXTENSIONS.remove(extPointName);
    }

    private List<T> extensions() {
        List<T> result = new ArrayList<>();
        for (Object plugin : EXTENSIONS.getOrDefault(extPointName, new ArrayList<>())) {
            if (pluginClass.isInstance(plugin)) {
                result.add(pluginClass.cast(plugin));
            }
        }
        return result;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : extensions()) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (standard != null) {
            results.add(call.apply(standard));
        }
        for (T plugin : extensions()) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
