// Stand-in for the host platform (kd.bos): reads designer metadata. An entity's runtime metadata is
// built from its metadata/entity/<number>.json: one item per field, entry fields included
// (a multi-language text field as MuliLangTextField).
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;

public class MetadataDao {

    /** The entity's runtime metadata (an EntityMetadata); null when the entity has none. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category != MetaCategory.Entity || !Meta.hasEntity(id)) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        metadata.setKey(id);
        addItems(metadata, Meta.entityType(id));
        return metadata;
    }

    private static void addItems(EntityMetadata metadata, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addItems(metadata, ((EntryProp) p).getDynamicCollectionItemPropertyType());
                continue;
            }
            Field<?> field = p instanceof MuliLangTextProp ? new MuliLangTextField() : new Field<Object>();
            field.setId(p.getName());
            field.setKey(p.getName());
            metadata.getItems().add(field);
        }
    }
}
