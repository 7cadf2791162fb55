// Stand-in for the host platform (kd.bos): writes plain stored-entity objects (getters marked with
// SimplePropertyAttribute) into the store. A table is found through metadata/table/<table>.json:
// {"entity": "<entity>", "entry": "<entry, for an entry table>"}; a column is the property whose
// metadata "column" names it, else the column without its leading "f". An entry table's row goes
// into the entry of the parent row whose id is the entry row's "FId" column.
package kd.bos.data;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class BusinessDataWriter {

    public static void save(IDataEntityType type, Object[] dataEntities) {
        String table = type.getAlias() == null ? type.getName() : type.getAlias();
        JSONObject mapping = Meta.json("table", table.toLowerCase(Locale.ROOT));
        if (mapping == null || mapping.getString("entity") == null) {
            throw new IllegalStateException("no entity stored in table " + table + " (metadata/table/" + table.toLowerCase(Locale.ROOT) + ".json)");
        }
        String entity = mapping.getString("entity");
        String entry = mapping.getString("entry");
        MainEntityType mainType = Meta.entityType(entity);
        for (Object data : dataEntities) {
            Map<String, Object> columns = columns(data);
            if (entry == null) {
                Object pk = primaryKey(columns);
                DynamicObject row = pk == null ? null : Store.load(entity, pk);
                if (row == null) {
                    row = new DynamicObject(mainType);
                }
                fill(row, mainType, columns);
                Store.save(row);
            } else {
                Object parentPk = columns.remove("fid");
                DynamicObject parent = Store.load(entity, parentPk);
                if (parent == null) {
                    throw new IllegalStateException("no " + entity + " row " + parentPk + " for table " + table);
                }
                DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
                IDataEntityProperty entryProp = mainType.getProperties().get(entry);
                DynamicObjectType entryType = ((DynamicCollectionProperty) entryProp).getItemType();
                DynamicObject row = new DynamicObject(entryType);
                if (columns.containsKey("fentryid")) {
                    columns.put("fid", columns.remove("fentryid"));
                }
                fill(row, entryType, columns);
                rows.add(row);
                Store.save(parent);
            }
        }
    }

    private static Object primaryKey(Map<String, Object> columns) {
        return columns.get("fid");
    }

    private static void fill(DynamicObject row, DynamicObjectType type, Map<String, Object> columns) {
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            String property = null;
            for (IDataEntityProperty p : type.getProperties()) {
                if (p.getAlias() != null && p.getAlias().equalsIgnoreCase(column.getKey())) {
                    property = p.getName();
                    break;
                }
            }
            if (property == null) {
                property = column.getKey().startsWith("f") ? column.getKey().substring(1) : column.getKey();
            }
            row.set(property, column.getValue());
        }
    }

    /** The object's column values by lower-case column name, from its marked getters. */
    private static Map<String, Object> columns(Object data) {
        Map<String, Object> columns = new LinkedHashMap<>();
        for (Method m : data.getClass().getMethods()) {
            SimplePropertyAttribute attr = m.getAnnotation(SimplePropertyAttribute.class);
            if (attr == null || m.getParameterCount() != 0) {
                continue;
            }
            String column = !attr.alias().isEmpty() ? attr.alias()
                    : !attr.name().isEmpty() ? attr.name() : m.getName().replaceFirst("^(get|is)", "");
            try {
                columns.put(column.toLowerCase(Locale.ROOT), m.invoke(data));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return columns;
    }
}
