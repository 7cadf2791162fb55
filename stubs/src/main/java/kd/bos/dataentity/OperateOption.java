// Stand-in for the host platform (kd.bos): named options passed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) { variables.put(name, value); }

    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) throw new IllegalArgumentException("no operate option " + name);
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean tryGetVariableValue(String name, kd.bos.dataentity.RefObject<String> ref) {
        if (!variables.containsKey(name)) return false;
        ref.setValue(variables.get(name));
        return true;
    }

    public Map<String, String> getVariables() { return variables; }

    public OperateOption copy() {
        OperateOption o = new OperateOption();
        o.variables.putAll(variables);
        return o;
    }
}
