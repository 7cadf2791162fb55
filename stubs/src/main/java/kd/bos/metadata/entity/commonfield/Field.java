// Stand-in for the host platform (kd.bos): the metadata of a field a form's layout creates at run time.
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString name;
    private T defValue;

    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public T getDefValue() { return defValue; }
    public void setDefValue(T defValue) { this.defValue = defValue; }

    /** The field as the client gets it: its type and every property that is set. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", getClass().getSimpleName());
        if (getId() != null) m.put("id", getId());
        if (getKey() != null) m.put("key", getKey());
        if (name != null) m.put("name", name.getLocaleValue());
        if (defValue != null) m.put("defValue", defValue);
        return m;
    }
}
