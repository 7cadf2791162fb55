// Stand-in for the host platform (kd.bos): the metadata of a field a form's layout creates at run time.
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private LocaleString name;
    private T defValue;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public T getDefValue() { return defValue; }
    public void setDefValue(T defValue) { this.defValue = defValue; }

    /** The field as the client gets it: its type and every property that is set. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", getClass().getSimpleName());
        if (id != null) m.put("id", id);
        if (key != null) m.put("key", key);
        if (name != null) m.put("name", name.getLocaleValue());
        if (defValue != null) m.put("defValue", defValue);
        return m;
    }
}
