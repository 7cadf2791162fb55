package kd.hr.hrcs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Field paths of an entity's field tree ("<entity>.<field>", through entries and base data:
 * "<entity>.<entry>.<field>", "<entity>.<basedata>.<field>").
 */
public class EntityFieldTreeUtil {

    private EntityFieldTreeUtil() {
    }

    /**
     * The display name of a field path: the display names of its fields (entries included) joined
     * with "."; with withEntityName the entity's display name leads. A field without a display
     * name shows its key, and a segment not found ends the path with the rest as written.
     */
    public static String getDisplayNameContainsEntry(String fieldPath, boolean withEntityName) {
        // The first segment is the entity number. split takes a regex, so the dot is escaped.
        String[] split = fieldPath.split("\\.");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(split[0]);
        List<String> names = new ArrayList<>();
        if (withEntityName) {
            names.add(nameOf(type.getDisplayName(), split[0]));
        }
        for (int i = 1; i < split.length; i++) {
            // Once type is null, every remaining segment is added as written.
            IDataEntityProperty property = type == null ? null : type.getProperties().get(split[i]);
            if (property == null) {
                type = null;
                names.add(split[i]);
                continue;
            }
            names.add(nameOf(property.getDisplayName(), split[i]));
            if (property instanceof EntryProp) {
                // An entry goes on with its row type and base data with the referenced entity's
                // type. Any other field ends the lookup, so a path that goes on past a plain field
                // keeps its later segments as written.
                type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else {
                type = null;
            }
        }
        return String.join(".", names);
    }

    private static String nameOf(LocaleString displayName, String key) {
        String name = displayName == null ? null : displayName.getLocaleValue();
        // A missing or empty locale value falls back to the key, e.g. "name".
        return name == null || name.isEmpty() ? key : name;
    }
}
