// Stand-in for the host platform (kd.bos): the per-language rows of a multi-language text.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection() {
    }

    public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }

    /**
     * The rows ("localeid" and the field's text) of a multi-language text, one per language asked
     * for, in that order; this is what a multi-language field's change hands its listeners.
     */
    public static LocaleDynamicObjectCollection of(String field, java.util.Map<String, String> texts, java.util.Collection<String> locales) {
        DynamicObjectType type = new DynamicObjectType(field + "_l");
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(type, null);
        for (String locale : locales) {
            DynamicObject row = new DynamicObject(type);
            row.set("localeid", locale);
            row.set(field, texts == null ? null : texts.get(locale));
            rows.add(row);
        }
        return rows;
    }
}
