package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.label.LabelService;

/**
 * Properties of the fields that label screens generate for the fields of label objects.
 */
public class GenFieldUtil {

    private GenFieldUtil() {
    }

    /**
     * The property an "entity.path" key is bound to (the path may go through references), or
     * null.
     */
    public static DynamicProperty getBindEntityProperty(String entityFieldKey) {
        if (entityFieldKey == null) {
            return null;
        }
        // Only the first dot splits: "a.b.c" gives entity "a" and path "b.c".
        int dot = entityFieldKey.indexOf('.');
        // A key without a dot names no field.
        if (dot < 0) {
            return null;
        }
        return LabelService.getFieldDynamicProperty(entityFieldKey.substring(0, dot), entityFieldKey.substring(dot + 1));
    }

    /**
     * The properties of a generated field of the kind (text, mulcombofield, daterangefield,
     * integer, decimal; for a filter also textfield, basedatafield, on the base entity that
     * baseEntityMap names for the key, and the hasfilter checkbox); the kind may carry the
     * field's row index (e.g. "basedatafield0"). A filter's date range has a start and an end
     * under key + "startdate" / "enddate". Other kinds have none.
     */
    public static List<DynamicProperty> getFieldPropertyList(String key, String propType,
        Map<String, String> baseEntityMap, boolean isFilter) {
        List<DynamicProperty> props = new ArrayList<>(2);
        if (propType == null) {
            return props;
        }
        // Trailing digits are the row index. Stripping them lets "basedatafield0" and
        // "basedatafield12" share one case; digits elsewhere stay.
        switch (propType.replaceAll("\\d+$", "")) {
            case "text":
            case "textfield":
                props.add(named(new TextProp(), key));
                break;
            case "mulcombofield":
                props.add(named(new MulComboProp(), key));
                break;
            case "daterangefield":
                // Only a filter splits the range. The suffixes match the start and end keys
                // getFieldAp sets, and getQFilter tells the two apart by them.
                if (isFilter) {
                    props.add(named(new DateTimeProp(), key + "startdate"));
                    props.add(named(new DateTimeProp(), key + "enddate"));
                } else {
                    props.add(named(new DateTimeProp(), key));
                }
                break;
            case "integer":
                props.add(named(new IntegerProp(), key));
                break;
            case "decimal":
                props.add(named(new DecimalProp(), key));
                break;
            case "hasfilter":
                props.add(named(new BooleanProp(), key));
                break;
            case "basedatafield":
                // With no base entity for the key, no property is made, so the field gets no value
                // slot.
                if (baseEntityMap != null && baseEntityMap.get(key) != null) {
                    props.add(mulBasedataProp(key, baseEntityMap.get(key)));
                }
                break;
            default:
                break;
        }
        return props;
    }

    /**
     * The filter field generated for a property, keyed by its kind and the row index: base data
     * (one or many) gives "basedatafield" + index, its base entity noted in baseEntityMap; combo and
     * boolean give "mulcombofield" + index; date-time gives "daterangefield" + index with its start
     * and end under "startdate" / "enddate"; anything else "textfield" + index.
     */
    public static FieldAp getFieldAp(DynamicProperty property, Map<String, String> baseEntityMap, int index) {
        Field<?> field;
        String key;
        // Single and multiple base data both become a multi-select field, so a filter can pick
        // several rows.
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            key = "basedatafield" + index;
            String entityNumber = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : ((MulBasedataProp) property).getBaseEntityId();
            MulBasedataField basedataField = new MulBasedataField();
            basedataField.setBaseEntityId(entityNumber);
            // baseEntityMap must be non-null and writable here; getFieldPropertyList later reads
            // the entity back under the same key.
            baseEntityMap.put(key, entityNumber);
            field = basedataField;
        } else if (property instanceof ComboProp || property instanceof BooleanProp) {
            key = "mulcombofield" + index;
            MulComboField comboField = new MulComboField();
            List<ComboItem> items = new ArrayList<>();
            // A combo property without items yields a combo field with an empty item list.
            if (property instanceof ComboProp && ((ComboProp) property).getComboItems() != null) {
                for (ValueMapItem valueMapItem : ((ComboProp) property).getComboItems()) {
                    ComboItem item = new ComboItem();
                    item.setValue(valueMapItem.getValue());
                    item.setCaption(valueMapItem.getName());
                    items.add(item);
                }
            } else if (property instanceof BooleanProp) {
                items.add(comboItem("true"));
                items.add(comboItem("false"));
            }
            comboField.setItems(items);
            field = comboField;
        } else if (property instanceof DateTimeProp) {
            key = "daterangefield" + index;
            DateRangeField dateRangeField = new DateRangeField();
            dateRangeField.setStartDateFieldKey(key + "startdate");
            dateRangeField.setEndDateFieldKey(key + "enddate");
            field = dateRangeField;
        } else {
            key = "textfield" + index;
            field = new TextField();
        }
        // Field and control share one key as key and id. getQFilter and onGetControl recognise the
        // kind by this key's prefix, so the prefixes must stay in step across all three.
        field.setKey(key);
        field.setId(key);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setField(field);
        return fieldAp;
    }

    /**
     * The filter that a value of a generated query field (getFieldAp's key, a date range's start or
     * end key) sets on the field it stands for, or null while it is empty: text gives "like %text%",
     * combo values and base data rows "in" (base data by id), a date range's start ">=" and end "<=".
     */
    public static QFilter getQFilter(String key, String fieldAlias, IFormView view) {
        IDataModel model = view.getModel();
        // The kind is only used for keys that end in their index; a date range's start and end
        // keys end in "startdate" or "enddate" and are matched by prefix first.
        String kind = key.replaceAll("\\d+$", "");
        Object value = model.getValue(key);
        // Checked before the text handling, so a date value goes into the filter as it is, not as
        // text. "daterangefield2startdate" gives ">="; any other date key gives "<=".
        if (key.startsWith("daterangefield")) {
            return value == null ? null : new QFilter(fieldAlias, key.endsWith("startdate") ? ">=" : "<=", value);
        }
        if ("basedatafield".equals(kind)) {
            List<Object> ids = new ArrayList<>();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // A row may hold the loaded base data object or only its id under
                    // "fbasedataid_id" (the names mulBasedataProp gives); either way the id is
                    // collected.
                    Object ref = row.get("fbasedataid");
                    ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : row.get("fbasedataid_id"));
                }
            }
            // The ids are primary keys, so the filter goes on the alias's ".id".
            return ids.isEmpty() ? null : new QFilter(fieldAlias + ".id", "in", ids);
        }
        // Whitespace-only input counts as empty.
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if ("mulcombofield".equals(kind)) {
            List<String> values = new ArrayList<>();
            // split drops trailing empty pieces but not leading ones: ",1,2," gives "", "1", "2",
            // and the empty one is skipped here.
            for (String one : text.split(",")) {
                if (!one.isEmpty()) {
                    values.add(one);
                }
            }
            return values.isEmpty() ? null : new QFilter(fieldAlias, "in", values);
        }
        return new QFilter(fieldAlias, "like", "%" + text + "%");
    }

    /**
     * Hands the form the editor of a generated filter field, by the kind its key names.
     */
    public static void onGetControl(OnGetControlArgs e, IFormView view) {
        String key = e.getKey();
        // An editor already supplied as a FieldEdit is kept; only missing ones are filled in.
        if (key == null || e.getControl() instanceof FieldEdit) {
            return;
        }
        FieldEdit edit;
        if (key.startsWith("basedatafield")) {
            edit = new MulBasedataEdit();
        } else if (key.startsWith("mulcombofield")) {
            edit = new MulComboEdit();
        } else if (key.startsWith("daterangefield") || key.startsWith("textfield") || key.startsWith("hasfilter")) {
            edit = new FieldEdit();
        } else {
            return;
        }
        edit.setKey(key);
        edit.setView(view);
        e.setControl(edit);
    }

    private static ComboItem comboItem(String value) {
        ComboItem item = new ComboItem();
        item.setValue(value);
        item.setCaption(new LocaleString(value));
        return item;
    }

    private static DynamicProperty mulBasedataProp(String key, String entityNumber) {
        DynamicObjectType baseType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The row type is named by the key. Each row holds pkid, the reference "fbasedataid" and
        // its id "fbasedataid_id", which getQFilter reads back.
        DynamicObjectType itemType = new DynamicObjectType(key);
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setComplexType(baseType);
        basedataProp.setName("fbasedataid");
        // The reference shows the base data's name.
        basedataProp.setDisplayProp("name");
        LongProp refIdProp = new LongProp();
        refIdProp.setName("fbasedataid_id");
        LongProp pkIdProp = new LongProp();
        pkIdProp.setName("pkid");
        itemType.addProperty(pkIdProp);
        itemType.addProperty(basedataProp);
        itemType.addProperty(refIdProp);
        MulBasedataProp prop = new MulBasedataProp();
        prop.setItemType(itemType);
        prop.setBaseEntityId(entityNumber);
        prop.setName(key);
        // Like every property built here, marked dbIgnore, since these properties stand for screen
        // fields.
        prop.setDbIgnore(true);
        return prop;
    }

    private static DynamicProperty named(DynamicProperty prop, String key) {
        prop.setName(key);
        prop.setDbIgnore(true);
        return prop;
    }
}
