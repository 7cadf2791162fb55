// Stand-in for the host platform (kd.bos): the ordered properties of a type, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Names are matched case-insensitively, and adding a property whose name is already present
 * removes the older one first, so the newer one goes last.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty p) {
        IDataEntityProperty old = byName.put(p.getName().toLowerCase(), p);
        if (old != null) {
            remove(old);
        }
        return super.add(p);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
