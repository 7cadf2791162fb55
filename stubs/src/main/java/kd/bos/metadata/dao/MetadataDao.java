// Stand-in for the host platform (kd.bos): reads designer metadata. An entity's runtime metadata is
// built from its metadata/entity/<number>.json: one item per field, entry fields included
// (a multi-language text field as MuliLangTextField; date and time fields with their "mask").
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Meta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TimeField;

public class MetadataDao {

    /** The entity's runtime metadata (an EntityMetadata); null when the entity has none. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = category == MetaCategory.Entity ? Meta.json("entity", id) : null;
        if (json == null) {
            return null;
        }
        EntityMetadata metadata = new EntityMetadata();
        metadata.setKey(id);
        addItems(metadata, json.getJSONObject("properties"));
        return metadata;
    }

    private static void addItems(EntityMetadata metadata, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            JSONObject def = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = String.valueOf(e.getValue() instanceof String ? e.getValue() : def.getString("type")).toLowerCase();
            if (kind.equals("entry") || kind.equals("subentry")) {
                addItems(metadata, def.getJSONObject("properties"));
                continue;
            }
            Field<?> field;
            if (kind.equals("multilang") || kind.equals("mulilang")) {
                field = new MuliLangTextField();
            } else if (kind.equals("date") || kind.equals("datetime")) {
                DateTimeField date = new DateTimeField();
                date.setMask(def.getString("mask"));
                field = date;
            } else if (kind.equals("time")) {
                TimeField time = new TimeField();
                time.setMask(def.getString("mask"));
                field = time;
            } else {
                field = new Field<Object>();
            }
            field.setId(e.getKey());
            field.setKey(e.getKey());
            metadata.getItems().add(field);
        }
    }
}
